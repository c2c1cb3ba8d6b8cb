/*
 * Starts the main activity and checks the views it binds into VirtualRecorder's static fields, and
 * how the saved theme picks a layout. Themes 2 and 3 have the LinearLayoutGL container, and only
 * theme 2 creates a GL view. The second test calls freshProcess before each theme so each start
 * runs separately.
 */
package ix.com.android.VirtualRecorderDonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest
{
    @Test
    public void launcherOpensMainScreenInSavedTheme()
    {
        VirtualRecorder main = start();
        assertEquals("Pitch 100%", VirtualRecorder.mPitchText.getText().toString());
        // 300 on the pitch bar stands for 100%, since progress is the pitch plus 200.
        assertEquals(300, VirtualRecorder.mPitchSeekBar.getProgress());
        ViewGroup gl = (ViewGroup) main.findViewById(R.id.LinearLayoutGL);
        // With no saved theme, a GLSurfaceView is the first child of the GL container.
        assertTrue(gl.getChildAt(0) instanceof GLSurfaceView);
        assertNotNull(main.mGLView);
        for (Object view : new Object[] {VirtualRecorder.buttonMinus100, VirtualRecorder.buttonPlus100,
                VirtualRecorder.buttonMinusOne, VirtualRecorder.buttonPlusOne, VirtualRecorder.buttonLoad,
                VirtualRecorder.buttonRecord, VirtualRecorder.buttonPlayPause, VirtualRecorder.buttonStop,
                VirtualRecorder.radioMic, VirtualRecorder.radioCall, VirtualRecorder.mAmpSeekBar,
                VirtualRecorder.mPosSeekBar, VirtualRecorder.mStatusText, VirtualRecorder.mTest,
                VirtualRecorder.mAmpView, VirtualRecorder.mFileNameDisplayTextView})
            assertNotNull(view);
    }

    @Test
    public void savedThemeChoosesLayout() throws Exception
    {
        // Themes 0 to 3, each in its own process with its value saved before start.
        for (int theme = 0; theme <= 3; theme++)
        {
            freshProcess();
            RuntimeEnvironment.getApplication().getSharedPreferences(VirtualRecorder.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt("mThemeSelected", theme).commit();
            VirtualRecorder main = start();
            // Only themes 2 and 3 have the GL container, yet only theme 2 fills it with a GL view.
            assertEquals(theme >= 2, main.findViewById(R.id.LinearLayoutGL) != null);
            assertEquals(theme == 2, main.mGLView != null);
            assertEquals("Pitch 100%", VirtualRecorder.mPitchText.getText().toString());
        }
    }
}
