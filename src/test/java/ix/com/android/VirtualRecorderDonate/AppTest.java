/*
 * Shared base for the app's Robolectric tests. Its static helpers launch the main activity, press
 * buttons, dialog buttons, menu items, list rows and seek bars, and idle the main looper after
 * each action so that work they post has run before a test asserts. Sound is faked at both ends: a
 * listener on the shadow AudioTrack keeps the played bytes and sleeps as long as real playback
 * would, and microphone installs a shadow AudioRecord source of constant samples. handBack relies
 * on request, which openBrowser or the test itself must set first.
 */
package ix.com.android.VirtualRecorderDonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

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
        // Asks the package manager for this package's launcher activities only; the assert fails
        // if the manifest declares none or more than one.
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, entries.size());
        launch.setClassName(PACKAGE, entries.get(0).activityInfo.name);
        return (VirtualRecorder) startActivity(launch);
    }

    static Activity startActivity(Intent intent)
    {
        try
        {
            // The intent must name a component, since getComponent() is dereferenced; the class is
            // loaded by name and must be an Activity, or asSubclass throws ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, post-create, resume and becoming
            // visible; idle() then runs whatever those steps posted.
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
        // Runs the tasks on the main looper that are due now; helpers call it after each action so
        // posted UI work is done before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the speaker played (its methods are synchronized); it takes 44100 bytes a second, as a real one. */
    static final ByteArrayOutputStream played = new ByteArrayOutputStream();
    static final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        played.write(data, 0, data.length);
        // data.length * 10 / 441 equals data.length * 1000 / 44100 ms, so 4410 bytes sleep 100 ms;
        // integer division lets writes under 45 bytes return at once.
        pause(data.length * 10 / 441);
    };

    /** The microphone: every sample is level, and a read lasts as long as its samples at 22050 Hz. */
    static void microphone(short level)
    {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
            {
                // Each sample is written low byte first; i + 1 < offset + size stops before a lone
                // trailing byte, which is left as it was.
                for (int i = offset; i + 1 < offset + size; i += 2)
                {
                    data[i] = (byte) level;
                    data[i + 1] = (byte) (level >> 8);
                }
                // size bytes are size / 2 samples at 22050 Hz, that is size / 44100 s, so 8820
                // bytes take 200 ms.
                pause(size * 10 / 441);
                return size;
            }
        });
    }

    static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper until the condition holds, as the screen would between frames. */
    static void waitFor(String what, BooleanSupplier condition)
    {
        // Checks the condition first, then every 20 ms for up to 8000 ms, idling the looper on
        // each pass so posted work can make it true.
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean(); pause(20))
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle();
        }
        idle();
    }

    static int iconOf(Drawable drawable)
    {
        return shadowOf(drawable).getCreatedFromResId();
    }

    static AlertDialog dialog()
    {
        // The most recently shown alert dialog anywhere in the app; press and message act on it,
        // so a test must raise the dialog it means just before calling them.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(int button)
    {
        dialog().getButton(button).performClick();
        idle();
    }

    static CharSequence message()
    {
        return shadowOf(dialog()).getMessage();
    }

    /** Writes 16-bit little-endian samples to a file in VR_DIRECTORY. */
    static File pcm(String name, short[] samples) throws IOException
    {
        new File(VirtualRecorder.VR_DIRECTORY).mkdir();
        // Two bytes per sample; writing through asShortBuffer fills the backing array, so {1, -2}
        // becomes 01 00 FE FF.
        ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(samples);
        File file = new File(VirtualRecorder.VR_DIRECTORY + name);
        Files.write(file.toPath(), bytes.array());
        return file;
    }

    static short[] samples(byte[] bytes)
    {
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Intent of the last activity started for a result, kept so that handBack can pass it to
     * receiveResult and the result reaches the right request.
     */
    static Intent request;

    /** Load button: the file browser starts, as the main screen asks for result 1. */
    static VRFileBrowser openBrowser(VirtualRecorder main)
    {
        click(VirtualRecorder.buttonLoad);
        // The load button must start the browser with startActivityForResult and request code 1;
        // the browser is then started from a copy of that intent.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, next.requestCode);
        request = next.intent;
        return (VRFileBrowser) startActivity(new Intent(request));
    }

    static ListView list(Activity browser)
    {
        return (ListView) browser.findViewById(R.id.ListView91);
    }

    static int row(Activity browser, String name)
    {
        for (int i = 0; i < list(browser).getAdapter().getCount(); i++)
            if (((VRDirString) list(browser).getAdapter().getItem(i)).getRealString().equals(name)) return i;
        throw new AssertionError(name + " is not listed");
    }

    static void clickRow(Activity browser, String name)
    {
        shadowOf(list(browser)).performItemClick(row(browser, name));
        idle();
    }

    /** The finished screen's result goes back to the one that asked for it. */
    static void handBack(Activity parent, Activity child)
    {
        // The child must have called finish(); its result code and data are then delivered to the
        // parent's onActivityResult under request.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    /** Load -> browser -> the file's row -> OK -> the result handed back: the file plays. */
    static void load(VirtualRecorder main, String name)
    {
        VRFileBrowser browser = openBrowser(main);
        clickRow(browser, "/" + name);
        press(DialogInterface.BUTTON_POSITIVE);
        handBack(main, browser);
    }

    /** The options menu as the platform prepares it when the menu key is pressed. */
    static Menu menu(Activity activity)
    {
        // A fresh menu on each call, filled only by onPrepareOptionsMenu, so any item a test looks
        // for must be added there, and its label and icon show the state at the moment of the
        // call.
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static void choose(Activity activity, int item)
    {
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    static int notifications()
    {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).size();
    }

    static void click(View view)
    {
        view.performClick();
        idle();
    }

    /** A finger put down on the bar at the given share of its length, then lifted. */
    static void drag(SeekBar bar, float share)
    {
        // x is measured along the track between the paddings: with width 200 and paddings of 10
        // each, share 0.5 gives 10 + 0.5 * 180 = 100; y is the bar's middle.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
        {
            MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    @Before
    public void freshProcess() throws Exception
    {
        // Name and first value for each static field of VirtualRecorder. A name that matches no
        // field makes getDeclaredField throw and fails every test, and each value must fit its
        // field's type, as 0L does for the long counters.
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
        // Deleting and then recreating leaves an empty folder tree, so files from one test never
        // show up in the next.
        delete(new File(VirtualRecorder.VR_SD_DIRECTORY));
        new File(VirtualRecorder.VR_SD_DIRECTORY).mkdirs();
        played.reset();
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void stopThreads() throws Exception
    {
        Field timer = VirtualRecorder.class.getDeclaredField("timer");
        timer.setAccessible(true);
        if (timer.get(null) != null) ((Timer) timer.get(null)).cancel();
        // Reads the static thread fields directly; each thread is asked to stop and then joined
        // for at most 2 s, so a stuck thread delays teardown but does not hang it.
        for (Thread thread : new Thread[] {VirtualRecorder.recorder, VirtualRecorder.player})
            if (thread != null)
            {
                if (thread instanceof VRRecordThread) ((VRRecordThread) thread).requestStopAndQuit();
                else ((VRThread) thread).requestStopAndQuit();
                thread.join(2000);
            }
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
        delete(new File(VirtualRecorder.VR_SD_DIRECTORY));
    }

    static void delete(File file)
    {
        // listFiles returns null for a plain file or a missing path, so the recursion ends there;
        // failed deletes are ignored.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
