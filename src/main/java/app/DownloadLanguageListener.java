/*
 * Saves the language picked in the spinner and makes sure its speech model is on the phone. If the
 * model is already there, a running wake service is restarted and the status is refreshed.
 * Otherwise the archive is fetched and unpacked on activity.backgroundExecutor, and the outcome is
 * posted back through activity.mainHandler. Unpacking writes to a scratch folder, which replaces
 * the model folder only after conf/model.conf is found in it.
 */
package app;

import android.content.Intent;
import android.widget.Spinner;

import com.ixteren.mobile.AbrazoWakeService;
import com.ixteren.mobile.VoiceWakeSetupActivity;

import core.LanguageOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import settings.VoiceWakeSettings;

import status.StatusUpdater;

/**
 * "Preparar idioma": saves the language chosen in the spinner and, when its Vosk model is not on
 * the phone yet, downloads and unpacks it. The model server is the system property
 * "abrazo.models.base" (default the Vosk project's model folder).
 */
public final class DownloadLanguageListener implements Function0<Unit> {
    /** The largest model archive accepted. */
    private static final long MAX_BYTES = 80L * 1024 * 1024;

    public final VoiceWakeSetupActivity activity;
    public final int kind;
    public final Spinner spinner;

    public DownloadLanguageListener(VoiceWakeSetupActivity activity, int kind, Spinner spinner) {
        this.activity = activity;
        this.kind = kind;
        this.spinner = spinner;
    }

    @Override
    public final Unit invoke() {
        // getSelectedItemPosition answers -1 when nothing is selected, and max turns that into 0.
        // The min below caps the index at the last option, so for a nonempty list the lookup stays
        // in range.
        int position = Math.max(0, spinner.getSelectedItemPosition());
        final LanguageOption language = LanguageOption.OPTIONS.get(Math.min(position, LanguageOption.OPTIONS.size() - 1));
        // The choice is saved before any download, so the preference names the new language even
        // while its model is missing or if the download fails.
        VoiceWakeSettings.prefs(activity).edit().putString("language", language.code).apply();
        if (language.isDownloaded(activity)) {
            restartListening();
            StatusUpdater.update(activity);
            return Unit.INSTANCE;
        }
        activity.statusHint.setText("Descargando " + language.label + "… mantén la app abierta y usa Wi-Fi.");
        activity.backgroundExecutor.execute(() -> {
            String outcome;
            try {
                download(language);
                outcome = null;
            } catch (Exception failed) {
                outcome = "No se pudo descargar " + language.label + ". Comprueba la conexión y vuelve a intentarlo.";
            }
            // The outcome is copied to a final local so the posted lambda can capture it; null
            // means success.
            final String failure = outcome;
            activity.mainHandler.post(() -> {
                if (failure != null) {
                    if (activity.statusHint != null) activity.statusHint.setText(failure);
                    return;
                }
                restartListening();
                StatusUpdater.update(activity);
            });
        });
        return Unit.INSTANCE;
    }

    /** A running listener restarts so that it takes the new language. */
    private void restartListening() {
        // A service that is not running is left alone, and a running one is started again only
        // while listening is enabled and allowed.
        if (AbrazoWakeService.instance == null) return;
        activity.stopService(new Intent(activity, AbrazoWakeService.class));
        if (VoiceWakeSettings.isEnabled(activity) && VoiceWakeSettings.canListen(activity)) {
            activity.startForegroundService(new Intent(activity, AbrazoWakeService.class));
        }
    }

    private void download(LanguageOption language) throws IOException {
        String base = System.getProperty("abrazo.models.base", "https://alphacephei.com/vosk/models/");
        if (!base.endsWith("/")) base += "/";
        File target = language.modelDir(activity);
        File scratch = new File(target.getParentFile(), language.code + ".part");
        deleteTree(scratch);
        // With the slash added just above, a model named m is fetched from the base followed by
        // "m.zip".
        HttpURLConnection connection = (HttpURLConnection) new URL(base + language.model + ".zip").openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            // total counts unpacked bytes across all entries together, so the 80 MiB MAX_BYTES
            // limit applies to the whole model, not to each file.
            long total = 0;
            try (ZipInputStream zip = new ZipInputStream(connection.getInputStream())) {
                byte[] buffer = new byte[16384];
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    // Entries sit in the archive under the model's own folder.
                    String name = entry.getName();
                    int slash = name.indexOf('/');
                    // The first path segment is dropped: "folder/conf/model.conf" becomes
                    // "conf/model.conf", and the top entry "folder/" becomes empty and is skipped.
                    // A name with no slash is kept whole.
                    String inside = slash < 0 ? name : name.substring(slash + 1);
                    if (inside.isEmpty()) continue;
                    File out = new File(scratch, inside);
                    // No entry may land outside the model folder.
                    if (!out.getCanonicalPath().startsWith(scratch.getCanonicalPath() + File.separator)) throw new IOException("Bad entry " + name);
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    out.getParentFile().mkdirs();
                    try (OutputStream output = new FileOutputStream(out)) {
                        for (int read = zip.read(buffer); read >= 0; read = zip.read(buffer)) {
                            total += read;
                            if (total > MAX_BYTES) throw new IOException("Model too large");
                            output.write(buffer, 0, read);
                        }
                    }
                }
            }
            // This check runs only after every entry is written. An archive without
            // conf/model.conf is rejected, and the existing model folder is left untouched.
            if (!new File(scratch, "conf/model.conf").isFile()) throw new IOException("Not a Vosk model");
            // The old model is removed first, so the rename has a free target.
            deleteTree(target);
            if (!scratch.renameTo(target)) throw new IOException("Cannot move the model");
        } finally {
            connection.disconnect();
            // After a successful rename the scratch path no longer exists, so this only removes
            // what a failed or rejected attempt left behind.
            deleteTree(scratch);
        }
    }

    /**
     * Deletes children depth-first and then the file itself. A missing path or a failed delete is
     * passed over, since no result is checked.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
