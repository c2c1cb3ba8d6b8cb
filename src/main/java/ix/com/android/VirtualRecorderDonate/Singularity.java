/*
 * Draws a square of adjustable side centred on its own origin, then placed at (mXPos, mYPos) and
 * turned by the angle shared through VRGLView.mSingularityRotation, so every instance turns by the
 * same amount. The constructor allocates fixed index and vertex storage once. setSize rewrites the
 * corner coordinates into that same storage, so a caller can resize the square every frame without
 * new direct memory.
 */
package ix.com.android.VirtualRecorderDonate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Singularity {

    // Buffer for fixed vertex coordinates (float array)
    private FloatBuffer vertexBuffer;
    // Vertex buffer
    private ByteBuffer mVbb;
	
    // Buffer for fixed indices (short array)
    private ShortBuffer indexBuffer;
	
    private static final short[] indices = { 0, 1, 2, 0, 2, 3 };

    private float x;
    private float y;
    private float x1;
    private float y1;
	
    public static float DEFAULTSIZEINPERCENT = 40; 
    public static float MAXSIZEINPERCENT = 100; 
    public static float MINSIZEINPERCENT = 3; 

    public static float DEFAULTRHO = 0.4f; 
    public static float MAXRHO = 10; 
    public static float MINRHO = 0.4f; 

    
    public float mSize;

    public float mXPos;
    public float mYPos;
      
    float[] vertices;

	public Singularity(float xpos, float ypos, int size) 
	{
		// Initialize Index buffer
		//
		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2); // the number of bytes per short
		ibb.order(ByteOrder.nativeOrder());
		indexBuffer = ibb.asShortBuffer();
		indexBuffer.put(indices);
		indexBuffer.position(0);
        
		// 12 floats * 4 bytes (size of float) 
		mVbb = ByteBuffer.allocateDirect(48);
        mVbb.order(ByteOrder.nativeOrder());

		// The z slots 2, 5, 8 and 11 stay 0, since setSize only writes the x and y slots.
		vertices = new float[12];
		vertices[2] = 0.0f;
		vertices[5] = 0.0f;
		vertices[8] = 0.0f;
		vertices[11] = 0.0f;

        setPos(xpos, ypos);
        setSize(size);
	}

    /**
     * Corners sit at plus or minus size/2 around the origin; size 80 gives (-40,40), (-40,-40),
     * (40,-40), (40,40). They wind counter-clockwise, so the back-face culling in draw keeps them.
     * mSize is a float, so an odd size keeps its half unit.
     */
    public void setSize(int size)
    {
    	mSize = size;
    	x  = -mSize/2;
    	y  = (mSize)/2;
    	x1 =  (mSize)/2;
    	y1 = -mSize/2;
    	
    	vertices[0] = x;
    	vertices[1] = y;
    	vertices[3] = x;
    	vertices[4] = y1;
    	vertices[6] = x1;
    	vertices[7] = y1;
    	vertices[9] = x1;
    	vertices[10] = y;
    	
        // A fresh float view over the same 48 bytes starts at position 0, so the twelve values
        // overwrite the previous corners instead of running past the end.
        vertexBuffer = mVbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }
    
    public void setPos(float xpos, float ypos)
    {
    	mXPos = xpos;
    	mYPos = ypos;
    }

    public void draw(GL10 gl) 
    {
        // Set the face rotation
        gl.glFrontFace(GL10.GL_CCW);

        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);

        // Enable vertex buffer
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // Point to our vertex buffer
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        
        // Push and pop keep the translate and rotate local to this square, so the next shape
        // starts from the same matrix.
        gl.glPushMatrix();
        
        gl.glTranslatef(mXPos, mYPos, 0.0f);
        gl.glRotatef(VRGLView.mSingularityRotation, 0.0f, 0.0f, 1.0f); 

        try
        {
        	gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);
        }
        catch (ArrayIndexOutOfBoundsException e) {};
        gl.glPopMatrix();
        
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisable(GL10.GL_CULL_FACE);

    }

}
