package app.torsarix.bot;

import static app.torsarix.bot.Start.dialog;
import static app.torsarix.bot.Start.launch;
import static app.torsarix.bot.Start.press;
import static app.torsarix.bot.Start.splash;
import static app.torsarix.bot.Start.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static final List<String> PANEL = List.of("app.torsarix.bot.GuildActivity",
            "android.intent.action.VIEW https://panel.example/");
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void upToDate() throws Exception {
        Servers.publish(Start.OWN_BUILD, 1);
    }

    @Test
    public void launchShowsSplashThenIntro() throws Exception {
        assertEquals("Loading…", splash(launch().get()));
        assertEquals("Stay connected to your guild", shadowOf(dialog()).getTitle());
        assertEquals("Not now", dialog().getButton(-2).getText());
    }

    @Test
    @Config(qualifiers = "pt")
    public void launchSpeaksPortuguese() throws Exception {
        assertEquals("Carregando…", splash(launch().get()));
        assertEquals("Fique por dentro da sua guilda", shadowOf(dialog()).getTitle());
    }

    @Test
    public void notNowOpensPanelAndSecondLaunchSkipsIntro() throws Exception {
        launch();
        press("Not now");
        assertEquals(PANEL, started());
        launch();
        assertNull(dialog());
        assertEquals(PANEL, started());
    }

    @Test
    public void launchWaitsWhilePausedAndGoesOnResume() throws Exception {
        ActivityController<MainActivity> main = launch().pause();
        press("Not now");
        assertEquals(List.of(), started());
        main.resume();
        assertEquals(PANEL, started());
    }

    @Test
    public void failedPanelStartOffersTryAgain() throws Exception {
        app.getSharedPreferences("intro", Context.MODE_PRIVATE).edit()
                .putBoolean("notificationsExplained", true).commit();
        shadowOf(app).checkActivities(true);
        ComponentName guild = new ComponentName(app, GuildActivity.class);
        ActivityInfo info = app.getPackageManager().getActivityInfo(guild, PackageManager.GET_META_DATA);
        shadowOf(app.getPackageManager()).removeActivity(guild);
        launch();
        assertEquals(app.getString(R.string.browser_required), shadowOf(dialog()).getMessage());
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        shadowOf(app).checkActivities(false);
        press("Try again");
        assertEquals(PANEL, started());
    }
}
