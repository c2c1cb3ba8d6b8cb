/*
 * Builds an axis-aligned quad from two corner points and draws it with fixed-function OpenGL ES
 * 1.0. The constructor copies the corners into native-order direct buffers once, so later changes
 * to the public x, y, x1, y1 fields do not move what draw renders.
 */
package ix.com.android.VirtualRecorderDonate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class NCSquare {

    public float x;
    public float y;
    public float x1;
    public float y1;
    
    private FloatBuffer vertexBuffer;
    private ShortBuffer indexBuffer;
    
	
    /**
     * Two triangles, 0-1-2 and 0-2-3, share the diagonal from vertex 0 to vertex 2.
     */
    private short[] indices = { 0, 1, 2, 0, 2, 3 };
          
    
	public NCSquare(float ax, float ay, float ax1, float ay1) 
	{
		x = ax;
		y = ay;
		x1 = ax1;
		y1 = ay1;
		
		// Corners go (x,y), (x,y1), (x1,y1), (x1,y); with arguments (0,h,w,0) this winds
		// counter-clockwise, which draw treats as front-facing, while swapped corners would wind
		// clockwise and be culled.
		float[] vertices = new float[] {
                x,  y,  0.0f,
                x,  y1, 0.0f,
                x1, y1, 0.0f,
                x1, y, 0.0f,
        };
		
        // Four bytes per float, in native byte order because GL reads the raw memory.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
        
		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);
        
	}
	
	public void draw(GL10 gl) 
	{
        gl.glFrontFace(GL10.GL_CCW);

        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glCullFace(GL10.GL_BACK);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, indexBuffer);

        // Disable the client state before leaving
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

		// Culling is switched off again so it does not carry over into later draws.
		gl.glDisable(GL10.GL_CULL_FACE);
	}

}
