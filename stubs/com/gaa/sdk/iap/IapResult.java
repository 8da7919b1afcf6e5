// Stand-in for ONE store IAP's IapResult (not served here).
package com.gaa.sdk.iap;

public final class IapResult {
    private final int responseCode;
    private final String message;

    IapResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == PurchaseClient.RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IapResult{responseCode=" + responseCode + ", message='" + message + "'}";
    }
}
