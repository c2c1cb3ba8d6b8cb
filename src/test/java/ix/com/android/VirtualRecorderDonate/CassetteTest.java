/*
 * Checks the cassette picture that VRGLView draws. A proxy GL10 draws nothing but records each
 * quad's texture, width, translation and rotation, so a frame can be compared by numbers. At 320 x
 * 204 the test checks the six quads and their layering. It then checks that the spools turn while
 * playing with the pitch raised, and that after a seek while paused the two reels split their
 * widths by the play position.
 */
package ix.com.android.VirtualRecorderDonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CassetteTest extends AppTest
{
    /** One quad as the GL stand-in saw it drawn: texture, width, where it was moved to, its turn. */
    static class Quad
    {
        int texture;
        float width, x, y, angle;
    }

    /** A GL that draws nothing but writes down each quad; texture names are handed out from 1. */
    static class RecordingGL
    {
        final List<Quad> quads = new ArrayList<>();
        final Quad next = new Quad();
        /**
         * Any other GL call is ignored, and every call returns null.
         */
        final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> {
            switch (method.getName())
            {
            case "glGenTextures":
                // Fills args[1] from offset args[2] with the names 1, 2, 3 and onward, so textures
                // are numbered in the order the view creates them.
                for (int i = 0; i < (Integer) args[0]; i++) ((int[]) args[1])[(Integer) args[2] + i] = i + 1;
                break;
            case "glBindTexture":
                next.texture = (Integer) args[1];
                break;
            case "glVertexPointer":
                FloatBuffer corners = ((FloatBuffer) args[3]).duplicate();
                // The width is the gap between floats 6 and 0 of the vertex buffer; translation
                // and turn are cleared, so a quad drawn without them reports 0.
                next.width = Math.abs(corners.get(6) - corners.get(0));
                next.x = next.y = next.angle = 0;
                break;
            case "glTranslatef":
                next.x = (Float) args[0];
                next.y = (Float) args[1];
                break;
            case "glRotatef":
                next.angle = (Float) args[0];
                break;
            case "glDrawElements":
                // A copy is made, since next is reused for the following quad.
                Quad quad = new Quad();
                quad.texture = next.texture;
                quad.width = next.width;
                quad.x = next.x;
                quad.y = next.y;
                quad.angle = next.angle;
                quads.add(quad);
                break;
            }
            return null;
        });

        List<Quad> frame(VRGLView view)
        {
            // Clears the earlier quads and returns a copy, so that two frames can be compared.
            quads.clear();
            view.onDrawFrame(gl);
            return new ArrayList<>(quads);
        }
    }

    static void assertQuad(Quad quad, int texture, float width, float x, float y)
    {
        assertEquals(texture, quad.texture);
        assertEquals(width, quad.width, 0.01f);
        assertEquals(x, quad.x, 0.01f);
        assertEquals(y, quad.y, 0.01f);
    }

    @Test
    public void reelsFollowTapePositionAndSpoolsTurnWithPitch() throws Exception
    {
        pcm("ramp.pcm", PlayTest.ramp(441000));
        VirtualRecorder main = start();
        VRGLView view = main.mGLView;
        RecordingGL gl = new RecordingGL();
        view.onSurfaceCreated(gl.gl, null);
        view.onSurfaceChanged(gl.gl, 320, 204);

        // background (texture 1), reels (3) at w/8 and the rest of 0.4375w + w/8, spools (2), overlay (4)
        List<Quad> quads = gl.frame(view);
        assertEquals(6, quads.size());
        assertQuad(quads.get(0), 1, 320, 0, 0);
        assertQuad(quads.get(1), 3, 40, 80, 113);
        assertQuad(quads.get(2), 3, 140, 240, 113);
        assertQuad(quads.get(3), 2, 40, 80, 113);
        assertQuad(quads.get(4), 2, 40, 240, 113);
        assertQuad(quads.get(5), 4, 320, 0, 0);
        // Nothing has played yet, so the spools have not turned.
        assertEquals(0, quads.get(3).angle, 0);

        load(main, "ramp.pcm");
        click(VirtualRecorder.buttonPlus100);
        float before = gl.frame(view).get(3).angle;
        pause(200);
        float after = gl.frame(view).get(3).angle;
        // pitch 100 turns the spools back by 100 degrees a second
        float turned = (before - after + 360) % 360;
        // About 20 degrees should pass in the 200 ms pause, and the window of 15 to 90 leaves room
        // for scheduling. Adding 360 before % 360 handles a wrap past zero: before 10 and after
        // 350 give 20.
        assertTrue("turned " + turned, turned > 15 && turned < 90);

        // Pausing freezes the offset, so the widths after the drag can be checked against it, and
        // the angle must equal the one from the last frame drawn.
        click(VirtualRecorder.buttonPlayPause);
        drag(VirtualRecorder.mPosSeekBar, 0.5f);
        float share = VirtualRecorder.player.mOffset / 882000f;
        quads = gl.frame(view);
        // The casts cut the widths to whole numbers; the two reels add up to 180, so one grows as
        // the other shrinks.
        assertQuad(quads.get(1), 3, (int) (40 + share * 100), 80, 113);
        assertQuad(quads.get(2), 3, 180 - (int) (40 + share * 100), 240, 113);
        assertEquals(after, quads.get(3).angle, 0);
    }
}
