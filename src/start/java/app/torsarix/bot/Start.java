/*
 * The start: launches MainActivity on the Robolectric phone with the stand-in servers up, the
 * update host offering the app's own build (-Dbuild=2: the signed version-2 build, with the
 * installed app signed by the same test key). Once the screen settles it prints what it shows,
 * then presses the dialog buttons named in -Dpress, comma-separated, in order. When the splash
 * starts GuildActivity, it is started as the system would.
 */
package app.torsarix.bot;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    static final File OWN_BUILD = new File("target/torsarix.ap_");
    static final File NEWER_BUILD = new File("target/torsarix-2.apk");
    static final File SIGNING_KEY = new File("stubs/signing.p12");

    @Test
    public void start() throws Exception {
        if ("2".equals(System.getProperty("build"))) {
            signedBy(SIGNING_KEY);
            Servers.publish(NEWER_BUILD, 2);
        } else {
            Servers.publish(OWN_BUILD, 1);
        }
        System.out.println("screen: " + splash(launch().get()));
        show();
        for (String name : System.getProperty("press", "").split(",")) {
            if (name.isEmpty()) continue;
            System.out.println("press: " + name);
            press(name);
            show();
        }
    }

    static ActivityController<MainActivity> launch() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return main;
    }

    /**
     * Runs the main looper until no worker thread of the app is alive and nothing it posted is left.
     */
    static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            main.idle();
            // Only the main thread starts workers, so once none is alive, nothing more is posted.
            if (!working() && main.isIdle()) return;
            Thread.sleep(10);
        }
    }

    private static boolean working() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith("torsarix-"));
    }

    static String splash(MainActivity main) {
        ViewGroup content = main.findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /** The showing dialog, or null. */
    static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The showing dialog's visible buttons: positive, negative, then neutral. */
    private static List<Button> buttons(AlertDialog dialog) {
        List<Button> buttons = new ArrayList<>();
        for (int which = -1; which >= -3; which--) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == Button.VISIBLE) buttons.add(button);
        }
        return buttons;
    }

    static void press(String name) throws InterruptedException {
        for (Button button : buttons(dialog())) {
            if (name.contentEquals(button.getText())) {
                button.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("No button " + name);
    }

    /**
     * Takes the intents started since the last call: the class started, or else the action, and the
     * URL if any. GuildActivity is started for real, and what it starts follows it.
     */
    static List<String> started() throws InterruptedException {
        List<String> started = new ArrayList<>();
        ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> intents = new ArrayList<>();
        do {
            intents.clear();
            // The phone hands out the latest first.
            for (Intent next; (next = phone.getNextStartedActivity()) != null; ) intents.add(0, next);
            for (Intent intent : intents) {
                String what = intent.getComponent() != null
                        ? intent.getComponent().getClassName() : intent.getAction();
                started.add(intent.getData() != null ? what + " " + intent.getData() : what);
                if (what.equals(GuildActivity.class.getName())) {
                    Robolectric.buildActivity(GuildActivity.class, intent).setup();
                    settle();
                }
            }
        } while (!intents.isEmpty());
        return started;
    }

    /** Makes the installed app signed by the first certificate in a committed key store. */
    static void signedBy(File keys) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
        }
        Signature signer = new Signature(
                store.getCertificate(store.aliases().nextElement()).getEncoded());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("app.torsarix.bot").signingInfo =
                new SigningInfo(new SigningDetails(new Signature[]{signer},
                        SigningDetails.SignatureSchemeVersion.SIGNING_BLOCK_V3));
    }

    private static void show() throws InterruptedException {
        for (String intent : started()) System.out.println("started: " + intent);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        AlertDialog dialog = dialog();
        if (dialog == null) return;
        StringBuilder buttons = new StringBuilder();
        for (Button button : buttons(dialog)) buttons.append(" [").append(button.getText()).append(']');
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | "
                + shadowOf(dialog).getMessage() + " |" + buttons);
    }
}
