/*
 * An Activity that records audio to files and plays them back, with pitch, amplifier, loop, boost
 * and limiter settings. Button clicks and seek-bar callbacks start, pause and stop one recorder
 * thread (VRRecordThread) and one player thread (VRThread), which are held in static fields.
 * initControls then rebuilds the buttons, the wake lock and the status-bar notification from those
 * fields. Changes to the position bar, whether from touch or set in code, update the time text,
 * the level meter and the error dialogs. Settings are kept in SharedPreferences, and the options
 * screen and the file browser return their results through onActivityResult.
 */
package ix.com.android.VirtualRecorderDonate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.Time;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Timer;

/**
 * Implements the surface callback for the level meter, the seek-bar listener for the pitch,
 * position and amplifier bars, and the click listener for every button and radio button. Most
 * state is static, so it lasts across Activity instances within one process.
 */
public final class VirtualRecorder extends Activity implements SurfaceHolder.Callback,SeekBar.OnSeekBarChangeListener,View.OnClickListener
{
    /**
     * These paths are built once, when the class loads, from the external storage root.
     */
    public static final String VR_SD_DIRECTORY = Environment.getExternalStorageDirectory().toString();
    public static final String VR_MEDIA_DIRECTORY = Environment.getExternalStorageDirectory().toString() +"/media/";
    public static final String VR_AUDIO_DIRECTORY= Environment.getExternalStorageDirectory().toString() +"/media/audio/";
    public static final String VR_RINGTONE_DIRECTORY= Environment.getExternalStorageDirectory().toString() +"/media/audio/ringtones/";
    /**
     * New recordings are named under this directory, and renameFile only offers to rename files
     * whose absolute path starts with it.
     */
    public static final String VR_DIRECTORY = Environment.getExternalStorageDirectory().toString() +"/VirtualRecorder/";
    /**
     * updateFileNameDisplay and renameFile cut the last four characters from a file name, which
     * equals a dot plus this three-letter extension.
     */
    public static final String VR_FILETYPE = "pcm";
    public static final String PREFS_NAME = "VirtualRecorderPrefs";
    public static final long MAX_RECORDING_TIME = 10 * 3600L;
    public static final String MARKETNAME = "google";
    /**
     * Set in onCreate before readConfig runs, so saveConfig and readConfig both need onCreate to
     * have run first.
     */
    private static SharedPreferences mConfig = null;
    /**
     * Item ids that onOptionsItemSelected switches on; the order items appear in the menu comes
     * from the add calls in onCreateOptionsMenu, not from these values.
     */
    private static final int MENU_LOOP = 1;
    private static final int MENU_EXIT = 2;
    private static final int MENU_LIMITER = 3;
    private static final int MENU_BOOST = 4;
    private static final int MENU_OPTIONS = 5;
    private static final int MENU_ABOUT = 6;
    private static final int MENU_FAQ = 7;
    /**
     * Used when no stored "Priority" value exists; readConfig and the options result can overwrite
     * it.
     */
    public static int VR_PRIORITY = -2;
    /**
     * Static, so a new Activity instance (for example after a rotation under themes 0 and 1, which
     * allow auto-rotation) still sees the running threads; initControls reads this field before
     * recorder to pick the button icon and wake-lock state.
     */
    public static VRThread player = null; // player
    public static VRRecordThread recorder = null;
    /**
     * pushNotificationStatusBar also takes its Context from this view, so drawUI has to run before
     * any notification is pushed.
     */
    static SurfaceView mAmpView = null;
    private SurfaceHolder mHolder = null;
    private Paint mBrush;
    /**
     * Pitch percent is progress minus 200, so the default 300 means +100%; kept static so
     * initControls can restore the bar after the layout is rebuilt.
     */
    private static int mPitchSeekBarProgress = 300;
    /**
     * The amplifier factor sent to the recorder is (progress + 100) / 100, so the default 0 gives
     * 1.0.
     */
    private static int mAmpSeekBarProgress = 0;
    /**
     * Total length used by updatePlayingTime to turn bar progress into seconds; doExit resets it
     * to zero.
     */
    public static long mPlayingSeconds = 0;
    static TextView mTest = null;
    static TextView mPitchText = null;
    static EditText mNewAutoRenameFileName = null;
    /**
     * 0 selects the microphone radio, and MediaRecorder.AudioSource.VOICE_CALL selects the call
     * radio; this value is passed to each new VRRecordThread.
     */
    private static int mRecSource = 0;
    /**
     * Decides which branch the position-bar callback takes, and makes initControls disable load,
     * record and both source radios.
     */
    public static boolean mRecording = false;
    /**
     * Path of the current file; an empty string makes updateFileNameDisplay clear the name shown.
     */
    private static String mRecordFileNamePath = "";
    /**
     * Zeroed when a recording starts and shown by updateRecordingTime; it is public, so code
     * outside this class can change it.
     */
    public static long mRecordingSeconds = 0;
    static Button buttonMinus100,buttonPlus100,buttonMinusOne,buttonPlusOne,buttonLoad,buttonRecord,buttonPlayPause,buttonStop;
    static RadioButton radioMic,radioCall;
    public static SeekBar mPosSeekBar;
    static SeekBar mPitchSeekBar;
    static SeekBar mAmpSeekBar;
    public static TextView mStatusText;
    public static TextView mFileNameDisplayTextView;
    /**
     * A new Timer is made on each record start; the stop, exit and new-recording paths cancel it
     * and set it to null, so only the newest one keeps running.
     */
    private static Timer timer = null;
    public static boolean mAutoLimiter = false;
    public static boolean mLoopMode = false;
    public static boolean mBoost = false;
    /**
     * Static, and created only when both fields are null, so a lock acquired by an earlier
     * Activity instance is still the one that gets released.
     */
    private static PowerManager powerManager = null;
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * The same id is used for notify and for cancel, so showing the notification again replaces
     * it, and hiding it removes that one entry.
     */
    private static final int VRECSTATUS_ID = 1;
    /**
     * True between onResume and onPause; updateAmpView draws only while it is true.
     */
    public static boolean mHasFocus = true;
    public static NotificationManager mNotificationManager = null;
    public static boolean mAutoRename = false;
    /**
     * Holds the text typed before an overwrite prompt was cancelled; renameFile fills its field
     * with it once and then clears it.
     */
    private static String mNewAutoRenameFileNameOldString = "";
    /**
     * After the first initialize failure this class sets the flag to true before trying again;
     * this class never sets it back to false, so later recordings skip the retry.
     */
    public static boolean mForce44k = false;
    public static int mBufferSizeMultiplicator = 1; 
    /**
     * Limits the error dialogs raised from the position-bar callback to one per recording; it is
     * reset to false when recording starts.
     */
    private static boolean mErrorWhileRecordingShown = false;
    /**
     * Instance field set by the surface callbacks; updateAmpView locks the canvas only while it is
     * true.
     */
    private boolean mSurfacesCreated = false;
    /**
     * setSelectedTheme reads it: 0 and 1 use the main layout with auto rotation, while 2 and 3 use
     * the portrait main_2 layout, and only 2 adds the GL view. drawBackground shows the cassette
     * only for 0.
     */
    public static int mThemeSelected = 2; 
    
    
    /**
     * Built only in the portrait branch of drawBackground under theme 0.
     */
    private VRNonScalingBackgroundDrawable mBackgroundDrawable;
    
