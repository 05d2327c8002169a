/*
 * Drives the personal block list screen through MainActivity from start to finish. It passes the
 * device credential, switches the list on and adds numbers in several spellings. It then checks
 * that a number without a country prefix is refused, copies one saved number and unblocks both.
 * The "genesis-personal-blocks" shared preferences are read directly, so the test checks that the
 * switch and the removals are stored and not only shown.
 */
package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.press;
import static com.jalnobex.app.GenesisViews.text;
import static com.jalnobex.app.TwoPhones.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowRoleManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;


/** The personal block list behind the device credential. */
@RunWith(RobolectricTestRunner.class)
public class GenesisBlockListTest {

    /**
     * One add is three steps: type the number, press add, then confirm the dialog. Callers rely on
     * the number being saved once this returns.
     */
    private static void add(MainActivity activity, String number) {
        TwoPhones.type(activity, number);
        press(root(activity), "Añadir a la lista");
        TwoPhones.confirmDialog();
    }

    @Test
    public void unlockedListAddsCopiesAndUnblocksNumbers() {
        TwoPhones.prepare();
        Application app = RuntimeEnvironment.getApplication();
        ((ShadowRoleManager) Shadow.extract(app.getSystemService(RoleManager.class))).addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        press(root(activity), "Más ayudas");
        press(root(activity), "Ajustes y administración");
        press(root(activity), "Números bloqueados");
        TwoPhones.passCredential(activity);
        // The first Switch on the list screen is the on/off toggle. Clicking it must store
        // "enabled" as true.
        GenesisViews.all(root(activity), Switch.class).get(0).performClick();
        assertTrue(app.getSharedPreferences("genesis-personal-blocks", Context.MODE_PRIVATE).getBoolean("enabled", false));

        // Three adds leave only two numbers. "+34 600 11 22 33" and "+34600112233" count as one
        // entry, and the list shows them without spaces.
        add(activity, "+34 600 11 22 33");
        add(activity, "+34699887766");
        add(activity, "+34600112233");
        String shown = text(root(activity));
        assertTrue(shown.contains("2 números guardados"));
        assertTrue(shown.contains("+34600112233\n"));
        assertTrue(shown.contains("+34699887766\n"));

        // This number has no + or country prefix, so it is refused with a toast and no confirm
        // dialog is pressed.
        TwoPhones.type(activity, "912 345 678");
        press(root(activity), "Añadir a la lista");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Escribe el número completo con + y prefijo de país"));

        GenesisViews.button(root(activity), "Copiar número").performClick();
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        // Either saved number is accepted, because the test does not fix which entry's copy button
        // comes first.
        assertTrue(copied.equals("+34600112233") || copied.equals("+34699887766"));

        // Each unblock removes one entry after its confirmation, so two rounds empty the list. The
        // "tags" set must then exist and be empty; a null set would make size() throw.
        press(root(activity), "Desbloquear");
        TwoPhones.confirmDialog();
        press(root(activity), "Desbloquear");
        TwoPhones.confirmDialog();
        assertTrue(text(root(activity)).contains("Todavía no has añadido ningún número."));
        assertEquals(0, app.getSharedPreferences("genesis-personal-blocks", Context.MODE_PRIVATE).getStringSet("tags", null).size());
    }
}
