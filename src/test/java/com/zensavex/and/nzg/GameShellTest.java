/*
 * Runs the game's jobs end to end through Game. Each test makes the calls the game would make
 * (call, signIn). It then checks what reached the game as messages, along with saved preferences,
 * toasts, logs and the SDK screens that were started. A new Game is built before every test and
 * closed after it, so each test starts with an empty message list. Started screens are taken one
 * at a time with nextScreen, which gives null when no further one was started. Game.open turns
 * each into an activity, so its fragment and the page its web view loaded can be inspected.
 */
package com.zensavex.and.nzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonObject;
import com.pn.sdk.PnSDK;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.fragment.PnAppReviewFragment;
import com.pn.sdk.fragment.PnNavigateFragment;
import com.pn.sdk.utils.PnSP;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's jobs, each from its start: calls through call_by_game, answers through UnitySendMessage.
 */
@RunWith(RobolectricTestRunner.class)
public class GameShellTest {
    /**
     * Role data as the game sends it: serverId 254, roleName hero and roleLevel 12 are expected to
     * come back as srvid, nickname, level and server in the screen and analytics checks.
     */
    private static final String ROLE = "{\"roleId\":\"10001\",\"roleLevel\":\"12\",\"serverId\":\"254\",\"roleName\":\"hero\"}";
    /**
     * An order for nzg_ingot_1 whose dext is order-1. The paid test looks for order-1 in the
     * JavaScript handed to the payment page, and for this exact string among the saved orders.
     */
    private static final String ORDER = "{\"productId\":\"nzg_ingot_1\",\"serverId\":\"254\",\"roleLevel\":\"3\",\"dext\":\"order-1\"}";
    /**
     * Rebuilt for every test by start(), so no test sees another test's messages or screens.
     */
    private Game game;

    @Before
    public void start() {
        game = new Game();
    }

    @After
    public void stop() {
        game.close();
    }

    @Test
    public void startSavesTheInitValuesAndTheFirebaseToken() {
        // No game call is made here: the app id and key, channel and language must already be
        // saved by the start alone.
        assertEquals(UnityPlayerActivity.APP_ID, PnSP.get("appid", ""));
        assertEquals(UnityPlayerActivity.APP_KEY, PnSP.get("appkey", ""));
        assertEquals("android_nzg_sea_en-us", PnSP.get("channel", ""));
        assertEquals("cn", PnSP.get("langid", ""));
        // Only the token's presence is checked, not its value.
        assertFalse(PnSP.get("firebaseToken", "").isEmpty());
        // The init page opening is seen only through the log written under the "PnSDK Api" tag.
        assertTrue(ShadowLog.getLogsForTag("PnSDK Api").stream().anyMatch(log -> log.msg.equals("open init.html")));
    }

    @Test
    public void loginGivesTheGameTheAccount() {
        game.signIn(Game.CLAIMS);

        JsonObject message = game.lastMessage();
        assertEquals("OnLoginSuccess", message.get("type").getAsString());
        assertEquals("u-42", message.get("uid").getAsString());
        // The token handed to the game must be exactly Game.jwt of the same claims used to sign
        // in.
        assertEquals(Game.jwt(Game.CLAIMS), message.get("token").getAsString());
        assertEquals("18", message.get("age").getAsString());
        assertEquals("abc123", message.get("idmd5").getAsString());
        assertEquals(0, message.get("guest").getAsInt());
        assertEquals("0", message.get("aaStatus").getAsString());
        // pram1 carries the app id.
        assertEquals(UnityPlayerActivity.APP_ID, message.get("pram1").getAsString());
    }