    /**
     * Renderer and surface for theme 2; under theme 3 both are set to null.
     */
    VRGLView mGLView;
    GLSurfaceView mGLSurface;
    
    
    
    /**
     * Lets the level meter draw again once the Activity is in the foreground.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        mHasFocus = true;
    }
    /**
     * Stops level-meter drawing while the Activity is not in the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        mHasFocus = false;
    }
    
    /**
     * Static, so other classes can call it too; it needs onCreate to have set mNotificationManager
     * and drawUI to have set mAmpView. true posts or replaces the notification under
     * VRECSTATUS_ID, and false cancels it.
     */
    public static void pushNotificationStatusBar(boolean aVisible)
    {
        if (aVisible == true)
        {
            int icon = R.drawable.icon;
            CharSequence tickerText = "VirtualRecorder is running";
            long when = System.currentTimeMillis();
            Notification notification = new Notification(icon, tickerText, when);
            Context context = mAmpView.getContext().getApplicationContext();
            CharSequence contentTitle = "VirtualRecorder";
            CharSequence contentText = "is running";
            // An explicit intent by class name that reopens this Activity; NEW_TASK is needed
            // because the notification starts it from outside any Activity.
            Intent notificationIntent = new Intent();
            notificationIntent.setClassName("ix.com.android.VirtualRecorderDonate","ix.com.android.VirtualRecorderDonate.VirtualRecorder");
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            /** popup to top **/
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 and flags 0, so each call produces a matching PendingIntent for the
            // same intent.
            PendingIntent contentIntent = PendingIntent.getActivity(mAmpView.getContext(), 0, notificationIntent,0);
            notification.setLatestEventInfo(context, contentTitle, contentText,contentIntent);
            mNotificationManager.notify(VRECSTATUS_ID,notification);
        }
        else
        {
            mNotificationManager.cancel(VRECSTATUS_ID);
        }
    }
    
