/*
 * Drives the billing activity under Robolectric: each test opens it with an app id and item id in
 * the Intent, runs the main looper, then reads the finished activity's result Intent as item,
 * result code and pattern. The static paid flag on MarketBillingService decides whether purchases
 * come back paid. stored counts the rows left in this app's BillingStore. Waits are crossed by
 * moving the looper clock forward by WaitDialog.WAIT_MILLIS.
 */
package syronor.magitec.solitude;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import com.android.vending.billing.MarketBillingService;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyronorMarketBillingActivityTest {
  // The Market stand-in keeps its orders for the whole run: each test buys under an app id of its own.
  private final String app = "app" + System.nanoTime();

  @After
  public void unpay() {
    // paid is static, so without this reset a paid test would make later tests' purchases succeed.
    MarketBillingService.paid = false;
  }

  private ActivityController<SyronorMarketBillingActivity> build(String itemId) {
    return Robolectric.buildActivity(SyronorMarketBillingActivity.class,
        new Intent().putExtra("SYRONOR_APP_ID", app).putExtra("SYRONOR_ITEM_ID", itemId));
  }

  // Opens the screen as the game does and runs what the main looper holds, short of the wait.
  private ActivityController<SyronorMarketBillingActivity> open(String itemId) {
    // setup runs create, start and resume; idle then runs only tasks already due, so a delayed
    // wait step stays queued.
    ActivityController<SyronorMarketBillingActivity> controller = build(itemId).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  private static void pastWait() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WaitDialog.WAIT_MILLIS));
  }

  private String[] result(SyronorMarketBillingActivity activity) {
    assertTrue(activity.isFinishing());
    Intent data = shadowOf(activity).getResultIntent();
    return new String[] {data.getStringExtra("KEMCOITEM" + app),
        data.getStringExtra("KEMCORESULETCODE" + app), data.getStringExtra("KEMCOPATTERN" + app)};
  }

  private static String waitMessage() {
    return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
  }

  private static void setNetwork(NetworkInfo info) {
    shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
  }

  private int stored() {
    return new BillingStore(RuntimeEnvironment.getApplication(), app).getCount();
  }

  @Test
  public void unpaidPurchaseIsCancelled() {
    // With paid false the purchase returns null, nothing is stored and onPurchaseCanceled ends the
    // screen, after the processing toast.
    SyronorMarketBillingActivity activity = open("sword").get();
    assertTrue(ShadowToast.showedToast("Marketアプリのサポートを確認しております..."));
    assertArrayEquals(new String[] {"notId", "RESULT_NOT", "USER_CANCELED"}, result(activity));
  }

  @Test
  public void paidPurchaseIsStoredThenHandedBack() {
    MarketBillingService.paid = true;
    // The paid order is stored first, then handed back in full, leaving the store empty.
    assertArrayEquals(new String[] {"sword", "RESULT", "RESULT_COMPLET"}, result(open("sword").get()));
    assertEquals(0, stored());
  }

  @Test
  public void restoreWithoutOrdersFindsNoItem() {
    // An empty item id restores instead of buying; this app id has no recorded orders, so the
    // result is NO_ITEM.
    SyronorMarketBillingActivity activity = open("").get();
    assertTrue(ShadowToast.showedToast("購入情報の確認を行います。"));
    assertArrayEquals(new String[] {"notId", "RESULT_NOT", "NO_ITEM"}, result(activity));
  }

  @Test
  public void restoreHandsBackOldestThenNextAsPending() {
    MarketBillingService.paid = true;
    // The two paid purchases leave orders sword then shield recorded but none stored. The first
    // restore stores both, hands back the oldest and reports more waiting. The next open finds
    // shield pending and hands it back after the wait as the last one.
    open("sword");
    open("shield");
    assertArrayEquals(new String[] {"sword", "RESULT", "RESULT_WAITDATA"}, result(open("").get()));
    SyronorMarketBillingActivity next = open("").get();
    pastWait();
    assertArrayEquals(new String[] {"shield", "RESULT", "RESULT_DATA"}, result(next));
  }

  @Test
  public void pendingRecordsAreHandedOverWithoutBilling() {
    BillingStore store = new BillingStore(RuntimeEnvironment.getApplication(), app);
    // Rows already present send the screen to the wait dialog with pendingPhase 1, before any
    // billing or toast. After the wait the oldest row goes back and one remains.
    store.add("sword", "{}");
    store.add("shield", "{}");
    SyronorMarketBillingActivity activity = open("potion").get();
    assertEquals("未処理のデータを確認しましたため、正常化の処理を行います。少々お待ち下さい。", waitMessage());
    assertEquals(1, activity.pendingPhase);
    assertNull(ShadowToast.getLatestToast());
    pastWait();
    assertArrayEquals(new String[] {"sword", "RESULT", "RESULT_WAITDATA"}, result(activity));
    assertEquals(1, stored());
  }

  @Test
  public void noNetworkEndsAfterTheWait() {
    NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
    // Both a missing network and a disconnected one keep the screen open through the wait, then
    // end it with NOT_NETWORK.
    for (NetworkInfo info : new NetworkInfo[] {null, disconnected}) {
      setNetwork(info);
      SyronorMarketBillingActivity activity = open("sword").get();
      assertEquals("通信出来ません。通信状態をご確認ください。", waitMessage());
      assertFalse(activity.isFinishing());
      pastWait();
      assertArrayEquals(new String[] {"notId", "RESULT_NOT", "NOT_NETWORK"}, result(activity));
    }
  }

  @Test
  public void marketWithoutBillingEnds() {
    // The screen is only created; the test itself tells the registered observer that billing is
    // unsupported.
    SyronorMarketBillingActivity activity = build("sword").create().get();
    assertFalse(activity.isFinishing());
    ObserverRegistry.getObserver().onBillingSupported(false);
    assertArrayEquals(new String[] {"notId", "RESULT_NOT", "NOT_MARKET_SUPPORTED"}, result(activity));
  }

  @Test
  public void pauseHoldsTheWaitAndResumeGoesOn() {
    setNetwork(null);
    ActivityController<SyronorMarketBillingActivity> controller = open("sword");
    // Pausing hides the dialog and holds the step, so crossing the wait does not finish. Resuming
    // shows it again, and idle alone then runs the reposted step.
    controller.pause();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    pastWait();
    assertFalse(controller.get().isFinishing());
    controller.resume();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    shadowOf(Looper.getMainLooper()).idle();
    assertArrayEquals(new String[] {"notId", "RESULT_NOT", "NOT_NETWORK"}, result(controller.get()));
    assertFalse(controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, null));
    assertTrue(controller.get().onKeyDown(KeyEvent.KEYCODE_MENU, null));
  }
}
