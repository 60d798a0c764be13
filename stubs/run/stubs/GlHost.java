/*
 * Stand-in for the device's GL host, which Robolectric does not have: it plays GLSurfaceView's
 * part for a view's renderer (surface created, surface changed, frames) with a GL10 stand-in that
 * hands out texture names and ignores every other GL call.
 */
package stubs;

import android.opengl.GLSurfaceView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class GlHost {
    private int nextTexture = 1;
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                if (method.getName().equals("glGenTextures")) {
                    int[] names = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++)
                        names[(Integer) args[2] + i] = nextTexture++;
                }
                return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
            });
    private final GLSurfaceView.Renderer renderer;

    /** The renderer that the view (an OpenGLSurfaceView) set. */
    public GlHost(GLSurfaceView view) throws ReflectiveOperationException {
        Field field = view.getClass().getDeclaredField("mRenderer");
        field.setAccessible(true);
        renderer = (GLSurfaceView.Renderer) field.get(view);
    }

    public void surfaceCreated(int width, int height) {
        // Runs on the caller's thread and passes a null EGLConfig. GLSurfaceView calls from its
        // own GL thread with a real config.
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, width, height);
    }

    public void drawFrames(int count) {
        for (int i = 0; i < count; i++)
            renderer.onDrawFrame(gl);
    }
}
