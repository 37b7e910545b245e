/*
 * Drives PnSDK.requestPermission for CAMERA through its whole flow. First an explanation dialog
 * shows, then PnPermissionActivity asks the system. The flow ends in success, in a denied dialog
 * that offers to ask again, or in a settings dialog that opens the app's details screen. @Before
 * makes the request, so every test begins with the explanation dialog showing. systemAnswers plays
 * the system's part between the permission screen's request and its result, and outcomes records
 * the listener's callbacks in the order they fire.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.permissions.PnPermissionActivity;
import com.zensavex.and.nzg.Game;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * PnSDK.requestPermission with its explanation, denied and settings dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private Game game;
    /**
     * Each callback appends one entry, so comparing against a one-element list proves the listener
     * fired exactly once.
     */
    private final List<String> outcomes = new ArrayList<>();
    private final IRequestPermissionsListener listener = new IRequestPermissionsListener() {
        @Override
        public void onSuccess() {
            outcomes.add("success");
        }

        @Override
        public void onFailed() {
            outcomes.add("failed");
        }
    };

    @Before
    public void start() {
        game = new Game();
        PnSDK.requestPermission(game.activity, listener, Manifest.permission.CAMERA);
        // Runs the posted work so the explanation dialog is showing before any test reads it.
        Game.idle();
    }

    @After
    public void stop() {
        game.close();
    }

    private static Dialog dialog() {
        // Returns the most recently shown dialog, so once the denied or settings dialog appears,
        // later lookups reach that dialog and not the explanation.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    // The system's answer to the request the permission screen makes.
    private void systemAnswers(boolean grant, boolean mayAskAgain) {
        // The permission screen is started from the game activity. getNextStartedActivity removes
        // that intent from the queue, so each request can be read only once.
        Intent ask = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(PnPermissionActivity.class.getName(), ask.getComponent().getClassName());
        // create() runs onCreate, which is where the screen makes the system request checked on
        // the next line.
        PnPermissionActivity screen = Robolectric.buildActivity(PnPermissionActivity.class, ask).create().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        if (grant) {
            // The grant is recorded before onRequestPermissionsResult runs, so any permission
            // check made while handling the result already sees it granted.
            shadowOf(game.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // mayAskAgain sets the rationale flag. true stands for a plain refusal and leads to the
        // ask-again dialog; false stands for a permanent refusal and leads to the settings dialog.
        shadowOf(game.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, mayAskAgain);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // After handing on the system's answer, the permission screen finishes itself.
        assertTrue(screen.isFinishing());
        Game.idle();
    }

    @Test
    public void explainedThenGranted() {
        assertEquals("需要权限", text(R.id.tv_dialog_permission_title));
        assertTrue(text(R.id.tv_dialog_permission_description).contains(Manifest.permission.CAMERA));
        dialog().findViewById(R.id.tv_dialog_permission_next).performClick();
        // Pressing next dismisses the explanation before the system request is made.
        assertFalse(dialog().isShowing());

        systemAnswers(true, false);

        assertEquals(List.of("success"), outcomes);
    }

    @Test
    public void explanationClosedFails() {
        dialog().findViewById(R.id.tv_dialog_permission_close).performClick();
        assertEquals(List.of("failed"), outcomes);
    }

    @Test
    public void refusedThenDeniedDialogClosedFails() {
        dialog().findViewById(R.id.tv_dialog_permission_next).performClick();
        systemAnswers(false, true);

        // In the denied dialog, the title is the permission's readable label and no longer the
        // generic title.
        assertEquals("Camera", text(R.id.tv_dialog_permission_title));
        assertEquals("重新申请", text(R.id.tv_dialog_permission_next));
        dialog().findViewById(R.id.tv_dialog_permission_close).performClick();
        assertEquals(List.of("failed"), outcomes);
    }

    @Test
    public void refusedForGoodGoesToSettingsAndChecksAgainOnReturn() {
        dialog().findViewById(R.id.tv_dialog_permission_next).performClick();
        systemAnswers(false, false);

        assertEquals("去设置", text(R.id.tv_dialog_permission_next));
        dialog().findViewById(R.id.tv_dialog_permission_next).performClick();
        Intent settings = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(game.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The settings screen comes back with RESULT_CANCELED, yet the outcome is success. On
        // return the SDK checks the permission again instead of relying on the result code, so the
        // grant made meanwhile counts.
        shadowOf(game.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

        assertEquals(List.of("success"), outcomes);
    }
}
