/*
 * Opens the login screen through game.call("login"), takes the page's JsApi bridge and calls
 * signIn(provider, ...) the way the page would. Each provider's result reaches the page as
 * onSignInResult(json), which answer() reads back from the WebView's last evaluated script. The
 * facebook, taptap and atauth providers answer within the signIn call plus an idle. Google answers
 * through the screen's activity result, and wechat through a started WXEntryActivity. The last
 * test reports success with signInSuccess and checks that logout clears the provider's own stored
 * account.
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

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.api.Api;
import com.pn.sdk.wrappWebview.JsApi;
import com.taptap.sdk.TapLoginHelper;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zensavex.and.nzg.Game;
import com.zensavex.and.nzg.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Third-party sign-in as the login page asks for it through the bridge (Api.signIn), and the
 * provider's sign-out at logout. The stand-ins answer "cancelled" unless the test gives an account.
 */
@RunWith(RobolectricTestRunner.class)
public class ProviderSignInTest {
    private Game game;
    private PnMainActivity screen;
    private JsApi bridge;

    @Before
    public void start() {
        game = new Game();
        game.call("login", "");
        screen = Game.open(game.nextScreen());
        bridge = Game.bridge(screen);
    }

    @After
    public void stop() {
        game.close();
    }

    // The page's onSignInResult(...) argument, null when the page was not called.
    private JSONObject answer() throws Exception {
        String script = shadowOf(Game.fragment(screen).getPnWebview()).getLastEvaluatedJavascript();
        // The call is unwrapped by dropping the "onSignInResult(" prefix and the closing
        // parenthesis: "onSignInResult({"success":false})" gives {"success":false}. The result is
        // null only while nothing has been evaluated on this WebView yet.
        return script == null ? null : new JSONObject(script.substring("onSignInResult(".length(), script.length() - 1));
    }

    private JSONObject signIn(String provider) throws Exception {
        bridge.signIn(provider, "");
        // Runs the callbacks the provider posted to the main looper, so the page has been answered
        // before the script is read.
        Game.idle();
        return answer();
    }

    @Test
    public void facebookAndTapTapAnswerDirectly() throws Exception {
        assertFalse(signIn("facebook").getBoolean("success"));
        com.facebook.login.LoginManager.setTestAccount(new com.facebook.AccessToken("fb-token", "fb-user"));
        JSONObject facebook = signIn("facebook");
        assertTrue(facebook.getBoolean("success"));
        assertEquals("fb-token", facebook.getString("token"));
        // Once an account is set, token is the account's token and openid is its user id.
        assertEquals("fb-user", facebook.getString("openid"));

        assertFalse(signIn("taptap").getBoolean("success"));
        TapLoginHelper.setTestAccount(new com.taptap.sdk.AccessToken("tap-kid"));
        assertEquals("tap-kid", signIn("taptap").getString("token"));
    }

    @Test
    public void googleAnswersThroughTheScreensActivityResult() throws Exception {
        bridge.signIn("google", "");
        // Google sign-in starts an activity from the screen, and its result is fed back to the
        // screen. A cancelled result reports success false.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(answer().getBoolean("success"));

        GoogleSignIn.setTestAccount(new GoogleSignInAccount("g-user", "g-id-token"));
        bridge.signIn("google", "");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        Game.idle();
        assertTrue(answer().getBoolean("success"));
        // The token passed to the page is the account's ID token, not its user id.
        assertEquals("g-id-token", answer().getString("token"));
    }

    @Test
    public void wechatAnswersThroughTheEntryActivity() throws Exception {
        WXAPIFactory.setTestCode("wx-code");
        bridge.signIn("wechat", "");
        // WeChat's reply arrives as WXEntryActivity started on the application. Creating that
        // activity hands over the code, which the page then receives as the token.
        Intent fromWechat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), fromWechat.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, fromWechat).create();

        assertTrue(answer().getBoolean("success"));
        assertEquals("wx-code", answer().getString("token"));
    }

    @Test
    public void oneClickLoginNeedsItsKey() throws Exception {
        // Without an atauth_key in the config, an atauth request gets no answer at all. A request
        // with an empty provider name is ignored the same way.
        assertNull("no atauth_key: no answer", signIn("atauth"));
        assertEquals("", Api.getAliAuthSdkinfo());
        assertNull("no provider: no answer", signIn(""));

        // The config is a static JSONObject kept for the whole run, so the key is reset to "" in
        // finally and later tests again see no key.
        Game.config("atauth_key", "ali-key");
        try {
            assertEquals("ali-key", Api.getAliAuthSdkinfo());
            assertFalse(signIn("atauth").getBoolean("success"));
            PhoneNumberAuthHelper.setTestToken("ali-token");
            assertEquals("ali-token", signIn("atauth").getString("token"));
        } finally {
            Game.config("atauth_key", "");
        }
    }

    @Test
    public void logoutSignsTheProviderOut() throws Exception {
        com.facebook.login.LoginManager.setTestAccount(new com.facebook.AccessToken("fb-token", "fb-user"));
        signIn("facebook");
        bridge.signInSuccess(Game.jwt("{\"uid\":\"u-1\"}"), "facebook", "0");
        // The token is shown to exist before logout, so its absence afterwards is the effect of
        // logout.
        assertNotNull(com.facebook.AccessToken.getCurrentAccessToken());
        game.call("logout", "");
        assertNull(com.facebook.AccessToken.getCurrentAccessToken());

        TapLoginHelper.setTestAccount(new com.taptap.sdk.AccessToken("tap-kid"));
        signIn("taptap");
        bridge.signInSuccess(Game.jwt("{\"uid\":\"u-1\"}"), "taptap", "0");
        game.call("logout", "");
        assertNull(TapLoginHelper.getCurrentAccessToken());

        GoogleSignIn.setTestAccount(new GoogleSignInAccount("g-user", "g-id-token"));
        bridge.signIn("google", "");
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        bridge.signInSuccess(Game.jwt("{\"uid\":\"u-1\"}"), "google", "0");
        // The Google account is shown to exist before logout, so its absence afterwards is the
        // effect of logout.
        assertNotNull(GoogleSignIn.getLastSignedInAccount(game.activity));
        game.call("logout", "");
        assertNull(GoogleSignIn.getLastSignedInAccount(game.activity));
    }
}
