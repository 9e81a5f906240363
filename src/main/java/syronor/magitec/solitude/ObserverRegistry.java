package syronor.magitec.solitude;

// Holds the one observer that hears the billing service's answers; none while the screen is stopped.
public class ObserverRegistry {
  private static PurchaseObserver observer;

  public static synchronized void register(PurchaseObserver purchaseObserver) {
    observer = purchaseObserver;
  }

  public static synchronized void unregister(PurchaseObserver purchaseObserver) {
    if (observer == purchaseObserver) {
      observer = null;
    }
  }

  static synchronized PurchaseObserver getObserver() {
    return observer;
  }
}
