/*
 * Exercises the PnSDK and Api calls an integrator makes. These cover config overrides at start,
 * language selection, account info from the stored JWT, price formatting, shares with their
 * listener, subscription and unfinished-purchase queries, and signed state with the Firebase
 * token. Each test starts a fresh Game, which resets the click throttles, the translation cache
 * and the owned purchases. Tests that change config values set them back to "" in finally, because
 * the config object lives for the whole run.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.pn.sdk.api.Api;
import com.pn.sdk.thirdHelper.FacebookHelper;
import com.pn.sdk.thirdHelper.IFeedListener;
import com.pn.sdk.utils.PnSP;
import com.pn.sdk.utils.PnUtils;
import com.zensavex.and.nzg.Game;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * An integrator's calls of PnSDK and Api.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkApiTest {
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
    public void configuredAppIdAndChannelOverrideTheGames() {
        Game.config("appid", "cfg-app");
        Game.config("channel", "cfg");
        try {
            // The configured appid replaces the "game-app" argument. The channel is the configured
            // "cfg" plus an underscore and the language tag, where the passed "en" becomes
            // "en-us", giving "cfg_en-us".
            PnSDK.startWithAppID(game.activity, "game-app", "key", "game", "en");
            assertEquals("cfg-app", PnSP.get("appid", ""));
            assertEquals("cfg_en-us", PnSP.get("channel", ""));
        } finally {
            Game.config("appid", "");
            Game.config("channel", "");
        }
    }

    @Test
    public void setLanguageChangesLaterTexts() {
        // The translation cache is cleared in Game, so the default language's text comes first.
        // setLanguage changes only the texts looked up after the call.
        assertEquals("取消", PnUtils.getTextTranslate("CANCEL"));
        PnSDK.setLanguage("en");
        assertEquals("Cancel", PnUtils.getTextTranslate("CANCEL"));
        PnSDK.setLanguage("xx");
        assertEquals("unknown languages fall back to English", "Cancel", PnUtils.getTextTranslate("CANCEL"));
    }

    @Test
    public void accountInfoAndDistinctId() {
        // Before sign-in there is no account, and getDistinctID returns the same generated id on
        // repeated calls. After sign-in it returns the uid instead.
        assertNull(PnSDK.getAccountInfo());
        String guid = PnSDK.getDistinctID();
        assertEquals(guid, PnSDK.getDistinctID());

        game.signIn(Game.CLAIMS);
        Map<String, Object> account = PnSDK.getAccountInfo();
        assertEquals("u-42", account.get("uid"));
        // Numeric claims come back as Integer values, so they must be compared with int literals.
        assertEquals(18, account.get("age"));
        assertEquals("abc123", account.get("idmd5"));
        assertEquals(0, account.get("guest"));
        assertEquals("0", account.get("aa-status"));
        assertEquals("u-42", PnSDK.getDistinctID());
    }

    @Test
    public void unreadableJwtGivesNoAccount() {
        game.signIn(Game.CLAIMS);
        // Replacing the stored jwt after sign-in removes the account. Account info is therefore
        // read from the stored JWT on every call and not kept from signIn.
        PnSP.put("jwt", "not-a-jwt");
        assertNull(PnSDK.getAccountInfo());
        assertFalse(PnSDK.getDistinctID().equals("u-42"));
    }

    private static SkuDetails sku(long micros, String currency) throws Exception {
        // A SkuDetails is built from JSON. The price is given in micros: 990000 micros is 0.99.
        return new SkuDetails("{\"productId\":\"p\",\"type\":\"inapp\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"" + currency + "\"}");
    }

    @Test
    public void formatPriceTrimsTrailingZeros() throws Exception {
        assertEquals("$0.99", PnSDK.formatPrice(sku(990000, "USD")));
        // The fraction is dropped only when it is all zeros: 12000000 micros gives "$12", while
        // 1500000 gives "$1.50" and keeps its zero.
        assertEquals("$12", PnSDK.formatPrice(sku(12000000, "USD")));
        assertEquals("$1.50", PnSDK.formatPrice(sku(1500000, "USD")));
        assertEquals("", PnSDK.formatPrice(null));
    }

    private static class Feed implements IFeedListener {
        /**
         * Each callback appends its name, and onError's message is not kept.
         */
        final List<String> outcomes = new ArrayList<>();

        @Override
        public void onSuccess() {
            outcomes.add("success");
        }

        @Override
        public void onCancel() {
            outcomes.add("cancel");
        }

        @Override
        public void onError(String message) {
            outcomes.add("error");
        }
    }

    @Test
    public void sharesGoToTheirAppsAndTheListenerHearsTheOutcome() throws Exception {
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ShadowActivity shadow = shadowOf(game.activity);
        Feed feed = new Feed();

        PnSDK.facebookFeedWithImage(game.activity, image, feed);
        Intent facebook = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, facebook.getAction());
        assertEquals("com.facebook.katana", facebook.getPackage());
        // The image is handed to the app as a content URI, not as a file path.
        assertEquals("content", ((Uri) facebook.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // The listener hears the share's outcome through the activity result: RESULT_OK gives
        // success and RESULT_CANCELED gives cancel.
        shadow.receiveResult(facebook, Activity.RESULT_OK, null);

        PnSDK.facebookFeedWithMessage(game.activity, "Join me", "https://example.com/", feed);
        Intent link = shadow.getNextStartedActivity();
        // For this share the message and the link are joined with a newline, while the twitter
        // share below joins them with a space.
        assertEquals("Join me\nhttps://example.com/", link.getStringExtra(Intent.EXTRA_TEXT));
        shadow.receiveResult(link, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("success", "cancel"), feed.outcomes);

        PnSDK.instagramFeedWithImage(game.activity, image);
        PnSDK.instagramFeedWithImage(game.activity, image);
        assertEquals("com.instagram.android", shadow.getNextStartedActivity().getPackage());
        assertNull("a second share within 3 s is dropped", shadow.getNextStartedActivity());

        PnSDK.twitterFeedWithImage(game.activity, "Look", new URL("https://example.com/"), image);
        Intent twitter = shadow.getNextStartedActivity();
        assertEquals("com.twitter.android", twitter.getPackage());
        assertEquals("Look https://example.com/", twitter.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareOfAMissingAppIsAnError() {
        // With checkActivities on, starting an intent that no installed activity resolves throws
        // ActivityNotFoundException. The helper reports that to the listener as onError.
        shadowOf(game.activity.getApplication()).checkActivities(true);
        Feed feed = new Feed();
        FacebookHelper.getInstance().feedWithLink(game.activity, null, "https://example.com/", feed);
        assertEquals(List.of("error"), feed.outcomes);
    }

    @Test
    public void subscriptionsReportOnlyAcknowledgedOnes() {
        // The third argument marks the purchase as acknowledged. Only the monthly card is
        // acknowledged, so only it counts as an active subscription.
        Purchase card = BillingClient.addOwnedPurchase("nzg_monthly_card", BillingClient.SkuType.SUBS, true);
        BillingClient.addOwnedPurchase("nzg_weekly_card", BillingClient.SkuType.SUBS, false);
        List<Object> answers = new ArrayList<>();

        PnSDK.querySubscription(game.activity, "nzg_monthly_card", answers::add);
        PnSDK.querySubscription(game.activity, "nzg_weekly_card", answers::add);
        PnSDK.querySubscriptions(game.activity, answers::add);
        // The answers arrive once the looper runs and are added in call order, which the indexes
        // below depend on.
        Game.idle();

        assertEquals(card.getPurchaseToken(), ((Purchase) answers.get(0)).getPurchaseToken());
        assertNull("an unacknowledged subscription is not reported", answers.get(1));
        List<?> all = (List<?>) answers.get(2);
        assertEquals(1, all.size());
        assertEquals("nzg_monthly_card", ((Purchase) all.get(0)).getSku());
    }

    @Test
    public void rePurchasesAsksTheGameForAnOrderOfAnUnfinishedPurchase() {
        // The in-app purchase is not acknowledged, so it counts as unfinished. A re-purchase check
        // asks the game server for its order, but only once a player is signed in.
        BillingClient.addOwnedPurchase("nzg_ingot_2", BillingClient.SkuType.INAPP, false);
        Api.onRePurchases(game.activity);
        Game.idle();
        assertTrue("not signed in: nothing", game.messages().isEmpty());

        game.signIn(Game.CLAIMS);
        Api.onRePurchases(game.activity);
        Game.idle();

        assertEquals("querySvr", game.lastMessage().get("type").getAsString());
        assertEquals("nzg_ingot_2", game.lastMessage().get("productId").getAsString());
    }

    @Test
    public void signedStateAndFirebaseToken() {
        assertFalse(Api.isSigned());
        game.signIn(Game.CLAIMS);
        assertTrue(Api.isSigned());

        // With the stored token removed, checkNewestFirebaseToken fetches a token and stores it
        // again once posted work has run.
        PnSP.remove("firebaseToken");
        Api.getInstance().checkNewestFirebaseToken();
        Game.idle();
        assertNotNull(PnSP.get("firebaseToken", null));
    }
}
