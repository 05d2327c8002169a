package workers;

import java.util.List;

import org.json.JSONArray;

import com.jalnobex.app.ProposalCatalogActivity;

/**
 * Main-thread end of a catalog search (kind 1): keeps the parsed list for later searches and shows
 * the first page of the matches, unless a newer search has started.
 */
public final class AccessLinkWorker implements Runnable {
    public final ProposalCatalogActivity catalog;
    public final int generation;
    public final JSONArray parsed;
    public final List<?> filtered;
    public final int kind;

    public AccessLinkWorker(ProposalCatalogActivity catalog, int generation, JSONArray parsed, List<?> filtered, int kind) {
        this.catalog = catalog;
        this.generation = generation;
        this.parsed = parsed;
        this.filtered = filtered;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (catalog.searchGeneration != generation || catalog.isFinishing()) return;
        catalog.entries = parsed;
        catalog.results = filtered;
        catalog.pageStart = 0;
        catalog.showPage();
    }
}
