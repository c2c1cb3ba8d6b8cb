/*
 * Renders an animated cassette with OpenGL ES 1.0: a background quad, two reels whose sizes follow
 * the play or record position, two spools turning with the speed, and an overlay quad on top.
 * onSurfaceChanged sets a pixel-sized orthographic projection, uploads four textures and builds
 * every shape from the surface size. onDrawFrame then reads the static state of VirtualRecorder
 * each frame to set the shared rotation and the reel sizes. It relies on onSurfaceChanged having
 * run first, since the shapes and textures are null until then.
 */
package ix.com.android.VirtualRecorderDonate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VRGLView implements GLSurfaceView.Renderer 
{
 	NCSquare sqbg;
 	NCSquare sqol;
 	
 	Singularity mSpoolLeft;
  	Singularity mSpoolRight;
  	Singularity mReelLeft;
  	Singularity mReelRight;
  	
  	/**
  	 * Angle in degrees that every Singularity reads in draw, so spools and reels all turn
  	 * together.
  	 */
  	static public float mSingularityRotation = 0;
  	
  	int[] mTextures;


	
	Context mContext;
	
	long currentTime;
	long lastFrameTime;
	
	long diffTime;
	float elapsed;
	
	ByteBuffer byteBuf;
	
  	final long MAXFPS = 60;

	
    FloatBuffer textureBuffer;
    /**
     * One (s,t) pair per vertex, in the corner order that NCSquare and Singularity both use, so
     * this single buffer serves all six shapes.
     */
    final float[] textureCoordinates = {     
    // no mapping just normal
      0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f
    };

    
	final double mCircleMaxSizeWidthMulti = 1575.0/3600; 
	static int mSurfaceWidth;
	static int mSurfaceHeight; 
	
	public VRGLView(Context aContext)
	{
		mContext = aContext;
	}

	/**
	 * Nothing is created here. GLSurfaceView calls onSurfaceChanged after creation and on every
	 * size change, and all GL setup lives there.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height){
		mSurfaceWidth = width;
		mSurfaceHeight = height; 
	
		gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// Origin at the bottom left with one unit per pixel, so shapes are placed in pixel
		// coordinates.
		GLU.gluOrtho2D(gl, 0.0f, width, 0.0f, height);

		gl.glMatrixMode(GL10.GL_MODELVIEW); //Select The Modelview Matrix

		
        gl.glEnable(GL10.GL_BLEND);
        // Source colour is added unscaled over the destination, which is scaled by one minus
        // source alpha; this suits textures whose colours are premultiplied by alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        
		// Frees the old texture names first so that repeated surface changes do not pile up
		// textures.
		if (mTextures != null) gl.glDeleteTextures(mTextures.length, mTextures, 0);
		mTextures = new int[4];
		gl.glGenTextures(mTextures.length, mTextures, 0);
		
		// Texture slots are 0 background, 1 spools, 2 reels and 3 overlay, matching the binds in
		// onDrawFrame.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
	    Bitmap tTextur = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cassette_gl_bg); 
	    try 
	    { 
	        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tTextur, 0); 
	    } catch (NullPointerException e) {}
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[1]);
	    tTextur = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.part_1_gl); 
	    try 
	    { 
	        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tTextur, 0); 
	    } catch (NullPointerException e) {}
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[2]);
	    tTextur = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.part_2_gl); 
	    try 
	    { 
	        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tTextur, 0); 
	    } catch (NullPointerException e) {}
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[3]);
	    tTextur = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cassette_gl_overlay); 
	    try 
	    { 
	        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, tTextur, 0); 
	    } catch (NullPointerException e) {}
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
    	byteBuf = ByteBuffer.allocateDirect(textureCoordinates.length * 4);
    	byteBuf.order(ByteOrder.nativeOrder());
    	textureBuffer = byteBuf.asFloatBuffer();
    	textureBuffer.put(textureCoordinates);
    	textureBuffer.position(0);
		
		
		// Both full-screen quads take (0,h,w,0), so their corners wind counter-clockwise and pass
		// back-face culling.
		sqbg = new NCSquare(0,mSurfaceHeight,mSurfaceWidth,0);
		sqol = new NCSquare(0,mSurfaceHeight,mSurfaceWidth,0);

		// Spools sit at w/4 and 3w/4, 5/9 up, sized w/8. mReelLeft and mReelRight are resized
		// every frame, so their sizes here are only starting values.
		mSpoolLeft = new Singularity(mSurfaceWidth/4, mSurfaceHeight*5/9, mSurfaceWidth/8);
		mSpoolRight = new Singularity(mSurfaceWidth*3/4, mSurfaceHeight*5/9, mSurfaceWidth/8);
		mReelLeft = new Singularity(mSurfaceWidth/4, mSurfaceHeight*5/9, mSurfaceWidth/8);
		mReelRight = new Singularity(mSurfaceWidth*3/4, mSurfaceHeight*5/9, (int)(mCircleMaxSizeWidthMulti*mSurfaceWidth));


		lastFrameTime = System.currentTimeMillis();
	}
	
	public void onDrawFrame(GL10 gl) {


		currentTime = System.currentTimeMillis();
       	diffTime = currentTime - lastFrameTime;
       	elapsed = diffTime * 0.001f;
    	lastFrameTime = currentTime;
    	

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

        
	    gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[0]);
        sqbg.draw(gl);
                

        
        //rotate singularities
        mSpeed = 0;
        // The spools turn at minus the pitch while a player exists, nothing is recording, and
        // playback is neither paused nor stopped. They turn at a fixed -100 while an active
        // recorder is recording, and stand still otherwise.
        if(VirtualRecorder.player != null && !VirtualRecorder.mRecording && !VirtualRecorder.player.isPaused()  && !VirtualRecorder.player.isStopped())
        {
            mSpeed = -VirtualRecorder.player.getPitch();
        }
        else if(VirtualRecorder.recorder != null && VirtualRecorder.mRecording && !VirtualRecorder.recorder.isPaused()  && !VirtualRecorder.recorder.isStopped())
        {
            mSpeed = -100;
        }
        // The angle changes by elapsed seconds times speed; 0.016 s at -100 gives -1.6 degrees.
        // The wrap snaps to 0 or 360 instead of keeping the remainder.
        mSingularityRotation += (elapsed * mSpeed);
        if(mSingularityRotation >= 360) mSingularityRotation = 0;
        else if(mSingularityRotation < 0) mSingularityRotation = 360;
        
        
        //display tape:
        mPositionMulti = 0; 
        if(!VirtualRecorder.mRecording && VirtualRecorder.player != null) 
        {
        	mPositionMulti = (double)VirtualRecorder.player.mOffset/VirtualRecorder.player.mFileSize;
        	// While the player's offset is unchanged since the last frame, the position is
        	// estimated ahead: at speed -100 the estimate grows by 44100 per second, so 0.02 s
        	// adds 882. A changed offset resynchronises the estimate.
        	if(mOldOffset==VirtualRecorder.player.mOffset)
        	{
        		mOffsetInterpol -= 44100.0f * elapsed * mSpeed / 100.0f;
        		mPositionMulti = mOffsetInterpol/VirtualRecorder.player.mFileSize;
        	}
        	else
        	{
        		mOldOffset = VirtualRecorder.player.mOffset;
        		mOffsetInterpol = mOldOffset;
        	}
        }
        else if(VirtualRecorder.mRecording && VirtualRecorder.recorder != null && !VirtualRecorder.recorder.isStopped()) mPositionMulti = (double)VirtualRecorder.mRecordingSeconds/360;

        // Clamped to 0..1. When recording, the fill is mRecordingSeconds/360, so the tape reaches
        // its end at 360 seconds.
        if (mPositionMulti > 1) mPositionMulti = 1;
        else if(mPositionMulti < 0) mPositionMulti = 0;
        
        
        // The left reel grows from w/8 to 0.4375w as the position goes from 0 to 1, and the right
        // reel shrinks so their sum stays 0.4375w + w/8. With w = 800, position 0 gives 100 and
        // 350, 0.5 gives 225 and 225, and 1 gives 350 and 100.
        mBlackSizeLeft = (int)(mSurfaceWidth/8 + (mPositionMulti*((mCircleMaxSizeWidthMulti*mSurfaceWidth)-(mSurfaceWidth/8))));
        mBlackSizeRight = (int)((mSurfaceWidth*mCircleMaxSizeWidthMulti)+(mSurfaceWidth/8)-mBlackSizeLeft);

    	mReelLeft.setSize(mBlackSizeLeft);
    	mReelRight.setSize(mBlackSizeRight);
    	
    	

	    // Order matters with blending: reels first, spools over them, and the overlay last on top.
	    gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[2]);
		mReelLeft.draw(gl);
		mReelRight.draw(gl);

	    gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[1]);
		mSpoolLeft.draw(gl);
		mSpoolRight.draw(gl);

        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextures[3]);
        sqol.draw(gl);
		

		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	    gl.glDisable(GL10.GL_TEXTURE_2D);
        
        
	    deltaT = System.currentTimeMillis() - currentTime;
        // Caps the frame rate. 1000/60 is 16 ms in long arithmetic, so a frame that took 5 ms
        // sleeps for 11 ms.
        if(deltaT < (1000/MAXFPS))
		{
        	try {Thread.sleep((1000/MAXFPS) - deltaT);} catch (InterruptedException e) {e.printStackTrace();}
		}

	}
	
	long deltaT;
	
	int mBlackSizeLeft;
	int mBlackSizeRight;
	
	/**
	 * Player offset seen on the previous frame; a different value resets mOffsetInterpol to it.
	 */
	long mOldOffset;
	
	int mSpeed;
	
	double mOffsetInterpol;

	/**
	 * Tape position as a fraction of the whole, held in 0..1 each frame.
	 */
	double mPositionMulti;
}
