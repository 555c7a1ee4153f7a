/*
 * Stand-in for the Egret native game engine, which no registry serves and which can't run here.
 * It renders nothing: it checks the device, prepares the runtime through RuntimeLoader, keeps the
 * configuration, the game's URL and the external interfaces, and logs what the game is told.
 */
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {

    private static final String TAG = "EgretNativeAndroid";

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
    }

    public final Config config = new Config();

    private final Context context;
    private final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private FrameLayout rootLayout;

    public EgretNativeAndroid(Context context) {
        this.context = context;
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface nativeInterface) {
        interfaces.put(name, nativeInterface);
    }

    /** The game's side: its script hands a message to the interface kept under that name. */
    public void callFromGame(String name, String message) {
        interfaces.get(name).callback(message);
    }

    public boolean initialize(String url) {
        if (!RuntimeLoader.prepareRuntimeJar(context)) {
            return false;
        }
        rootLayout = new FrameLayout(context);
        Log.i(TAG, "game " + url);
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootLayout;
    }

    public void pause() {
        Log.i(TAG, "pause");
    }

    public void resume() {
        Log.i(TAG, "resume");
    }

    public void exitGame() {
        Log.i(TAG, "exitGame");
    }

    public void callExternalInterface(String name, String value) {
        Log.i(TAG, "game." + name + "(" + value + ")");
    }
}
