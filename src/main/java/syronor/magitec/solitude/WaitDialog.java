/*
 * Shows a non-cancellable ProgressDialog and posts one delayed step on the main looper. close
 * removes that step and dismisses the dialog. resume shows a hidden dialog again and reposts the
 * step with the caller's delay. The step reads pendingPhase only when it fires: 1 passes the
 * activity's item on, and any other value ends with the connection-error message and code.
 */
package syronor.magitec.solitude;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

// A progress dialog with a message; a few seconds after show() it moves the billing screen on.
public class WaitDialog {
  static final long WAIT_MILLIS = 3000L;
  private final SyronorMarketBillingActivity activity;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private ProgressDialog dialog;
  private final Runnable step = new Runnable() {
    public void run() {
      if (activity.pendingPhase == 1) {
        activity.handlePurchasedItems(activity.itemId);
      } else {
        activity.finishBilling(activity.connectionErrorMessage, activity.notNetworkCode);
      }
    }
  };

  public WaitDialog(SyronorMarketBillingActivity activity) {
    this.activity = activity;
  }

  public void show(String message) {
    dialog = new ProgressDialog(activity);
    dialog.setMessage(message);
    dialog.setCancelable(false);
    dialog.show();
    handler.postDelayed(step, WAIT_MILLIS);
  }

  public void close() {
    handler.removeCallbacks(step);
    if (dialog != null) {
      dialog.dismiss();
    }
  }

  public void resume(long delay) {
    // Returns before any show, or while the dialog is still visible, so the step is not posted a
    // second time.
    if (dialog == null || dialog.isShowing()) {
      return;
    }
    dialog.show();
    handler.postDelayed(step, delay);
  }
}
