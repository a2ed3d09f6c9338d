// Stand-in for the Play Billing 3.x client library (no store here): called members only.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
  void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
