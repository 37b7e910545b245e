/*
 * Schedules and cancels local notifications through WorkManager, naming each one-time
 * NotificationWorker work after its id. Both enqueue forms end in the delay form. It packs the
 * title, the message and the extra map, as a JSON string, into the work's input data.
 */
package com.pn.sdk.workManagerPush;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.pn.sdk.application.PnApplication;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Local notifications: one unique work per id, which posts the notification when it runs.
 */
public class WorkManagerHelper {

    // A new work for an id replaces the one before.
    public static void workEnqueue(String id, long delayMillis, String title, String message, Map extra) {
        Data data = new Data.Builder()
                .putString(NotificationWorker.KEY_ID, id)
                .putString(NotificationWorker.KEY_TITLE, title)
                .putString(NotificationWorker.KEY_MESSAGE, message)
                .putString(NotificationWorker.KEY_EXTRA, extra == null ? null : new JSONObject(extra).toString())
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NotificationWorker.class)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .build();
        // REPLACE cancels a pending work of the same name, so enqueueing an id again reschedules
        // it rather than adding a second notification.
        WorkManager.getInstance(PnApplication.mPnApplication).enqueueUniqueWork(id, ExistingWorkPolicy.REPLACE, request);
    }

    // A date in the past posts at once.
    public static void workEnqueue(String id, Date date, String title, String message, Map extra) {
        // Example: a date 5000 ms ahead gives a delay of 5000, while one 2000 ms past gives max(0,
        // -2000) = 0.
        workEnqueue(id, Math.max(0, date.getTime() - System.currentTimeMillis()), title, message, extra);
    }

    public static void deleteWork(List<String> ids) {
        WorkManager workManager = WorkManager.getInstance(PnApplication.mPnApplication);
        for (String id : ids) {
            // Cancelling an id that has no work does nothing.
            workManager.cancelUniqueWork(id);
        }
    }
}
