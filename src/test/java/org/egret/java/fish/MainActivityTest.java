/*
 * Drives MainActivity through Robolectric with the Game helper and checks what the app shows or
 * logs: the root layout and loading image after start, refusal without OpenGL ES 2.0 or a prepared
 * runtime, game messages handled by RuntimeInterface, lifecycle calls reaching the engine, and the
 * back-key exit dialog. Each test starts its own activity after the @Before hook has pointed the
 * release check at loopback port 1.
 */
package org.egret.java.fish;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void noUpdateServer() {
        // Port 1 on loopback normally has no listener, so startup opens no update dialog, which
        // the no-dialog check below relies on.
        MainActivity.DownloadUrl = "http://127.0.0.1:1/release.json";
    }

    @Test
    public void startLaysTheLoadingImageOverTheEngine() {
        MainActivity activity = Game.start().get();
        FrameLayout root = MainActivity.nativeAndroid.getRootFrameLayout();
        assertSame(root, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(root.getChildAt(0) instanceof ImageView);
        assertTrue(new File(activity.getFilesDir(), "runtime-dex.jar").exists());
        assertNotNull(MainActivity.api);
        // Game.told reads the EgretNativeAndroid log tag; this line is the game address the engine
        // was given at start.
        assertTrue(Game.told().contains("game https://game.example/android/index.html"));
    }

    @Test
    public void startIsRefusedWithoutOpenGlEs2OrARuntime() {
        // 0x10000 is OpenGL ES 1.0 in reqGlEsVersion's encoding, major version in the high 16
        // bits, below the required 0x20000.
        Game.reportGlEsVersion(0x10000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("This device does not support OpenGL ES 2.0."), Game.toasts());
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());

        // A non-empty directory at runtime-dex.jar_temp, which File.delete cannot remove, is how
        // this test makes preparing the runtime fail.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "runtime-dex.jar_temp/busy").mkdirs();
        Game.reportGlEsVersion(0x20000);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 1: the OpenGL refusal toast from the first activity is still in the shown list.
        assertEquals("Initialize native failed.", Game.toasts().get(1));
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertFalse(Game.told().stream().anyMatch(t -> t.startsWith("game ")));
    }

    @Test
    public void windowShowRemovesTheLoadingImage() {
        Game.start();
        Game.send("{\"action\":\"windowShow\"}");
        assertEquals(0, MainActivity.nativeAndroid.getRootFrameLayout().getChildCount());
    }

    @Test
    public void getChannelIdCallsTheGameBack() {
        Game.start();
        Game.send("{\"action\":\"getChannelId\"}");
        assertTrue(Game.told().contains("game.setChannelId(CPA_00006)"));
    }

    @Test
    public void aBadMessageIsLoggedAndTheAppGoesOn() {
        MainActivity activity = Game.start().get();
        Game.send("not json");
        Game.send("{\"action\":\"wxorder\",\"data\":{\"prepayId\":\"p\"}}");
        // One entry per bad message: the unparseable text and the wxorder whose data holds only
        // prepayId.
        assertEquals(2, ShadowLog.getLogsForTag("报错啦:").size());
        assertTrue(Game.toasts().isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachTheEngine() {
        ActivityController<MainActivity> controller = Game.start();
        controller.pause();
        assertEquals("pause", Game.told().get(Game.told().size() - 1));
        controller.resume();
        assertEquals("resume", Game.told().get(Game.told().size() - 1));
    }

    @Test
    public void backKeyAsksBeforeLeavingAndCancelKeepsTheGame() {
        MainActivity activity = Game.start().get();
        // Down and up are both dispatched, as a real press does, so the check holds whichever
        // event the activity reacts to.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("退出", ((ShadowAlertDialog) Shadow.extract(dialog)).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // settle lets the dismissal and any work it posts finish before the dialog and activity
        // are checked.
        Game.settle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        assertFalse(Game.told().contains("exitGame"));
    }
}
