/*
 * Each callback writes to or calls into the activity given at construction: a support check
 * chooses between ending, buying and restoring, a state change passes the item on, and a cancel
 * ends with the user-cancelled code.
 */
package syronor.magitec.solitude;

// Turns the billing service's answers into the billing screen's next step.
public class PurchaseObserver {
  private final SyronorMarketBillingActivity activity;

  public PurchaseObserver(SyronorMarketBillingActivity activity) {
    this.activity = activity;
  }

  void onBillingSupported(boolean supported) {
    activity.marketSupported = supported;
    if (!supported) {
      activity.finishBilling(activity.marketUnsupportedMessage, activity.notMarketSupportedCode);
    } else if (activity.purchaseAllowed) {
      activity.showToast(activity.processingMessage);
      activity.billingService.requestPurchase(activity.itemId);
    } else {
      activity.billingService.restoreTransactions();
    }
  }

  void onPurchaseStateChange(String itemId) {
    activity.handlePurchasedItems(itemId);
  }

  void onPurchaseCanceled() {
    activity.finishBilling(activity.cancelledMessage, activity.userCanceledCode);
  }
}
