package app.torsarix.bot;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static app.torsarix.bot.LaunchTest.PANEL;
import static app.torsarix.bot.Start.launch;
import static app.torsarix.bot.Start.press;
import static app.torsarix.bot.Start.settle;
import static app.torsarix.bot.Start.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences push = app.getSharedPreferences("push", Context.MODE_PRIVATE);

    @Before
    public void upToDate() throws Exception {
        Servers.publish(Start.OWN_BUILD, 1);
    }

    /** Opens a panel page as the signed-in account, as the user's browser would. */
    private static void signIn(String page, String account) throws Exception {
        new URL(page + "&account=" + account).openStream().close();
    }

    @Test
    public void grantedPairingLinksAccountThenOpensPanel() throws Exception {
        ActivityController<MainActivity> main = launch();
        press("Enable notifications");
        PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(82, request.requestCode);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, request.requestedPermissions);
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        main.get().onRequestPermissionsResult(82, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED});
        String page = started().get(1);
        assertTrue(page, page.startsWith("android.intent.action.VIEW https://panel.example/pair?code="));
        signIn(page.substring(page.indexOf(' ') + 1), "ada");
        main.pause().resume();
        settle();
        assertEquals(List.of(push.getString("token", null)), Servers.tokens("ada"));
        assertEquals(PANEL, started());
    }

    @Test
    public void deniedPermissionOpensPanel() throws Exception {
        ActivityController<MainActivity> main = launch();
        press("Enable notifications");
        main.get().onRequestPermissionsResult(82, new String[]{POST_NOTIFICATIONS},
                new int[]{PERMISSION_DENIED});
        settle();
        assertEquals(List.of("android.content.pm.action.REQUEST_PERMISSIONS", PANEL.get(0),
                PANEL.get(1)), started());
    }

    @Test
    public void newTokenIsSentOnlyForPairedDevice() throws Exception {
        TorsarixMessagingService service = Robolectric.setupService(TorsarixMessagingService.class);
        service.onNewToken("unpaired");
        settle();
        assertFalse(push.contains("registered"));
        push.edit().putString("device", "unknown").commit();
        service.onNewToken("refused");
        settle();
        assertFalse(push.contains("registered"));
        assertTrue(push.getBoolean("registrationPending", false));
        // A pairing left pending by an earlier start is taken up first on the next launch.
        signIn("https://panel.example/pair?code=c1", "bea");
        push.edit().putString("pairing", "c1").commit();
        launch();
        String first = push.getString("token", null);
        service.onNewToken("second");
        settle();
        assertEquals(List.of(first, "second"), Servers.tokens("bea"));
        assertEquals(PANEL, started());
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void messagesBecomeNotificationsByTheirRules() throws Exception {
        TorsarixMessagingService service = Robolectric.setupService(TorsarixMessagingService.class);
        ShadowNotificationManager shown =
                shadowOf(app.getSystemService(NotificationManager.class));
        RemoteMessage reply = new RemoteMessage("m1",
                Map.of("bodyLocKey", "push_ticket_reply", "eventId", "E"), null);
        service.onMessageReceived(reply);
        assertEquals(0, shown.size());
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        service.onMessageReceived(reply);
        service.onMessageReceived(reply);
        service.onMessageReceived(new RemoteMessage("m2", Map.of(),
                new RemoteMessage.Notification("Guild", "Hello", "push_unknown")));
        service.onMessageReceived(new RemoteMessage("m3", Map.of(), null));
        assertEquals(3, shown.size());
        assertEquals("New reply to your ticket", text(shown.getNotification("E", 0)));
        assertEquals("Hello", text(shown.getNotification("m2", 0)));
        assertEquals(app.getString(R.string.push_generic), text(shown.getNotification("m3", 0)));
    }
}
