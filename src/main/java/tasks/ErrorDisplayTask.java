package tasks;

import android.app.Activity;

import com.jalnobex.app.AccountsActivity;
import com.jalnobex.app.GuardToolsActivity;
import com.jalnobex.app.ProposalCatalogActivity;

/**
 * Génesis screen work with a number, selected by kind: 2 opens one account of "Mis cuentas", 3 is
 * the file check's timeout for one scan generation, 4 is the catalog's load error for one search.
 */
public final class ErrorDisplayTask implements Runnable {
    public final Activity activity;
    public final int index;
    public final int kind;

    public ErrorDisplayTask(Activity activity, int index, int kind) {
        this.activity = activity;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 2: {
                AccountsActivity accounts = (AccountsActivity) activity;
                accounts.selectedAccount = index;
                accounts.refreshPage();
                return;
            }
            case 3: {
                GuardToolsActivity tools = (GuardToolsActivity) activity;
                // A result or a newer pick already changed the generation: nothing to do.
                if (tools.scanGeneration != index) return;
                tools.cancelPendingScan();
                tools.statusView.setText("La revisión tardó demasiado y se ha cancelado. El contenido sigue sin verificar.");
                return;
            }
            case 4: {
                ProposalCatalogActivity catalog = (ProposalCatalogActivity) activity;
                if (catalog.searchGeneration != index || catalog.isFinishing()) return;
                catalog.showError("No se pudo cargar el catálogo de propuestas.");
                return;
            }
            default:
                throw new IllegalArgumentException("kind " + kind);
        }
    }
}
