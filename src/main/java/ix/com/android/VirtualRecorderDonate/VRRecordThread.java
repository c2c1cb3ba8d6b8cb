/*
 * Records mono 16-bit PCM from an AudioRecord into a raw file on its own thread. The caller
 * constructs the thread with a path and a source, then calls initialize, which opens the file,
 * sizes the buffer and starts the track. run depends on that track and stream. run reads buffers
 * repeatedly; at 44100 Hz it drops every other sample, then applies the amplifier, measures
 * amplitude, moves VirtualRecorder's seek bars and appends the bytes to the file. Other threads
 * control it through the volatile mStopped and mPause flags. Failures are reported through the
 * error flags rather than thrown.
 */
package ix.com.android.VirtualRecorderDonate;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class VRRecordThread
  extends Thread
{
  private AudioRecord mTrack;
  private byte[] mBuffer;
  private int mBufferSize;
  private String mFilePath = "";
  private int mRecSource = 0;
  private volatile boolean mStopped = false;
  private FileOutputStream outFile = null;
  /**
   * Mean absolute sample of the last analysed buffer divided by 10; the auto limiter compares it
   * with 900.
   */
  private long mAmpMedium = 0L;
  private float mAmplifier = 1.0F;
  private boolean mRecordingHasStarted = false;
  private volatile boolean mPause;
  /**
   * Marks that the track has been stopped for the current pause, so stop and startRecording each
   * run once per pause.
   */
  private boolean mWasPaused = false;
  public boolean mError = false;
  public boolean mSDCardError = false;
  public boolean mSDCardFullError = false;
  private static int mSamplingRate = 22050;
  private File standardDirectory;
  
  VRRecordThread(String aFilePath, int aRecSource)
  {
    mRecSource = aRecSource;
    mFilePath = aFilePath;
    // Creates only the last directory level, so a missing parent leaves it absent.
    standardDirectory = new File(VirtualRecorder.VR_DIRECTORY);
    if (!standardDirectory.isDirectory()) {
      standardDirectory.mkdir();
    }
  }
  
  public void initialize()
  {
    mError = false;
    mSDCardError = false;
    mSDCardFullError = false;
    try
    {
      // setThreadPriority affects whichever thread calls initialize, which is not necessarily this
      // thread.
      android.os.Process.setThreadPriority(VirtualRecorder.VR_PRIORITY);
    }
    catch (Exception e) {}
    try
    {
      // If the file cannot be opened, setup still continues; run then sees mSDCardError and exits
      // before reading.
      File oFile = new File(mFilePath);
      if (!oFile.exists()) {
        oFile.createNewFile();
      }
      outFile = new FileOutputStream(oFile);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
      mSDCardError = true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      mSDCardError = true;
    }
    int intMinBufferSize = AudioRecord.getMinBufferSize(22050, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
    mSamplingRate = 22050;
    if (VirtualRecorder.mForce44k)
    {
      intMinBufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
      mSamplingRate = 44100;
    }
    // A zero or negative result from getMinBufferSize falls back to 4096 bytes. 44.1 kHz also gets
    // a 4096-byte floor.
    if (intMinBufferSize <= 0) {
      intMinBufferSize = 4096;
    }
    if ((mSamplingRate == 44100) && (intMinBufferSize < 4096)) {
      intMinBufferSize = 4096;
    }
    // For example, a minimum of 2048 with multiplier 3 gives 2048 * 2 * 3 = 12288 bytes, used for
    // both the track and mBuffer.
    mBufferSize = (intMinBufferSize * 2 * VirtualRecorder.mBufferSizeMultiplicator);
    try
    {
      mTrack = new AudioRecord(mRecSource, mSamplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize);
    }
    catch (IllegalArgumentException e)
    {
      mError = true;
      try
      {
        if (outFile != null) outFile.close();
      }
      catch (IOException e2) {}
      return;
    }
    mBuffer = new byte[mBufferSize];
    if (mTrack.getState() == AudioRecord.STATE_UNINITIALIZED)
    {
      mError = true;
      mTrack.release();
      try
      {
        if (outFile != null) outFile.close();
      }
      catch (IOException e) {}
    }
    else
    {
      try
      {
        mTrack.startRecording();
        mError = false;
      }
      catch (IllegalStateException e)
      {
        mError = true;
      }
    }
  }
  
  public void run()
  {
    int datanum = 0;
    byte[] monoBuffer;
    byte[] amplifiedBuffer;
    while (!mStopped)
    {
      // On the first pass after a pause request the track is stopped. The loop then polls every
      // 100 ms until the pause is resumed or a stop is requested.
      if ((mPause) && (!mWasPaused))
      {
        try
        {
          mTrack.stop();
          mError = false;
        }
        catch (IllegalStateException e)
        {
          mError = true;
          break;
        }
        mWasPaused = true;
        while ((mPause) && (!mStopped)) {
          try
          {
            sleep(100L);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }
      }
      if ((!mPause) && (mWasPaused))
      {
        try
        {
          mTrack.startRecording();
          mError = false;
        }
        catch (IllegalStateException e)
        {
          mError = true;
          return;
        }
        mWasPaused = false;
      }
      if (mError) {
        break;
      }
      if (mSDCardError) {
        break;
      }
      datanum = mTrack.read(mBuffer, 0, mBuffer.length);
      // Ends after MAX_RECORDING_TIME (10 hours), or when read returns an error code (below 0).
      if ((VirtualRecorder.mRecordingSeconds > VirtualRecorder.MAX_RECORDING_TIME) || (datanum < 0))
      {
        VirtualRecorder.mRecording = false;
        VirtualRecorder.mLoopMode = false;
        VirtualRecorder.mPosSeekBar.setProgress(VirtualRecorder.mPosSeekBar.getMax());
        mStopped = true;
      }
      else
      {
        // A zero-byte read sleeps 25 ms so the loop does not spin.
        if (datanum == 0) {
          try
          {
            sleep(25L);
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        } else {
          if (!mRecordingHasStarted) {
            mRecordingHasStarted = true;
          }
          // Only the bytes read count; a short read leaves older bytes in the rest of mBuffer.
          byte[] readBuffer = new byte[datanum];
          System.arraycopy(mBuffer, 0, readBuffer, 0, readBuffer.length);
          if (mSamplingRate == 44100) {
            monoBuffer = halfSample(readBuffer);
          } else {
            monoBuffer = readBuffer;
          }
          if (mAmplifier > 1.0F) {
            amplifiedBuffer = preAmp(monoBuffer);
          } else {
            amplifiedBuffer = monoBuffer;
          }
          if ((!mPause) && (!mStopped))
          {
            // This check uses mAmpMedium from the previous buffer, because analyzeAmplitude runs
            // afterwards. Each loud buffer cuts the gain by 10%, for example from 2.0 to 1.8.
            if ((VirtualRecorder.mAutoLimiter) && (mAmpMedium > 900L)) {
              setAmplifier((float)(0.9D * mAmplifier));
            }
            if (VirtualRecorder.mHasFocus) {
              // Gain 1.8 shows as progress 80.
              VirtualRecorder.mAmpSeekBar.setProgress((int)(mAmplifier * 100.0F - 100.0F));
            }
            analyzeAmplitude(amplifiedBuffer);
            if (VirtualRecorder.mHasFocus)
            {
              // The position bar advances one step per buffer. Near the end it jumps back to three
              // quarters: with max 100, progress 99 becomes 75 and is then set to 76.
              int pos = VirtualRecorder.mPosSeekBar.getProgress();
              if (pos > VirtualRecorder.mPosSeekBar.getMax() - 2) {
                pos = VirtualRecorder.mPosSeekBar.getMax() * 3 / 4;
              }
              VirtualRecorder.mPosSeekBar.setProgress(pos + 1);
            }
          }
          try
          {
            // A failed write only sets mSDCardFullError; the loop keeps recording.
            outFile.write(amplifiedBuffer, 0, amplifiedBuffer.length);
          }
          catch (Exception e)
          {
            e.printStackTrace();
            mSDCardFullError = true;
          }
        }
      }
    }
    try
    {
      // If stop throws, the error is kept and the track and file are still released.
      mTrack.stop();
      mError = false;
    }
    catch (IllegalStateException e)
    {
      mError = true;
    }
    mTrack.release();
    mTrack = null;
    try
    {
      outFile.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      mSDCardError = true;
    }
  }
  
  public void requestStopAndQuit()
  {
    // run sees this flag only after the current read returns, then stops and releases the track
    // and closes the file itself.
    mStopped = true;
    mAmpMedium = 0L;
  }
  
  public void forceClose()
  {
    // interrupt wakes the pause and idle sleeps. The track is stopped and the stream closed from
    // the calling thread, not from run.
    mStopped = true;
    interrupt();
    if (mTrack != null) mTrack.stop();
    try
    {
      outFile.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }
  
  public boolean isStopped()
  {
    return mStopped;
  }
  
  private void analyzeAmplitude(byte[] pcmData)
  {
    mAmpMedium = 0L;
    for (int i = 0; i < pcmData.length - 1; i += 2)
    {
      // little-endian 16-bit sample; the +1 on the high byte offsets the sign-extended low byte
      short singleBuffer;
      if (pcmData[i] < 0) {
        singleBuffer = (short)((pcmData[(i + 1)] + 1 << 8) + pcmData[i]);
      } else {
        singleBuffer = (short)((pcmData[(i + 1)] << 8) + pcmData[i]);
      }
      // Each sample is widened to int before Math.abs, so -32768 adds 32768.
      mAmpMedium += Math.abs(singleBuffer);
    }
    // Dividing by bytes * 5 equals the mean over samples divided by 10. For samples 1000 and -3000
    // in 4 bytes, 4000 / 20 gives 200.
    mAmpMedium /= pcmData.length * 5;
  }
  
  public long getAmpMedium()
  {
    return mAmpMedium;
  }
  
  private byte[] preAmp(byte[] pcmData)
  {
    byte[] audioData = new byte[pcmData.length];
    short singleBuffer = 0;
    // Stepping by 2 skips a trailing odd byte, which stays 0 in the output.
    for (int i = 0; i < pcmData.length - 1; i += 2)
    {
      if (pcmData[i] < 0) {
        singleBuffer = (short)((pcmData[(i + 1)] + 1 << 8) + pcmData[i]);
      } else {
        singleBuffer = (short)((pcmData[(i + 1)] << 8) + pcmData[i]);
      }
      // Clipped to the 16-bit range, so a loud sample does not wrap to the opposite sign.
      singleBuffer = (short)Math.max(-32768.0F, Math.min(32767.0F, singleBuffer * mAmplifier));
      // Written back low byte first, matching the little-endian input. For example, 20000 * 2.0
      // clips to 32767.
      byte pos1 = (byte)singleBuffer;
      byte pos2 = (byte)(singleBuffer >> 8);
      audioData[i] = pos1;
      audioData[(i + 1)] = pos2;
    }
    return audioData;
  }
  
  public void setAmplifier(float aAmplifier)
  {
    mAmplifier = aAmplifier;
  }
  
  public boolean hasRecordingStarted()
  {
    return mRecordingHasStarted;
  }
  
  public void pauseRecording()
  {
    mPause = true;
    mAmpMedium = 0L;
  }
  
  public void resumeRecording()
  {
    mPause = false;
  }
  
  public boolean isPaused()
  {
    return mPause;
  }
  
  public boolean getError()
  {
    return mError;
  }
  
  public boolean getSDCardError()
  {
    return mSDCardError;
  }
  
  public boolean getSDCardFullError()
  {
    return mSDCardFullError;
  }
  
  // keeps every second 16-bit sample, halving the sample rate
  private byte[] halfSample(byte[] pcmData)
  {
    // A 10-byte input gives 4 output bytes holding samples 0 and 2; any incomplete 4-byte group at
    // the end is dropped.
    byte[] audioData = new byte[pcmData.length / 4 * 2];
    short singleBuffer = 0;
    for (int i = 0; i < pcmData.length - 3; i += 4)
    {
      if (pcmData[i] < 0) {
        singleBuffer = (short)((pcmData[(i + 1)] + 1 << 8) + pcmData[i]);
      } else {
        singleBuffer = (short)((pcmData[(i + 1)] << 8) + pcmData[i]);
      }
      byte pos1 = (byte)singleBuffer;
      byte pos2 = (byte)(singleBuffer >> 8);
      // Input byte offset 4k maps to output offset 2k.
      audioData[(i / 2)] = pos1;
      audioData[(i / 2 + 1)] = pos2;
    }
    return audioData;
  }
}
