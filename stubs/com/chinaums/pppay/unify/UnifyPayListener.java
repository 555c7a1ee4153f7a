/* Stand-in for the UnifyPay payment SDK, which can't be had here: the listener of its answers. */
package com.chinaums.pppay.unify;

public interface UnifyPayListener {
    void onResult(String resultCode, String resultInfo);
}
