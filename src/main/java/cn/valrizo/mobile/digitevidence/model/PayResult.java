package cn.valrizo.mobile.digitevidence.model;

import java.util.Map;

/**
 * The result map of Alipay's PayTask.payV2; its resultStatus "9000" means paid.
 */
public class PayResult {
    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