    /**
     * setTheme runs before setContentView so the layout is inflated with that theme. Because the
     * content view is replaced, callers must run drawUI and initControls again afterwards, as
     * onCreate and the options result both do.
     */
    @SuppressLint("NewApi")
    private void setSelectedTheme()
    {
        if ((mThemeSelected == 0)||(mThemeSelected == 1))
        {
            setTheme(android.R.style.Theme); // black 
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // auto rotation
            setContentView(R.layout.main);
            
        }
        else if ((mThemeSelected == 2)||(mThemeSelected == 3))
        {
            setTheme(android.R.style.Theme_Holo_NoActionBar);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.main_2);
            
            
            if (mThemeSelected == 2)
            {
                mGLView = new VRGLView(this); 
                // create GLSurface 
                mGLSurface = new GLSurfaceView(this);
                mGLSurface.setRenderer(mGLView);
                
                LinearLayout mGLLayout = (LinearLayout)findViewById(R.id.LinearLayoutGL);
                mGLLayout.addView(mGLSurface);
                // Sizes the GL area to the display width at an aspect of 1.57; for example, a 720
                // px wide display gives 720 / 1.57 = 458.6, which is cast to 458 px high.
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int twidth = display.getWidth();
                ViewGroup.LayoutParams params = mGLLayout.getLayoutParams();
                params.width = twidth;
                params.height = (int) (twidth/1.57f);
                mGLLayout.setLayoutParams(params);
            }
            else
            {
                mGLSurface = null;
                mGLView = null;
            }
           
            

        }
        // Added after setContentView so the overlay sits on top of the new layout.
        addOptionalMenuButton();
    }
    
    /**
     * A full-size RelativeLayout with top-right gravity is laid over the content, so the overflow
     * button appears in that corner and opens the options menu. A NoSuchMethodError from
     * hasPermanentMenuKey is caught, so on platforms that lack it no button is added.
     */
    private void addOptionalMenuButton()
    {
        try
        {
            /** add overflow menu button on devices without a menu key **/
            if(!ViewConfiguration.get(this).hasPermanentMenuKey())
            {
                Button buttonoptions = new Button(this);
                buttonoptions.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v) 
                    {
                        openOptionsMenu();
                    }
                });
                buttonoptions.setBackgroundResource(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
    
                RelativeLayout overflowmenubutton = new RelativeLayout(this); 
                overflowmenubutton.setGravity(Gravity.RIGHT | Gravity.TOP);
                overflowmenubutton.addView(buttonoptions);
                
                ViewGroup.LayoutParams params = 
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getWindow().addContentView(overflowmenubutton, params);
            }
        }
        catch (java.lang.NoSuchMethodError e)
        {
            /** ignore no such method on old systems **/
        }
    }
    
    /**
     * The back key calls doExit only when the app is idle: nothing is loaded, or a player is
     * paused while not recording, or a recorder is stopped and not paused. super.onKeyDown runs in
     * every case afterwards.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (((recorder==null)&&(player==null)) || ((player != null)&&(mRecording==false)&&(player.isPaused()==true)) || ((recorder != null)&&(recorder.isPaused()==false)&&(recorder.isStopped()==true)) )
            {
                doExit();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The order matters. The notification manager and wake lock must exist before initControls can
     * push or release them. requestWindowFeature must come before setContentView. readConfig must
     * come before setSelectedTheme because the theme is read from the preferences. drawUI binds
     * the views that every later step uses.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        
        // Built only once per process, because both fields are static.
        if ((powerManager == null)&&(wakeLock == null))
        {
            powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VirtualRecorder");
        }
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mConfig = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        /** read config **/
        readConfig();
        
        setSelectedTheme();
        
        drawUI();
        initControls();
        // Runs after initControls, which turns the radios back on whenever it is not recording.
        doLimitations();
        updateFileNameDisplay();
    }

    /**
     * Rebuilds the menu each time it opens, so the loop, boost and limiter titles and icons show
     * the current state.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        menu.clear();
        onCreateOptionsMenu(menu);
        return true;
    }
    
    /**
     * Each toggle item names the action it will take: when a feature is on, the item reads
     * "Disable" and uses the green icon. The items are added in the order loop, boost, limiter,
     * about, options, exit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        
        if (mLoopMode == true)
        {
          menu.add(0, MENU_LOOP, 0, "Disable Loop").setIcon(R.drawable.miloop_green);
        }
        else
        {
          menu.add(0, MENU_LOOP, 0, "Enable Loop").setIcon(R.drawable.miloop);
        }

        if (mBoost == true)
        {
          menu.add(0, MENU_BOOST, 0, "Disable Boost").setIcon(R.drawable.miboost_green);
        }
        else
        {
          menu.add(0, MENU_BOOST, 0, "Enable Boost").setIcon(R.drawable.miboost); 
        }

        
        if (mAutoLimiter == true)
        {
          menu.add(0, MENU_LIMITER, 0, "Disable Limiter").setIcon(R.drawable.milimiter_green);
        }
        else
        {
          menu.add(0, MENU_LIMITER, 0, "Enable Limiter").setIcon(R.drawable.milimiter);
        }
        

        menu.add(0, MENU_ABOUT, 0, "About").setIcon(R.drawable.miabout);
        menu.add(0, MENU_OPTIONS, 0, "Options").setIcon(R.drawable.mioptions);
        menu.add(0, MENU_EXIT, 0, "Exit").setIcon(R.drawable.miexit);
        return true;  
    }
    
    /**
     * The keys here must match the ones in readConfig. commit writes synchronously. mForce44k is
     * not saved, so it resets when the process restarts.
     */
    private void saveConfig()
    {
        SharedPreferences.Editor configEditor = mConfig.edit();
        configEditor.putInt("Priority", VR_PRIORITY);
        configEditor.putBoolean("LoopMode", mLoopMode);
        configEditor.putBoolean("AutoLimiter", mAutoLimiter );
        configEditor.putBoolean("Boost", mBoost );
        configEditor.putBoolean("mAutoRename", mAutoRename );
        configEditor.putInt("mBufferSizeMultiplicator", mBufferSizeMultiplicator );
        configEditor.putInt("mThemeSelected", mThemeSelected );
        configEditor.commit();
    }
    
    /**
     * Each current field value is passed as the default, so a missing key leaves that field's
     * built-in value unchanged.
     */
    private void readConfig()
    {
        VR_PRIORITY = mConfig.getInt("Priority", VR_PRIORITY);
        mLoopMode = mConfig.getBoolean("LoopMode", mLoopMode);
        mAutoLimiter = mConfig.getBoolean("AutoLimiter", mAutoLimiter);
        mBoost = mConfig.getBoolean("Boost", mBoost);
        mAutoRename = mConfig.getBoolean("mAutoRename", mAutoRename);
        mBufferSizeMultiplicator = mConfig.getInt("mBufferSizeMultiplicator", mBufferSizeMultiplicator);
        mThemeSelected = mConfig.getInt("mThemeSelected", mThemeSelected);
    }
    
    
    /**
     * Toggles are saved at once, and the menu shows the new state the next time
     * onPrepareOptionsMenu runs. Options opens with request code 2, which onActivityResult
     * handles. An id not listed here returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
          case MENU_LOOP:
             if (mLoopMode == true)
             {
                 mLoopMode = false;
             }
             else
             {
                 mLoopMode = true;
             }
             saveConfig();
             return true;
             
          case MENU_EXIT:
            doExit();
            return true;
            
          case MENU_LIMITER:
              if (mAutoLimiter == true)
              {
                  mAutoLimiter = false;
              }
              else
              {
                  mAutoLimiter = true;
              }
              saveConfig();
              return true;
              
          case MENU_BOOST:
              if (mBoost == true)
              {
                  mBoost = false;
              }
              else
              {
                  mBoost = true;
              }
              saveConfig();
              return true;

         case MENU_OPTIONS:
             Intent intent = new Intent(); 
             intent.setClassName("ix.com.android.VirtualRecorderDonate","ix.com.android.VirtualRecorderDonate.VROptionsDialog");
             startActivityForResult(intent,2);
             return true;
          
          case MENU_ABOUT:
              showAbout();
              return true;
        }
        return false;
    }
    
    /**
     * Cancels the timer, then stops the recorder and the player. Each stop is followed by a 100 ms
     * sleep on the UI thread before the reference is cleared. Any exception, an interrupted sleep
     * included, is swallowed, and in that case the reference is kept.
     */
    private void doExit()
    {
        if (recorder != null)
        {
            if(timer != null) 
            {
                timer.cancel();
                timer = null;
            }
            
            /** force kill **/
            try
            {
              recorder.requestStopAndQuit();
              Thread.sleep(100);
              recorder = null;
            }
            catch (Exception e) 
            {
                // fault on stop
            }
        }
        if (player != null) 
        {
            player.stopPlaying();
            
            /** force kill **/
            try
            {
              player.requestStopAndQuit();
              Thread.sleep(100);
              player = null;
            }
            catch (Exception e) 
            {
                // fault on stop
            }
        }
        // These statics outlive finish() within the same process, so they are reset here; the
        // later initControls call then repaints the idle state whenever both thread references are
        // null.
        mRecording = false;
        mRecordingSeconds = 0;
        mPlayingSeconds = 0;
        mRecordFileNamePath = ""; 
        initControls();
        // Releases only if held, so a lock that is not held is never released.
        if(wakeLock != null)
        {
            if(wakeLock.isHeld() == true)
            {
                wakeLock.release();
            }
        }
        pushNotificationStatusBar(false);
        finish();
    }
    
    /**
     * Binds every control to a static field and sets this Activity as its listener. It must run
     * after each setContentView, and both layouts must contain the same ids, because every later
     * method reaches the views through these fields.
     */
    private void drawUI()
    {
        /** attach handler function to buttons **/
        buttonMinus100 = (Button)findViewById(R.id.ButtonMinus100);
        buttonMinus100.setOnClickListener(this);
        buttonPlus100 = (Button)findViewById(R.id.ButtonPlus100);
        buttonPlus100.setOnClickListener(this);
        buttonMinusOne = (Button)findViewById(R.id.ButtonMinusOne);
        buttonMinusOne.setOnClickListener(this);
        buttonPlusOne = (Button)findViewById(R.id.ButtonPlusOne);
        buttonPlusOne.setOnClickListener(this);
        buttonLoad = (Button)findViewById(R.id.ButtonLoad);
        buttonLoad.setOnClickListener(this);
        buttonRecord = (Button)findViewById(R.id.ButtonRecord);
        buttonRecord.setOnClickListener(this);
        buttonPlayPause = (Button)findViewById(R.id.ButtonPlayPause);
        buttonPlayPause.setOnClickListener(this);
        buttonStop = (Button)findViewById(R.id.ButtonStop);
        buttonStop.setOnClickListener(this);
        radioMic = (RadioButton)findViewById(R.id.RadioButtonMic);
        radioMic.setOnClickListener(this);
        radioCall = (RadioButton)findViewById(R.id.RadioButtonCall);
        radioCall.setOnClickListener(this);
        mPitchSeekBar = (SeekBar)findViewById(R.id.SeekBar01);
        mPitchSeekBar.setOnSeekBarChangeListener(this);
        mAmpSeekBar = (SeekBar)findViewById(R.id.SeekBar03);
        mAmpSeekBar.setOnSeekBarChangeListener(this);
        mPitchText = (TextView)findViewById(R.id.PitchText);
        mPosSeekBar = (SeekBar)findViewById(R.id.SeekBar02);
        mPosSeekBar.setOnSeekBarChangeListener(this);
        mStatusText = (TextView)findViewById(R.id.TextViewStatus);
        mTest = (TextView)findViewById(R.id.TextViewTest);
        mAmpView = (SurfaceView)findViewById(R.id.SurfaceView01);
        mFileNameDisplayTextView = (TextView)findViewById(R.id.textView1);
    }
    
    /**
     * Shows the file name without its last four characters; for example, a path ending in
     * "rec_01.pcm" shows "rec_01". An empty path clears the text.
     */
    public static void updateFileNameDisplay()
    {
        String t_filename = "";
        if (mRecordFileNamePath.length() > 0)
        {
            File t_file = new File(mRecordFileNamePath);
            t_filename = t_file.getName().substring(0,t_file.getName().length()-4); 
            mFileNameDisplayTextView.setText(t_filename);
        }
        else
        {
            mFileNameDisplayTextView.setText("");
        }
        
    }
    
    /**
     * Only theme 0 gets the cassette image; every other theme gets a plain black window
     * background.
     */
    @SuppressLint("InlinedApi")
    private void drawBackground()
    {   
        if (mThemeSelected == 0)
        {
            /** display cassette background **/
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Portrait case. The bottom padding depends on the display height, and integer math
            // multiplies before it divides. For example: 480 gives 154 - 31 = 123; 800 gives 223;
            // 1024 gives 337920 / 854 = 395, minus 80, which is 315; 1280 gives 24320 / 60 = 405.
            if (display.getHeight() > display.getWidth()) 
            {
                mBackgroundDrawable = new VRNonScalingBackgroundDrawable(getApplicationContext(), getWindow().getDecorView(),R.drawable.cassette);
                if (display.getHeight() < 800)
                {
                    mBackgroundDrawable.padding_bottom = display.getHeight()*154/480 - 31;
                }
                else if (display.getHeight() == 800)
                {
                    mBackgroundDrawable.padding_bottom = 223;
                }
                else if (display.getHeight() < 1200) 
                {
                    mBackgroundDrawable.padding_bottom = display.getHeight()*330/854 - 80;
                }
                else
                {
                    mBackgroundDrawable.padding_bottom = display.getHeight()*19/60;
                }
                getWindow().setBackgroundDrawable(mBackgroundDrawable);
            }
            else
            if (display.getOrientation() == Configuration.ORIENTATION_PORTRAIT)
            {
              // Here width is at least height, so the fullscreen flag is set only when width is
              // strictly larger; a square display skips it.
              if (display.getWidth() > display.getHeight())
              {
                  // fullscreen
                   getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                   getWindow().setBackgroundDrawableResource(R.drawable.cassette);
              }
              else
              {
                  getWindow().setBackgroundDrawableResource(R.drawable.cassette);
              }
            }
            else
            {
                getWindow().setBackgroundDrawableResource(R.drawable.cassette);
            }
        }
        else
        {
            getWindow().setBackgroundDrawable( new ColorDrawable(Color.BLACK));
        }
    }
    
    /**
     * Resynchronises every control with the static state, and is called after nearly every state
     * change. If a player exists, its state decides the icon, wake lock and notification, and the
     * recorder is not consulted. A running (not paused) thread gets the pause icon, the wake lock
     * and the notification; a paused thread, or no thread at all, gets the play icon with the lock
     * released and the notification removed.
     */
    private void initControls()
    {
        drawBackground();
        
        /** set pitchbar background **/
        @SuppressWarnings("deprecation")
        Drawable drawprogbar = null;
        // On API 21 and above, the two-argument getDrawable is called with a null theme, and a
        // NoSuchMethodError is caught. Below 21, the older getDrawable and setBackgroundDrawable
        // are used. The same drawable is then also set as the progress drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                drawprogbar = getResources().getDrawable(R.drawable.pitchbar,null);
                mPitchSeekBar.setBackground(drawprogbar);
            }
            catch(java.lang.NoSuchMethodError e)
            {
                /** ignore exceptions , just test if the method is available **/
            }
        }
        else
        {
            drawprogbar = getResources().getDrawable(R.drawable.pitchbar);
            mPitchSeekBar.setBackgroundDrawable(drawprogbar);
        }
        mPitchSeekBar.setProgressDrawable(drawprogbar);
        
        
        /** set amp background **/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            /** set amp background **/
            try
            {
                Drawable drawampbar = getResources().getDrawable(R.drawable.amp,null);
                mAmpSeekBar.setBackground(drawampbar);
            }
            catch(java.lang.NoSuchMethodError e)
            {
                /** ignore exceptions , just test if the method is available **/
            }
        }
        else
        {
            @SuppressWarnings("deprecation")
            Drawable drawampbar = getResources().getDrawable(R.drawable.amp);
            mAmpSeekBar.setBackgroundDrawable(drawampbar);
        }
        
        
        if (player != null)
        {
          if (player.isPaused() == false)
          {
              paintButtonPause();
              if(wakeLock != null)
              {
                  // The isHeld checks make sure the lock is acquired at most once and released
                  // only while held, so calls stay balanced on a reference-counted wake lock.
                  if(wakeLock.isHeld() == false)
                  {
                      wakeLock.acquire();
                  }
              }
              pushNotificationStatusBar(true);
          }
          else
          {
              paintButtonPlay();
              if(wakeLock != null)
              {
                  if(wakeLock.isHeld() == true)
                  {
                      wakeLock.release();
                  }
              }
              pushNotificationStatusBar(false);
          }
        }
        else
        if (recorder != null)
        {
          if (recorder.isPaused() == false)
          {
              paintButtonPause();
              if(wakeLock != null)
              {
                  if(wakeLock.isHeld() == false)
                  {
                      wakeLock.acquire();
                  }
              }
              pushNotificationStatusBar(true);
          }
          else
          {
              paintButtonPlay();
              if(wakeLock != null)
              {
                  if(wakeLock.isHeld() == true)
                  {
                      wakeLock.release();
                  }
              }
              pushNotificationStatusBar(false);
          }
        }
        else
        {
            paintButtonPlay();
            if(wakeLock != null)
            {
                if(wakeLock.isHeld() == true)
                {
                    wakeLock.release();
                }
            }
            pushNotificationStatusBar(false);
            
        }
        
        // If neither source is checked, the microphone (source 0) is selected by default.
        if (  (radioMic.isChecked() == false)
            &&(radioCall.isChecked() == false)
           )
        {
            mRecSource = 0;
            radioMic.setChecked(true);
        }
        
        /** disable buttons when recording **/
        if(mRecording == true)
        {
          buttonLoad.setEnabled(false);
          buttonRecord.setEnabled(false);
          radioMic.setEnabled(false);
          radioCall.setEnabled(false);
        } 
        else
        {
          buttonLoad.setEnabled(true);
          buttonRecord.setEnabled(true);
          radioMic.setEnabled(true);
          radioCall.setEnabled(true);
        } 
        
        /** setup amp view **/
        mHolder = mAmpView.getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL); 
        mBrush = new Paint();

        /** init pitchbar **/
        mPitchSeekBar.setProgress(mPitchSeekBarProgress);
        
        /** init ampbar **/
        mAmpSeekBar.setProgress(mAmpSeekBarProgress);
    }
    
    /**
     * Hides both source radios and the test text. Once a view is invisible its check is skipped,
     * so a later initControls may enable the radios again, but they stay hidden.
     */
    private void doLimitations()
    {
      if (radioMic.getVisibility() != View.INVISIBLE)
      {
          radioMic.setEnabled(false);
          radioMic.setVisibility(View.INVISIBLE);
      }
      if (radioCall.getVisibility() != View.INVISIBLE)
      {
          radioCall.setEnabled(false);
          radioCall.setVisibility(View.INVISIBLE);
      }
      if (mTest.getVisibility() != View.INVISIBLE)
      {
          mTest.setVisibility(View.INVISIBLE);
      }
    }
    
    /**
     * Sets the play image as the top compound drawable of the play/pause button.
     */
    private void paintButtonPlay()
    {
        buttonPlayPause.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play, 0, 0);
    }
    
    private void paintButtonPause()
    {
        buttonPlayPause.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pause, 0, 0);
    }
    
    /**
     * Handles each click by view id. Pitch changes made in code go straight to the player, and the
     * bar is then set with fromTouch false, so the player is not updated a second time.
     */
    public void onClick(View v)
    {
        // Progress 100 corresponds to a pitch of 100 - 200 = -100%.
        if( v.getId() == R.id.ButtonMinus100)
        {
            if (player != null)
            {
                player.setPitch(-100); 
            }
            mPitchSeekBar.setProgress(100);
            mPitchText.setText("Pitch " + (100-200) + "%");
        }
        else if( v.getId() == R.id.ButtonPlus100)
        {
            if (player != null)
            {
                player.setPitch(100); 
            }
            mPitchSeekBar.setProgress(300);
            mPitchText.setText("Pitch " + (300-200) + "%");
        }
        else if( v.getId() == R.id.ButtonLoad) 
        {
            Intent intent = new Intent(); 
            intent.setClassName("ix.com.android.VirtualRecorderDonate","ix.com.android.VirtualRecorderDonate.VRFileBrowser"); 
            startActivityForResult(intent,1);            
        }
        else if( v.getId() == R.id.ButtonRecord) 
        {
            
            // Only a player that is not yet stopped is shut down; a player that is already stopped
            // keeps its reference.
            if((player != null)&& (player.isStopped()==false))
            {
                try
                {
                  player.requestStopAndQuit();
                  Thread.sleep(100);
                  player = null;
                }
                catch (Exception e) 
                {
                    // fault on stop
                }
            }
          
            if(recorder != null)
            {
                try
                {
                  recorder.requestStopAndQuit();
                  Thread.sleep(100);
                  recorder = null;
                }
                catch (Exception e) 
                {
                    // fault on stop
                }
                
                mRecording = false;
                
                if(timer != null) 
                {
                    timer.cancel();
                    timer = null;
                }
            }
            
            Time time = new Time();
            time.setToNow();
            
            // Builds a name from the current time in yyyyMMdd_HHmmss form under VR_DIRECTORY, plus
            // ".pcm", so a new recording started within the same second gets the same name.
            VirtualRecorder.mRecordFileNamePath = VR_DIRECTORY;
            VirtualRecorder.mRecordFileNamePath += time.format("%Y%m%d_%H%M%S");
            VirtualRecorder.mRecordFileNamePath += "." + VR_FILETYPE;
             
            recorder = new VRRecordThread(mRecordFileNamePath,mRecSource);
            updateFileNameDisplay();
            
            // On a first failure, the flag is set and initialize runs once more; start() is then
            // called whether or not an error remains, and the error dialogs below report it.
            recorder.initialize();
            if (recorder.getError() == true)
            {
                if (mForce44k == false)
                {
                    // try again, if not already set
                    mForce44k = true;
                    recorder.initialize();
                }
            }
            recorder.start();
            mRecording = true;
            mRecordingSeconds = 0;
            initControls();
            // Setting 2 and then 0 makes sure the value changes, so onProgressChanged fires with
            // progress 0 even if the bar was already at 0. With mRecording true, that shows "0 :
            // 00" and the current level.
            mPosSeekBar.setProgress(2);
            mPosSeekBar.setProgress(0);
            mPitchSeekBar.setProgress(300);
            // For example, amplifier progress 50 gives (50 + 100) / 100 = 1.5.
            recorder.setAmplifier((mAmpSeekBar.getProgress()+100.0f)/100.0f);
            if (recorder.getError() == true)
            {
                showRecordingDeviceError();
            }
            if(recorder.getSDCardError() == true)
            {
                showSDCardAccessError();
            }
            if (recorder.getSDCardFullError() == true)
            {
                showSDCardWriteError();
            }
            // The first tick comes after 1000 ms, then one every 1000 ms.
            timer = new Timer();
            timer.scheduleAtFixedRate(new VRTimerTask(), 1000, 1000);
            mErrorWhileRecordingShown = false;
        }
        else if( v.getId() == R.id.ButtonPlayPause) 
        {
            if(player != null)
            {
              if (player.isPaused() == true)
              { 
                player.resumePlaying();
                initControls();
              }
              else
              {
                player.pausePlaying();
                initControls(); 
              }
            }
            if(recorder != null)
            {
              if (recorder.isPaused() == true)
              {
                recorder.resumeRecording();
                initControls();
                if (recorder.getError() == true)
                {
                    showRecordingDeviceError();
                }
              }
              else
              {
                recorder.pauseRecording();
                initControls(); 
              }
            }
        }
        else if( v.getId() == R.id.ButtonStop) 
        {
            if(player != null)
            {
              player.stopPlaying(); 
              initControls();
            }
            if(recorder != null)
            {
              if(timer != null) 
              {
                  timer.cancel();
                  timer = null;
              }
              
              try
              {
                recorder.requestStopAndQuit();
                Thread.sleep(100);
                recorder = null;
              }
              catch (Exception e) 
              {
                  // fault on stop
              }
              
              mRecording = false;
              
              // auto rename file, if option set
              if (mAutoRename == true)
              {
                  File recording = new File(mRecordFileNamePath);
                  renameFile(recording);
              }
              
              if((player != null)&& (player.isStopped()==false))
              {
                  try
                  {
                    player.requestStopAndQuit();
                    Thread.sleep(100);
                    player = null;
                  }
                  catch (Exception e) 
                  {
                      // fault on stop
                  }
              }
              player = new VRThread(mRecordFileNamePath);
              updateFileNameDisplay();
              player.initialize();
              player.start();   
              initControls();
              mPosSeekBar.setProgress(0);
              mPitchSeekBar.setProgress(300);
              if (player.getSDCardError() == true)
              {
                  showSDCardAccessError();
              }
            }  
        }
        else if( v.getId() == R.id.ButtonPlusOne) 
        {
            Integer speed = 0;
            if (player != null)
            {
                speed = player.getPitch();
                if (speed < 200)
                {
                    speed += 1;
                    player.setPitch(speed);
                }
            }
            else
            {
                speed = mPitchSeekBar.getProgress() - 200;
                if (speed < 200)
                {
                    speed += 1;
                }
            }
            mPitchSeekBar.setProgress(speed + 200);
            mPitchText.setText("Pitch " + speed + "%");
        }
        else if( v.getId() == R.id.ButtonMinusOne)
        {
            Integer speed = 0;
            if (player != null)
            {
                speed = player.getPitch();
                if (speed > -200)
                {
                    speed -= 1;
                    player.setPitch(speed);
                }
            }
            else
            {
                speed = mPitchSeekBar.getProgress() - 200;
                if (speed > -200)
                {
                    speed -= 1;
                }
            }
            
            mPitchSeekBar.setProgress(speed + 200);
            mPitchText.setText("Pitch " + speed + "%");
            
            
            // Redraws every control after the pitch change.
            initControls();
        }
        else if( v.getId() == R.id.RadioButtonMic) 
        {
            radioCall.setChecked(false);
            mRecSource = 0;
        }
        else if( v.getId() == R.id.RadioButtonCall) 
        {
            radioMic.setChecked(false);
            mRecSource = MediaRecorder.AudioSource.VOICE_CALL;
        }
    }
    
    /**
     * aDirectory is the recorded file. Only a path under VR_DIRECTORY that ends in ".pcm" opens
     * the dialog; any other path does nothing. The EditText is kept in a static field so the OK
     * listener and renameFileOperation can both read it.
     */
    private void renameFile(final File aDirectory)
    {
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                // Replaces separators, dots and the other listed characters with underscores; for
                // example, "my take.2" becomes "my_take_2".
                String newFileName = mNewAutoRenameFileName.getText().toString()
                    .replace('/', '_').replace(' ', '_')
                    .replace('.', '_').replace(':', '_')
                    .replace('*', '_').replace('?', '_')
                    .replace('"', '_').replace('<', '_')
                    .replace('>', '_').replace('|', '_')
                    .replace(',', '_').replace('#', '_')
                    .replace('$', '_');
                // renameFileOperation reads the cleaned name back from the field
                mNewAutoRenameFileName.setText(newFileName);
            
                // Checks whether the target already exists, which decides whether
                // renameFileOperation first asks to overwrite.
                File check = new File(aDirectory.getParent() + "/" + newFileName + "." + VR_FILETYPE);
                renameFileOperation(aDirectory,check.exists());
            }
        };
        // Cancel does nothing, so the file keeps its timestamp name.
        DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            }
        };
        
        if (  (aDirectory.getAbsolutePath().startsWith(VR_DIRECTORY) == true)
            &&(aDirectory.getAbsolutePath().endsWith("." + VR_FILETYPE))
           )
        {
            mNewAutoRenameFileName = new EditText(this);
            mNewAutoRenameFileName.setLines(1);
            // Fills the field with text carried over from a cancelled overwrite prompt, then
            // clears the carry so it is used only once.
            mNewAutoRenameFileName.setText(mNewAutoRenameFileNameOldString);
            mNewAutoRenameFileNameOldString = "";
            
            new AlertDialog.Builder(this)
            .setTitle("Rename")
            .setView(mNewAutoRenameFileName)
            .setMessage("Rename \n" + aDirectory.getName().substring(0,aDirectory.getName().length()-4))
            .setPositiveButton("OK", okButtonListener)
            .setNegativeButton("Cancel", cancelButtonListener)
            .show();
        }
    }
    
    /**
     * Reads the cleaned name back from the field. If the target exists, it asks first, and Cancel
     * reopens renameFile with the typed text kept. Otherwise it renames at once.
     */
    private void renameFileOperation(final File aDirectory,boolean fileAlreadyExists)
    {
        final String newFileName = mNewAutoRenameFileName.getText().toString();
        
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
                String t_newpath = aDirectory.getParent() + "/" + newFileName + "." + VR_FILETYPE;
                // A renamed path becomes the current file, so later playback and the display use
                // it; after a failed rename the old path stays.
                if (aDirectory.renameTo(new File(t_newpath)))
                    mRecordFileNamePath = t_newpath; // remember as active file
                updateFileNameDisplay();
            }
        };
        DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
              mNewAutoRenameFileNameOldString = mNewAutoRenameFileName.getText().toString();
              renameFile(aDirectory);
            }
        };
        
        if (fileAlreadyExists == true)
        {
            new AlertDialog.Builder(this)
            .setTitle("Overwrite ?")
            .setIcon(R.drawable.warning)
            .setMessage("File already exists.\nOverwrite ?\n" + newFileName + "." + VR_FILETYPE)
            .setPositiveButton("OK", okButtonListener)
            .setNegativeButton("Cancel", cancelButtonListener)
            .show();
        }
        else
        {
            // With no name clash, the rename happens with no dialog, and the path and display
            // update only if renameTo succeeds.
            String t_newpath = aDirectory.getParent() + "/" + newFileName + "." + VR_FILETYPE;
            if (aDirectory.renameTo(new File(t_newpath)))
                mRecordFileNamePath = t_newpath; // remember as active file
            updateFileNameDisplay();
        }
    }
    
    /**
     * Handles all three bars. Only touch changes go on to the threads; changes made in code just
     * update the text and the stored progress.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
    {
        /** pitch seek bar **/
        if(seekBar.getId() == R.id.SeekBar01)
        {
             // Pitch bar: progress 0..400 maps to -200..+200%; a touch at 250 sets the player to
             // +50%.
             if (player != null)
             {
                 if (fromTouch == true)
                 {
                     player.setPitch(progress-200);
                 }
             }
             mPitchText.setText("Pitch " + (progress-200) + "%");
             mPitchSeekBarProgress = progress;
             
        }
        else if(seekBar.getId() == R.id.SeekBar02)
        {
            // Position bar while not recording: it shows the time and the player's level, and a
            // touch seeks the player.
            if (mRecording == false)
            {
                updatePlayingTime(progress);
                
                if (player != null)
                {
                  setTestText(String.valueOf(player.getAmpMedium()));
                  updateAmpView(player.getAmpMedium());
                }
                  
                /** also check progress <= 0 **/
                if (mLoopMode == false)
                {
                    // Without loop mode, reaching either end redraws the controls. At the maximum,
                    // the play icon is shown and the meter is cleared. The wake lock and
                    // notification are released at either end.
                    if ((progress <= 0)||(progress >= mPosSeekBar.getMax())) 
                    {
                        initControls();
                        if(progress >= mPosSeekBar.getMax())
                        {
                          paintButtonPlay();
                          updateAmpView(0);
                        }
                        if(wakeLock != null)
                        {
                            if(wakeLock.isHeld() == true)
                            {
                              wakeLock.release();
                            }
                        }
                        pushNotificationStatusBar(false);
                    }
                }
                if (player != null)
                {
                    if (fromTouch == true)
                    {
                        player.setPosition(progress);
                    }
                }
            }
            else
            {
                // Position bar while recording: it shows mRecordingSeconds instead of the
                // progress. The first error found is shown as a dialog, in the order device, card
                // access, card full, and no further dialog appears until the next recording.
                updateRecordingTime(mRecordingSeconds);
                if (recorder != null)
                {
                  updateAmpView(recorder.getAmpMedium());
                  
                  if ((mErrorWhileRecordingShown == false)&&(recorder.getError() == true))
                  {
                      showRecordingDeviceError();
                      mErrorWhileRecordingShown = true;
                  }
                  if ((mErrorWhileRecordingShown == false)&&(recorder.getSDCardError() == true))
                  {
                      showSDCardAccessError();
                      mErrorWhileRecordingShown = true;
                  }
                  if ((mErrorWhileRecordingShown == false)&&(recorder.getSDCardFullError() == true))
                  {
                      showSDCardWriteError();
                      mErrorWhileRecordingShown = true;
                  }
                }
            }    
        }
        else if(seekBar.getId() == R.id.SeekBar03)
        {
            // Amplifier bar: a touch sends (progress + 100) / 100 to the recorder, and the
            // progress is always stored so initControls can restore it.
            if (recorder != null)
            {
                if (fromTouch == true)
                {
                    recorder.setAmplifier((progress + 100.0f)/100.0f);
                }
            }
            mAmpSeekBarProgress  = progress;
        }
    }
    
    /**
     * Paints the level meter: a black background, then a bar whose length is log10 of the level,
     * scaled by canvasWidth * 145 / 450 in integer math. On a 450 px canvas the scale is 145, so
     * level 10 gives 145 px and level 1000 gives 435 px. Levels below 1 give a zero-length bar.
     */
    private void updateAmpView(long aLevel)
    {
        /** if not paused and surface is created -> draw rect, otherwise not available **/
        if ((mSurfacesCreated == true)&&(mHasFocus == true))
        {
            Canvas canvas = null;
            try 
            {
                // lockCanvas can return null, and the finally block unlocks only a canvas that was
                // actually locked.
                canvas = mHolder.lockCanvas();
                if(canvas!=null)
                {
                   int canvasWidth = canvas.getWidth(); 
                   int canvasHeight = canvas.getHeight();
                   mBrush.setColor(Color.BLACK);
                   canvas.drawRect(0, 0, canvasWidth, canvasHeight, mBrush);

                   long x = 0;

                   if (aLevel >= 1)
                   {
                       x = (long)(Math.log(aLevel)/Math.log(10.0)*(canvasWidth*(85+60)/450));
                   }

                   /** color goes from green over yellow to red with rising level **/
                   int blue = 0;
                   // Examples on a 450 px canvas: at x = 145, red = 73950 / 450 = 164 and green =
                   // 255; at x = 435, red is clamped to 255 and green = 512 - 494 = 18. When x
                   // goes past the width, green is clamped to 0.
                   int red = (int)(2L*x*255L/canvasWidth);
                   if (red > 255)
                   {
                       red = 255;
                   }
                   int green;
                   if (x < canvasWidth/2)
                   {
                       green = 255;
                   }
                   else
                   {
                       green = 512 - (int)(512L*x/canvasWidth);
                   }
                   if (green > 255)
                   {
                       green = 255;
                   }
                   if (green < 0)
                   {
                       green = 0;
                   }

                   mBrush.setColor( Color.argb(255,red,green,blue));
                   canvas.drawRect(0,0,x,canvasHeight,mBrush);
                 }
                
            } 
            finally 
            {
                if (canvas != null) 
                {
                  mHolder.unlockCanvasAndPost(canvas);
                }
            }  
        }
    }
    
    /**
     * Formats as minutes, " : ", then zero-padded seconds; for example, 125 s shows "Recording"
     * with "2 : 05" below it, in red.
     */
    private void updateRecordingTime(long aRecordingSeconds)
    {
        long sumPositionSeconds = aRecordingSeconds;
        int oPositionMinutes = (int) (sumPositionSeconds / 60);
        int oPositionSeconds = (int) (sumPositionSeconds % 60);
        
        String osecstring = String.valueOf(oPositionSeconds); 
        if(oPositionSeconds < 10)
        {
          osecstring = "0" + osecstring;
        }
        
        String text="";
        text += String.valueOf(oPositionMinutes);
        text += " : ";
        text += osecstring;
        
        mStatusText.setTextColor(Color.RED);
        mStatusText.setText("Recording" + "\n" + text);
    }
    
    /**
     * Scales total length by the bar fraction, multiplying first in long: with 300 s total, max
     * 1000 and progress 250, this gives 75 s, shown as "1 : 15" in green.
     */
    private void updatePlayingTime(int aProgress)
    {
        long sumPositionSeconds = mPlayingSeconds * aProgress / mPosSeekBar.getMax();
        int oPositionMinutes = (int) (sumPositionSeconds / 60);
        int oPositionSeconds = (int) (sumPositionSeconds % 60);
        
        String osecstring = String.valueOf(oPositionSeconds); 
        if(oPositionSeconds < 10)
        {
          osecstring = "0" + osecstring;
        }
        
        String text="";
        text += String.valueOf(oPositionMinutes);
        text += " : ";
        text += osecstring;
        
        mStatusText.setTextColor(Color.GREEN);
        mStatusText.setText(text);
    }

    /**
     * Writes to mTest, which doLimitations hides.
     */
    private static void setTestText(String aText)
    {
        mTest.setText(aText);
    }
    
    /**
     * Required by the listener interface; touch is detected through the fromTouch flag in
     * onProgressChanged.
     */
    public void onStartTrackingTouch(SeekBar seekBar)
    { 
        
    }
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        
    }
    
    /**
     * Request code 1 is the file browser and 2 is the options screen; a result of RESULT_CANCELED
     * leaves everything unchanged.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) 
        {
            case 1: // filebrowser at 1 
              // Any result other than RESULT_CANCELED is taken as a chosen file. Its data string is
              // the path.
              if (resultCode != RESULT_CANCELED)
              {
                  if(recorder != null)
                  {
                    recorder.requestStopAndQuit();
                  }  
                  if((player != null)&& (player.isStopped()==false))
                  {
                      try
                      {
                        player.requestStopAndQuit();
                        Thread.sleep(100);
                        player = null;
                      }
                      catch (Exception e) 
                      {
                          // fault on stop
                      }
                  }
                  // Opens the chosen file and starts playback right away with resumePlaying,
                  // unlike the stop-after-record path, which leaves the new player unresumed.
                  mRecordFileNamePath = data.getDataString();
                  player = new VRThread(mRecordFileNamePath);
                  updateFileNameDisplay();
                  player.initialize();
                  player.start();   
                  player.resumePlaying();
                  mPosSeekBar.setProgress(0);
                  mPitchSeekBar.setProgress(300);
                  try 
                  {
                      Thread.sleep(50); // let the thread change the buttons first
                  }
                  catch (InterruptedException e) 
                  {
                      e.printStackTrace();
                  }
                  initControls();
                  if (player.getSDCardError() == true)
                  {
                      showSDCardAccessError();
                  }
                  
              }
              break;
              
            case 2:  // options dialog at 2
                if (resultCode != RESULT_CANCELED)
                {
                    // Each extra falls back to the current value if it is missing. The settings
                    // are saved, then the UI is rebuilt in the same order as in onCreate, because
                    // the theme may change the layout.
                    VR_PRIORITY = data.getIntExtra("mPriority", VR_PRIORITY);
                    mAutoRename = data.getBooleanExtra("mAutoRename", mAutoRename);
                    mBufferSizeMultiplicator = data.getIntExtra("mBufferSizeMultiplicator", mBufferSizeMultiplicator);
                    mThemeSelected = data.getIntExtra("mThemeSelected", mThemeSelected);
                    saveConfig();

                    setSelectedTheme();
                    
                    drawUI();
                    initControls(); 
                    doLimitations();
                    updateFileNameDisplay();
                    
                    
                } 
                break;
          }
    }
    
    /**
     * Nothing here depends on the size, since updateAmpView reads the canvas size on each draw.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {
    }
    /**
     * Enables drawing in updateAmpView.
     */
    public void surfaceCreated(SurfaceHolder holder) 
    {
        mSurfacesCreated = true;
    }
    /**
     * Stops updateAmpView from locking a surface that no longer exists.
     */
    public void surfaceDestroyed(SurfaceHolder holder) 
    {
        mSurfacesCreated = false;
     }
    
    /**
     * Shows an error dialog whose OK button only closes it.
     */
    public void showRecordingDeviceError()
    {
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            }
        };
        
        new AlertDialog.Builder(this)
        .setTitle("Error")
        .setMessage("Recording device failed.\nPerhaps your phone does not support it, is crashed or an app is recording already.\nPlease restart your phone.")
        .setPositiveButton("OK", okButtonListener)
        .show();
    }
    
    /**
     * Shown after a recording or playback thread reports an SD card access error.
     */
    public void showSDCardAccessError()
    {
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            }
        };
        
        new AlertDialog.Builder(this)
        .setTitle("Error")
        .setMessage("Access to SDCard failed.\nPlease make sure it is not locked by a pc connection or another app.\n")
        .setPositiveButton("OK", okButtonListener)
        .show();
    }
    
    /**
     * Shown after the recorder reports that writing to the card failed.
     */
    public void showSDCardWriteError()
    {
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            }
        };
        
        new AlertDialog.Builder(this)
        .setTitle("Error")
        .setMessage("Writing to SDCard failed.\nPerhaps it is full." +
                    "Please make sure there is enough space available.\n")
        .setPositiveButton("OK", okButtonListener)
        .show();
    }
    
    /**
     * Saves the settings, then shows the about text from a string resource. The text is passed
     * through toHtml and fromHtml to keep its styling. The neutral button opens the FAQ page with
     * ACTION_VIEW. Any exception, such as a failed cast to Spanned, is printed and no dialog is
     * shown.
     */
    public void showAbout()
    {
        try 
        {
            saveConfig();
            
            DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                }
            };
            DialogInterface.OnClickListener faqButtonListener = new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                   Intent faqIntent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://www.vrapps.example/apps/virtualrecorder/faq.htm"));
                   startActivity(faqIntent);
                }
            };

            CharSequence resultsText = Html.toHtml((Spanned) getResources().getText(R.string.about));
            CharSequence styledResults = Html.fromHtml((String)resultsText);
            
            
            
            AlertDialog infoDialog = new AlertDialog.Builder(this)
            .create();
            infoDialog.setTitle("About");
            infoDialog.setMessage(styledResults );
            infoDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"Show FAQ",faqButtonListener);
            infoDialog.setButton(DialogInterface.BUTTON_POSITIVE,"Close",okButtonListener);
            infoDialog.show();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        } 
    }
    
    /**
     * On screens whose size class is above LARGE, screenLayout is set to just the LARGE value
     * while the menu opens, and then the full original value, other bits included, is restored.
     */
    @Override
    public void openOptionsMenu() 
    {
        Configuration config = getResources().getConfiguration();
        if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)> Configuration.SCREENLAYOUT_SIZE_LARGE) 
        {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }
    
    
    
}
