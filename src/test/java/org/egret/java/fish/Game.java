package org.egret.java.fish;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as Android does and plays the game's side of it; the tests and the start use it. */
final class Game {

    /** The device reports OpenGL ES 2.0, then MainActivity is created, started and resumed. */
    static ActivityController<MainActivity> start() {
        reportGlEsVersion(0x20000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    static void reportGlEsVersion(int version) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = version;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setDeviceConfigurationInfo(info);
    }

    /** The game's script hands a message to RuntimeInterface. */
    static void send(String message) {
        MainActivity.nativeAndroid.callFromGame("RuntimeInterface", message);
        settle();
    }

    /** Lets the app's threads and the main looper run until they are quiet. */
    static void settle() {
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy() ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether a thread other than this one runs the app's code, or the main looper has work. */
    private static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("org.egret.") || frame.getClassName().startsWith("com.arialyy.")) {
                    return true;
                }
            }
        }
        return !shadowOf(Looper.getMainLooper()).isIdle();
    }

    static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(ReflectionHelpers.<String>getField(shadowOf(toast), "text"));
        }
        return texts;
    }

    /** What the engine logged: what the game was told. */
    static List<String> told() {
        List<String> told = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EgretNativeAndroid")) {
            told.add(item.msg);
        }
        return told;
    }
}
