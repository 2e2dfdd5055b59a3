// Stand-in for the Alipay SDK's PayTask (a billing service; not on any registry here). It charges nothing:
// pay() answers "not paid" (resultStatus 6001) unless a test has called answerPaidForTest(true).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean answerPaid;
    /** The order string of the last pay() call. */
    public static volatile String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    /** For tests only: makes later pay() calls answer paid (9000) or not paid (6001). */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /** Blocking, as in the SDK; callers run it off the main thread. */
    public String pay(String orderInfo) {
        lastOrderInfo = orderInfo;
        if (answerPaid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "}";
        }
        return "resultStatus={6001};memo={支付未完成};result={}";
    }
}
