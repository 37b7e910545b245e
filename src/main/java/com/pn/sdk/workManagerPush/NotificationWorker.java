/*
 * Runs as WorkManager work to post one local notification from its input data: id, title, message
 * and extra. The id's hash code serves as both the notification id and the pending intent's
 * request code. A later work with the same id therefore replaces the earlier notification and its
 * tap intent. A tap launches the app's launch activity with the extra string under "extra", and
 * the notification then removes itself.
 */
package com.pn.sdk.workManagerPush;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Posts a local notification; a tap on it opens the game, with the notification's extra.
 */
public class NotificationWorker extends Worker {
    static final String KEY_ID = "id";
    static final String KEY_TITLE = "title";
    static final String KEY_MESSAGE = "message";
    static final String KEY_EXTRA = "extra";
    private static final String CHANNEL_ID = "pnsdk_local";

    public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing, so doing it on every run is
            // harmless. Channels only exist from Android O.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        String id = getInputData().getString(KEY_ID);
        // A null id gives notification id 0, so all works without an id share 0 and replace each
        // other's notification.
        int notificationId = id == null ? 0 : id.hashCode();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent contentIntent = null;
        if (launch != null) {
            launch.putExtra(KEY_EXTRA, getInputData().getString(KEY_EXTRA));
            contentIntent = PendingIntent.getActivity(context, notificationId, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getInputData().getString(KEY_TITLE))
                .setContentText(getInputData().getString(KEY_MESSAGE))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        manager.notify(notificationId, builder.build());
        return Result.success();
    }
}
