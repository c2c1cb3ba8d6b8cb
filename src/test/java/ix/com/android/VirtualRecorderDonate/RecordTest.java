/*
 * Drives recording from the main screen. The test microphone feeds fixed samples, the record
 * button writes them to a .pcm file named by the time, and the tests check gain, pause and resume,
 * stop with auto rename, the limiter and the error dialogs. BusyMicrophone makes AudioRecord's
 * native setup fail, and one test installs its own ShadowAudioRecord source that returns short
 * reads and then an error. record waits for the first buffer before it returns the file, and
 * lastSample reads the newest sample so gain changes can be seen while the file grows.
 */
package ix.com.android.VirtualRecorderDonate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioRecord;
import android.os.Parcel;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends AppTest
{
    /** A microphone that another app holds: the device refuses, so the recorder stays uninitialized. */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone
    {
        @Implementation
        protected int native_setup(Object record, Object attributes, int[] rate, int mask, int indexMask, int format,
            int size, int[] session, Parcel source, long nativeRecord, int history, int flags)
        {
            // A nonzero setup result is an error status, so the AudioRecord never reaches the
            // initialized state.
            return -1;
        }
    }

    static short lastSample(File file) throws Exception
    {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Decodes the last two bytes low byte first, the order the samples are stored in.
        return ByteBuffer.wrap(bytes, bytes.length - 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    static File record(short level)
    {
        microphone(level);
        click(VirtualRecorder.buttonRecord);
        // The path is built from the name the display shows for the new recording.
        File file = new File(VirtualRecorder.VR_DIRECTORY + VirtualRecorder.mFileNameDisplayTextView.getText() + ".pcm");
        waitFor("first buffer", () -> file.length() > 0);
        return file;
    }

    static int buttonIcon()
    {
        return iconOf(VirtualRecorder.buttonPlayPause.getCompoundDrawables()[1]);
    }

    @Test
    public void recordWritesMicrophoneWithGainToTimestampedFile() throws Exception
    {
        start();
        File file = record((short) 1000);
        // Eight digits, an underscore and six digits: the yyyyMMdd_HHmmss pattern that the
        // write-error test also builds.
        assertTrue(file.getName(), file.getName().matches("\\d{8}_\\d{6}\\.pcm"));
        assertEquals(1000, lastSample(file));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, notifications());
        assertFalse(VirtualRecorder.buttonLoad.isEnabled());

        drag(VirtualRecorder.mAmpSeekBar, 0.5f);
        int gain = VirtualRecorder.mAmpSeekBar.getProgress();
        assertTrue(gain > 40 && gain < 60);
        long before = file.length();
        // 22050 bytes is one buffer here, so waiting past a full buffer ensures the last sample
        // was written after the gain changed.
        waitFor("a buffer at the new gain", () -> file.length() > before + 22050);
        // The factor is (progress + 100) / 100; at 50 that is 1.5, so 1000 becomes 1500.
        assertEquals((short) (1000 * ((gain + 100.0f) / 100.0f)), lastSample(file));
        waitFor("one second on the clock", () -> VirtualRecorder.mStatusText.getText().toString().equals("Recording\n0 : 01"));
    }

    @Test
    public void pauseHoldsFileAndClockThenResumeGoesOn() throws Exception
    {
        start();
        File file = record((short) 1000);
        click(VirtualRecorder.buttonPlayPause);
        assertTrue(VirtualRecorder.recorder.isPaused());
        assertEquals(R.drawable.play, buttonIcon());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, notifications());
        // The first pause lets any buffer in flight land; the second then shows that neither the
        // size nor the clock moves while paused.
        pause(800);
        long size = file.length(), seconds = VirtualRecorder.mRecordingSeconds;
        pause(1200);
        assertEquals(size, file.length());
        assertEquals(seconds, VirtualRecorder.mRecordingSeconds);

        click(VirtualRecorder.buttonPlayPause);
        assertEquals(R.drawable.pause, buttonIcon());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitFor("recording again", () -> file.length() > size);
    }

    @Test
    public void stopClosesFileLoadsItAndAutoRenameAsksBeforeOverwriting() throws Exception
    {
        RuntimeEnvironment.getApplication().getSharedPreferences(VirtualRecorder.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean("mAutoRename", true).commit();
        start();
        File taken = new File(VirtualRecorder.VR_DIRECTORY + "old_take.pcm");
        File file = record((short) 1000);
        Files.write(taken.toPath(), new byte[] {1, 2});
        // Two buffers of 22050 bytes each.
        waitFor("two buffers", () -> file.length() >= 44100);
        VRRecordThread recorder = VirtualRecorder.recorder;
        click(VirtualRecorder.buttonStop);
        recorder.join(2000);
        assertFalse(recorder.isAlive());
        assertFalse(VirtualRecorder.mRecording);
        assertTrue(VirtualRecorder.player.isPaused());
        // The player's size may trail the file by up to one buffer.
        assertEquals(file.length(), VirtualRecorder.player.mFileSize, 22050);
        byte[] recorded = Files.readAllBytes(file.toPath());

        assertEquals("Rename", shadowOf(dialog()).getTitle());
        // The typed name has a space, and the check below expects old_take, so the space becomes
        // an underscore and the name matches the file made above.
        VirtualRecorder.mNewAutoRenameFileName.setText("old take");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Overwrite ?", shadowOf(dialog()).getTitle());
        // Confirming the overwrite moves the recording onto the old file and removes the
        // timestamped one.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertArrayEquals(recorded, Files.readAllBytes(taken.toPath()));
        assertEquals("old_take", VirtualRecorder.mFileNameDisplayTextView.getText().toString());
    }

    @Test
    public void limiterLowersGainWhileLevelIsHigh() throws Exception
    {
        start();
        VirtualRecorder.mAutoLimiter = true;
        VirtualRecorder.mAmpSeekBar.setProgress(50);
        File file = record((short) 7000);
        // At progress 50 the factor is 1.5: 7000 × 1.5 = 10500 before the limiter reacts.
        assertEquals(10500, lastSample(file));
        waitFor("limited level", () -> {
            try
            {
                return lastSample(file) < 9000;
            }
            catch (Exception e)
            {
                throw new AssertionError(e);
            }
        });
        assertTrue(VirtualRecorder.mAmpSeekBar.getProgress() < 50);
    }

    @Test
    public void shortReadsAreKeptWholeLoudSamplesClipAndReadErrorEndsRecording() throws Exception
    {
        int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
            {
                // Sleeps size × 10 / 441 ms, that is size / 44.1 ms, before each read, so reads
                // arrive spread out in time.
                pause(size * 10 / 441);
                // Three reads succeed; the fourth and any later one return ERROR, which must end
                // the recording thread.
                if (++reads[0] > 3) return AudioRecord.ERROR;
                // Fills only the first half of the requested bytes and reports size / 2 read, a
                // short read; the file must hold just those samples.
                for (int i = offset; i < offset + size / 2; i += 2)
                {
                    // (byte) 30000 keeps the low byte and 30000 >> 8 the high byte, forming 30000
                    // in little-endian order.
                    data[i] = (byte) 30000;
                    data[i + 1] = (byte) (30000 >> 8);
                }
                return size / 2;
            }
        });
        start();
        VirtualRecorder.mAmpSeekBar.setProgress(50);
        click(VirtualRecorder.buttonRecord);
        File file = new File(VirtualRecorder.VR_DIRECTORY + VirtualRecorder.mFileNameDisplayTextView.getText() + ".pcm");
        VirtualRecorder.recorder.join(3000);
        assertFalse(VirtualRecorder.recorder.isAlive());
        assertFalse(VirtualRecorder.mRecording);
        short[] written = samples(Files.readAllBytes(file.toPath()));
        assertTrue(written.length > 0);
        // 30000 × 1.5 = 45000 exceeds 32767, so every sample clips to the top; a zero from the
        // unfilled half would fail here.
        for (short sample : written) assertEquals(32767, sample);
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void busyMicrophoneShowsDeviceError()
    {
        start();
        click(VirtualRecorder.buttonRecord);
        assertTrue(message().toString().startsWith("Recording device failed."));
    }

    @Test
    public void unwritableFolderShowsCardErrorAndFullCardShowsWriteError() throws Exception
    {
        start();
        // A plain file in place of the folder, since VR_DIRECTORY ends with a separator that
        // substring drops, makes the directory unusable.
        new File(VirtualRecorder.VR_DIRECTORY.substring(0, VirtualRecorder.VR_DIRECTORY.length() - 1)).createNewFile();
        click(VirtualRecorder.buttonRecord);
        assertTrue(message().toString().startsWith("Access to SDCard failed."));
        click(VirtualRecorder.buttonStop);
        dialog().dismiss();

        // A new process, so the second case starts without the first one's state.
        freshProcess();
        start();
        new File(VirtualRecorder.VR_DIRECTORY).mkdir();
        String now = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(ShadowSystem.currentTimeMillis()));
        // The file name comes from the shadow clock in the recording pattern, and it links to
        // /dev/full, where every write fails for lack of space.
        Files.createSymbolicLink(new File(VirtualRecorder.VR_DIRECTORY + now + ".pcm").toPath(), new File("/dev/full").toPath());
        microphone((short) 1000);
        click(VirtualRecorder.buttonRecord);
        waitFor("write error", () -> dialog() != null && message().toString().startsWith("Writing to SDCard failed."));
    }
}
