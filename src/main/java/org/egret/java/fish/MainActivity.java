/*
 * Hosts the Egret native game runtime and bridges it to the WeChat, Alipay, UnionPay and UnifyPay
 * SDKs and to an in-app update download. onCreate configures the runtime, registers the
 * "RuntimeInterface" handler (creating the WeChat API first), loads the game page, overlays a
 * launch image and can start the update check. The game then drives everything through JSON
 * messages whose "action" field selects a branch in that handler; "windowShow" removes the launch
 * image. Payment outcomes return through onResult, onActivityResult or the SDKs, while
 * MySchedulerListener turns download events into a progress dialog, an install prompt or exit and
 * permission dialogs.
 */
package org.egret.java.fish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.arialyy.aria.core.Aria;
import com.arialyy.aria.core.download.DownloadTask;
import com.arialyy.aria.util.AppUtils;
import com.arialyy.aria.util.Utils;
import com.chinaums.pppay.unify.UnifyPayListener;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.java.fish.widget.DownloadDialog;
import org.egret.java.fish.widget.DownloadModel;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UnifyPayListener so UnifyPayPlugin can report to onResult while onCreate's
 * registration is in place.
 */
public class MainActivity extends Activity implements UnifyPayListener{

    /**
     * Static so it is reachable without this instance; each onCreate sets it anew, and the
     * lifecycle methods, the message handler and the back-key exit all use it.
     */
    public static EgretNativeAndroid nativeAndroid ;

    private final String TAG = "MainActivity" ;

    /**
     * Launch image kept over the game until the game sends the windowShow action; null once
     * removed.
     */
    private ImageView launchScreenImageView = null ;
    private FrameLayout rootLayout = null ;

    public static String DownloadUrl = "http://game.example/release/release.json";
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private final static String WX_PARTNER_ID = "YOUR_WX_PARTNER_ID";
    /**
     * Created by initSdk before the message handler is registered, so every WeChat branch of that
     * handler sends through it.
     */
    public static IWXAPI api;

    /**
     * Sent back to the game when it asks with the getChannelId action.
     */
    private static final String AD_CHANNEL = "CPA_00006";

    /**
     * Set true when a WeChat login request is sent.
     */
    private boolean isLogining;

    private boolean isPaying;

    private DownloadDialog downloadDialog;
    private AlertDialog exitDialog;
    private AlertDialog permissionDialog;
    /**
     * Downloaded update package; onTaskComplete stores it so the dialog's install button can start
     * installation again.
     */
    private File file;
    /**
     * When true, onCreate starts the update check through DownloadModel.
     */
    private boolean openAutoUpdate = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Config values and the external interface are set here, ahead of initialize, which loads
        // the game page from the given URL.
        nativeAndroid = new EgretNativeAndroid(this);
        if (nativeAndroid.checkGlEsVersion()) {
            nativeAndroid.config.showFPS = false;
            nativeAndroid.config.fpsLogTime = 30;
            nativeAndroid.config.disableNativeRender = false;
            nativeAndroid.config.clearCache = false;
            nativeAndroid.config.loadingTimeout = 0;

            setExternalInterfaces();

        } else {
            // Without OpenGL ES 2.0 onCreate stops here, before any content view is set.
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!nativeAndroid.initialize("https://game.example/android/index.html")) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // The runtime's root layout is both the content view and the parent of the launch image,
        // so rootLayout is assigned before showLoadingView uses it.
        setContentView(nativeAndroid.getRootFrameLayout());

        rootLayout = nativeAndroid.getRootFrameLayout() ;

        if(openAutoUpdate){
            // 检查并下载更新
            MySchedulerListener listener = new MySchedulerListener();
            // Download events go to MySchedulerListener, which opens the progress dialog when the
            // task starts.
            new DownloadModel(this, listener).start();
        }

