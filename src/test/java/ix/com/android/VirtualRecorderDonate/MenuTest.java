/*
 * Checks the main screen's options menu: the three toggles, the options screen reached for result
 * 2 with its OK and cancel, the about dialog, exit from the menu, and the back key with and
 * without a recording running. Items are picked by id and looked up in a freshly prepared menu
 * each time, so labels and icons reflect the state at that moment.
 */
package ix.com.android.VirtualRecorderDonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTest
{
    static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences(VirtualRecorder.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void togglesShowStateInLabelAndIconAndSaveAtOnce()
    {
        VirtualRecorder main = start();
        // Each row holds the menu id, the word in the label, the preference key, the icon when off
        // and the icon when on.
        Object[][] toggles = {
            {1, "Loop", "LoopMode", R.drawable.miloop, R.drawable.miloop_green},
            {4, "Boost", "Boost", R.drawable.miboost, R.drawable.miboost_green},
            {3, "Limiter", "AutoLimiter", R.drawable.milimiter, R.drawable.milimiter_green}};
        for (Object[] toggle : toggles)
        {
            int id = (Integer) toggle[0];
            for (boolean on : new boolean[] {false, true, false})
            {
                MenuItem item = menu(main).findItem(id);
                assertEquals((on ? "Disable " : "Enable ") + toggle[1], item.getTitle());
                assertEquals(toggle[on ? 4 : 3], iconOf(item.getIcon()));
                // The preference is read right after the previous choice, so a toggle must save at
                // once rather than on exit.
                assertEquals(on, prefs().getBoolean((String) toggle[2], false));
                // The three choices turn the toggle on, off and on, so it is left on when the loop
                // ends.
                choose(main, id);
            }
        }
    }

    @Test
    public void optionsOkSavesAndRebuildsInChosenThemeAndCancelChangesNothing()
    {
        VirtualRecorder main = start();
        choose(main, 5);
        // Options are asked for with result 2; the intent is kept in request so that handBack can
        // return the result.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, next.requestCode);
        request = next.intent;
        VROptionsDialog options = (VROptionsDialog) startActivity(new Intent(request));
        SeekBar priority = (SeekBar) options.findViewById(R.id.SeekBar01);
        SeekBar buffer = (SeekBar) options.findViewById(R.id.SeekBar02);
        Spinner theme = (Spinner) options.findViewById(R.id.spinner1);
        // Progress 1 matches the reset VR_PRIORITY of -2, and theme 2 matches the reset
        // mThemeSelected.
        assertEquals(1, priority.getProgress());
        assertEquals(2, theme.getSelectedItemPosition());
        assertEquals(4, theme.getCount());
        priority.setProgress(2);
        assertEquals("High (not recommended): to avoid skipping", ((TextView) options.findViewById(R.id.TextView02)).getText().toString());
        buffer.setProgress(2);
        // The label shows the progress plus one.
        assertEquals("3", ((TextView) options.findViewById(R.id.TextView03)).getText().toString());
        click(options.findViewById(R.id.CheckBox01));
        theme.setSelection(1);
        click(options.findViewById(R.id.Button02));
        handBack(main, options);

        // Priority progress 2 is saved as -4, and buffer progress 2 is saved as 3.
        assertEquals(-4, prefs().getInt("Priority", 0));
        assertEquals(3, prefs().getInt("mBufferSizeMultiplicator", 0));
        assertTrue(prefs().getBoolean("mAutoRename", false));
        assertEquals(1, prefs().getInt("mThemeSelected", 0));
        // Theme 1 rebuilds the screen without the GL area, and the static views point at the new
        // layout's widgets.
        assertNull(main.findViewById(R.id.LinearLayoutGL));
        assertTrue(VirtualRecorder.buttonRecord == main.findViewById(R.id.ButtonRecord));
        assertEquals("Pitch 100%", VirtualRecorder.mPitchText.getText().toString());

        choose(main, 5);
        request = shadowOf(main).getNextStartedActivityForResult().intent;
        options = (VROptionsDialog) startActivity(new Intent(request));
        // The screen opens on the saved values.
        assertTrue(((CheckBox) options.findViewById(R.id.CheckBox01)).isChecked());
        assertEquals("3", ((TextView) options.findViewById(R.id.TextView03)).getText().toString());
        ((SeekBar) options.findViewById(R.id.SeekBar01)).setProgress(0);
        ((Spinner) options.findViewById(R.id.spinner1)).setSelection(3);
        // Cancel after changing priority and theme: neither the statics nor the preferences
        // change.
        click(options.findViewById(R.id.Button01));
        handBack(main, options);
        assertEquals(-4, VirtualRecorder.VR_PRIORITY);
        assertEquals(1, VirtualRecorder.mThemeSelected);
        assertEquals(-4, prefs().getInt("Priority", 0));
    }

    @Test
    public void aboutShowsStyledTextOpensFaqAndCloses()
    {
        VirtualRecorder main = start();
        choose(main, 6);
        assertEquals("About", shadowOf(dialog()).getTitle());
        Spanned text = (Spanned) message();
        assertTrue(text.toString().startsWith("VirtualRecorder"));
        assertEquals(1, text.getSpans(0, text.length(), StyleSpan.class).length);
        assertEquals("Show FAQ", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        press(DialogInterface.BUTTON_NEUTRAL);
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("http://www.vrapps.example/apps/virtualrecorder/faq.htm", faq.getDataString());

        choose(main, 6);
        press(DialogInterface.BUTTON_POSITIVE);
        // OK only closes the dialog; no activity is started.
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    static void back(VirtualRecorder main)
    {
        // A down event and an up event, as a key press delivers them.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void exitStopsPlayerReleasesWakeLockAndFinishes() throws Exception
    {
        pcm("tone.pcm", PlayTest.tone(441000, 1000));
        VirtualRecorder main = start();
        load(main, "tone.pcm");
        VRThread player = VirtualRecorder.player;
        // Playing holds the wake lock, so its release on exit can be checked.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        choose(main, 2);
        assertNull(VirtualRecorder.player);
        // The player field is cleared at once, while the thread itself gets up to 2 s to end.
        player.join(2000);
        assertFalse(player.isAlive());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, notifications());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backExitsWhenIdleButLeavesRecordingRunning() throws Exception
    {
        VirtualRecorder main = start();
        back(main);
        assertTrue(main.isFinishing());

        // @Before ran only once for this test, so the fresh state for the second launch is set up
        // by hand.
        freshProcess();
        main = start();
        RecordTest.record((short) 1000);
        back(main);
        // Back while recording leaves the recorder thread alive and its one notification showing.
        assertNotNull(VirtualRecorder.recorder);
        assertTrue(VirtualRecorder.recorder.isAlive());
        assertEquals(1, notifications());
    }
}
