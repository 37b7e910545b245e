package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.fragment.PnLoginFragment;
import com.pn.sdk.fragment.PnRequestLoginFragment;
import com.pn.sdk.fragment.PnServiceFragment;
import com.pn.sdk.fragment.PnStorereviewFragment;
import com.pn.sdk.fragment.PnWebviewFragment;
import com.zensavex.and.nzg.Game;
import com.zensavex.and.nzg.UnityPlayerActivity;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK screen (PnMainActivity): its pages, deep link, back and close.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Game game;

    @Before
    public void start() {
        game = new Game();
    }

    @After
    public void stop() {
        game.close();
    }

    private String page(PnMainActivity screen) {
        // Reads the URL last handed to the WebView's loadUrl, not its current history entry.
        return shadowOf(Game.fragment(screen).getPnWebview()).getLastLoadedUrl();
    }

    @Test
    public void eachScreenTypeOpensItsFragmentAndPage() {
        PnSDK.openService(game.activity, "faq", Collections.singletonMap("topic", "pay"));
        PnMainActivity service = Game.open(game.nextScreen());
        assertTrue(Game.fragment(service) instanceof PnServiceFragment);
        // The service screen loads navigate.html with a query string, and name carries the screen
        // name passed to openService.
        assertTrue(page(service), page(service).startsWith("file:///android_asset/pnsdk/ui/pages/navigate.html?") && page(service).contains("name=faq"));

        PnSDK.storeReview(game.activity);
        PnMainActivity review = Game.open(game.nextScreen());
        assertTrue(Game.fragment(review) instanceof PnStorereviewFragment);
        assertEquals("file:///android_asset/pnsdk/ui/pages/storereview.html", page(review));

        PnSDK.showWebContent(game.activity, "https://example.com/news?id=7");
        PnMainActivity web = Game.open(game.nextScreen());
        assertTrue(Game.fragment(web) instanceof PnWebviewFragment);
        assertEquals("https://example.com/news?id=7", page(web));

        Api.getInstance().requestLogin(game.activity, "google", "open-1", "{}");
        PnMainActivity provider = Game.open(game.nextScreen());
        assertTrue(Game.fragment(provider) instanceof PnRequestLoginFragment);
        // The provider page receives the provider and the openid from requestLogin as query
        // parameters.
        assertTrue(page(provider), page(provider).contains("android_provider.html?") && page(provider).contains("provider=google") && page(provider).contains("openid=open-1"));

        // A plain intent without extras opens the login fragment and main.html.
        PnMainActivity login = Game.open(new Intent(game.activity, PnMainActivity.class));
        assertTrue(Game.fragment(login) instanceof PnLoginFragment);
        assertEquals("file:///android_asset/pnsdk/ui/pages/main.html", page(login));
    }

    @Test
    public void deepLinkRelaunchesTheGameAndRequestsThePayment() {
        // The link's action=purchaseIntent makes the screen start UnityPlayerActivity, send the
        // game a querySvr message carrying productIdentifier as productId, and finish itself.
        PnMainActivity screen = Game.open(new Intent(Intent.ACTION_VIEW, Uri.parse("pnsdk://host?action=purchaseIntent&productIdentifier=nzg_ingot_2")));

        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Game reads these messages from what the game side prints, in the order they were sent.
        assertEquals("querySvr", game.lastMessage().get("type").getAsString());
        assertEquals("nzg_ingot_2", game.lastMessage().get("productId").getAsString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backWithTheCloseButtonHiddenAsksToQuitAndOkQuitsTheGame() {
        game.call("login", "");
        PnMainActivity screen = Game.open(game.nextScreen());
        // Once the page hides the close button through the bridge, back asks whether to quit
        // instead of closing the screen.
        Game.bridge(screen).setCloseHidden(true);
        assertFalse(screen.findViewById(R.id.closeBtn).isShown());

        screen.findViewById(R.id.backBtn).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定退出游戏吗？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Showing the dialog finishes nothing. Only the positive button finishes both the screen
        // and the game activity.
        assertFalse(screen.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertTrue(screen.isFinishing());
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void backShowsThePreviousPageAndClosesTheScreenAtItsFirstPage() {
        PnMainActivity screen = Game.open(new Intent(game.activity, PnMainActivity.class));
        BaseFragment fragment = Game.fragment(screen);
        // Two history entries give the WebView a page to go back to, so the first back press calls
        // goBack once, shows no dialog and keeps the screen open.
        shadowOf(fragment.getPnWebview()).pushEntryToHistory("file:///android_asset/pnsdk/ui/pages/main.html");
        shadowOf(fragment.getPnWebview()).pushEntryToHistory("https://example.com/");

        screen.onBackPressed();

        assertEquals(1, shadowOf(fragment.getPnWebview()).getGoBackInvocations());
        assertEquals("file:///android_asset/pnsdk/ui/pages/main.html", fragment.getPnWebview().getUrl());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.isFinishing());

        // On the first page there is no history left, so back finishes the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closeButtonRemovesThePageAndClosesTheScreen() {
        PnMainActivity screen = Game.open(new Intent(game.activity, PnMainActivity.class));
        screen.findViewById(R.id.closeBtn).performClick();
        // Runs the posted fragment removal before the checks.
        Game.idle();

        // The frame must no longer hold a fragment.
        assertEquals(0, Game.fragment(screen) == null ? 0 : 1);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void signInWhileTheScreenIsOpenTellsAnalytics() {
        // Game.signIn opens the login screen and reports success with uid u-7. The "setUserId u-7"
        // line under the FirebaseAnalytics tag shows the uid reached analytics.
        game.signIn("{\"uid\":\"u-7\",\"age\":20,\"guest\":1}");

        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals("setUserId u-7")));
    }
}
