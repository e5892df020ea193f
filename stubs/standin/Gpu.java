/*
 * Every GL10 call draws nothing and returns false, zero or null, unlike a real GL context.
 */
package standin;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's GPU: a GL10 whose every call does nothing and returns the type's
 * default value. Robolectric makes no GL surface, so the start and the tests hand this to the
 * renderer's onSurfaceCreated, onSurfaceChanged and onDrawFrame, doing the host's part.
 */
public final class Gpu {
    private Gpu() {
    }

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class)
                        return false;
                    if (type == int.class)
                        return 0;
                    if (type == float.class)
                        return 0.0F;
                    return null;
                });
    }
}
