/*
 * Runs one in-app billing session and hands its outcome back to the launching screen. onCreate
 * reads the app and item ids from the launching intent, then sets up the billing service, a
 * purchase observer and a pending-purchase store. It then checks the network and the pending count
 * to choose between starting the service, showing a restore wait dialog, or showing a connection
 * error. Every exit path goes through prepareResult, which sets a RESULT_OK intent whose extras
 * are keyed by the app id. The observer is registered in onStart and unregistered in onStop, and
 * the service is stopped in onDestroy.
 */
package syronor.magitec.solitude;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class SyronorMarketBillingActivity extends Activity {
  syronorBillingService billingService;
  /**
   * Static, so it is shared by all instances; each onCreate replaces it and onDestroy clears it.
   */
  static BillingStore billingStore;
  private PurchaseObserver purchaseObserver;
  String itemId;
  private String appId;
  boolean marketSupported;
  /**
   * Number of store records found at creation; handlePurchasedItems uses it to tell a recovered
   * purchase from a fresh one.
   */
  private int pendingCount;
  int pendingPhase;
  public WaitDialog waitDialog;
  private final int STATE_NONE = 0;
  private final int STATE_CHECKING = 1;
  private final int STATE_PURCHASING = 2;
  private final int STATE_FINISHED = 3;
  String lastError = "";
  final String userCanceledCode = "USER_CANCELED";
  private final String serviceUnavailableCode = "SERVICE_UNAVAILABLE";
  private final String billingUnavailableCode = "BILLING_UNAVAILABLE";
  private final String itemUnavailableCode = "ITEM_UNAVAILABLE";
  private final String developerErrorCode = "DEVELOPER_ERROR";
  private final String marketErrorCode = "MARKET_ERROR";
  private final String responseErrorCode = "RESPONS_ERROR";
  final String notNetworkCode = "NOT_NETWORK";
  final String notMarketSupportedCode = "NOT_MARKET_SUPPORTED";
  private final String timeoutErrorCode = "TIMEOUT_ERROR";
  private final String noItemCode = "NO_ITEM";
  private Intent resultIntent;
  private final String checkingMarketMessage = "Marketアプリのサポートを確認しております...";
  final String processingMessage = "アプリ内課金処理を行います...処理の完了までに時間が掛かる場合がございます。";
  private final String restoreMessage = "前回の購入処理が正常に終了されておりませんでした。正常化の処理を行います。少々お待ち下さい。";
  private final String checkingPurchaseMessage = "購入情報の確認を行います。";
  private final String unprocessedRestoreMessage = "未処理のデータを確認しましたため、正常化の処理を行います。少々お待ち下さい。";
  private final String errorEndMessage = "エラーを確認しました。アプリ内課金を終了します。";
  final String marketUnsupportedMessage = "AndroidMarketがサポートされておりません。アプリ内課金を終了します。";
  final String connectionErrorMessage = "通信出来ません。通信状態をご確認ください。";
  final String cancelledMessage = "アプリ内課金をキャンセルしました。ゲーム画面に戻ります。";
  private final String timeLimitMessage = "制限時間を超えました。アプリ内課金を終了します。しばらく時間を置いて再度お試しください。";
  private final String itemNotFoundMessage = "購入情報が見つかりませんでした。処理の反映に時間が掛かる場合もございますので、しばらく時間を置いてから再度お試しください。";
  private final String reflectedMessage = "購入データの反映が完了致しました。ゲーム画面に戻ります。";
  private final String endMessage = "アプリ内課金を終了し、ゲーム画面に戻ります。";
  private final String purchasedNotFoundMessage = "購入済みをアイテムが見つかりませんでした。";
  private final String unreflectedMessage = "未反映の購入データを確認しました。未反映のデータをゲームに反映させます。";
  /**
   * When passed as the Id to prepareResult, it makes the result read as not purchased.
   */
  private final String purchaseFinishFlag = "purchaseFinsh";
  private boolean restorable = true;
  private String purchaseData;
  private String itemSku;
  boolean purchaseAllowed = true;
  
//============================================
  // Activity Process
//============================================
  private void setupWindow() {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setFormat(PixelFormat.TRANSLUCENT);
    // These ids must be read here, because onCreate passes appId to the service and store right
    // after this method, and compares itemId with equals, so it needs a non-null itemId.
    Intent localIntent = getIntent();
    this.appId = localIntent.getStringExtra("SYRONOR_APP_ID");
    this.itemId = localIntent.getStringExtra("SYRONOR_ITEM_ID");
    setContentView(R.layout.billing);
  }

//============================================
  // Call Method
//============================================
  final void finishBilling(String msg, String errCode) {
    if (waitDialog != null) {
     waitDialog.close();
      waitDialog = null;
    }
    prepareResult(false, "", errCode);
    finish();
  }

  /**
   * Builds the result intent. Each key is a fixed prefix joined to appId, so appId "A1" gives
   * "KEMCOITEMA1". Failures and the finish flag report item "notId" with "RESULT_NOT", and success
   * reports the Id with "RESULT". The caller must read these extras because the result code is
   * RESULT_OK either way.
   */
  private void prepareResult(boolean resultType, String Id, String errStr) {
    Intent localIntent = new Intent(getApplicationContext(), syronor_Solitude.class);
    // When resultType is false the check stops here, so Id is only read, and must be non-null, on
    // success.
    if ((!resultType) || (Id.equals(purchaseFinishFlag))){
      localIntent.putExtra("KEMCOITEM" + this.appId, "notId");
      localIntent.putExtra("KEMCORESULETCODE" + this.appId, "RESULT_NOT");
      localIntent.putExtra("KEMCOPATTERN" + this.appId, errStr);
    }else{
      localIntent.putExtra("KEMCOITEM" + this.appId, Id);
      localIntent.putExtra("KEMCORESULETCODE" + this.appId, "RESULT");
      localIntent.putExtra("KEMCOPATTERN" + this.appId, errStr);			
    }
    setResult(RESULT_OK, localIntent);
    this.resultIntent = localIntent;
  };

  /**
   * Reports the store's current item and sets the status by count. A count of 3 gives
   * RESULT_WAITDATA, meaning more records remain. A count of 1 with pendingCount 2 gives
   * RESULT_DATA. A count of 1 with pendingCount 0 gives RESULT_COMPLET. An empty store ends with
   * NO_ITEM instead.
   */
  final void handlePurchasedItems(String Id) {
    if (waitDialog != null) {
      waitDialog.close();
      waitDialog = null;
    }
    
    int cnt = billingStore.getCount();
    if (cnt > 0) {
      this.itemSku = billingStore.getItemId();
      this.purchaseData = billingStore.getPurchaseData();
      Log.i("syronorMarketBillingActivity","cnt = "+billingStore.getCount());
      if(cnt > 1){
        prepareResult(true, itemSku, "RESULT_WAITDATA");
      } else if ( pendingCount > 0) {
        prepareResult(true, itemSku, "RESULT_DATA");
      } else {
        prepareResult(true, itemSku, "RESULT_COMPLET");
      }
      finish();
    } else {
      finishBilling(purchasedNotFoundMessage, noItemCode);
    }
  };

//============================================
  // Display Message
//============================================
  public void showToast( String pMsg ){
    Toast.makeText(this, pMsg, Toast.LENGTH_SHORT).show();
  }
  
//============================================
  // Activity Call Method
//============================================
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come first so appId is set before it is given to the service and the store.
    setupWindow();
    this.resultIntent = null;
    this.pendingPhase = 0;
    this.waitDialog = new WaitDialog(this);
    this.billingService = new syronorBillingService();
    this.billingService.setup(this, this.appId);
    this.purchaseObserver = new PurchaseObserver(this);
    ObserverRegistry.register(this.purchaseObserver);
    billingStore = new BillingStore(getApplicationContext(), this.appId);
    // Whether the Market is supported is taken from the store's readiness, not from a service
    // query.
    this.marketSupported = billingStore.isReady();
    this.pendingCount = billingStore.getCount();
    
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = cm.getActiveNetworkInfo();
    // With no active network, or one that is not connected, only the error dialog is shown and the
    // service is never started.
    if(info != null){
      if(info.isConnected()){
        // Both branches behave the same when pending records exist: a restore dialog is shown and
        // pendingPhase is set to 1 instead of starting the service. They differ only when there is
        // nothing pending.
        if(!this.itemId.equals("")){
          if (this.pendingCount > 0) {
            waitDialog.show(unprocessedRestoreMessage);
            pendingPhase = 1; 
          } else {
            showToast(checkingMarketMessage);
            billingService.start();
          }
        }else{
          if (this.pendingCount > 0) {
            waitDialog.show(unprocessedRestoreMessage);
            pendingPhase = 1; 
          } else {
            showToast(checkingPurchaseMessage);
            purchaseAllowed = false;  // データの回復のみ
            billingService.start();
          }
        }
      }else{
        waitDialog.show(connectionErrorMessage);
      }
    }else{
      waitDialog.show(connectionErrorMessage);
    }
  }

  protected void onDestroy() {
    super.onDestroy();
    Log.i("syronorMarketBillingActivity", "onDestroy");
    if (this.waitDialog != null) {
    this.waitDialog.close();
    this.waitDialog = null;
    }
    if (this.billingService != null) {
      this.billingService.stop();
    }
    // billingStore is static, so nulling it here also affects any other live instance.
    if (this.billingStore != null) {
      this.billingStore = null;
    }
    System.gc();
  }

  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    switch (keyCode) {
    // Back returns false, and every other key is reported as consumed.
    case KeyEvent.KEYCODE_BACK:
      return false;
    }
    return true;
  };

  protected void onPause() {
    Log.i("syronorMarketBillingActivity", "onPause");
    super.onPause();
    // The dialog is only closed, not released, so that onResume can resume the same object.
    if (this.waitDialog != null) {
      this.waitDialog.close();
    }
  }
  
  protected void onRestart() {
    Log.i("syronorMarketBillingActivity", "onRestart");
    super.onRestart();
  }

  protected void onResume() {
    Log.i("syronorMarketBillingActivity", "onResume");
    super.onResume();
    if (this.waitDialog != null) {
      this.waitDialog.resume(0L);
    }
  }

  protected void onStart() {
    super.onStart();
    Log.i("syronorMarketBillingActivity", "onStart");
    // Paired with the unregister in onStop.
    ObserverRegistry.register(this.purchaseObserver);
  }

  
  protected void onStop() {
      super.onStop();
      ObserverRegistry.unregister(this.purchaseObserver);
      Log.i("syronorMarketBillingActivity", "onStop");
  }
}
