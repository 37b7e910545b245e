package com.zensavex.and.nzg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pn.sdk.PnSDK;
import com.pn.sdk.activitys.PnMainActivity;
import com.pn.sdk.fragment.BaseFragment;
import com.pn.sdk.utils.PnConfigParameterUtil;
import com.pn.sdk.utils.PnUtils;
import com.pn.sdk.wrappWebview.JsApi;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The game as Unity runs it, for tests: the app started (MyApplication by Robolectric, then
 * UnityPlayerActivity created, started and resumed), calls through call_by_game, and the
 * messages Unity receives (UnityPlayer's stand-in prints them).
 */
public class Game {
    private static final String MESSAGE = "Game.DispatchMessage: ";
    // The claims of a signed-in player's JWT.
    public static final String CLAIMS = "{\"uid\":\"u-42\",\"age\":18,\"idmd5\":\"abc123\",\"guest\":0}";
    private final PrintStream originalOut = System.out;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    public final ActivityController<UnityPlayerActivity> controller;
    public final UnityPlayerActivity activity;

    public Game() {
        // A fresh process: no click throttle, translations, purchases or subscribers left from another test.
        resetStatic(PnSDK.class, "lastClick");
        resetStatic(PnSDK.class, "signInlastClick");
        PnUtils.clearCacheTranslateText();
        BillingClient.clearOwnedPurchases();
        // Granted at install, as Android does for the manifest's normal permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        System.setOut(new PrintStream(out, true));
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void resetStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Sets a value of the SDK's config (assets/pnsdk/config.json, read once) for this run.
    public static void config(String key, String value) {
        try {
            PnConfigParameterUtil.getConfig(key);
            Field field = PnConfigParameterUtil.class.getDeclaredField("config");
            field.setAccessible(true);
            ((JSONObject) field.get(null)).put(key, value);
        } catch (ReflectiveOperationException | JSONException e) {
            throw new AssertionError(e);
        }
    }

    public void call(String type, String data) {
        UnityPlayerActivity.call_by_game(type, data);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the main looper run until done holds (other threads work meanwhile).
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    public List<JsonObject> messages() {
        List<JsonObject> messages = new ArrayList<>();
        for (String line : new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith(MESSAGE)) {
                messages.add(JsonParser.parseString(line.substring(MESSAGE.length())).getAsJsonObject());
            }
        }
        return messages;
    }

    public List<String> messageTypes() {
        List<String> types = new ArrayList<>();
        for (JsonObject message : messages()) {
            types.add(message.get("type").getAsString());
        }
        return types;
    }

    public JsonObject lastMessage() {
        List<JsonObject> messages = messages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    // The SDK screen the game started last.
    public Intent nextScreen() {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static PnMainActivity open(Intent intent) {
        PnMainActivity screen = Robolectric.buildActivity(PnMainActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    public static BaseFragment fragment(PnMainActivity screen) {
        return (BaseFragment) screen.getSupportFragmentManager().findFragmentById(com.pn.sdk.R.id.frameLayout);
    }

    // The bridge as the screen's page sees it.
    public static JsApi bridge(PnMainActivity screen) {
        return (JsApi) shadowOf(fragment(screen).getPnWebview()).getJavascriptInterface("PnSDKNative");
    }

    // A JWT as the PN account service issues it (the signature is not checked by the app).
    public static String jwt(String claims) {
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        return Base64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".c2ln";
    }

    // The player signs in on the login screen the game opened.
    public void signIn(String claims) {
        call("login", "");
        bridge(open(nextScreen())).signInSuccess(jwt(claims), "guest", "0");
        idle();
    }

    public void close() {
        controller.pause().stop().destroy();
        System.setOut(originalOut);
        System.out.print(new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
