/*
 * Takes the script from the input system property and an optional release address from url, starts
 * the activity through Game, and calls show after the start and after each line. show prints only
 * what is new: the toasts and dialogs fields count those already printed and clip holds the last
 * clipboard text, while started activities are consumed as they are read. ShadowLog streams to
 * standard output, so the app's own log lines appear between these reports.
 */
package org.egret.java.fish;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: MainActivity launched in Robolectric as Android launches it, then the input file played
 * against it a line at a time: a JSON line is a message from the game to RuntimeInterface, "back"
 * presses the back key, "ok" the positive button of the dialog in front. After each line it prints
 * what the app showed. Run by the README's start command, not by mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Index of the next toast to print; Game.toasts returns every toast of the run, not only new
     * ones.
     */
    private int toasts;
    private int dialogs;
    /**
     * Last clipboard text printed, null until one is seen.
     */
    private String clip;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // An absent or empty url keeps MainActivity's own DownloadUrl.
        if (!System.getProperty("url", "").isEmpty()) {
            MainActivity.DownloadUrl = System.getProperty("url");
        }
        MainActivity activity = Game.start().get();
        show(activity);
        // input must be set: Paths.get on the null property throws before any line is played.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("back")) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (line.equals("ok")) {
                // With no AlertDialog shown yet, getLatestAlertDialog returns null and the click
                // throws; a DownloadDialog's button is not reached this way.
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else {
                // Any other line, JSON or not, goes to RuntimeInterface as it is.
                MainActivity.nativeAndroid.callFromGame("RuntimeInterface", line);
            }
            Game.settle();
            show(activity);
        }
    }

    private static String describe(Intent intent) {
        // A null data string or type prints as null.
        StringBuilder text = new StringBuilder(intent.getAction() + " " + intent.getDataString() + " " + intent.getType());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                // A nested intent, such as a chooser's EXTRA_INTENT, is described recursively
                // inside brackets.
                text.append(" ").append(key).append("=").append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return text.toString();
    }

    private void show(MainActivity activity) {
        if (activity.isFinishing()) {
            System.out.println("activity finishing");
        }
        List<String> shown = Game.toasts();
        // Starts at the saved index, e.g. with toasts at 1 and three shown, prints indices 1 and 2
        // and leaves the field at 3.
        for (; toasts < shown.size(); toasts++) {
            System.out.println("toast: " + shown.get(toasts));
        }
        List<Dialog> opened = ShadowDialog.getShownDialogs();
        for (; dialogs < opened.size(); dialogs++) {
            Dialog dialog = opened.get(dialogs);
            if (dialog instanceof AlertDialog) {
                ShadowAlertDialog alert = Shadow.extract(dialog);
                System.out.println("dialog: " + alert.getTitle() + " / " + alert.getMessage());
            } else {
                System.out.println("dialog: " + ((TextView) dialog.findViewById(R.id.title)).getText()
                        + " / " + ((TextView) dialog.findViewById(R.id.tv)).getText());
            }
        }
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("activity asked for: " + describe(intent));
        }
        ClipData primary = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        String text = primary == null ? null : String.valueOf(primary.getItemAt(0).getText());
        // Printed only when it differs from the last printed text, so an unchanged clipboard stays
        // quiet.
        if (text != null && !text.equals(clip)) {
            System.out.println("clipboard: " + (clip = text));
        }
    }
}
