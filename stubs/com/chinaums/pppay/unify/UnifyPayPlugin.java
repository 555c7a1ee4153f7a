/*
 * Stand-in for the UnifyPay payment SDK, which can't be had here. No payment is made: every request
 * is answered unpaid, on the main thread, through the listener if one is set then.
 */
package com.chinaums.pppay.unify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnifyPayPlugin {

    private static UnifyPayPlugin instance;

    private UnifyPayListener listener;

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new UnifyPayPlugin();
        }
        return instance;
    }

    public void setListener(UnifyPayListener listener) {
        this.listener = listener;
    }

    public void sendPayRequest(final UnifyPayRequest request) {
        Log.i("UnifyPayPlugin", "payChannel " + request.payChannel + " payData " + request.payData);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult("unpaid", "channel " + request.payChannel + ": not paid (stand-in)");
                }
            }
        });
    }
}
