package com.jalnobex.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.guard.BaseGuardActivity;
import app.guard.CallSessions;
import app.guard.CatalogClickAction;

/**
 * "Ver propuestas futuras": the proposals shipped in assets/proposals.json, ten per page, searched
 * by number or title. Loading and filtering run on one background thread (CallSessions).
 */
public final class ProposalCatalogActivity extends BaseGuardActivity {
    public static final int PAGE_SIZE = 10;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public EditText searchInput;
    public LinearLayout listView;
    public TextView statusView;
    /** Parsed asset, kept after the first load. */
    public JSONArray entries;
    /** Matches of the last search (JSONObject entries). */
    public List<?> results;
    public int pageStart;
    /** Only the answer to the newest search is shown. */
    public int searchGeneration;

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildLayout("Propuestas futuras", "Ideas en estudio para próximas versiones de Escudo. Ninguna está activa en esta versión.");
        searchInput = new EditText(this);
        searchInput.setHint("Número o palabra del título");
        searchInput.setSingleLine(true);
        searchInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        content.addView(searchInput);
        addOptionButton("Buscar", true, new CatalogClickAction(this, 1));
        statusView = addTextView("Cargando propuestas…", 15);
        listView = new LinearLayout(this);
        listView.setOrientation(LinearLayout.VERTICAL);
        content.addView(listView);
        addOptionButton("‹ Anteriores", false, new CatalogClickAction(this, 2));
        addOptionButton("Siguientes ›", false, new CatalogClickAction(this, 3));
        addOptionButton("Volver", false, new CatalogClickAction(this, 0));
        search("");
    }

    /** Filters the catalog by exact number or lower-case title text; "" lists everything. */
    public final void search(String filter) {
        int generation = ++searchGeneration;
        statusView.setText("Buscando…");
        executor.execute(new CallSessions(this, entries, getAssets(), filter, generation, 1));
    }

    public final void showPage() {
        listView.removeAllViews();
        int total = results == null ? 0 : results.size();
        // Paging forward has no upper bound of its own: the start is clamped to the last page here.
        if (pageStart >= total) pageStart = Math.max(0, (total - 1) / PAGE_SIZE * PAGE_SIZE);
        if (total == 0) {
            statusView.setText("No hay propuestas que coincidan.");
            return;
        }
        int end = Math.min(total, pageStart + PAGE_SIZE);
        statusView.setText("Propuestas " + (pageStart + 1) + "–" + end + " de " + total + ".");
        for (int i = pageStart; i < end; i++) {
            JSONObject entry = (JSONObject) results.get(i);
            TextView item = new TextView(this);
            item.setText("Nº " + entry.optInt("id") + " · " + entry.optString("title") + "\n" + entry.optString("summary"));
            item.setTextSize(15);
            item.setTextColor(0xFF102347);
            item.setPadding(0, dp(8), 0, dp(8));
            listView.addView(item);
        }
    }

    public final void showError(String message) {
        listView.removeAllViews();
        statusView.setText(message);
    }

    @Override public final void onDestroy() {
        executor.shutdownNow();
        super.onDestroy();
    }
}
