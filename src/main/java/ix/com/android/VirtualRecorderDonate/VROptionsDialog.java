/*
 * Lets the user edit the recording priority, buffer-size multiplier, auto-rename flag and theme,
 * starting from the current values in VirtualRecorder's static fields. Moving either seek bar
 * updates the matching static field and its info text straight away. The check box and spinner are
 * read only when OK is pressed. OK puts all four values as extras on the launching intent and
 * returns RESULT_OK; Cancel returns RESULT_CANCELED with no extras added.
 */
package ix.com.android.VirtualRecorderDonate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class VROptionsDialog extends Activity
  implements SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
  static SeekBar mPrioSeekBar;
  static TextView mPrioInfoText;
  static Button mOK;
  static Button mCancel;
  static CheckBox mAutoRenameBox;
  static Spinner mThemeSpinner;
  static SeekBar mBufferSeekBar;
  static TextView mBufferInfoText;
  /**
   * These static copies are filled once when the class loads; onCreate overwrites them, so the
   * loaded values matter only before the first onCreate.
   */
  private static int mPriority = VirtualRecorder.VR_PRIORITY;
  private static boolean mAutoRename = VirtualRecorder.mAutoRename;
  private static int mBufferSizeMultiplicator = VirtualRecorder.mBufferSizeMultiplicator;
  private static int mThemeSelected = VirtualRecorder.mThemeSelected;
  
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Reloaded on every creation so a reopened dialog shows the recorder's current settings rather
    // than edits left from an earlier cancelled session.
    mPriority = VirtualRecorder.VR_PRIORITY;
    mAutoRename = VirtualRecorder.mAutoRename;
    mThemeSelected = VirtualRecorder.mThemeSelected;
    mBufferSizeMultiplicator = VirtualRecorder.mBufferSizeMultiplicator;
    
    setContentView(R.layout.options);
    
    init();
    updateDisplay();
  }
  
  private void init()
  {
    mPrioSeekBar = ((SeekBar)findViewById(R.id.SeekBar01));
    mPrioSeekBar.setOnSeekBarChangeListener(this);
    mPrioInfoText = ((TextView)findViewById(R.id.TextView02));
    
    mOK = ((Button)findViewById(R.id.Button02));
    mOK.setOnClickListener(this);
    mCancel = ((Button)findViewById(R.id.Button01));
    mCancel.setOnClickListener(this);
    
    mAutoRenameBox = ((CheckBox)findViewById(R.id.CheckBox01));
    
    mThemeSpinner = ((Spinner)findViewById(R.id.spinner1));
    
    mBufferSeekBar = ((SeekBar)findViewById(R.id.SeekBar02));
    mBufferSeekBar.setOnSeekBarChangeListener(this);
    mBufferInfoText = ((TextView)findViewById(R.id.TextView03));
  }
  
  private void updateDisplay()
  {
    // Inverse of the mapping in onProgressChanged: priority 0 gives progress 0, -2 gives 1 and -4
    // gives 2. Any other value shows position 0 but leaves mPriority unchanged until the bar is
    // moved.
    switch (mPriority)
    {
    case -4: 
      mPrioSeekBar.setProgress(2);
      break;
    case -2: 
      mPrioSeekBar.setProgress(1);
      break;
    case 0: 
      mPrioSeekBar.setProgress(0);
      break;
    default: 
      mPrioSeekBar.setProgress(0);
    }
    // Multiplier 1 maps to progress 0, so a multiplier of 3 shows as progress 2; onProgressChanged
    // adds the 1 back.
    mBufferSeekBar.setProgress(mBufferSizeMultiplicator - 1);
    
    updateTextDisplay();
    
    mAutoRenameBox.setChecked(mAutoRename);
    
    // The spinner position is used directly as the theme index, so the item order in the layout
    // must match the theme numbering.
    mThemeSpinner.setSelection(mThemeSelected);
  }
  
  private void updateTextDisplay()
  {
    switch (mPriority)
    {
    case -4: 
      mPrioInfoText.setText("High (not recommended): to avoid skipping");
      break;
    case -2: 
      mPrioInfoText.setText("Normal (default): like any other app");
      break;
    case 0: 
      mPrioInfoText.setText("Low: faster user interface");
      break;
    }
    mBufferInfoText.setText(String.valueOf(mBufferSizeMultiplicator));
  }
  
  public void onClick(View v)
  {
    // Button01 is Cancel and Button02 is OK.
    if (v.getId() == R.id.Button01)
    {
      Intent intent = getIntent();
      setResult(RESULT_CANCELED, intent);
      finish();
    }
    else if (v.getId() == R.id.Button02)
    {
      Intent intent = getIntent();
      // Priority and buffer multiplier are already current from the seek-bar callbacks.
      // Auto-rename and theme are taken from their widgets only here, so their extras reflect the
      // widget state at the moment OK is pressed.
      intent.putExtra("mPriority", mPriority);
      intent.putExtra("mBufferSizeMultiplicator", mBufferSizeMultiplicator);
      mAutoRename = mAutoRenameBox.isChecked();
      intent.putExtra("mAutoRename", mAutoRename);
      mThemeSelected = mThemeSpinner.getSelectedItemPosition();
      intent.putExtra("mThemeSelected", mThemeSelected);
      setResult(RESULT_OK, intent);
      finish();
    }
  }
  
  /**
   * These empty methods satisfy the Activity hooks and the SurfaceHolder.Callback interface;
   * nothing in this class uses a surface.
   */
  public void onUserInteraction() {}
  
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
  
  public void onWindowFocusChanged(boolean hasFocus) {}
  
  public void surfaceCreated(SurfaceHolder holder) {}
  
  public void surfaceDestroyed(SurfaceHolder holder) {}
  
  /**
   * fromUser is ignored, so any progress callback applies the same mapping. For the priority bar,
   * progress 2 sets priority -4; for the buffer bar, progress 4 sets multiplier 5.
   */
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if (seekBar.getId() == R.id.SeekBar01) {
      switch (progress)
      {
      case 0: 
        mPriority = 0;
        break;
      case 1: 
        mPriority = -2;
        break;
      case 2: 
        mPriority = -4;
      }
    } else if (seekBar.getId() == R.id.SeekBar02) {
      mBufferSizeMultiplicator = (progress + 1);
    }
    updateTextDisplay();
  }
  
  public void onStartTrackingTouch(SeekBar seekBar) {}
  
  public void onStopTrackingTouch(SeekBar seekBar) {}
}
