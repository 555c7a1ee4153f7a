/*
 * Plays the payment, sign-in, share and clipboard messages the game can send to RuntimeInterface
 * and checks what leaves the app. Before each test the activity starts and MainActivity.api is
 * swapped for a dynamic IWXAPI proxy that records every sendReq request in sent, so WeChat
 * requests can be read field by field. Other channels are watched through Robolectric: started
 * intents, the clipboard, the UnifyPayPlugin log tag, toasts, and a PayResult shadow that records
 * each answer map and the thread it was built on.
 */
package org.egret.java.fish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private MainActivity activity;
    private final List<BaseReq> sent = new ArrayList<>();

    @Before
    public void start() {
        // Set before Game.start, whose startup fetches DownloadUrl; loopback port 1 keeps that
        // fetch from offering an update.
        MainActivity.DownloadUrl = "http://127.0.0.1:1/release.json";
        activity = Game.start().get();
        // Assigned after Game.start, which leaves an api in place (MainActivityTest checks it is
        // not null); requests made before this line are not recorded.
        MainActivity.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[] {IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        // Only sendReq is recorded, in call order, so sent.get(0) is the first
                        // request the message produced.
                        sent.add((BaseReq) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
    }

    @Test
    public void wechatSignInAsksForTheUserInfo() {
        Game.send("{\"action\":\"wxlogin\"}");
        SendAuth.Req req = (SendAuth.Req) sent.get(0);
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("fish_wx_login", req.state);
    }

    @Test
    public void wechatPayCarriesTheOrder() {
        Game.send("{\"action\":\"wxorder\",\"data\":{\"prepayId\":\"wx1\",\"nonceStr\":\"n\",\"timeStamp\":\"42\",\"paySign\":\"s\"}}");
        PayReq req = (PayReq) sent.get(0);
        // appId, partnerId and packageValue are not in the message, so the app supplies them; the
        // other four come from data, paySign going into sign.
        assertEquals(Arrays.asList("YOUR_WX_APP_ID", "YOUR_WX_PARTNER_ID", "wx1", "Sign=WXPay", "n", "42", "s"),
                Arrays.asList(req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
    }

    @Test
    public void wechatShareSendsTheWebPage() {
        Game.send("{\"action\":\"wxshare\",\"data\":{\"link\":\"http://game.example/s\",\"title\":\"t\",\"desc\":\"d\"}}");
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals("http://game.example/s", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("t", req.message.title);
        assertEquals("d", req.message.description);
    }

    @Test
    public void miniProgramPayBuildsThePath() {
        Game.send("{\"action\":\"orderNative\",\"data\":{\"goodsid\":\"g7\",\"type\":\"1\",\"token\":\"tk\"}}");
        Game.send("{\"action\":\"ordertest\"}");
        WXLaunchMiniProgram.Req release = (WXLaunchMiniProgram.Req) sent.get(0);
        // The path carries data's goodsid, type and token, token renamed _TOKEN: g7, 1 and tk give
        // this string.
        assertEquals("/pages/index/index?goodsid=g7&type=1&_TOKEN=tk", release.path);
        assertEquals(WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE, release.miniprogramType);
        assertEquals(2, ((WXLaunchMiniProgram.Req) sent.get(1)).miniprogramType);
    }

    /** Records each answer that PayResult is built from, and whether that happened on the main thread. */
    @Implements(PayResult.class)
    public static class RecordingPayResult {
        /**
         * Static because Robolectric makes one shadow per PayResult, while the test reads the
         * answers afterwards from the class.
         */
        static final List<Map<String, String>> answers = new ArrayList<>();
        /**
         * OR-accumulated, so it turns true if any PayResult is built on the main looper and never
         * turns back.
         */
        static boolean onMainThread;

        @RealObject
        private PayResult real;

        @Implementation
        protected void __constructor__(Map<String, String> rawResult) {
            answers.add(rawResult);
            // Looper.myLooper is null on a plain background thread, so such a thread compares
            // unequal and leaves the flag as it was.
            onMainThread |= Looper.myLooper() == Looper.getMainLooper();
            // Runs PayResult's own constructor on the real object, so its getters still return the
            // map's values to the app.
            Shadow.invokeConstructor(PayResult.class, real, ReflectionHelpers.ClassParameter.from(Map.class, rawResult));
        }
    }

    // Alipay's real payV2 answers a second call within 3 s of the clock (here always) at once, unpaid:
    // that answer shows that the order reached payV2 on its own thread and was read through PayResult.
    @Test
    @Config(shadows = RecordingPayResult.class, instrumentedPackages = "org.egret.java.fish.PayResult")
    public void alipayPaysOnItsOwnThreadAndReadsTheAnswer() {
        Game.send("{\"action\":\"alipay\",\"data\":{\"info\":\"app_id=1&biz_content=x\"}}");
        // Game.send settles until no other thread runs org.egret code, so the payment thread has
        // finished before these checks.
        assertEquals(1, RecordingPayResult.answers.size());
        assertEquals("5000", RecordingPayResult.answers.get(0).get("resultStatus"));
        assertFalse(RecordingPayResult.onMainThread);
    }

    @Test
    public void browserPayOpensAChooser() {
        Game.send("{\"action\":\"h5alipay\",\"data\":{\"url\":\"https://pay.example/a\"}}");
        // h5wxpay's url is appended to a fixed page address: &order=9 becomes the first expected
        // URL, after v=1.
        Game.send("{\"action\":\"h5wxpay\",\"data\":{\"url\":\"&order=9\"}}");
        ShadowActivity shadow = shadowOf(activity);
        // Expected in reverse send order, because getNextStartedActivity consumes the most
        // recently started intent first.
        for (String url : Arrays.asList("http://game.example/wxPayH5/index.html?v=1&order=9", "https://pay.example/a")) {
            Intent chooser = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
    }

    @Test
    public void copyPutsTheTrimmedTextOnTheClipboard() {
        // The text has leading spaces and a trailing space and escaped newline; only the ends are
        // trimmed, the inner space stays.
        Game.send("{\"action\":\"setClipData\",\"data\":{\"context\":\"  invite 123 \\n\"}}");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite 123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void unifyPaySendsTheOrderOnItsChannelAndToastsTheAnswer() throws Exception {
        // One data object serves both channels; totalAmount is a JSON number and must stay one in
        // the logged pay data.
        String data = "\"data\":{\"msgId\":\"m\",\"merOrderId\":\"o1\",\"mid\":\"898\",\"tid\":\"t1\",\"totalAmount\":100,\"qrCode\":\"q\"}}";
        Game.send("{\"action\":\"unionAli\"," + data);
        Game.send("{\"action\":\"unionWx\"," + data);
        List<ShadowLog.LogItem> requests = ShadowLog.getLogsForTag("UnifyPayPlugin");
        // Each order is logged under UnifyPayPlugin as payChannel, its code, payData and the JSON,
        // in send order: unionAli uses 02, unionWx 01.
        assertTrue(requests.get(0).msg.startsWith("payChannel 02 payData "));
        assertTrue(requests.get(1).msg.startsWith("payChannel 01 payData "));
        // The order fields are copied from the message and tradeType is fixed at APP; msgId is not
        // checked here.
        JSONObject payData = new JSONObject(requests.get(0).msg.substring("payChannel 02 payData ".length()));
        assertEquals("o1", payData.getString("merOrderId"));
        assertEquals("898", payData.getString("mid"));
        assertEquals("t1", payData.getString("tid"));
        assertEquals(100, payData.getInt("totalAmount"));
        assertEquals("q", payData.getString("qrCode"));
        assertEquals("APP", payData.getString("tradeType"));
        assertEquals(2, Game.toasts().size());
        assertTrue(Game.toasts().get(0).contains("02"));
        assertTrue(Game.toasts().get(1).contains("01"));
    }

    @Test
    public void unionQuickPayStartsWithTheTnAndToastsItsAnswer() {
        Game.send("{\"action\":\"unionQuick\",\"data\":{\"appPayRequest\":{\"tn\":\"tn42\"}}}");
        ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("tn42", pay.intent.getStringExtra("tn"));
        assertEquals("00", pay.intent.getStringExtra("mode"));
        for (String result : Arrays.asList("success", "fail", "cancel")) {
            // Three OK results carrying each pay_result value, then one cancelled result with no
            // data, reach the activity in turn.
            shadowOf(activity).receiveResult(pay.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", result));
        }
        shadowOf(activity).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
        // Four results give three toasts: the RESULT_CANCELED delivery with null data shows
        // nothing.
        assertEquals(Arrays.asList("云闪付支付成功", "云闪付支付失败！", "用户取消了云闪付支付"), Game.toasts());
    }
}
