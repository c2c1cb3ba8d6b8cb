/*
 * Drives playback from the main screen under Robolectric. Each test writes a PCM file of 16-bit
 * samples, starts the activity and loads the file. It then clicks buttons, drags bars or changes
 * preferences, and checks the player's state, the widgets and the bytes gathered in played.
 * MeterScreen takes the place of the surface view behind mAmpView, so the level meter draws into a
 * bitmap whose pixels the first test reads. tone and ramp build sample arrays whose values the
 * assertions rebuild, and playToEnd clears played before its click so each comparison covers a
 * single pass.
 */
package ix.com.android.VirtualRecorderDonate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class PlayTest extends AppTest
{
    /** The level meter's screen: a 300 x 20 picture that its surface holder draws into. */
    @Implements(SurfaceView.class)
    public static class MeterScreen extends ShadowSurfaceView
    {
        Bitmap pixels;
        final FakeSurfaceHolder holder = new FakeSurfaceHolder()
        {
            @Override
            public Canvas lockCanvas()
            {
                // The bitmap is made on the first lock only, so each later frame draws over the
                // same 300 x 20 picture and pixel reads the newest frame.
                if (pixels == null) pixels = Bitmap.createBitmap(300, 20, Bitmap.Config.ARGB_8888);
                return new Canvas(pixels);
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder()
        {
            return holder;
        }

        /**
         * Stands in for the platform's report that the surface now exists, which no real surface
         * sends under this shadow.
         */
        void created()
        {
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        }

        int pixel(int x)
        {
            // Reads row 10, the middle of the 20-pixel height. Before any lock there is no bitmap
            // and the result is 0, which differs from opaque black, so a waitFor on a colour keeps
            // waiting.
            return pixels == null ? 0 : pixels.getPixel(x, 10);
        }
    }

    /** Samples of the given level with a sign that changes irregularly. */
    static short[] tone(int count, int level)
    {
        short[] samples = new short[count];
        // 7919 % 13 is 2, so the residue steps by 2 mod 13: i = 0 to 5 give 0, 2, 4, 6, 8, 10,
        // that is signs +, +, +, -, -, -. Every sample has the same magnitude.
        for (int i = 0; i < count; i++) samples[i] = (short) ((i * 7919) % 13 < 6 ? level : -level);
        return samples;
    }

    static short[] ramp(int count)
    {
        short[] samples = new short[count];
        // Every value is distinct and runs from -count/2 to count/2 - 1, for example -5120 to 5119
        // for 10240 samples, so a played copy shows both its order and its start point.
        for (int i = 0; i < count; i++) samples[i] = (short) (i - count / 2);
        return samples;
    }

    static int buttonIcon()
    {
        // Index 1 of getCompoundDrawables is the drawable above the text.
        return iconOf(VirtualRecorder.buttonPlayPause.getCompoundDrawables()[1]);
    }

    static void playToEnd()
    {
        // Clearing first limits the later comparison to this pass; the wait ends when the player
        // pauses itself at the end.
        played.reset();
        click(VirtualRecorder.buttonPlayPause);
        waitFor("the end", () -> VirtualRecorder.player.isPaused());
    }

    @Test
    @Config(shadows = MeterScreen.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playStreamsFileWithPositionClockAndMeterThenResets() throws Exception
    {
        // 55125 samples are 110250 bytes, long enough for the clock to reach one second before the
        // end.
        File file = pcm("tone.pcm", tone(55125, 1000));
        // theme 1 has no GL view, whose shadow would not take this screen's place
        RuntimeEnvironment.getApplication().getSharedPreferences(VirtualRecorder.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putInt("mThemeSelected", 1).commit();
        VirtualRecorder main = start();
        load(main, "tone.pcm");
        // The config makes this view's shadow a MeterScreen, so screen sees what the meter draws.
        MeterScreen screen = Shadow.extract(VirtualRecorder.mAmpView);
        screen.created();
        assertEquals(R.drawable.pause, buttonIcon());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, notifications());
        assertEquals("tone", VirtualRecorder.mFileNameDisplayTextView.getText().toString());

        // level 1000 reads as 100: log10(100) * 300 * 145 / 450 = 192 pixels in yellow-orange
        waitFor("the meter", () -> screen.pixel(10) == Color.rgb(255, 185, 0));
        // x = 250 lies past the 192 lit pixels, so it stays black.
        assertEquals(Color.BLACK, screen.pixel(250));
        waitFor("second 1", () -> VirtualRecorder.mStatusText.getText().toString().equals("0 : 01"));
        waitFor("the end", () -> VirtualRecorder.player.isPaused());
        // Byte-for-byte equality shows the whole file was played exactly once, unchanged at these
        // settings.
        assertArrayEquals(Files.readAllBytes(file.toPath()), played.toByteArray());
        assertEquals(0, VirtualRecorder.mPosSeekBar.getProgress());
        assertEquals(R.drawable.play, buttonIcon());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, notifications());

        click(VirtualRecorder.buttonPlayPause);
        // Progress is in thousandths of the file, as the offset arithmetic in
        // draggingPositionBarMovesPlayer uses, so above 300 is well past the start.
        waitFor("half way", () -> VirtualRecorder.mPosSeekBar.getProgress() > 300);
        click(VirtualRecorder.buttonPlayPause);
        assertTrue(VirtualRecorder.player.isPaused());
        assertEquals(R.drawable.play, buttonIcon());
        // Stop after a pause must rewind both the player's byte offset and the bar to 0.
        click(VirtualRecorder.buttonStop);
        assertEquals(0, VirtualRecorder.player.mOffset);
        assertEquals(0, VirtualRecorder.mPosSeekBar.getProgress());
    }

    @Test
    public void pitchButtonsAndBarStayWithinBoundsAndNegativePlaysBackwards() throws Exception
    {
        short[] ramp = ramp(10240);
        pcm("ramp.pcm", ramp);
        VirtualRecorder main = start();
        load(main, "ramp.pcm");
        // Loading starts playback, as the first test shows; stopping makes the pitch checks and
        // playToEnd start from offset 0.
        click(VirtualRecorder.buttonStop);
        click(VirtualRecorder.buttonPlusOne);
        assertEquals("Pitch 101%", VirtualRecorder.mPitchText.getText().toString());
        assertEquals(101, VirtualRecorder.player.getPitch());
        click(VirtualRecorder.buttonMinusOne);
        click(VirtualRecorder.buttonMinusOne);
        assertEquals(99, VirtualRecorder.player.getPitch());
        // 99% shows as 299, so progress is pitch plus 200; 100% gives the 300 that StartTest
        // expects.
        assertEquals(299, VirtualRecorder.mPitchSeekBar.getProgress());
        drag(VirtualRecorder.mPitchSeekBar, 1f);
        // After dragging to the far end, adding one still reads 200%, so the top of the range
        // holds; dragging to 0 and subtracting one likewise stays at -200%.
        click(VirtualRecorder.buttonPlusOne);
        assertEquals("Pitch 200%", VirtualRecorder.mPitchText.getText().toString());
        assertEquals(200, VirtualRecorder.player.getPitch());
        drag(VirtualRecorder.mPitchSeekBar, 0f);
        click(VirtualRecorder.buttonMinusOne);
        assertEquals("Pitch -200%", VirtualRecorder.mPitchText.getText().toString());
        assertEquals(-200, VirtualRecorder.player.getPitch());
        click(VirtualRecorder.buttonPlus100);
        assertEquals(100, VirtualRecorder.player.getPitch());
        click(VirtualRecorder.buttonMinus100);
        assertEquals("Pitch -100%", VirtualRecorder.mPitchText.getText().toString());
        assertEquals(-100, VirtualRecorder.player.getPitch());

        // backwards from the start: the player goes to the end, then plays back to the start
        playToEnd();
        // 20480 is the byte length of the 10240-sample ramp, so this first pass only moved the
        // offset to the end.
        assertEquals(20480, VirtualRecorder.player.mOffset);
        playToEnd();
        short[] backwards = new short[ramp.length];
        // Builds the ramp in reverse order, which is what a backwards pass from the end must
        // yield.
        for (int i = 0; i < ramp.length; i++) backwards[i] = ramp[ramp.length - 1 - i];
        assertArrayEquals(backwards, samples(played.toByteArray()));
    }

    @Test
    public void draggingPositionBarMovesPlayer() throws Exception
    {
        File file = pcm("ramp.pcm", ramp(10240));
        VirtualRecorder main = start();
        load(main, "ramp.pcm");
        click(VirtualRecorder.buttonStop);
        drag(VirtualRecorder.mPosSeekBar, 0.5f);
        int progress = VirtualRecorder.mPosSeekBar.getProgress();
        assertTrue(progress > 400 && progress < 600);
        // Thousandths of 20480 bytes, rounded down to an even count so the offset falls on a
        // sample boundary; for example, progress 500 gives 10240.
        long offset = progress * 20480L / 1000 / 2 * 2;
        assertEquals(offset, VirtualRecorder.player.mOffset);
        playToEnd();
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Only the bytes from that offset to the end are played.
        assertArrayEquals(Arrays.copyOfRange(bytes, (int) offset, bytes.length), played.toByteArray());
    }

    @Test
    public void savedLoopRepeatsAndBoostRaisesQuietSamples() throws Exception
    {
        RuntimeEnvironment.getApplication().getSharedPreferences(VirtualRecorder.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean("LoopMode", true).putBoolean("Boost", true).commit();
        short[] samples = new short[1024];
        // Alternates a quiet 1000 with a loud -31000. The check below expects boost to double the
        // quiet sample to 2000 and leave the loud one, whose double would not fit a short,
        // unchanged.
        for (int i = 0; i < samples.length; i++) samples[i] = (short) (i % 2 == 0 ? 1000 : -31000);
        pcm("mix.pcm", samples);
        VirtualRecorder main = start();
        load(main, "mix.pcm");
        // One round is 1024 samples, that is 2048 bytes; three rounds show the loop restarts from
        // the beginning.
        waitFor("three rounds", () -> played.toByteArray().length >= 3 * 2048);
        short[] heard = samples(played.toByteArray());
        for (int i = 0; i < 3 * 1024; i++) assertEquals(i % 2 == 0 ? 2000 : -31000, heard[i]);
    }

    @Test
    public void equalizerScalesPlayedSamplesByGainTable() throws Exception
    {
        short[] flat = new short[1024];
        Arrays.fill(flat, (short) 1000);
        flat[5] = 30000;
        flat[6] = -30000;
        pcm("flat.pcm", flat);
        VirtualRecorder main = start();
        load(main, "flat.pcm");
        click(VirtualRecorder.buttonStop);
        // Only the third band gets gain 2; the others stay at 1.
        VirtualRecorder.player.setEq(1f, 1f, 2f);
        VirtualRecorder.player.setEqActive(true);
        playToEnd();
        short[] heard = samples(played.toByteArray());
        // the high band covers table entries 0 to 15: 1 + sin(logno / 5 * pi) with logno = log2(i) + 1
        assertEquals(1587, heard[0]);
        // Entry 4: logno = log2(4) + 1 = 3, sin(0.6 pi) ≈ 0.951, so 1000 × 1.951 = 1951.
        assertEquals(1951, heard[4]);
        // loud samples clip at the ends of the 16-bit range
        assertEquals(32767, heard[5]);
        assertEquals(-32768, heard[6]);
        // Entries from 16 on lie outside the high band, so the flat samples keep 1000.
        assertEquals(1000, heard[16]);
        assertEquals(1000, heard[100]);
    }

    @Test
    public void forceCloseEndsPlaybackThread() throws Exception
    {
        RuntimeEnvironment.getApplication().getSharedPreferences(VirtualRecorder.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean("LoopMode", true).commit();
        pcm("ramp.pcm", ramp(1024));
        VirtualRecorder main = start();
        load(main, "ramp.pcm");
        VRThread player = VirtualRecorder.player;
        waitFor("playing", () -> played.size() > 0);
        player.forceClose();
        // The timeout turns a hung thread into a failed assertion instead of a hanging test.
        player.join(2000);
        assertFalse(player.isAlive());
        // A second forceClose on the finished thread must not throw.
        player.forceClose();
    }

    @Test
    public void fileGoneBeforeOpeningShowsCardError() throws Exception
    {
        File file = pcm("gone.pcm", ramp(100));
        VirtualRecorder main = start();
        VRFileBrowser browser = openBrowser(main);
        clickRow(browser, "/gone.pcm");
        // The file is deleted after its row is chosen but before confirming, so opening it is what
        // fails.
        file.delete();
        press(DialogInterface.BUTTON_POSITIVE);
        handBack(main, browser);
        assertTrue(message().toString().startsWith("Access to SDCard failed."));
    }
}
