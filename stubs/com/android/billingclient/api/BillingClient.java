// Stand-in for the Play Billing 3.x client library (no store here): called members only.
// The store answers unpaid: it knows only the products and purchases that a test's own call
// adds to the lists below, and a purchase flow for a product with no purchase there ends as
// cancelled by the user. Results reach the listeners at once.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
  public static final class SkuType {
    public static final String INAPP = "inapp";
  }

  public static final class BillingResponseCode {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int OTHER_ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
  }

  public static final List<SkuDetails> products = new ArrayList<>();
  public static final List<Purchase> purchases = new ArrayList<>();

  private final PurchasesUpdatedListener listener;

  private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

  public static Builder newBuilder(Context context) { return new Builder(); }

  public static class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
    public Builder enablePendingPurchases() { return this; }
    /**
     * The real builder throws when no context or listener is given or enablePendingPurchases was
     * not called; this one always builds.
     */
    public BillingClient build() { return new BillingClient(listener); }
  }

  private static BillingResult result(int code, String message) { return new BillingResult(code, message); }

  public void startConnection(BillingClientStateListener stateListener) {
    // Answers OK at once on the caller's thread; the real client connects to the Play service and
    // calls back later.
    stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
  }

  public void endConnection() {
  }

  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
    List<SkuDetails> found = new ArrayList<>();
    for (SkuDetails details : products)
      if (params.skus.contains(details.getSku()))
        found.add(details);
    detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
  }

  public Purchase.PurchasesResult queryPurchases(String skuType) {
    return new Purchase.PurchasesResult(new ArrayList<>(purchases));
  }

  /**
   * No purchase screen opens: the listener runs before this returns.
   */
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    String sku = params.skuDetails == null ? null : params.skuDetails.getSku();
    for (Purchase purchase : purchases) {
      if (!purchase.getSku().equals(sku))
        continue;
      if (purchase.delivered)
        return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
      purchase.delivered = true;
      List<Purchase> bought = new ArrayList<>();
      bought.add(purchase);
      listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), bought);
      return result(BillingResponseCode.OK, "");
    }
    listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null);
    return result(BillingResponseCode.OK, "");
  }

  public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
    for (Purchase purchase : purchases) {
      if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
        purchases.remove(purchase);
        consumeListener.onConsumeResponse(result(BillingResponseCode.OK, ""), params.purchaseToken);
        return;
      }
    }
    consumeListener.onConsumeResponse(result(BillingResponseCode.OTHER_ERROR, "Item not owned."), params.purchaseToken);
  }
}
