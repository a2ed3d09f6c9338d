// Stand-in for the Play Billing 3.x client library (no store here): called members only.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
  public static final class PurchaseState {
    public static final int UNSPECIFIED_STATE = 0;
    public static final int PURCHASED = 1;
    public static final int PENDING = 2;
  }

  public static class PurchasesResult {
    private final List<Purchase> purchases;

    PurchasesResult(List<Purchase> purchases) { this.purchases = purchases; }
    public List<Purchase> getPurchasesList() { return purchases; }
  }

  private final String sku;
  private final String purchaseToken;
  private final int purchaseState;
  boolean delivered;

  /**
   * The real Purchase is built from the store's JSON and a signature; this one takes the fields
   * directly.
   */
  public Purchase(String sku, String purchaseToken, int purchaseState) {
    this.sku = sku;
    this.purchaseToken = purchaseToken;
    this.purchaseState = purchaseState;
  }

  public String getSku() { return sku; }
  public String getPurchaseToken() { return purchaseToken; }
  public int getPurchaseState() { return purchaseState; }
}
