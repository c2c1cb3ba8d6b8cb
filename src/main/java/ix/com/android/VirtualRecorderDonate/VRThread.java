/*
 * Streams a raw little-endian 16-bit mono PCM file to an AudioTrack on its own thread, forward or
 * backward, at a variable rate, with an optional position-based gain curve and an optional boost.
 * initialize must run before start: it opens the file, sizes the buffer and starts the track. Each
 * pass of run handles pausing, derives direction and rate from mPitch, wraps or stops at the file
 * ends, reads one chunk at mOffset, transforms it, updates ampMedium and the seek bar in
 * VirtualRecorder, then writes the chunk to the track. Other threads steer it through the volatile
 * pause, stopped and mOffset fields.
 */
package ix.com.android.VirtualRecorderDonate;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class VRThread extends Thread{

	private String mFilePath = "";
	private RandomAccessFile raf;
	private AudioTrack mTrack;
	private int mBufferSize;
	private byte bf[];
	private volatile boolean stopped = false;
	private int mMode = 0; // 0 = forward, 1 = reverse
	/**
	 * Percent of 22050 Hz; the sign picks the direction, so -150 plays backward at 33075 Hz.
	 */
	private int mPitch = 100;
	private int mPitchPos;
	private volatile boolean pause = true;
	private boolean wasPaused = false;
	/**
	 * Byte position of the next forward read; in reverse it marks the end of the next chunk to
	 * read.
	 */
	public volatile long mOffset = 0;
	public long mFileSize = 0;
	private long ampMedium = 0;
	private float lowEq = 1;
	private float midEq = 1;
	private float highEq = 1;
	/**
	 * 2048 gains indexed by sample position within a chunk, filled by generateEqMatrix.
	 */
	private float[] mEqMatrix;
	private boolean mEqActive = false;
	private int readSize = 0;
	public boolean mSDCardError = false;
	

	VRThread(String aFilePath) {
		mFilePath = aFilePath;
		mPitchPos = java.lang.Math.abs(mPitch);
		mEqMatrix = new float[2048];
	}
	
	public void initialize(){
		mSDCardError = false;
		try {
			android.os.Process.setThreadPriority(VirtualRecorder.VR_PRIORITY);
		} catch (Exception e) {	}
		raf = null;
		try {
			raf = new RandomAccessFile(mFilePath, "r");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mSDCardError = true;
		}
		//create audio track
		int intMinBufSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Falls back to 4096 bytes when getMinBufferSize reports an error or zero.
		if(intMinBufSize <= 0) intMinBufSize = 4096;
		// With a minimum of 4096 and a multiplicator of 2, the buffer is 16384 bytes.
		mBufferSize =  2 * intMinBufSize * VirtualRecorder.mBufferSizeMultiplicator;
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize, AudioTrack.MODE_STREAM);
		bf = new byte[mBufferSize];
		readSize = 0;
		try {
			mFileSize = raf.length();
		} catch (Exception e) {
			e.printStackTrace();
			mSDCardError = true;
		} 
		// A file under 2 bytes holds no whole sample, so run's loop is skipped and the seek bar is
		// shown at the end.
		if(mFileSize < 2){
			stopped = true;
			VirtualRecorder.mPosSeekBar.setProgress(VirtualRecorder.mPosSeekBar.getMax());
		}
		// At 2 bytes per sample and 22050 Hz, one second is 44100 bytes, so a 441000-byte file
		// gives 10 seconds.
		VirtualRecorder.mPlayingSeconds = mFileSize / 44100L;
		mTrack.play();
	}
	
	@Override
	public void run() {
		while (!stopped) {
			/* pause the track and wait until resumed or stopped */
			if(pause && !wasPaused){
				// wasPaused makes the track pause only once per pause request.
				mTrack.pause();
				wasPaused = true;
				// Polls every 100 ms so that a stop request also ends the wait.
				while(pause && !stopped){
					try {
						sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}					
				}
			}
			if (!pause && wasPaused) {
				mTrack.play();
				wasPaused = false;
			}
			// set reverse playback
			if(mPitch > 0) mMode = 0;
			else if(mPitch < 0) mMode = 1;
			//change pitch
			mPitchPos = java.lang.Math.abs(mPitch);
			// mPitch 100 gives 22050 Hz, 50 gives 11025 Hz and -200 gives 44100 Hz backward; at 0
			// the previous direction is kept.
			mTrack.setPlaybackRate((int) (mPitchPos / 100.0F * 22050.0F));
			//limit at the end
			if(mMode == 1){
				// Going backward past the start either wraps to the file end in loop mode or stops
				// and rewinds.
				if (mOffset < 1) {
					if (VirtualRecorder.mLoopMode) {
						mOffset = mFileSize;
					} else {
						stopPlaying();
						VirtualRecorder.mPosSeekBar.setProgress(VirtualRecorder.mPosSeekBar.getMax());
					}
				}				
			}else{
				// Going forward past the end either wraps to 0 in loop mode or stops and rewinds.
				if (mOffset >= mFileSize) {
					if (VirtualRecorder.mLoopMode) {
						mOffset = 0;
					} else {
						stopPlaying();
						VirtualRecorder.mPosSeekBar.setProgress(0);
					}
				}				
			}

			if (pause == false && !stopped) {
				// read file content; backwards the last chunk before the start may be shorter
				int chunk = bf.length;
				if(mMode == 1) {
					// With mOffset 1000 and a 16384-byte buffer, bytes 0 to 999 are read and
					// mOffset becomes 0.
					chunk = (int) Math.min(bf.length, mOffset);
					mOffset -= chunk;
				}
				readSize = 0;
				try {
					raf.seek(mOffset);
					// readSize, not the buffer length, sets how much is written to the track; it
					// stays 0 if the read throws.
					readSize = raf.read(bf, 0, chunk);
				} catch (IOException e) {
					e.printStackTrace();
				}
				byte[] baChunk;
				if(mMode == 1) baChunk = reverseAudio(bf, readSize);
				else{
					// Forward playback advances only by the bytes actually read.
					mOffset += readSize;
					baChunk = bf;					
				}
				if(mEqActive) baChunk = equalize(baChunk);
				if(VirtualRecorder.mBoost) baChunk = boost(baChunk);
				
				analyzeAmplitude(baChunk,0,baChunk.length);
				// Progress is proportional to the offset: halfway through a file with a maximum of
				// 1000 gives 500.
				if(VirtualRecorder.mHasFocus) VirtualRecorder.mPosSeekBar.setProgress((int) (VirtualRecorder.mPosSeekBar.getMax()*mOffset/mFileSize));
				// writing to the AudioTrack buffer (blocking)
				mTrack.write(baChunk, 0, readSize);
			}
		}
		try {
			raf.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Cleanup runs once the loop ends: the file is closed and the track is stopped and
		// released.
		mTrack.stop();
		mTrack.release();
		mTrack = null;
	}

	public void pausePlaying() {
		pause = true;
		ampMedium = 0;
	}
	
	public void resumePlaying(){
		pause = false;
	}

	/**
	 * Pauses, stops the track and rewinds to the start for the current direction.
	 */
	public void stopPlaying() {
		pausePlaying();		
		try {
			mTrack.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		resetOffset();
	}
	
	public void setPosition(int aPosition){
		// Position 250 of a maximum of 1000 in a 10000-byte file gives offset 2500; odd offsets
		// are lowered by one to stay on a sample boundary.
		long loff = (long) aPosition*mFileSize/(VirtualRecorder.mPosSeekBar.getMax());
		if(loff%2 == 1) loff--;
		// A position at the very end pauses playback instead of seeking.
		if(loff==mFileSize) pausePlaying();
		else if(loff<mFileSize) mOffset = loff;
	}
	
	private void resetOffset(){
		if(this.mMode == 1){
			mOffset = mFileSize;
			VirtualRecorder.mPosSeekBar.setProgress(VirtualRecorder.mPosSeekBar.getMax());
		}else if(this.mMode == 0){
			mOffset = 0;
			VirtualRecorder.mPosSeekBar.setProgress(0);
		}					
	}

	public boolean isPaused() {
		return pause;
	}
	
	public boolean isStopped() {
		return stopped;
	}
	
	public void requestStopAndQuit() {
		// The loop exits after its current pass, and run then releases the file and the track.
		stopped = true;
		ampMedium = 0;
	}
	
	public void forceClose() {
		stopped = true;
		interrupt();
		if (mTrack != null) mTrack.stop();
		try {
			raf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    public void setPitch(int aPitch)
    {
        mPitch = aPitch;
    }
    
    public int getPitch()
    {
        return mPitch;
    }
    
    private byte[] reverseAudio(byte[] input, int length){
    	// The output matches the input length; bytes past length remain zero.
    	byte[] ba = new byte[input.length];
    	// Reverses the sample order of the first length bytes but keeps the byte order within
    	// each sample: a0 a1 b0 b1 becomes b0 b1 a0 a1.
    	for(int i=0; i<length-1; i+=2){
    		ba[length-1-i] = input[i+1];
    		ba[length-2-i] = input[i];
    	}
    	return ba;
    }
    
    public long getAmpMedium(){
    	return ampMedium;
    }
    
    /* reads a little-endian 16 bit sample starting at index i */
    private short getLEshort(byte[] input, int i){
    	// A negative low byte is sign-extended and so subtracts 256, which adding 1 to the high
    	// byte before the shift restores: bytes -1 and 0 give 255.
    	if(input[i] < 0) return (short) ((input[i+1] + 1 << 8) + input[i]);
    	else return (short) ((input[i+1] << 8) + input[i]);
    }
    
    private void analyzeAmplitude(byte[] input, int startOffset, int length){
    	ampMedium=0;
    	for(int i=startOffset; i<length-1; i+=2) ampMedium += Math.abs(getLEshort(input, i));   	
    	// Dividing by the byte count times 5 yields the mean absolute sample over 10, so samples
    	// all at 1000 give 100.
    	ampMedium /= length*5;
    }
    
    private byte[] boost(byte[] input){
    	byte[] ba = new byte[input.length];
    	short mval;
    	double mmod, factor;
    	for(int i=0; i<input.length-1; i+=2){
    		mval = getLEshort(input, i);
    		mmod = Math.abs(mval);
    		// quiet samples get a higher gain, limited to 1..2
    		factor = Math.sqrt(32000.0/mmod - 1.0) + 0.7;
    		if(Double.isNaN(factor) || factor < 1.0) factor = 1.0;
    		else if(factor > 2.0) factor = 2.0;
    		mval = (short) (mval * factor);
    		byte pos1 = (byte) mval;
    		byte pos2 = (byte)(mval >> 8);    		
    		ba[i] = pos1;
    		ba[i+1] = pos2;
    	}
    	return ba;
    }
    
    /* time shift with cos/cos window; not used */
    private int timeshift(byte[] input){
    	double amp;
    	short mval1, mval2;
    	for(int i=0; i<input.length-1; i+=4){
    		mval1 = getLEshort(input, i);
    		mval2 = getLEshort(input, i+2);
    		amp = (short) ( (mval1 + mval2) / 2);
    		amp *= Math.cos(Math.PI*64*i/(input.length/2));
    		amp *= Math.cos(2*Math.PI*(32-(mPitch-50)/10)*i/(input.length/2));     		
    		mval1 = (short) amp;
    		byte pos1 = (byte) mval1;
    		byte pos2 = (byte)(mval1 >> 8);    		
    		input[i/2] = pos1;
    		input[i/2+1] = pos2;
    	}
    	return (input.length/2);
    }
    
    private byte[] equalize(byte[] input){
    	byte[] ba = new byte[input.length];
    	short mval;
    	int index = 0;
    	for(int i=0; i<input.length-1; i+=2){
    		mval = getLEshort(input, i);
    		// The float product is clipped to the 16-bit range. The gain depends on sample
    		// position modulo 2048, not on frequency.
    		mval = (short) Math.max(-32768.0F, Math.min(32767.0F, mval * mEqMatrix[index]));
    		byte pos1 = (byte) mval;
    		byte pos2 = (byte)(mval >> 8);
    		ba[i] = pos1;
    		ba[i+1] = pos2;
    		index++;
    		// The gain table repeats every 2048 samples within a chunk.
    		if(index>2047) index = 0;
    	}
    	return ba;    	
    }
    
    public void setEq(float aLowEq, float aMidEq, float aHighEq){
    	lowEq = aLowEq; midEq = aMidEq; highEq = aHighEq;
    	generateEqMatrix();
    }
  
    /**
     * logno is log2(i)+1, so i 1 to 15 falls in the first band, 17 to 63 in the second and 65 to
     * 2047 in the third; i = 16 and 64 hit the band edges and get gain 1. With highEq 2, i = 4
     * gives 1 + sin(0.6π), about 1.95.
     */
    private void generateEqMatrix(){
    	float logno, iswitch;
    	for(int i=0; i<2048; i++){
    		if(i==0) logno = 1;
    		else logno = (float) (Math.log(i)/Math.log(2.0)+1);
    		if(logno>0 && logno<5){
    			iswitch = (float) (Math.sin(logno/5*Math.PI)*(highEq-1));
    			if(highEq > 0) iswitch += 1;
    			else iswitch = -1*(iswitch+1);
    		}
    		else if(logno>5 && logno<7){
    			iswitch = (float) (Math.sin((logno-5)/2*Math.PI)*(midEq-1));
    			if(midEq > 0) iswitch += 1;
    			else iswitch = -1*(iswitch+1);
    		}
    		else if(logno>7 && logno<12){
    			iswitch = (float) (Math.sin((logno-7)/5*Math.PI)*(lowEq-1));
    			if(lowEq > 0) iswitch += 1;
    			else iswitch = -1*(iswitch+1);
    		}else iswitch = 1;
    		mEqMatrix[i] = iswitch;
    	}
    }

    public float[] getEqMatrix(){
    	return mEqMatrix;
    }
    
	public void setEqActive(boolean aActivated) {
		mEqActive = aActivated;
	}
	
	public boolean getSDCardError() {
		return mSDCardError;
	}
}
