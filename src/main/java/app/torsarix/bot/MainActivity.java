/*
 * Entry activity that shows a pulsing splash screen while it controls access to the panel. It
 * first runs an update check; when that passes, firstOpen either resumes a pending push pairing,
 * shows a one-time notification prompt, or opens the panel. Every path to the panel goes through
 * openPanel, which checks for updates again. launchIfReady then starts GuildActivity only when the
 * updater allows opening and the launch policy hands out a launch. Permission and activity results
 * feed back into the push client and the updater.
 */
package app.torsarix.bot;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Endless alpha animation on the logo, cancelled in onDestroy.
     */
    private ObjectAnimator pulse;

    private AndroidUpdater updater;
    private final AndroidLaunchPolicy launchPolicy = new AndroidLaunchPolicy();
    private AndroidPushClient push;
    /**
     * False until the first onResume, which follows onCreate directly while the startup update
     * check is still in charge.
     */
    private boolean resumedOnce;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(Color.rgb(12, 12, 16));
        getWindow().setNavigationBarColor(Color.rgb(12, 12, 16));
        LinearLayout shell = new LinearLayout(this);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setGravity(Gravity.CENTER);
        shell.setBackgroundColor(Color.rgb(12, 12, 16));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.torsarix);
        logo.setContentDescription(getString(R.string.app_name));
        // Converts 112 density-independent pixels to pixels, for example 224 on a screen with
        // density 2.
        int size = (int) (112 * getResources().getDisplayMetrics().density);
        shell.addView(logo, new LinearLayout.LayoutParams(size, size));
        TextView loading = new TextView(this);
        loading.setText(local("Carregando…", "Loading…", "Cargando…"));
        loading.setTextColor(Color.WHITE);
        loading.setPadding(0, 32, 0, 0);
        shell.addView(loading);
        setContentView(shell);
        // Fades the logo between 60% and full opacity, 1100 ms each way, reversing forever.
        pulse = ObjectAnimator.ofFloat(logo, "alpha", 0.6f, 1f);
        pulse.setDuration(1100);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.start();

        updater = new AndroidUpdater(this);
        // openPanel is passed as the push client's callback, so whenever that callback runs, the
        // panel opens only through another update check.
        push = new AndroidPushClient(this, this::openPanel);
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(new NotificationChannel(
                            TorsarixMessagingService.CHANNEL, "Torsarix",
                            NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Saves the current token without touching registrationPending, then asks refresh to
        // register it.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            getSharedPreferences("push", MODE_PRIVATE).edit()
                    .putString("token", token).apply();
            AndroidPushClient.refresh(this);
        });
        // Startup check. firstOpen runs only if the check finds no newer version.
        updater.check(false, this::firstOpen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // launchPolicy is told about the resume before launchIfReady asks it for a launch.
        launchPolicy.resume();
        launchIfReady();
        // The first resume comes straight after onCreate, so a pending pairing is left to
        // firstOpen there. Later resumes, such as returning from another app, resume a pending
        // pairing directly.
        if (!resumedOnce) {
            resumedOnce = true;
            return;
        }
        if (push != null && push.hasPendingPairing()) push.resume();
    }

    @Override
    protected void onPause() {
        launchPolicy.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions,
                                           int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        // A grant for request code 82 goes back to the push client. A denial, or an empty grants
        // array from a cancelled request, opens the panel instead.
        if (code == 82 && push != null) {
            if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
                push.permissionResult();
            } else {
                openPanel();
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Code 81 returns from the unknown-sources settings screen and retries the install. Code
        // 83 returns from the installer, and the new check either finds the update installed or
        // prompts again.
        if (request == 81) updater.install();
        if (request == 83) updater.check(false, this::firstOpen);
    }

    /**
     * Same language rule as the updater: pt and es pick their own strings, and everything else
     * gets English.
     */
    private String local(String pt, String en, String es) {
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("pt")) return pt;
        if (lang.equals("es")) return es;
        return en;
    }

    /**
     * Runs after the startup check passes. A pending pairing takes priority; otherwise the
     * explanation dialog is shown only while notificationsExplained is false.
     */
    private void firstOpen() {
        if (push.hasPendingPairing()) { push.resume(); return; }
        SharedPreferences prefs = getSharedPreferences("intro", MODE_PRIVATE);
        if (prefs.getBoolean("notificationsExplained", false)) {
            openPanel();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(local("Fique por dentro da sua guilda",
                        "Stay connected to your guild",
                        "Mantente al día con tu gremio"))
                .setMessage(local("Ative as notificações para receber avisos da sua guilda, como tickets e respostas, mesmo com o aplicativo fechado. A conta usada no login será vinculada a este celular.",
                        "Enable notifications for guild alerts, such as tickets and replies, even when the app is closed. The account used to sign in will be linked to this phone.",
                        "Activa las notificaciones para recibir avisos del gremio, como tickets y respuestas, incluso con la aplicación cerrada. La cuenta del inicio de sesión se vinculará a este celular."))
                .setPositiveButton(local("Ativar notificações",
                        "Enable notifications", "Activar notificaciones"), (d, w) -> {
                    // Both answers set the flag, so the dialog never returns. Enabling hands over
                    // to push.configure, and declining opens the panel.
                    prefs.edit().putBoolean("notificationsExplained", true).apply();
                    push.configure();
                })
                .setNegativeButton(local("Agora não", "Not now", "Ahora no"), (d, w) -> {
                    prefs.edit().putBoolean("notificationsExplained", true).apply();
                    openPanel();
                })
                .setCancelable(false).show();
    }

    private void openPanel() {
        if (isFinishing()) return;
        // Always checks for updates again before launching. canOpen and isFinishing are tested
        // again because this callback runs later, on the main thread.
        updater.check(false, () -> {
            if (updater.canOpen() && !isFinishing()) {
                launchPolicy.verified();
                launchIfReady();
            }
        });
    }

    private void launchIfReady() {
        // Called from onResume, after verification and from retry. takeLaunch is the last
        // condition, so the policy is asked only once the updater allows opening.
        if (isFinishing() || updater == null || !updater.canOpen()
                || !launchPolicy.takeLaunch()) return;
        try {
            Intent panel = new Intent(this, GuildActivity.class);
            panel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(panel);
            // Finishes the splash after starting the panel, so Back does not return to it.
            finish();
        } catch (Exception e) {
            // On failure the policy is told, and retry goes through openPanel, which repeats the
            // update check.
            launchPolicy.failed();
            new AlertDialog.Builder(this).setMessage(R.string.browser_required)
                    .setPositiveButton(local(
                            "Tentar novamente", "Try again", "Intentar de nuevo"),
                            (d, w) -> openPanel())
                    .setNegativeButton(local("Sair", "Exit", "Salir"),
                            (d, w) -> finish()).show();
        }
    }


    @Override
    protected void onDestroy() {
        // Stops the infinite animation when the activity is destroyed.
        if (pulse != null) pulse.cancel();
        super.onDestroy();
    }
}
