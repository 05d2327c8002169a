/*
 * Drives the page's store requests on a Robolectric device that has no Play billing service, and
 * checks the JSON replies. ask sends a raw request through MainActivityListener and polls the main
 * looper until one reply arrives. askReady skips the listener and invokes a PurchaseFlowCallback
 * as though billing had connected, so the product and account checks run. PageReply collects each
 * reply as parsed JSON and fails the test on binary or unparseable ones. The last two tests set
 * BillingManager's pending reply directly or call its static purchasesResponse.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ixteren.mobile.MainActivity;

import app.task.TaskRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page's store requests over the message channel, with no Play store on this device. */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest {
    /**
     * A 64-character lowercase hex account id, unlike the three-letter "ABC" that the purchase
     * check in badProductListsAreRefusedBeforeGooglePlayIsAsked refuses.
     */
    private static final String ACCOUNT = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /** The page's end of the channel. */
    static final class PageReply extends JavaScriptReplyProxy {
        /**
         * Replies in arrival order; both helpers expect exactly one.
         */
        final List<JSONObject> messages = new ArrayList<>();

        @Override
        public void postMessage(String message) {
            try {
                // A reply that is not a JSON object fails the test right here, inside the call
                // that posted it.
                messages.add(new JSONObject(message));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public void postMessage(byte[] message) {
            // Replies must be text, so a byte-array reply fails the test.
            throw new AssertionError("binary reply");
        }
    }

    private MainActivity activity;

    @Before
    public void setUp() {
        // A fresh activity is created, started and resumed for each test; the helpers reach its
        // webView and billingManager.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private JSONObject ask(String request) throws Exception {
        PageReply reply = new PageReply();
        // The arguments follow androidx's WebMessageListener: web view, message, source origin,
        // main-frame flag and the reply proxy.
        new MainActivityListener(activity, 2).onPostMessage(activity.webView, new WebMessageCompat(request),
                Uri.parse("https://chat.example"), true, reply);
        // The billing client answers from its own thread; its answer is handled on the UI thread.
        for (int i = 0; i < 100 && reply.messages.isEmpty(); i++) {
            // This runs at most 100 rounds of idling plus 20 ms sleeps, about 2 s, and stops as
            // soon as a reply appears.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Exactly one reply: a timeout fails here, and so does a second answer to the same
        // request.
        assertEquals(1, reply.messages.size());
        return reply.messages.get(0);
    }

    private JSONObject askReady(String action, JSONObject request) {
        PageReply reply = new PageReply();
        BillingManager manager = (BillingManager) activity.billingManager.getValue();
        // invoke(true) acts as the billing client reporting a ready connection, so the request
        // reaches the input checks without a store. The reply is wrapped by JsonIdInjector with 5,
        // the same wrapper that stamps id 8 in purchaseOutcomeAnswersTheOpenPurchaseOnce.
        new PurchaseFlowCallback(new JsonIdInjector(new DispatchFunction(2, reply), 5), manager, action, request, 0).invoke(true);
        // This drains the main looper once with no polling, so the answer must be posted by then.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reply.messages.size());
        return reply.messages.get(0);
    }

    @Test
    public void storeRequestsWithoutAStoreAreAnsweredUnavailable() throws Exception {
        // These three actions each need the store, and each request id must come back in its own
        // answer.
        String[] requests = {
                "{\"id\":1,\"action\":\"products\",\"products\":[{\"productId\":\"plus.monthly\"},{\"productId\":\"family_plan\",\"basePlanId\":\"monthly\"}]}",
                "{\"id\":2,\"action\":\"purchase\",\"productId\":\"plus.monthly\",\"accountId\":\"" + ACCOUNT + "\"}",
                "{\"id\":3,\"action\":\"restore\"}"};
        for (int i = 0; i < requests.length; i++) {
            JSONObject answer = ask(requests[i]);
            // Ids 1, 2 and 3 in order show that each answer belongs to its own request.
            assertEquals(i + 1, answer.getInt("id"));
            assertFalse(answer.getBoolean("ok"));
            assertEquals("Google Play no está disponible. Comprueba tu conexión y tu cuenta de la tienda.", answer.getString("msg"));
        }
        // An unknown action gets its own message, not the unavailable-store one.
        assertEquals("Acción de tienda no disponible.", ask("{\"id\":4,\"action\":\"refund\"}").getString("msg"));
    }

    @Test
    public void manageOpensThePlaySubscriptionsPage() throws Exception {
        JSONObject answer = ask("{\"id\":9,\"action\":\"manage\"}");
        assertTrue(answer.getBoolean("ok"));
        // Robolectric records the started intent instead of opening another app.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The package query parameter is the running app's own package name.
        assertEquals("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName(), opened.getDataString());
    }

    @Test
    public void badProductListsAreRefusedBeforeGooglePlayIsAsked() throws Exception {
        // A product id with a space and capitals is refused with the catalogue error.
        JSONObject badId = new JSONObject().put("products", new JSONArray().put(new JSONObject().put("productId", "Plus Monthly")));
        assertEquals("No se pudo cargar el catálogo de Google Play.", askReady("products", badId).getString("msg"));

        JSONArray many = new JSONArray();
        // 31 well-formed ids, refused for the length of the list alone.
        for (int i = 0; i < 31; i++) {
            many.put(new JSONObject().put("productId", "plan" + i));
        }
        assertEquals("No se pudo cargar el catálogo de Google Play.", askReady("products", new JSONObject().put("products", many)).getString("msg"));

        // A three-letter uppercase account id gets the busy-or-unlinked message.
        JSONObject noAccount = new JSONObject().put("productId", "plus.monthly").put("accountId", "ABC");
        assertEquals("Hay una compra en curso o falta vincular tu cuenta.", askReady("purchase", noAccount).getString("msg"));
    }

    @Test
    public void purchaseOutcomeAnswersTheOpenPurchaseOnce() throws Exception {
        BillingManager manager = (BillingManager) activity.billingManager.getValue();
        PageReply reply = new PageReply();
        // This sets up an open purchase waiting for its outcome; its answer must carry id 8.
        manager.pendingReply = new JsonIdInjector(new DispatchFunction(2, reply), 8);

        // Response code 1 is BillingResponseCode.USER_CANCELED in the Play Billing library, so the
        // answer reports cancelled.
        new TaskRunner(BillingResult.newBuilder().setResponseCode(1).build(), manager, null).run();
        assertEquals(1, reply.messages.size());
        assertTrue(reply.messages.get(0).getBoolean("cancelled"));
        assertEquals(8, reply.messages.get(0).getInt("id"));
        // The pending reply is cleared once answered, so a later outcome cannot answer the same
        // purchase again.
        assertNull(manager.pendingReply);
    }

    @Test
    public void pendingPurchasesAreReportedButNotListed() throws Exception {
        // In the Play Billing library's purchase JSON, purchaseState 1 reads as PURCHASED and 4 as
        // PENDING.
        Purchase paid = new Purchase("{\"purchaseToken\":\"tok-1\",\"purchaseState\":1}", "");
        Purchase waiting = new Purchase("{\"purchaseToken\":\"tok-2\",\"purchaseState\":4}", "");

        // Only the purchased one is listed, with its token as reference; the pending one only sets
        // the pending flag.
        JSONObject response = BillingManager.purchasesResponse(Arrays.asList(paid, waiting));

        assertTrue(response.getBoolean("pending"));
        JSONArray listed = response.getJSONArray("purchases");
        assertEquals(1, listed.length());
        assertEquals("tok-1", listed.getJSONObject(0).getString("reference"));
        assertNotNull(listed.getJSONObject(0).getString("provider"));
    }
}
