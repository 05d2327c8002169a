/*
 * Checks the screen that links this phone to the service, reached the real way from the accounts
 * screen. It covers four cases: a refused code, a blank code that is never sent, a plain http base
 * that is never contacted, and removal of a stored link. ServiceAccessStandIn records each request
 * path, which lets a test prove what was or was not sent. submit waits on the screen's busy flag,
 * so every assertion after it sees the finished request.
 */
package com.jalnobex.app;

import static com.jalnobex.app.GenesisViews.all;
import static com.jalnobex.app.GenesisViews.press;
import static com.jalnobex.app.GenesisViews.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.KeyStoreStandIn;
import testsupport.ServiceAccessStandIn;

/** "Mi acceso a Escudo" asks the service, whose stand-in always refuses. */
@RunWith(RobolectricTestRunner.class)
public class GenesisServiceAccessTest {
    @Before
    public void grantOverlayHiding() {
        // Reuses GenesisLabScreensTest's setup method rather than repeating it here.
        new GenesisLabScreensTest().grantOverlayHiding();
    }


    private static ServiceActivity open() {
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        press(accounts.content, "Mi acceso a Escudo");
        // The service screen is built from the intent the accounts screen actually started, so it
        // receives whatever extras the real navigation passes.
        return Robolectric.buildActivity(ServiceActivity.class, shadowOf(accounts).getNextStartedActivity()).setup().get();
    }

    private static void submit(ServiceActivity service, String phone, String code) throws InterruptedException {
        // Fields are taken in layout order: index 0 is the phone number and index 1 is the code.
        List<EditText> fields = all(service.content, EditText.class);
        fields.get(0).setText(phone);
        fields.get(1).setText(code);
        press(service.content, "Vincular este teléfono");
        // The link request finishes later, so this polls until busy clears; asserting earlier
        // would read the notice before the reply.
        GenesisLabScreensTest.waitFor(service, () -> !service.busy);
    }

    @Test
    public void theServiceRefusesTheCode() throws Exception {
        KeyStoreStandIn.install();
        ServiceAccessStandIn.start();
        ServiceActivity service = open();
        submit(service, "+34 600 123 456", "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456");
        assertEquals("Código o acceso no válido, vencido o cancelado. Consulta con el administrador.", service.notice);
        assertTrue(text(service.content).contains(service.notice));
        assertTrue(ServiceAccessStandIn.paths.contains("POST /api/service/redeem"));
        // A refusal must leave no token in the account preferences.
        assertFalse(service.accountStore.prefs.contains("token"));
        // The phone stays; the code field is emptied.
        List<EditText> fields = all(service.content, EditText.class);
        assertEquals("+34 600 123 456", fields.get(0).getText().toString());
        assertEquals("", fields.get(1).getText().toString());
    }

    @Test
    public void anEmptyCodeIsNotSent() throws Exception {
        ServiceAccessStandIn.start();
        // Taken before open(), so the equality below also shows that opening the screen with no
        // stored link sent nothing.
        int before = ServiceAccessStandIn.paths.size();
        ServiceActivity service = open();
        // Three spaces count as no code, so the screen rejects it before making any request.
        submit(service, "+34600123456", "   ");
        assertEquals("Revisa el número con prefijo y el código completo.", service.notice);
        assertEquals(before, ServiceAccessStandIn.paths.size());
    }

    @Test
    public void aPlainHttpBaseIsNotUsed() throws Exception {
        KeyStoreStandIn.install();
        // Port 0 picks a free loopback port; the socket listens but never accepts until the check
        // below.
        try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points the service base at this plain http address through the system property the
            // screen reads.
            System.setProperty("genesis.service.base", "http://127.0.0.1:" + plain.getLocalPort());
            ServiceActivity service = open();
            submit(service, "+34600123456", "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123456");
            // The failure is told in the screen's own words, not the system's.
            assertEquals("No se pudo comprobar el acceso. Inténtalo más tarde.", service.notice);
            // Nothing connected to it.
            plain.setSoTimeout(100);
            // With a 100 ms timeout, accept throws only if no client connected, proving the screen
            // refused the http base instead of sending to it.
            assertThrows(SocketTimeoutException.class, plain::accept);
        }
    }

    @Test
    public void unlinkingShowsTheLinkForm() throws Exception {
        KeyStoreStandIn.install();
        ServiceAccessStandIn.start();
        // A link stored earlier; the stand-in never grants one.
        RuntimeEnvironment.getApplication().getSharedPreferences("genesis-service-access", 0).edit().putString("token", "AQ").commit();
        ServiceActivity service = open();
        // Opening with a link starts work that sets busy; waiting lets it finish before the button
        // is pressed.
        GenesisLabScreensTest.waitFor(service, () -> !service.busy);
        press(service.content, "Quitar vínculo");
        GenesisViews.confirm();
        assertEquals("Vínculo quitado.", service.notice);
        assertFalse(service.accountStore.prefs.contains("token"));
        // Two fields again, phone and code, meaning the link form replaced the linked view.
        assertEquals(2, all(service.content, EditText.class).size());
        assertFalse(text(service.content).contains("Quitar vínculo"));
    }
}