        showLoadingView();
        // Registers this activity for UnifyPay results; onDestroy clears it again.
        UnifyPayPlugin.getInstance(this).setListener(this);
    }


    /**
     * Covers the whole root layout with the loading background stretched by FIT_XY; added after
     * the game view, it stays on top until hideLoadingView removes it.
     */
    private void showLoadingView() {
        launchScreenImageView = new ImageView(this);
        launchScreenImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        Drawable launchScreenBg =getResources().getDrawable(R.drawable.loadingbg);
        launchScreenImageView.setImageDrawable(launchScreenBg);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(launchScreenImageView, lp);
    }

    private void hideLoadingView() {
        // The removal is posted to the UI thread because it is called from the game's message
        // handler; clearing the image and the drawable's callback and nulling the field drops this
        // activity's references to the image.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rootLayout.removeView(launchScreenImageView);
                Drawable drawable = launchScreenImageView.getDrawable();
                launchScreenImageView.setImageDrawable(null);
                drawable.setCallback(null);
                launchScreenImageView = null;
            }
        });
    }

    @Override
    public void onResult(String resultCode, String resultInfo) {
        Log.d(TAG, "onResult resultCode=" + resultCode + ", resultInfo=" + resultInfo);
        Toast.makeText(MainActivity.this, resultInfo, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("ddebug", "---onActivityResult---");
        // Handles the result of the UnionPay control started in payCloudQuickPay; a null intent is
        // ignored.
        if (data == null) {
            return;
        }
        String msg = "";
        // 支付结果：成功为“success”，取消为“cancel”，失败为“fail”
        String string = data.getExtras().getString("pay_result");
        // A pay_result other than the three known values leaves msg empty, so the toast is blank.
        if (string.equalsIgnoreCase("success")) {
            msg = "云闪付支付成功";
        } else if (string.equalsIgnoreCase("fail")) {
            msg = "云闪付支付失败！";
        } else if (string.equalsIgnoreCase("cancel")) {
            msg = "用户取消了云闪付支付";
        }

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pause and resume forward the activity lifecycle to the game runtime.
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed by returning true and replaced by a confirm dialog; confirming calls
        // exitGame and then ends the process with System.exit(0), while cancelling only closes the
        // dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new AlertDialog.Builder(this)
                    .setTitle("退出")
                    .setMessage("是否退出游戏?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            nativeAndroid.exitGame();
                            System.exit(0);
                        }
                    })
                    .setNegativeButton("取消", null).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * payWX, payAliPay and payUMSPay differ only in payChannel; each wraps the JSON string from
     * the caller unchanged in a UnifyPayRequest and sends it through UnifyPayPlugin.
     */
    private void payWX(String payInfo) {
        UnifyPayRequest msg = new UnifyPayRequest();
        msg.payChannel = "01";
        msg.payData = payInfo;
        UnifyPayPlugin.getInstance(this).sendPayRequest(msg);
    }

    private void payAliPay(String payInfo) {
        UnifyPayRequest msg = new UnifyPayRequest();
        msg.payChannel = "02";
        msg.payData = payInfo;
        UnifyPayPlugin.getInstance(this).sendPayRequest(msg);
    }

    private void payUMSPay(String payInfo){
        UnifyPayRequest msg = new UnifyPayRequest();
        msg.payChannel = "03";
        msg.payData = payInfo;
        UnifyPayPlugin.getInstance(this).sendPayRequest(msg);
    }

    /**
     * Reads the transaction number from payInfo's tn field and starts the UnionPay control in mode
     * "00"; a parse failure or a missing tn returns before startPay, so the default tn is never
     * sent. The outcome arrives in onActivityResult.
     */
    private void payCloudQuickPay(String payInfo) {
        String mode = "00";
        String tn = "空";
        try {
            JSONObject commJson = new JSONObject(payInfo);
            tn = commJson.getString("tn");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        UPPayAssistEx.startPay(this, null, null, tn, mode);

        Log.d("test", "云闪付支付 tn = " + tn);
    }

    /**
     * Creates the WeChat API first so every branch below finds api set, then registers the single
     * "RuntimeInterface" handler through which the game sends all its requests.
     */
    private void setExternalInterfaces() {

        initSdk();

        nativeAndroid.setExternalInterface("RuntimeInterface",
                new INativePlayer.INativeInterface() {

                    @Override
                    public void callback(String message) {
                        try {
                            Log.e("接收到登录请求",message);
                            JSONObject json = new JSONObject(message);
                            String action = json.getString("action");
                            // The game sends this once its window is ready; it removes the launch
                            // image.
                            if("windowShow".equals(action)){
                                hideLoadingView();
                            }else if("wxlogin".equals(action)){
                                isLogining = true;
                                // Asks WeChat for authorization with the userinfo scope and a
                                // fixed state string.
                                SendAuth.Req req = new SendAuth.Req();
                                req.scope = "snsapi_userinfo";
                                req.state = "fish_wx_login";
                                api.sendReq(req);
                            }else if("wxorder".equals(action)){
                                isPaying = true;
                                JSONObject data = json.getJSONObject("data");
                                // Builds a WeChat app payment from the prepayId, nonceStr,
                                // timeStamp and paySign in data, with app ID, partner ID and
                                // package value fixed here; any missing field throws before
                                // sendReq.
                                PayReq request = new PayReq();
                                request.appId = WX_APP_ID;
                                request.partnerId = WX_PARTNER_ID;
                                request.prepayId= data.getString("prepayId");
                                request.packageValue = "Sign=WXPay";
                                request.nonceStr= data.getString("nonceStr");
                                request.timeStamp= data.getString("timeStamp");
                                request.sign= data.getString("paySign");
                                api.sendReq(request);
                            }else if("wxshare".equals(action)){
                                JSONObject data = json.getJSONObject("data");
                                // Shares a web page link with the given title and description
                                // through WeChat.
                                WXWebpageObject webpage = new WXWebpageObject();
                                webpage.webpageUrl = data.getString("link");
                                WXMediaMessage msg = new WXMediaMessage(webpage);
                                msg.title = data.getString("title");
                                msg.description = data.getString("desc");
                                SendMessageToWX.Req request = new SendMessageToWX.Req();
                                request.message = msg;
                                api.sendReq(request);
                            }else if("orderNative".equals(action)){
                                isPaying=true;
                                JSONObject data = json.getJSONObject("data");
                                // Values are joined without encoding: goodsid 7, type 1 and token
                                // abc give the path /pages/index/index?goodsid=7&type=1&_TOKEN=abc
                                // in the release mini program.
                                String arg= "goodsid="+data.getString("goodsid")+"&type="+data.getString("type")+"&_TOKEN="+ data.getString("token");

                                WXLaunchMiniProgram.Req miniProgram = new WXLaunchMiniProgram.Req();
                                miniProgram.userName = "YOUR_MINI_PROGRAM_ID";//拉起的小程序的username
                                miniProgram.path = "/pages/index/index?"+arg;
                                Log.e("req.path",miniProgram.path);
                                miniProgram.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 正式版
                                api.sendReq(miniProgram);
                            }else if("ordertest".equals(action)){

                                // Opens the preview build of a separate mini program with a fixed
                                // channelId query and no order data.
                                WXLaunchMiniProgram.Req miniProgram = new WXLaunchMiniProgram.Req();
                                miniProgram.userName = "YOUR_TEST_MINI_PROGRAM_ID";//拉起的小程序的username
                                miniProgram.path = "/pages/index/index?channelId=dtbz";
                                Log.e("req.path",miniProgram.path);
                                miniProgram.miniprogramType = WXLaunchMiniProgram.Req.MINIPROGRAM_TYPE_PREVIEW;
                                api.sendReq(miniProgram);
                            }else if("alipay".equals(action)){
                                //支付宝支付
                                JSONObject data = json.getJSONObject("data");
                                final String orderInfo = data.getString("info");   // 订单信息

                                // payV2 hands back its result map only when the Alipay flow
                                // finishes, so it runs on a new thread rather than the thread
                                // delivering this message.
                                Runnable payRunnable = new Runnable() {

                                    @Override
                                    public void run() {
                                        PayTask alipay = new PayTask(MainActivity.this);
                                        Map<String, String> result = alipay.payV2(orderInfo, true);

                                        PayResult payResult = new PayResult(result);
                                        String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                                        String resultStatus = payResult.getResultStatus();
                                        // 判断resultStatus 为9000则代表支付成功
                                        if (TextUtils.equals(resultStatus, "9000")) {
                                        }
                                    }
                                };
                                Thread payThread = new Thread(payRunnable);
                                payThread.start();
                            }else if("h5alipay".equals(action)){
                                //支付宝支付
                                JSONObject data = json.getJSONObject("data");
                                final String url = data.getString("url");

                                // Opens the server-given payment URL in whichever browser the user
                                // picks from a chooser.
                                Intent intent=new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url=Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(Intent.createChooser(intent,"请选择浏览器"));
                                Log.e("vvh5pay",url);
                            }else if("h5wxpay".equals(action)){
                                //h5微信支付
                                JSONObject data = json.getJSONObject("data");
                                // data.url is appended directly after v=1, so a url of "&order=5"
                                // opens .../index.html?v=1&order=5.
                                String h5url= "http://game.example/wxPayH5/index.html?v=1"+data.getString("url");

                                Intent intent=new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri content_url=Uri.parse(h5url);
                                intent.setData(content_url);
                                startActivity(Intent.createChooser(intent,"请选择浏览器"));
                                Log.e("vvh5pay",h5url);


                            }else if("setClipData".equals(action)){

                                JSONObject data = json.getJSONObject("data");
                                // The clipboard is written on the UI thread with surrounding
                                // whitespace trimmed, so "  CODE1 " is stored as "CODE1".
                                final String text=data.getString("context");

                                if(text == null){
                                    return;
                                }

                                MainActivity.this.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("text", text.trim());
                                        clipboard.setPrimaryClip(clip);
                                    }
                                });

                            }else if("unionAli".equals(action)){
                                //开发者向云闪付提出预下单请求
                                JSONObject data = json.getJSONObject("data");
                                Log.e("vvvpayTest","test");
                                // Builds the UnifyPay order from the game's msgId, merOrderId,
                                // mid, tid, totalAmount (read as an int) and qrCode, with the
                                // other fields fixed here; expireTime is now plus 1000*60*60 =
                                // 3,600,000 ms, so a request at 10:00:00 expires at 11:00:00.
                                JSONObject commJson = new JSONObject();
                                commJson.put("msgId", data.getString("msgId"));

                                //商户请求时间
                                commJson.put("requestTimestamp", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));

                                //商户订单号
                                commJson.put("merOrderId", data.getString("merOrderId"));

                                //请求系统预留字段
                                commJson.put("srcReserve", "请求系统预留字段");

                                //商户号
                                commJson.put("mid", data.getString("mid"));

                                //终端号
                                commJson.put("tid", data.getString("tid"));

                                //机构号
                                commJson.put("instMid", "APPDEFAULT");

                                //订单失效时间
                                commJson.put("expireTime", DateFormatUtils.format(new Date().getTime() + 1000 * 60 * 60, "yyyy-MM-dd HH:mm:ss"));

                                //账单描述信息
                                commJson.put("orderDesc", "账单描述");

                                //商品ID
                                commJson.put("productId", "001");

                                //订单金额
                                commJson.put("totalAmount", data.getInt("totalAmount"));

                                //支付通知url
                                commJson.put("notifyUrl", "https://www.sina.com.cn");
                                //返回url
                                commJson.put("showUrl", "http://www.sing.com");

                                //交易类型
                                commJson.put("tradeType", "APP");

                                commJson.put("qrCode", data.getString("qrCode"));

                                // Sent on payAliPay's channel; the outcome comes back through
                                // onResult.
                                payAliPay(commJson.toString());

                            }else if("unionWx".equals(action)){
                                //微信支付
                                JSONObject data = json.getJSONObject("data");
                                Log.e("unionWx","test");
                                // Same order body as the unionAli branch, built from the same data
                                // fields, but sent on payWX's channel.
                                JSONObject commJson = new JSONObject();
                                commJson.put("msgId", data.getString("msgId"));

                                //商户请求时间
                                commJson.put("requestTimestamp", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));

                                //商户订单号
                                commJson.put("merOrderId", data.getString("merOrderId"));

                                //请求系统预留字段
                                commJson.put("srcReserve", "请求系统预留字段");

                                //商户号
                                commJson.put("mid", data.getString("mid"));

                                //终端号
                                commJson.put("tid", data.getString("tid"));

                                //机构号
                                commJson.put("instMid", "APPDEFAULT");

                                //订单失效时间
                                commJson.put("expireTime", DateFormatUtils.format(new Date().getTime() + 1000 * 60 * 60, "yyyy-MM-dd HH:mm:ss"));

                                //账单描述信息
                                commJson.put("orderDesc", "账单描述");

                                //商品ID
                                commJson.put("productId", "001");

                                //订单金额
                                commJson.put("totalAmount", data.getInt("totalAmount"));
                                //支付通知url
                                commJson.put("notifyUrl", "https://www.sina.com.cn");

                                //返回url
                                commJson.put("showUrl", "http://www.sing.com");

                                //交易类型
                                commJson.put("tradeType", "APP");
                                commJson.put("qrCode", data.getString("qrCode"));

                                payWX(commJson.toString());

                            }else if("unionQuick".equals(action)){
                                // Only the nested appPayRequest object is forwarded, as a string,
                                // for payCloudQuickPay to read its tn.
                                JSONObject data = json.getJSONObject("data");

                                JSONObject quickRequest = data.getJSONObject("appPayRequest");
                                // 调用云闪付快捷SDK支付
                                payCloudQuickPay(quickRequest.toString());
                            }else if("getChannelId".equals(action)){
                                // Answers by calling the game's setChannelId interface with
                                // AD_CHANNEL.
                                Log.e("getChannelId","test");
                                //游戏ID，App内渠道ID
                                nativeAndroid.callExternalInterface("setChannelId",AD_CHANNEL);
                            }


                        }catch(Exception ex){
                            // String.valueOf turns a null exception message into the text "null"
                            // for the log.
                            Log.e("报错啦:",String.valueOf(ex.getMessage()));
                        }

                    }

                });
    }



    private void initSdk(){
        // Creates the WeChat API with signature checking enabled by the third argument, then
        // registers the app ID.
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
        api.registerApp(WX_APP_ID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the UnifyPay listener set in onCreate so the plugin stops calling back into this
        // destroyed activity.
        UnifyPayPlugin.getInstance(this).setListener(null);
    }

    //显示downloadDialog
    private void showDialog() {
        // Non-cancelable progress dialog; its button installs the file stored by onTaskComplete,
        // which also makes that button visible.
        downloadDialog = new DownloadDialog(this, R.style.dialog);
        downloadDialog.setTitle("正在下载");
        downloadDialog.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.init(MainActivity.this);
                AppUtils.installApp(MainActivity.this, file);
            }
        });
        downloadDialog.setCancelable(false);
        downloadDialog.show();
        //getWindow可以获取到Window对象，这个Window对象实际上是PhoneWindow的实例
        WindowManager.LayoutParams params = downloadDialog.getWindow().getAttributes();
        // Width is 80% of the screen, divided first in integers: 1080 px gives 108 * 8 = 864, and
        // 1085 px gives 864 as well.
        params.width = getScreenWidth(this) / 10 * 8;
        downloadDialog.getWindow().setAttributes(params);
    }

    /**
     * 通过getSystemService来获取屏幕的参数,
     * 从而获取屏幕的宽度,从而控制控件的宽度
     */
    private int getScreenWidth(Context context) {
        // Returns the default display's width in pixels for the current orientation.
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }
    /**
     * Non-cancelable, so the only way out is confirming, which ends the process; assigning
     * exitDialog lets the task callbacks show this at most once.
     */
    private void showDownloadFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("下载失败");
        builder.setMessage("即将退出游戏，请检查网络");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                System.exit(0);
            }
        });
        builder.setCancelable(false);
        exitDialog = builder.create();
        builder.show();
    }

    /**
     * Asks the user to grant storage permission in settings; shown when permissions are refused
     * and, from Android M up, when a download fails.
     */
    private void showRequestPermissionFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("无法保存或读取下载的更新安装包，请在设置里打开相应权限");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                permissionDialog.dismiss();
            }
        });
        builder.setCancelable(false);
        permissionDialog = builder.create();
        builder.show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For any request code other than 1, the update download restarts only if results came
        // back and none was refused; an empty result array, which the platform reports for an
        // interrupted request, leads to the failure dialog.
        if (requestCode != 1) {
            List<String> refusedList = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    String permission = permissions[i];
                    refusedList.add(permission);
                }
            }

            if (refusedList.size() <= 0 && grantResults.length != 0) {
                MySchedulerListener listener = new MySchedulerListener();
                new DownloadModel(this, listener).start();
            } else {
                showRequestPermissionFailed();
            }
        }
    }

    /**
     * Receives Aria events for the update download; the first start or resume event creates the
     * progress dialog, which the running and complete events then update.
     */
    private class MySchedulerListener extends Aria.DownloadSchedulerListener {
        @Override
        public void onTaskStart(DownloadTask task) {
            Toast.makeText(MainActivity.this, task.getDownloadEntity().getFileName() + "，开始下载", Toast.LENGTH_SHORT).show();
            if (downloadDialog == null) {
                showDialog();
            }
        }

        @Override
        public void onTaskResume(DownloadTask task) {
            if (downloadDialog == null) {
                showDialog();
            }
            super.onTaskResume(task);
        }

        @Override
        public void onTaskStop(DownloadTask task) {
            Toast.makeText(MainActivity.this, task.getDownloadEntity().getFileName() + "，停止下载", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTaskCancel(DownloadTask task) {
            // Below Android M a cancelled update ends in the exit dialog; from M up only the
            // partial file is deleted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (exitDialog == null) {
                    //退出游戏
                    showDownloadFailedDialog();
                }
            }
            File file = new File(task.getDownloadEntity().getDownloadPath());
            if (file.exists()) {
                file.delete();
            }
        }

        @Override
        public void onTaskFail(DownloadTask task) {
            // Below Android M a failure is shown as a network problem through the exit dialog;
            // from M up it is shown as a permission problem and the task is cancelled.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (exitDialog == null) {
                    showDownloadFailedDialog();
                }
            } else {
                showRequestPermissionFailed();
                task.cancel();
            }
            //任务失败时删除任务文件
            File file = new File(task.getDownloadEntity().getDownloadPath());
            // If a partial file remains it is deleted and the task cancelled, a second time from M
            // up.
            if (file.exists()) {
                file.delete();
                task.cancel();
            }
        }

        @Override
        public void onTaskComplete(DownloadTask task) {
            Toast.makeText(MainActivity.this, task.getDownloadEntity().getFileName() + "，下载完成", Toast.LENGTH_SHORT).show();
            //下载完成后,直接显示安装按钮
            downloadDialog.setProgressBarCurrentProgress(100);
            downloadDialog.btnVisibility(View.VISIBLE);
            // Kept in the field so the dialog's install button can retry; installation also starts
            // right away.
            file = new File(task.getDownloadEntity().getDownloadPath());
            Utils.init(MainActivity.this);
            AppUtils.installApp(MainActivity.this, file);
        }

        @Override
        public void onTaskRunning(DownloadTask task) {

            long fileSize = task.getFileSize();
            long currentProgress = task.getCurrentProgress();
            // Percent is computed in long arithmetic before the cast: 5,242,880 of 20,971,520
            // bytes gives 524,288,000 / 20,971,520 = 25.
            int percent = (int) ((currentProgress * 100) / fileSize);
            downloadDialog.setProgressBarCurrentProgress(percent);
            // Both values are divided as longs before becoming floats, so they are whole
            // megabytes; currentM holds the total size and speedM the downloaded amount, giving
            // text such as 5.0M/20.0M.
            float currentM = fileSize / 1024 / 1024;
            float speedM = currentProgress / 1024 / 1024;
            String speed = speedM + "M" + "/" + currentM + "M";
            downloadDialog.setContent( speed);
        }

        @Override
        public void onNoSupportBreakPoint(DownloadTask task) {
            // Aria reports that the server cannot resume this download; the toast tells the user.
            super.onNoSupportBreakPoint(task);
            Toast.makeText(MainActivity.this, task.getDownloadEntity().getFileName() + "，该下载链接不支持断点", Toast.LENGTH_SHORT).show();
        }
    }
}
