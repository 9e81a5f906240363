// Stand-in for the Android Market's in-app billing service, which does not run here. It supports
// billing and answers unpaid: a purchase comes back as not paid (cancelled). Only tests set paid;
// then a purchase records an order for the app id, and restoring hands the recorded orders back.
package com.android.vending.billing;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MarketBillingService {
  public static boolean paid = false;
  private static final Map<String, Map<String, String>> orders = new HashMap<>();
  private static int lastOrder;

  public boolean checkBillingSupported() {
    return true;
  }

  // Returns the purchase data, or null when the purchase was not paid.
  public String requestPurchase(String appId, String itemId) {
    if (!paid) {
      return null;
    }
    long time = System.currentTimeMillis();
    String data = "{\"orderId\":\"" + appId + "." + (++lastOrder) + "\",\"productId\":\"" + itemId
        + "\",\"purchaseTime\":" + time + "}";
    if (!orders.containsKey(appId)) {
      orders.put(appId, new LinkedHashMap<String, String>());
    }
    orders.get(appId).put(itemId, data);
    return data;
  }

  // The orders recorded for the app id, item id to purchase data, oldest first.
  public Map<String, String> restoreTransactions(String appId) {
    Map<String, String> recorded = orders.get(appId);
    return recorded == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(recorded);
  }
}
