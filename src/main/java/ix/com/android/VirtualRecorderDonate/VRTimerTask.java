/*
 * Counts recording time by incrementing VirtualRecorder.mRecordingSeconds on each run while the
 * recorder is not paused.
 */
package ix.com.android.VirtualRecorderDonate;

import java.util.TimerTask;

public class VRTimerTask extends TimerTask{
	@Override
    public void run(){
		if(!VirtualRecorder.recorder.isPaused()) VirtualRecorder.mRecordingSeconds++;
    }	
}
