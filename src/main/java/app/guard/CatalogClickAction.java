/*
 * Runs one button action of the proposal catalog screen, chosen by the action code. The actions
 * close the screen, search, or move the page window back or forward by 10 entries and redraw it.
 */
package app.guard;

import com.jalnobex.app.ProposalCatalogActivity;

import java.util.Locale;

public final class CatalogClickAction implements Runnable {
    public final int action;
    public final ProposalCatalogActivity activity;

    public CatalogClickAction(ProposalCatalogActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.activity.finish();
                return;
            case 1:
                // The query is trimmed and lowercased with the root locale, so the result does not
                // depend on the device language.
                activity.search(activity.searchInput.getText().toString().trim().toLowerCase(Locale.ROOT));
                return;
            case 2:
                // Clamped at zero, so going back from pageStart 5 gives 0, not -5.
                activity.pageStart = Math.max(0, activity.pageStart - 10);
                activity.showPage();
                return;
            default:
                activity.pageStart += 10;
                activity.showPage();
                return;
        }
    }
}
