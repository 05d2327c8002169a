/*
 * Robolectric tests of AccountsActivity. Each account's check marks are saved, so a new activity
 * instance shows them again until "Borrar estas marcas" clears them. The marks are kept per
 * account, and the official-page button opens that account's URL. Every test first runs
 * GenesisLabScreensTest's overlay setup.
 */
package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.all;
import static com.jalnobex.app.GenesisViews.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "Mis cuentas", its marks and the official pages. */
@RunWith(RobolectricTestRunner.class)
public class GenesisAccountsTest {
    @Before
    public void grantOverlayHiding() {
        // A new GenesisLabScreensTest instance is used only to run its grantOverlayHiding setup.
        new GenesisLabScreensTest().grantOverlayHiding();
    }


    private static AccountsActivity openAccount(String label) {
        // Each call builds a new activity, so marks that reappear must come from stored state.
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        press(accounts.content, label);
        return accounts;
    }

    @Test
    public void marksSurviveARestartUntilCleared() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        press(main.content, "Mis cuentas");
        assertEquals(AccountsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AccountsActivity accounts = openAccount("WhatsApp");
        List<CheckBox> marks = all(accounts.content, CheckBox.class);
        // WhatsApp has three marks; the first and third are checked.
        assertEquals(3, marks.size());
        marks.get(0).setChecked(true);
        marks.get(2).setChecked(true);

        AccountsActivity again = openAccount("WhatsApp");
        marks = all(again.content, CheckBox.class);
        assertTrue(marks.get(0).isChecked() && !marks.get(1).isChecked() && marks.get(2).isChecked());

        press(again.content, "Abrir página oficial");
        Intent page = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The WhatsApp page URL is entry 4 of ACCOUNT_URLS.
        assertEquals(AccountsActivity.ACCOUNT_URLS[4], page.getDataString());

        press(again.content, "Borrar estas marcas");
        for (CheckBox mark : all(again.content, CheckBox.class)) assertFalse(mark.isChecked());
        // Clearing applies both to the open screen and to a newly opened instance.
        for (CheckBox mark : all(openAccount("WhatsApp").content, CheckBox.class)) assertFalse(mark.isChecked());
        // Other accounts' marks are their own.
        assertFalse(all(openAccount("Google · Gmail y YouTube").content, CheckBox.class).get(0).isChecked());
    }
}
