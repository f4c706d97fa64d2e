// Stand-in, part of the Robolectric shadows ShadowMediaProjectionManager and ShadowMediaProjection:
// replaces the system's media projection service for one granted session, handed to the app as the
// hidden IMediaProjection binder interface (a java.lang.reflect.Proxy).
package com.dratalix.recorder.stubs;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.os.Binder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

final class ProjectionSession implements InvocationHandler {
    private final Binder binder = new Binder();
    private final List<IMediaProjectionCallback> callbacks = new ArrayList<>();
    private final List<ScreenMirror> mirrors = new ArrayList<>();
    private boolean valid = true;

    IMediaProjection asInterface() {
        return (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, this);
    }

    /** The session behind a projection made by ShadowMediaProjectionManager. */
    static ProjectionSession of(MediaProjection projection) {
        return (ProjectionSession) Proxy.getInvocationHandler(projection.getProjection());
    }

    boolean isValid() {
        return valid;
    }

    /** Starts mirroring the screen into a virtual display created with this projection. */
    void mirrorInto(VirtualDisplay display) {
        ScreenMirror mirror = new ScreenMirror(display);
        mirrors.add(mirror);
        mirror.start();
    }

    /** Ends the session as the service does: displays released, then every callback told. */
    private void stop() throws Exception {
        if (!valid) {
            return;
        }
        valid = false;
        for (ScreenMirror mirror : mirrors) {
            mirror.release();
        }
        mirrors.clear();
        for (IMediaProjectionCallback callback : new ArrayList<>(callbacks)) {
            callback.onStop();
        }
        callbacks.clear();
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "start":
            case "registerCallback":
                callbacks.add((IMediaProjectionCallback) args[0]);
                return null;
            case "unregisterCallback":
                callbacks.remove(args[0]);
                return null;
            case "stop":
                stop();
                return null;
            case "isValid":
                return valid;
            case "canProjectAudio":
            case "canProjectVideo":
                return true;
            case "canProjectSecureVideo":
                return false;
            case "applyVirtualDisplayFlags":
                // A screen capture always mirrors the whole screen, as the service enforces.
                return ((int) args[0] & ~DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY)
                        | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR;
            case "getTaskId":
                return -1;
            case "asBinder":
                return binder;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "IMediaProjection(stand-in, valid=" + valid + ")";
            default:
                // setLaunchCookie, setTaskId, notifyVirtualDisplayCreated, getLaunchCookie.
                return null;
        }
    }
}
