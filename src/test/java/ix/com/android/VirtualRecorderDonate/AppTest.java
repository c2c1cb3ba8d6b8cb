package ix.com.android.VirtualRecorderDonate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app the way the phone's launcher does, in a fresh process state each time: the
 * activity's static fields are set back to their first values, since Robolectric keeps loaded
 * classes between tests, and the SD card folders are laid anew.
 */
public abstract class AppTest
{
    static final String PACKAGE = "ix.com.android.VirtualRecorderDonate";

    /** The start: the launcher entry of the package, resolved from the manifest, then started. */
    static VirtualRecorder start()
    {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, entries.size());
        launch.setClassName(PACKAGE, entries.get(0).activityInfo.name);
        return (VirtualRecorder) startActivity(launch);
    }

    static Activity startActivity(Intent intent)
    {
        try
        {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller.get();
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void freshProcess() throws Exception
    {
        Object[][] fields = {
            {"player", null}, {"recorder", null}, {"timer", null}, {"powerManager", null}, {"wakeLock", null},
            {"mRecording", false}, {"mRecordingSeconds", 0L}, {"mPlayingSeconds", 0L}, {"mRecordFileNamePath", ""},
            {"mLoopMode", false}, {"mBoost", false}, {"mAutoLimiter", false}, {"mAutoRename", false},
            {"mBufferSizeMultiplicator", 1}, {"mThemeSelected", 2}, {"VR_PRIORITY", -2}, {"mForce44k", false},
            {"mPitchSeekBarProgress", 300}, {"mAmpSeekBarProgress", 0}, {"mHasFocus", true}, {"mRecSource", 0},
            {"mErrorWhileRecordingShown", false}, {"mNewAutoRenameFileNameOldString", ""}};
        for (Object[] f : fields)
        {
            Field field = VirtualRecorder.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(null, f[1]);
        }
        VRGLView.mSingularityRotation = 0;
        delete(new File(VirtualRecorder.VR_SD_DIRECTORY));
        new File(VirtualRecorder.VR_SD_DIRECTORY).mkdirs();
    }

    @After
    public void stopThreads() throws Exception
    {
        if (VirtualRecorder.recorder != null) VirtualRecorder.recorder.requestStopAndQuit();
        if (VirtualRecorder.player != null) VirtualRecorder.player.requestStopAndQuit();
        Field timer = VirtualRecorder.class.getDeclaredField("timer");
        timer.setAccessible(true);
        if (timer.get(null) != null) ((java.util.Timer) timer.get(null)).cancel();
        Thread.sleep(150);
        delete(new File(VirtualRecorder.VR_SD_DIRECTORY));
    }

    static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
