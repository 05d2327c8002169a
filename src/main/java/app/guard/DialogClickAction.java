/*
 * Handles a dialog button press according to the mode given at construction. Modes 0 and 1 ask
 * Android for the contacts or the notification permission. Mode 2 deletes the encrypted summary
 * file, but only while admin access is still valid. Any other mode builds a JSON export of the
 * stored summaries and opens the system document picker so the user chooses where to save it.
 */
package app.guard;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;

import com.jalnobex.app.MainActivity;

import org.json.JSONObject;

public final class DialogClickAction implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick. Values above 2 and negative values all fall to the export
     * branch, which is how the export dialog's mode 3 reaches it.
     */
    public final int mode;
    public final MainActivity activity;
    public DialogClickAction(MainActivity activity, int mode) {
        this.mode = mode; this.activity = activity;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 34); break;
            case 1:
                activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 35);
                break;
            case 2: // Deleting requires a still-valid admin session.
                if (!activity.isAdminUnlocked()) activity.toast("El acceso de administración ha caducado.");
                else {
                    EncryptedJournal store = activity.summaryStore;
                    // Holding the store's monitor keeps the delete from interleaving with any
                    // other block synchronized on the same store object.
                    synchronized (store) {
                        store.file.delete();
                    }
                    activity.toast("Resúmenes locales borrados.");
                }
                break;
            default: // Local export to a destination the user picks.
                try {
                    JSONObject export = new JSONObject();
                    export.put("producto", "Escudo Génesis");
                    export.put("registro_local_no_certificado", true);
                    export.put("revisiones", activity.summaryStore.readEntries());
                    // The export is pretty-printed with a two-space indent and kept on the
                    // activity before the picker opens. If building the JSON or starting the
                    // picker throws, the catch resets pendingExport to null, so no half-built
                    // export stays pending.
                    activity.pendingExport = export.toString(2);
                    activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/json")
                            .putExtra(Intent.EXTRA_TITLE, "Genesis_Revisiones.json"), 32);
                } catch (Exception e) { activity.pendingExport = null; activity.toast("No se pudo preparar la exportación."); }
                break;
        }
    }
}
