package com.velsavio.bacon.unity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unity's side of the consent callback: each call is kept as its name and its arguments, apart by
 * spaces, a consent as its seven ints and a consent mode by its keys.
 */
public class ConsentEvents {
    private final List<String> events = new CopyOnWriteArrayList<>();

    public final UnityConsentCallback callback = (UnityConsentCallback) Proxy.newProxyInstance(
            UnityConsentCallback.class.getClassLoader(), new Class<?>[] {UnityConsentCallback.class}, (proxy, method, args) -> {
                StringBuilder event = new StringBuilder(method.getName());
                for (Object arg : args) {
                    event.append(' ').append(arg instanceof int[] ? Arrays.toString((int[]) arg)
                            : arg instanceof Map ? new TreeMap<>((Map<?, ?>) arg) : arg);
                }
                events.add(event.toString());
                return null;
            });

    /** Waits, running the main looper, for the next event, and takes it. */
    public String next() throws InterruptedException {
        for (int i = 0; i < 1000 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return events.isEmpty() ? null : events.remove(0);
    }
}
