/*
 * Checks a remote JSON manifest for a newer build of the app and, when one exists, makes the user
 * download, verify and install it before anything else can continue. check fetches the manifest on
 * a worker thread and posts the result to the main thread. There it either shows a blocking update
 * dialog that leads to download, or calls gate.verify and runs the caller's continuation. download
 * streams the APK into the cache and checks its size, SHA-256, package name, version and signing
 * certificates. It then renames the file into place and calls install, which hands it to the
 * system installer; any failure resets the gate and shows a blocking retry-or-exit dialog.
 */
package app.torsarix.bot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class AndroidUpdater {
    /**
     * Manifest location. connect accepts only this scheme and host, and download requires the APK
     * URL to be built from the same host plus the manifest hash.
     */
    private static final String LATEST_MANIFEST_URL =
            "https://updates.example/android/latest.json";
    private final Activity activity;
    /**
     * Main-looper handler. Worker threads post every dialog, progress change and reset of checking
     * through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * True from the start of check until its posted result runs. A second check in that window
     * returns at once, and its continuation is dropped.
     */
    private boolean checking;
    /**
     * Verified APK in the cache, set by the download thread just before install is posted. install
     * treats null or a missing file as failure.
     */
    private File ready;
    /**
     * check calls fail() before every fetch and calls verify() only when the manifest shows no
     * newer version. canOpen simply asks this object.
     */
    private final AndroidUpdatePolicy gate = new AndroidUpdatePolicy();
    /**
     * Continuation of the latest check, kept so install can offer a retry that resumes the same
     * flow. It starts as a no-op.
     */
    private Runnable continuation = () -> {};

    AndroidUpdater(Activity activity) {
        this.activity = activity;
    }

    boolean canOpen() {
        return gate.canOpen();
    }

    /**
     * Picks the string for the device language: "pt" gives pt, "es" gives es, and any other
     * language, such as "fr", falls back to en. Only the language code is compared, so region
     * variants share one string.
     */
    private String text(String pt, String en, String es) {
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals("pt")) return pt;
        if (lang.equals("es")) return es;
        return en;
    }

    private HttpURLConnection connect(URL url) throws Exception {
        // Refuses any URL that is not https on the expected host, carries user info or names an
        // explicit port. getPort() is -1 only when no port is written, so even an explicit :443 is
        // rejected.
        if (!url.getProtocol().equals("https")
                || !url.getHost().equals("updates.example")
                || url.getUserInfo() != null
                || url.getPort() != -1) {
            throw new IOException("Invalid update origin");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Redirects are not followed, so a 3xx reply fails the 200 check below instead of leading
        // to another host.
        connection.setInstanceFollowRedirects(false);
        // getResponseCode sends the request. Any status other than 200 closes the connection and
        // throws, so callers only ever receive a connection with a successful body.
        if (connection.getResponseCode() != 200) {
            connection.disconnect();
            throw new IOException("Update HTTP error");
        }
        return connection;
    }

    /**
     * Called on the main thread. visible adds a toast when the app is already up to date.
     * continuation runs only on the up-to-date path, or later through download and install.
     */
    void check(boolean visible, Runnable continuation) {
        if (checking) return;
        checking = true;
        // Resets the gate before fetching, so canOpen is false for the whole check and stays false
        // if the check fails.
        gate.fail();
        this.continuation = continuation;
        new Thread(() -> {
            try {
                HttpURLConnection connection =
                        connect(new URL(LATEST_MANIFEST_URL));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Caps the manifest at 16384 bytes: with 14000 bytes held, a 4096-byte
                        // read gives 18096 and aborts before writing.
                        if (bytes.size() + read > 16384) {
                            throw new IOException("Invalid manifest");
                        }
                        bytes.write(buffer, 0, read);
                    }
                } finally {
                    connection.disconnect();
                }
                JSONObject data = new JSONObject(bytes.toString("UTF-8"));
                int current = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0).versionCode;
                // The manifest must give a positive versionCode, the installed package name and a
                // 64-character lowercase hex SHA-256. getString also throws when packageName or
                // sha256 is absent, which lands in the same failure path.
                if (data.optInt("versionCode", 0) < 1
                        || !data.getString("packageName")
                        .equals(activity.getPackageName())
                        || !data.getString("sha256").matches("[a-f0-9]{64}")) {
                    throw new IOException("Invalid manifest");
                }
                ui.post(() -> {
                    // checking is cleared before the finishing test, so a later check can still
                    // start.
                    checking = false;
                    if (activity.isFinishing()) return;
                    // Only a strictly higher versionCode triggers the update. The dialog cannot be
                    // cancelled and offers only download or exit, and continuation is not run on
                    // this path.
                    if (data.optInt("versionCode") > current) {
                        new AlertDialog.Builder(activity)
                                .setTitle(text("Atualização disponível",
                                        "Update available",
                                        "Actualización disponible"))
                                .setMessage(text(
                                        "Instale a nova versão do Torsarix para continuar.",
                                        "Install the new Torsarix version to continue.",
                                        "Hay una nueva versión de Torsarix disponible. Debes instalarla para continuar."))
                                .setPositiveButton(text("Atualizar",
                                        "Update", "Actualizar"),
                                        (d, w) -> download(data, continuation))
                                .setNegativeButton(text("Sair", "Exit", "Salir"),
                                        (d, w) -> activity.finish())
                                .setCancelable(false).show();
                        return;
                    }
                    // Equal or lower remote versions count as up to date. verify receives both
                    // numbers before continuation runs.
                    gate.verify(current, data.optInt("versionCode"));
                    if (visible) {
                        message(text("Aplicativo atualizado.",
                                "App is up to date.",
                                "Aplicación actualizada."));
                    }
                    continuation.run();
                });
            } catch (Exception e) {
                // Network, parse and manifest errors all end here on the main thread, with the
                // gate reset and the blocking dialog shown.
                ui.post(() -> {
                    checking = false;
                    gate.fail();
                    blocked(continuation);
                });
            }
        }, "torsarix-update-check").start();
    }

    /**
     * Shows the non-cancelable retry-or-exit dialog, and nothing at all once the activity is
     * finishing. Retry starts a fresh, non-visible check with the same continuation.
     */
    private void blocked(Runnable continuation) {
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
                .setTitle(text("Atualização necessária",
                        "Update required", "Actualización necesaria"))
                .setMessage(text(
                        "Não foi possível concluir a verificação ou a atualização. Atualize o aplicativo para abrir o painel.",
                        "Could not complete the update check or installation. Update the app to open the dashboard.",
                        "No se pudo completar la verificación o actualización. Actualiza la aplicación para abrir el panel."))
                .setPositiveButton(text("Tentar novamente",
                        "Try again", "Reintentar"),
                        (d, w) -> check(false, continuation))
                .setNegativeButton(text("Sair", "Exit", "Salir"),
                        (d, w) -> activity.finish())
                .setCancelable(false).show();
    }

    private void message(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs on the main thread from the update dialog. It shows a non-cancelable progress dialog
     * and does the transfer and all checks on a worker thread.
     */
    private void download(JSONObject data, Runnable continuation) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle(text("Baixando atualização",
                "Downloading update", "Descargando actualización"));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setCancelable(false);
        progress.show();
        new Thread(() -> {
            try {
                long expected = data.getLong("size");
                // The declared size must be between 1 and 104857600 bytes. It is also the divisor
                // for the progress percentage, so zero must be excluded.
                if (expected < 1 || expected > 104857600) {
                    throw new IOException("Invalid size");
                }
                String expectedHash = data.getString("sha256");
                String downloadUrl = data.getString("url");
                // The URL must equal the fixed download path built from the hash, so the file name
                // always matches the checksum it is verified against.
                if (!downloadUrl.equals("https://updates.example/android/"
                        + expectedHash + ".apk")) {
                    throw new IOException("Invalid update URL");
                }
                HttpURLConnection connection =
                        connect(new URL(downloadUrl));
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                File target = new File(activity.getCacheDir(), "update.apk");
                // Bytes go to update.part first and become update.apk only after every check
                // passes. A half-written or rejected file therefore never sits at the name the
                // installer reads.
                File staging = new File(activity.getCacheDir(), "update.part");
                long received = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(staging)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        received += read;
                        // Stops as soon as the stream exceeds the declared size, rather than after
                        // writing all of it.
                        if (received > expected) {
                            throw new IOException("Invalid size");
                        }
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        // Percent of the declared size: 52428800 of 104857600 bytes gives 50. Each
                        // buffer posts its own progress update.
                        int percent = (int) (received * 100 / expected);
                        ui.post(() -> progress.setProgress(percent));
                    }
                } finally {
                    connection.disconnect();
                }
                StringBuilder actualHash = new StringBuilder();
                for (byte b : digest.digest()) {
                    // Lowercase hex, to match the manifest pattern. b & 255 turns a signed byte
                    // such as -1 into 255, which prints as ff.
                    actualHash.append(String.format(Locale.ROOT, "%02x", b & 255));
                }
                // A short stream also fails here, because received must equal the declared size
                // exactly.
                if (received != expected
                        || !expectedHash.equals(actualHash.toString())) {
                    throw new IOException("Invalid checksum");
                }
                PackageManager packages = activity.getPackageManager();
                // On API 28 and later, signing certificates are read through signingInfo; older
                // versions use the signatures field. The same flag is used for both packages.
                int flags = Build.VERSION.SDK_INT >= 28
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES;
                PackageInfo archivePackage =
                        packages.getPackageArchiveInfo(staging.getAbsolutePath(), flags);
                PackageInfo currentPackage =
                        packages.getPackageInfo(activity.getPackageName(), flags);
                // The archive must parse, have the same package name, carry exactly the manifest's
                // versionCode and be newer than the installed app.
                if (archivePackage == null
                        || !archivePackage.packageName.equals(currentPackage.packageName)
                        || archivePackage.versionCode != data.getInt("versionCode")
                        || archivePackage.versionCode <= currentPackage.versionCode) {
                    throw new IOException("Invalid package");
                }
                Signature[] currentSignatures = Build.VERSION.SDK_INT >= 28
                        ? currentPackage.signingInfo.getApkContentsSigners()
                        : currentPackage.signatures;
                Signature[] archiveSignatures = Build.VERSION.SDK_INT >= 28
                        ? archivePackage.signingInfo.getApkContentsSigners()
                        : archivePackage.signatures;
                // Arrays.equals compares the signer lists element by element and in order, so the
                // APK must be signed by the same certificates as the installed app.
                if (!Arrays.equals(currentSignatures, archiveSignatures)) {
                    throw new IOException("Invalid signature");
                }
                // A leftover update.apk from an earlier download is deleted before the staged file
                // is renamed onto that name.
                if (target.exists() && !target.delete()) {
                    throw new IOException("Cannot replace update");
                }
                if (!staging.renameTo(target)) {
                    throw new IOException("Cannot save update");
                }
                ready = target;
                ui.post(() -> { progress.dismiss(); install(); });
            } catch (Exception e) {
                // Deletes the staging file on any failure. An update.apk left by an earlier
                // download is not touched here.
                new File(activity.getCacheDir(), "update.part").delete();
                ui.post(() -> {
                    progress.dismiss();
                    gate.fail();
                    blocked(continuation);
                });
            }
        }, "torsarix-update-download").start();
    }

    /**
     * Also called by MainActivity after the unknown-sources settings screen closes. Without a
     * verified file it falls to the blocking dialog, using the stored continuation.
     */
    void install() {
        File file = ready;
        if (file == null || !file.isFile()) {
            blocked(continuation);
            return;
        }
        // From API 26 the user must allow installs from this app. Request code 81 brings the flow
        // back to install after the settings screen, while cancelling or dismissing the dialog
        // blocks.
        if (Build.VERSION.SDK_INT >= 26
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setMessage(text("Permita que o Torsarix instale a atualização na próxima tela.",
                            "Allow Torsarix to install the update on the next screen.",
                            "Permite que Torsarix instale la actualización en la siguiente pantalla."))
                    .setPositiveButton("OK", (d, w) -> activity.startActivityForResult(
                            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())), 81))
                    .setNegativeButton(android.R.string.cancel,
                            (d, w) -> blocked(continuation))
                    .setOnCancelListener(d -> blocked(continuation)).show();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Gives the installer a content URI rather than a file path, with read permission
            // granted for this intent.
            intent.setDataAndType(Uri.parse(
                            "content://app.torsarix.bot.update/update.apk"),
                    "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The installer's result comes back to MainActivity as request code 83, which starts a
            // new check.
            activity.startActivityForResult(intent, 83);
        } catch (Exception e) {
            // If starting the installer throws, the gate is reset and the user is blocked.
            gate.fail();
            blocked(continuation);
        }
    }

}
