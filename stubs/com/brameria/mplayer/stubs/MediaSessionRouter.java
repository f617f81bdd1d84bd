/*
 * Stand-in for the system's media-session service, which Robolectric does not have: without it no
 * MediaController command reaches the session, in this process or any other. Registered with
 * shadows= in robolectric.properties. Each session that MediaSessionManager creates gets a
 * controller that hands every command to the session's callback as the system would (play to
 * onPlay, skipToQueueItem to onSkipToTrack, sendMediaButton to onMediaButtonFromController, ...),
 * and that answers the session's flags and metadata and passes metadata changes on to the
 * registered controllers. RealController lets MediaController.getMetadata ask the session instead
 * of Robolectric's value that only a test sets.
 */
package com.brameria.mplayer.stubs;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(MediaSessionManager.class)
public class MediaSessionRouter extends ShadowMediaSessionManager {

    @RealObject
    private MediaSessionManager realManager;

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle info)
            throws Exception {
        ISession session = reflector(ManagerReflector.class, realManager)
                .createSession(callback, tag, info);
        ISessionController original = session.getController();
        long[] flags = {0};
        MediaMetadata[] metadata = {null};
        List<ISessionControllerCallback> listeners = new CopyOnWriteArrayList<>();
        ISessionController controller = proxy(ISessionController.class, (self, method, args) -> {
            switch (method.getName()) {
                case "getFlags":
                    return flags[0];
                case "getMetadata":
                    return metadata[0];
                case "registerCallback":
                    listeners.add((ISessionControllerCallback) args[1]);
                    return null;
                case "unregisterCallback":
                    listeners.remove(args[0]);
                    return null;
                case "sendMediaButton":
                    callback.onMediaButtonFromController((String) args[0], Process.myPid(),
                            Process.myUid(), new Intent(Intent.ACTION_MEDIA_BUTTON)
                                    .putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) args[1]));
                    return true;
            }
            Method target = callbackMethod(method);
            if (target == null) {
                return method.invoke(original, args);
            }
            // The system adds the caller's pid and uid after its package name.
            Object[] forwarded = new Object[args.length + 2];
            forwarded[0] = args[0];
            forwarded[1] = Process.myPid();
            forwarded[2] = Process.myUid();
            System.arraycopy(args, 1, forwarded, 3, args.length - 1);
            return target.invoke(callback, forwarded);
        });
        return proxy(ISession.class, (self, method, args) -> {
            switch (method.getName()) {
                case "getController":
                    return controller;
                case "setFlags":
                    flags[0] = (Integer) args[0];
                    break;
                case "setMetadata":
                    metadata[0] = (MediaMetadata) args[0];
                    for (ISessionControllerCallback listener : listeners) {
                        listener.onMetadataChanged(metadata[0]);
                    }
                    break;
            }
            return method.invoke(session, args);
        });
    }

    /** The ISessionCallback method that a controller command becomes, or null if none. */
    private static Method callbackMethod(Method command) {
        String name = command.getName();
        switch (name) {
            case "skipToQueueItem":
                name = "onSkipToTrack";
                break;
            case "sendCommand":
                name = "onCommand";
                break;
            case "sendCustomAction":
                name = "onCustomAction";
                break;
            default:
                name = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
        // Only commands that begin with the caller's package name are forwarded.
        if (command.getParameterCount() == 0 || command.getParameterTypes()[0] != String.class) {
            return null;
        }
        for (Method method : ISessionCallback.class.getMethods()) {
            if (method.getName().equals(name)
                    && method.getParameterCount() == command.getParameterCount() + 2) {
                return method;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[]{type}, handler);
    }

    @ForType(MediaSessionManager.class)
    interface ManagerReflector {
        @Direct
        ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle info);
    }

    @Implements(MediaController.class)
    public static class RealController extends ShadowMediaController {

        @RealObject
        private MediaController realController;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return reflector(ControllerReflector.class, realController).getMetadata();
        }
    }

    @ForType(MediaController.class)
    interface ControllerReflector {
        @Direct
        MediaMetadata getMetadata();
    }
}
