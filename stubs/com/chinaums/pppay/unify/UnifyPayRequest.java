/* Stand-in for the UnifyPay payment SDK, which can't be had here: a pay request. */
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
