/*
 * Copies the resultStatus and result entries of a payment answer map into fields behind two
 * getters; a null map, or a missing key, leaves that field null.
 */
package org.egret.java.fish;

import java.util.Map;

/** Alipay's answer to payV2, read by its keys. */
public class PayResult {

    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
