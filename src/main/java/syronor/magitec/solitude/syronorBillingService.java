package syronor.magitec.solitude;

import android.os.Handler;
import android.os.Looper;
import com.android.vending.billing.MarketBillingService;
import java.util.Map;

// Binds the Market's in-app billing service and hands its answers to the registered observer; an
// order goes into the screen's BillingStore before the observer hears of it.
public class syronorBillingService {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private String appId;
  private MarketBillingService market;

  public void setup(SyronorMarketBillingActivity activity, String appId) {
    this.appId = appId;
  }

  // The Market answers once it is bound, after the screen has started.
  public void start() {
    market = new MarketBillingService();
    handler.post(new Runnable() {
      public void run() {
        PurchaseObserver observer = ObserverRegistry.getObserver();
        if (observer != null) {
          observer.onBillingSupported(market.checkBillingSupported());
        }
      }
    });
  }

  public void stop() {
    handler.removeCallbacksAndMessages(null);
    market = null;
  }

  void requestPurchase(String itemId) {
    String purchaseData = market.requestPurchase(appId, itemId);
    if (purchaseData != null) {
      SyronorMarketBillingActivity.billingStore.add(itemId, purchaseData);
    }
    PurchaseObserver observer = ObserverRegistry.getObserver();
    if (observer == null) {
      return;
    }
    if (purchaseData == null) {
      observer.onPurchaseCanceled();
    } else {
      observer.onPurchaseStateChange(itemId);
    }
  }

  void restoreTransactions() {
    for (Map.Entry<String, String> order : market.restoreTransactions(appId).entrySet()) {
      SyronorMarketBillingActivity.billingStore.add(order.getKey(), order.getValue());
    }
    PurchaseObserver observer = ObserverRegistry.getObserver();
    if (observer != null) {
      observer.onPurchaseStateChange(null);
    }
  }
}
