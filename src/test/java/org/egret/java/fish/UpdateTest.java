/*
 * Runs the in-app update flow against a local HttpServer: /release.json answers with the offer
 * last set, /fish.apk serves 50000 seeded random bytes and honours a Range header unless rangeOk
 * is false, and /broken.apk answers 500. Each test picks the offered versionCode and path, starts
 * the activity, whose startup fetches the release file, confirms dialogs, and checks the
 * downloaded file, the toasts, the DownloadDialog and the install intents. Game.settle after each
 * click lets the download finish before any check.
 */
package org.egret.java.fish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.egret.java.fish.widget.DownloadDialog;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * Filled in serve from Random(7), so every test serves the same bytes.
     */
    private final byte[] apk = new byte[50000];
    private final List<String> ranges = new ArrayList<>();
    private HttpServer server;
    /**
     * Body of /release.json; offer must set it before the activity starts, since the handler reads
     * it on each request.
     */
    private String release;
    private boolean rangeOk = true;
    private String base;

    @Before
    public void serve() throws Exception {
        new Random(7).nextBytes(apk);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/release.json", exchange -> {
            byte[] body = release.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/fish.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Keeps the header's digits only, e.g. bytes=20000- gives 20000; no header, or rangeOk
            // false, serves from 0.
            int from = range != null && rangeOk ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            // 206 only past byte 0, with the remaining length, e.g. 50000 - 20000 = 30000 bytes
            // for the part-file test.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, apk.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk, from, apk.length - from);
            }
        });
        server.createContext("/broken.apk", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        MainActivity.DownloadUrl = base + "/release.json";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private File offer(int versionCode, String apkPath) {
        release = "{\"versionCode\":" + versionCode + ",\"url\":\"" + base + apkPath + "\",\"versionDetail\":\"新的鱼\"}";
        // Where the app is expected to save that version: fish_<versionCode>.apk in the external
        // fish directory.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir("fish"), "fish_" + versionCode + ".apk");
    }

    private static AlertDialog confirm(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, ((ShadowAlertDialog) Shadow.extract(dialog)).getTitle().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.settle();
    }

    /**
     * getNextStartedActivity consumes the intent, so two calls need two install requests.
     */
    private static void assertAskedToInstall(MainActivity activity, File file) {
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(file), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void aNewerVersionIsDownloadedAndInstalled() throws Exception {
        File file = offer(2, "/fish.apk");
        MainActivity activity = Game.start().get();
        AlertDialog offered = confirm("检查到新版本");
        assertEquals("新的鱼", ((ShadowAlertDialog) Shadow.extract(offered)).getMessage().toString());
        click(offered);

        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("fish_2.apk，开始下载", "fish_2.apk，下载完成"), Game.toasts());
        DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("正在下载", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // 50000 bytes is under 0.05M, so both figures read 0.0 at one decimal place.
        assertEquals("0.0M/0.0M", ((TextView) dialog.findViewById(R.id.tv)).getText().toString());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progress_bar)).getProgress());
        View install = dialog.findViewById(R.id.btn);
        assertEquals(View.VISIBLE, install.getVisibility());
        // Completion alone starts one install intent; the button then starts a second for the same
        // file.
        assertAskedToInstall(activity, file);
        install.performClick();
        assertAskedToInstall(activity, file);

        DownloadDialog unshown = new DownloadDialog(activity, R.style.dialog);
        unshown.setProgressBarMax(100);
        unshown.btnVisibility(View.VISIBLE);
    }

    @Test
    public void theSameVersionOpensNothing() {
        offer(1, "/fish.apk");
        Game.start();
        // versionCode 1 gets no offer, while 2 and above do in the other tests.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFailedDownloadIsCancelledAndRemoved() throws Exception {
        File file = offer(3, "/broken.apk");
        // Three bytes already at the target must be deleted once the download fails.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        Game.start();
        click(confirm("检查到新版本"));
        assertFalse(file.exists());
        confirm("提示");
    }

    @Test
    public void aPartFileGoesOnFromItsEnd() throws Exception {
        File file = offer(4, "/fish.apk");
        // A 20000-byte prefix already on disk makes the app ask only for the rest.
        Files.write(file.toPath(), Arrays.copyOf(apk, 20000));
        Game.start();
        click(confirm("检查到新版本"));
        // One request starting at byte 20000, so the prefix is neither fetched again nor
        // discarded.
        assertEquals(Arrays.asList("bytes=20000-"), ranges);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
        assertEquals(Arrays.asList("fish_4.apk，下载完成"), Game.toasts());
    }

    @Test
    public void aServerIgnoringRangeSendsTheWholeFile() throws Exception {
        // Range is then ignored: every /fish.apk request gets status 200 and the whole file.
        rangeOk = false;
        File file = offer(5, "/fish.apk");
        Files.write(file.toPath(), Arrays.copyOf(apk, 20000));
        Game.start();
        click(confirm("检查到新版本"));
        // The prefix is replaced, not doubled: the file ends as exactly the 50000 served bytes.
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("fish_5.apk，该下载链接不支持断点", Game.toasts().get(0));
    }

    @Test
    public void thePermissionAnswerChecksAgainOrExplains() {
        // versionCode 1 keeps the startup check quiet; switching the offer to 6 lets only the
        // permission answer's check open the dialog.
        offer(1, "/fish.apk");
        MainActivity activity = Game.start().get();
        offer(6, "/fish.apk");
        // Grant 0 is PERMISSION_GRANTED and makes the app check again; settle waits for that
        // fetch.
        activity.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        Game.settle();
        confirm("检查到新版本");
        // Grant -1 is PERMISSION_DENIED; the titled explanation dialog appears with no settle
        // needed.
        activity.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {-1});
        confirm("提示");
    }
}
