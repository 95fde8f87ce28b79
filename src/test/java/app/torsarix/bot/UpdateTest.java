package app.torsarix.bot;

import static app.torsarix.bot.Start.NEWER_BUILD;
import static app.torsarix.bot.Start.OWN_BUILD;
import static app.torsarix.bot.Start.SIGNING_KEY;
import static app.torsarix.bot.Start.dialog;
import static app.torsarix.bot.Start.launch;
import static app.torsarix.bot.Start.press;
import static app.torsarix.bot.Start.settle;
import static app.torsarix.bot.Start.signedBy;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static String title() {
        return shadowOf(dialog()).getTitle().toString();
    }

    @Test
    public void newerBuildIsInstalledThroughProvider() throws Exception {
        signedBy(SIGNING_KEY);
        Servers.publish(NEWER_BUILD, 2);
        ShadowActivity main = shadowOf(launch().get());
        assertEquals("Update available", title());
        press("Update");
        press("OK");
        IntentForResult settings = main.getNextStartedActivityForResult();
        assertEquals(81, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        main.receiveResult(settings.intent, Activity.RESULT_OK, null);
        IntentForResult installer = main.getNextStartedActivityForResult();
        assertEquals(83, installer.requestCode);
        assertEquals("content://app.torsarix.bot.update/update.apk", installer.intent.getDataString());
        try (InputStream in = app.getContentResolver().openInputStream(installer.intent.getData())) {
            assertArrayEquals(Files.readAllBytes(NEWER_BUILD.toPath()), in.readAllBytes());
        }
        assertNull(dialog());
        main.receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
        settle();
        assertEquals("Update available", title());
    }

    private void assertUpdateRefused() throws Exception {
        launch();
        press("Update");
        assertEquals("Update required", title());
    }

    @Test
    public void updateFailingAnyCheckIsRefused() throws Exception {
        signedBy(SIGNING_KEY);
        File changed = new File("target/changed.apk");
        Files.copy(NEWER_BUILD.toPath(), changed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Servers.publish(changed, 2);
        try (FileOutputStream out = new FileOutputStream(changed, true)) {
            out.write(0);
        }
        assertUpdateRefused();
        Servers.publish(NEWER_BUILD, 3);
        assertUpdateRefused();
        signedBy(new File("stubs/tls.p12"));
        Servers.publish(NEWER_BUILD, 2);
        assertUpdateRefused();
    }

    @Test
    public void failedCheckBlocksUntilTryAgainPasses() throws Exception {
        Servers.publish(null, 0);
        launch();
        assertEquals("Update required", title());
        Servers.publish(OWN_BUILD, 0);
        press("Try again");
        assertEquals("Update required", title());
        Servers.publish(OWN_BUILD, 1);
        press("Try again");
        assertEquals("Stay connected to your guild", title());
    }
}
