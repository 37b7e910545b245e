/*
 * Checks that PnSDK.setNotification turns a named local notification into unique WorkManager work
 * under that name. A second call with the same name replaces the delay, deleteNotifications
 * cancels the work, and running zero-delay work posts the notification. Each test starts a Game
 * and the androidx-startup provider, so WorkManager is initialised the way the app initialises it.
 * stop() closes the game and clears the delegate that WorkManagerImpl.getInstance would otherwise
 * keep returning. The helpers work and delayOf read the scheduled state back by the unique name.
 */
package com.pn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.startup.InitializationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.zensavex.and.nzg.Game;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Local notifications through WorkManager, started the way its library's manifest entry starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Game game;
    private Context context;

    @Before
    public void start() {
        game = new Game();
        context = RuntimeEnvironment.getApplication();
        // setupContentProvider creates the provider and runs its onCreate, which runs the startup
        // initializers. The authority is the app package followed by ".androidx-startup".
        Robolectric.setupContentProvider(InitializationProvider.class, "com.zensavex.and.nzg.androidx-startup");
    }

    @After
    public void stop() {
        game.close();
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * Exactly one WorkInfo must exist under the name, so a replaced request shows up as one entry
     * and not two. get() blocks until WorkManager's future completes.
     */
    private WorkInfo work(String id) throws Exception {
        List<WorkInfo> works = WorkManager.getInstance(context).getWorkInfosForUniqueWork(id).get();
        assertEquals(1, works.size());
        return works.get(0);
    }

    // Read off WorkManager's database, which the main thread may not touch.
    private long delayOf(String id) throws Exception {
        String workId = work(id).getId().toString();
        // A single-thread executor runs the query, and get() waits for it. initialDelay comes back
        // in milliseconds.
        return Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(context)
                .getWorkDatabase().workSpecDao().getWorkSpec(workId).initialDelay).get();
    }

    @Test
    public void scheduledReplacedAndDeleted() throws Exception {
        PnSDK.setNotification("daily", 3600, "Title", "Come back", null);
        assertEquals(WorkInfo.State.ENQUEUED, work("daily").getState());
        // The 3600 passed above is read as seconds: 3600 × 1000 gives the 3_600_000 ms delay.
        assertEquals(3_600_000, delayOf("daily"));

        // The Date is two hours ahead when the call is made. The delay is measured from the time
        // of scheduling, so it can be slightly under 7_200_000; the check allows ten seconds of
        // slack.
        PnSDK.setNotification("daily", new Date(System.currentTimeMillis() + 7_200_000), "Title", "Come back", null);
        long delay = delayOf("daily");
        assertTrue(String.valueOf(delay), delay > 7_190_000 && delay <= 7_200_000);

        PnSDK.deleteNotifications(Collections.singletonList("daily"));
        // Deleted work is still listed under its name, now in the CANCELLED state.
        assertEquals(WorkInfo.State.CANCELLED, work("daily").getState());
    }

    @Test
    public void workPostsTheNotification() {
        PnSDK.setNotification("now", 0, "Title", "Come back", Collections.singletonMap("gift", "1"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The work runs off the main thread, so Game.await idles the main looper and polls every
        // 10 ms, up to 500 times, before failing.
        Game.await(() -> !shadowOf(manager).getAllNotifications().isEmpty());

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