    @Test
    public void logoutClearsTheAccount() {
        // Signs in first so that logout has an account to clear; logout is called with empty data.
        game.signIn(Game.CLAIMS);
        game.call("logout", "");

        assertEquals("OnLogoutSuccess", game.lastMessage().get("type").getAsString());
        // Logout is checked on three layers: Api's signed flag, the saved jwt (back to empty) and
        // PnSDK's account info (null).
        assertFalse(Api.isSigned());
        assertEquals("", PnSP.get("jwt", ""));
        assertNull(PnSDK.getAccountInfo());
        assertEquals("已退出登录，再见！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenCallsOpenTheirPagesWithTheGamesValues() throws Exception {
        // showConversation starts the navigate screen as a bug report. The role's serverId and
        // roleName become the srvid and nickname extras, and roleLevel goes into the JSON "extra"
        // as level.
        game.call("showConversation", ROLE);
        Intent report = game.nextScreen();
        assertEquals("bugReport", report.getStringExtra("type"));
        assertEquals("254", report.getStringExtra("srvid"));
        assertEquals("hero", report.getStringExtra("nickname"));
        assertEquals("12", new JSONObject(report.getStringExtra("extra")).getString("level"));
        // Opening the intent builds the activity, so the fragment type and the URL its web view
        // loaded can be checked. The URL must be the bundled navigate.html with the same values as
        // query parameters.
        PnMainActivity screen = Game.open(report);
        assertTrue(Game.fragment(screen) instanceof PnNavigateFragment);
        String page = shadowOf(Game.fragment(screen).getPnWebview()).getLastLoadedUrl();
        assertTrue(page, page.startsWith("file:///android_asset/pnsdk/ui/pages/navigate.html?"));
        assertTrue(page, page.contains("srvid=254") && page.contains("nickname=hero") && page.contains("type=bugReport"));

        // showUserCenter must open the same navigate fragment.
        game.call("showUserCenter", ROLE);
        assertTrue(Game.fragment(Game.open(game.nextScreen())) instanceof PnNavigateFragment);

        // showStoreRating opens a different fragment, whose page is storereview.html.
        game.call("showStoreRating", ROLE);
        PnMainActivity review = Game.open(game.nextScreen());
        assertTrue(Game.fragment(review) instanceof PnAppReviewFragment);
        assertTrue(shadowOf(Game.fragment(review).getPnWebview()).getLastLoadedUrl().contains("storereview.html?"));
    }

    @Test
    public void evtTrackReachesAnalyticsWithLevelAndServer() {
        // showUserCenter runs first with ROLE, and the evtTrack data names only the event, so
        // level=12 and server=254 in the logged event must come from the role given earlier.
        game.call("showUserCenter", ROLE);
        game.call("evtTrack", "{\"eventName\":\"level_up\"}");

        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("logEvent level_up") && log.msg.contains("level=12") && log.msg.contains("server=254")));
    }

    @Test
    public void initRechargeGivesThePrices() {
        // Empty data asks for the default products. The answer is not there at once, so the test
        // waits until a message arrives.
        game.call("initRecharge", "");
        Game.await(() -> !game.messages().isEmpty());
        JsonObject message = game.lastMessage();
        assertEquals("OnCheckPriceInfo", message.get("type").getAsString());
        assertEquals(2, message.getAsJsonArray("infoList").size());
        JsonObject first = message.getAsJsonArray("infoList").get(0).getAsJsonObject();
        // For the first product, price "$0.99" comes with amount "0.99", currency code USD and
        // symbol "$".
        assertEquals("$0.99", first.get("price").getAsString());
        assertEquals("0.99", first.get("amount").getAsString());
        assertEquals("USD", first.get("currencyCode").getAsString());
        assertEquals("$", first.get("currencySymbol").getAsString());

        // ids narrows the query to the listed products: unknown matches nothing, so only
        // nzg_ingot_2 at "$12" comes back. The wait is for two messages because the first answer
        // is still in the list.
        game.call("initRecharge", "{\"ids\":\"nzg_ingot_2,unknown\"}");
        Game.await(() -> game.messages().size() == 2);
        JsonObject only = game.lastMessage().getAsJsonArray("infoList").get(0).getAsJsonObject();
        assertEquals(1, game.lastMessage().getAsJsonArray("infoList").size());
        assertEquals("nzg_ingot_2", only.get("productId").getAsString());
        assertEquals("$12", only.get("price").getAsString());
    }

    @Test
    public void rechargeSignedOutFails() {
        // Without a sign-in the recharge is refused at once: a toast, a single OnRechargeFail and
        // no payment screen.
        game.call("recharge", ORDER);

        assertEquals("请先登录。", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("OnRechargeFail"), game.messageTypes());
        assertNull(game.nextScreen());
    }

    @Test
    public void rechargeUnpaidFails() {
        game.signIn(Game.CLAIMS);
        // setNextPurchasePaid is not called, so the billing stub's flow ends cancelled. Opening
        // the payment screen therefore yields OnRechargeFail, and the screen finishes.
        game.call("recharge", ORDER);
        Intent payment = game.nextScreen();
        assertEquals("payment", payment.getStringExtra("type"));
        PnMainActivity screen = Game.open(payment);

        assertEquals(Arrays.asList("OnLoginSuccess", "OnRechargeFail"), game.messageTypes());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rechargePaidAndDeliveredSucceeds() {
        game.signIn(Game.CLAIMS);
        game.call("recharge", ORDER);
        // The order is saved under its product id before any payment, and must read as empty once
        // delivery succeeds.
        assertEquals(ORDER, SPUtils.queryOrder(game.activity, "nzg_ingot_1"));
        // This must come before the payment screen is opened, because the stub reads and resets
        // the flag when the flow launches.
        BillingClient.setNextPurchasePaid(true);
        PnMainActivity screen = Game.open(game.nextScreen());
        // The payment page gets the order through an onPurchase(...) call carrying the game's
        // dext, order-1.
        String handed = shadowOf(Game.fragment(screen).getPnWebview()).getLastEvaluatedJavascript();
        assertTrue(handed, handed.startsWith("onPurchase(") && handed.contains("order-1"));

        // A non-empty transaction id reports delivery. Idling then lets posted callbacks run,
        // after which the purchase is consumed, the saved order is cleared and OnRechargeSuccess
        // is sent.
        Game.bridge(screen).deliverFinished("TX-1");
        Game.idle();

        assertEquals(Arrays.asList("OnLoginSuccess", "OnRechargeSuccess"), game.messageTypes());
        assertEquals("", SPUtils.queryOrder(game.activity, "nzg_ingot_1"));
        assertTrue(BillingClient.newBuilder(game.activity).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void undeliveredPurchaseFailsAndStaysOwned() {
        game.signIn(Game.CLAIMS);
        // This order has no dext.
        game.call("recharge", "{\"productId\":\"nzg_ingot_1\",\"serverId\":\"254\",\"roleLevel\":\"3\"}");
        BillingClient.setNextPurchasePaid(true);
        PnMainActivity screen = Game.open(game.nextScreen());

        // An empty transaction id counts as not delivered: the game gets OnRechargeFail and the
        // store still owns one purchase, so it was not consumed.
        Game.bridge(screen).deliverFinished("");
        Game.idle();

        assertEquals("OnRechargeFail", game.lastMessage().get("type").getAsString());
        assertEquals(1, BillingClient.newBuilder(game.activity).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().size());
    }

    @Test
    public void secondRechargeWithinThreeSecondsIsIgnored() {
        game.signIn(Game.CLAIMS);
        // Two rechargeSvr calls back to back: only the first opens a payment screen, and its
        // product extra names nzg_ingot_1.
        game.call("rechargeSvr", "{\"productId\":\"nzg_ingot_1\",\"serverId\":\"254\",\"roleLevel\":\"3\"}");
        game.call("rechargeSvr", "{\"productId\":\"nzg_ingot_2\",\"serverId\":\"254\",\"roleLevel\":\"3\"}");

        assertEquals("nzg_ingot_1", game.nextScreen().getStringExtra("product"));
        assertNull(game.nextScreen());
    }

    @Test
    public void paymentRequestBroadcastAsksTheGameForAnOrder() {
        // The SDK's payment-request broadcast with a productid extra must turn into a querySvr
        // message for that product. Idling lets the broadcast be delivered.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PnSDK.ACTION_REQUEST_PAYMENT).putExtra("productid", "nzg_ingot_2"));
        Game.idle();

        JsonObject message = game.lastMessage();
        assertEquals("querySvr", message.get("type").getAsString());
        assertEquals("nzg_ingot_2", message.get("productId").getAsString());
    }

    @Test
    public void requestPermissionOfAnInstallPermissionSucceedsWithoutDialog() {
        // The request must log success under the PnSDK tag without any dialog being shown.
        PnSDKUtils.getInstance().doRequestPermission(game.activity);
        Game.idle();

        assertTrue(ShadowLog.getLogsForTag("PnSDK").stream().anyMatch(log -> log.msg.equals("获取授权成功。")));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
