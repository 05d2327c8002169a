package app.actions;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Callback with two roles chosen by mode. Mode 0 receives the client-ready flag, and any other
 * mode receives the product query result. Failures are answered through reply as an ok=false JSON
 * object.
 */
public final class PurchaseFlowCallback implements Z1.l_2 {
    // 0: runs a billing action once the client is ready, otherwise: launches the purchase for the queried product
    public final int mode;
    public final JsonIdInjector reply;
    public final BillingManager manager;
    public final String action;
    public final JSONObject params;

    public PurchaseFlowCallback(JsonIdInjector reply, BillingManager manager, String action, JSONObject params, int mode) {
        this.mode = mode;
        this.reply = reply;
        this.manager = manager;
        this.action = action;
        this.params = params;
    }

    @Override
    public final Object b(Object p0) {
        switch (this.mode) {
            case 0:
                // In mode 0, p0 must be a Boolean; null or any other type throws here.
                boolean ready = ((Boolean) p0).booleanValue();
                final JsonIdInjector reply = this.reply;
                final BillingManager manager = this.manager;
                if (!ready) {
                    JSONObject error = BillingManager.errorResponse("Google Play no está disponible. Comprueba tu conexión y tu cuenta de la tienda.");
                    a2.c.d(error, "error(...)");
                    reply.b(error);
                } else {
                    String str = this.action;
                    // A null action, or one matching none of the three names, sends no reply at
                    // all.
                    if (str != null) {
                        int hashCode = str.hashCode();
                        final JSONObject params = this.params;
                        // The hash codes only narrow the choice. Each branch still confirms with
                        // equals, so a colliding string falls through without a reply.
                        if (hashCode != -1003761308) {
                            if (hashCode != 1097519758) {
                                if (hashCode == 1743324417 && str.equals("purchase")) {
                                    String accountId = params.optString("accountId");
                                    a2.c.b(accountId);
                                    // accountId must be exactly 64 lowercase hex characters. A
                                    // purchase is refused while pendingReply holds an earlier
                                    // flow's reply, so only one purchase flow is open at a time.
                                    if (!Pattern.compile("[a-f0-9]{64}").matcher(accountId).matches() || manager.pendingReply != null) {
                                        JSONObject error = BillingManager.errorResponse("Hay una compra en curso o falta vincular tu cuenta.");
                                        a2.c.d(error, "error(...)");
                                        reply.b(error);
                                    } else {
                                        // The mode 1 callback carries accountId in its action
                                        // slot, and it is later passed on as flowParams.b.
                                        manager.queryProducts(f2.b_2.p(params.optString("productId")), new PurchaseFlowCallback(reply, manager, accountId, params, 1));
                                    }
                                }
                            } else if (str.equals("restore")) {
                                final E.b_2 restoreCallback = new E.b_2(manager, 11, reply);
                                final x0.b_2 client = manager.billingClient;
                                client.getClass();
                                // Work is posted on the calling thread's Looper when it has one,
                                // otherwise on client.e_2. When f returns null, restoreCallback is
                                // invoked here with client.i()'s result, so the restore path still
                                // gets a callback.
                                if (x0.b_2.f(new x0.o_2(client, restoreCallback), 30000L,
                                        new com.google.android.gms.internal.play_billing.X_2(client, 9, restoreCallback),
                                        Looper.myLooper() == null ? client.e_2 : new Handler(Looper.myLooper()), client.e()) == null) {
                                    x0.e result = client.i();
                                    client.q(25, 9, result);
                                    com.google.android.gms.internal.play_billing.r_2 billingLists = com.google.android.gms.internal.play_billing.u_2.b;
                                    restoreCallback.h(result, com.google.android.gms.internal.play_billing.y_2.e);
                                }
                            }
                        } else if (str.equals("products")) {
                            JSONArray products = params.optJSONArray("products");
                            // A missing "products" array is treated as empty. queryProducts then
                            // calls the callback with null.
                            if (products == null) {
                                products = new JSONArray();
                            }
                            JSONArray jSONArray = products;
                            int length = products.length();
                            // For length 0 the range 0..-1 yields no indices.
                            b2.a_2 indices = length <= Integer.MIN_VALUE ? b2.c.d : new b2.c(0, length - 1, 1);
                            ArrayList productIds = new ArrayList(S1.f_2.J(indices));
                            Iterator it = indices.iterator();
                            // Visits indices 0 to length-1 in order. Clearing the flag at the last
                            // index ends the loop.
                            while (((b2.b_2) it).c) {
                                b2.b_2 indexIterator = (b2.b_2) it;
                                int index = indexIterator.d;
                                if (index == indexIterator.b) {
                                    if (!indexIterator.c) {
                                        throw new NoSuchElementException();
                                    }
                                    indexIterator.c = false;
                                } else {
                                    indexIterator.d = indexIterator.a + index;
                                }
                                JSONObject product = jSONArray.optJSONObject(index);
                                // Non-object entries and missing ids become "", so productIds
                                // keeps one entry per array position. The "" then fails the id
                                // pattern in queryProducts, and the whole query answers null.
                                String productId = product != null ? product.optString("productId") : null;
                                if (productId == null) {
                                    productId = "";
                                }
                                productIds.add(productId);
                            }
                            manager.queryProducts(productIds, new BillingFunction(reply, manager, jSONArray));
                        }
                    }
                }
                return R1.g_2.c;
            default:
                List list = (List) p0;
                x0.i_2 productDetails = list != null ? (x0.i_2) S1.d_2.M(list) : null;
                BillingManager billingManager = this.manager;
                JSONObject jSONObject = this.params;
                // basePlanId defaults to "monthly" when absent.
                x0.h_2 findOffer = productDetails != null ? BillingManager.findOffer(productDetails, jSONObject.optString("basePlanId", "monthly")) : null;
                final JsonIdInjector jsonIdInjector = this.reply;
                if (productDetails != null && findOffer != null) {
                    // Rechecked because another purchase may have set pendingReply while the
                    // product query was running.
                    if (billingManager.pendingReply != null) {
                        JSONObject error = BillingManager.errorResponse("Ya hay una compra en curso.");
                        a2.c.d(error, "error(...)");
                        jsonIdInjector.b(error);
                    } else {
                        o.h_2 paramsBuilder = new o.h_2(10, false);
                        paramsBuilder.H = productDetails;
                        if (productDetails.a() != null) {
                            productDetails.a().getClass();
                            String defaultOfferToken = productDetails.a().a;
                            if (defaultOfferToken != null) {
                                paramsBuilder.I = defaultOfferToken;
                            }
                        }
                        String offerToken = findOffer.c;
                        if (TextUtils.isEmpty(offerToken)) {
                            throw new IllegalArgumentException("offerToken can not be empty");
                        }
                        // Any default offer token set above is always replaced by the matched
                        // offer's token. An empty token throws instead of replying.
                        paramsBuilder.I = offerToken;
                        List paramsList = f2.b_2.p(new x0.d_2(paramsBuilder));
                        ArrayList arrayList2 = new ArrayList(paramsList);
                        if (arrayList2.isEmpty()) {
                            throw new IllegalArgumentException("Details of the products must be provided.");
                        }
                        for (Object productParams : arrayList2) {
                            if ((x0.d_2) productParams == null) {
                                throw new IllegalArgumentException("ProductDetailsParams cannot be null.");
                            }
                        }
                        b0.e flowParams = new b0.e();
                        // True only when the product details JSON carries a non-empty packageName.
                        flowParams.a = !((x0.d_2) arrayList2.get(0)).a.b.optString("packageName").isEmpty();
                        flowParams.b = this.action;
                        if ((!TextUtils.isEmpty(null) || !TextUtils.isEmpty(null)) && !TextUtils.isEmpty(null)) {
                            throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                        }
                        flowParams.c = new y0.g_2(22);
                        flowParams.e = new ArrayList();
                        flowParams.d = com.google.android.gms.internal.play_billing.u_2.j(arrayList2);
                        // Set before launching so the purchase outcome can answer this reply. On a
                        // launch failure it is cleared at once so later purchases are not blocked.
                        billingManager.pendingReply = jsonIdInjector;
                        Activity activity = billingManager.activity;
                        x0.e billingResult = billingManager.billingClient.b(activity, flowParams);
                        a2.c.d(billingResult, "launchBillingFlow(...)");
                        int responseCode = billingResult.a;
                        if (responseCode != 0) {
                            billingManager.pendingReply = null;
                            // Response code 7 means the item is already owned, so the user is
                            // pointed to restore.
                            JSONObject error = BillingManager.errorResponse(responseCode == 7 ? "Ya tienes este plan. Pulsa Restaurar compras." : "No se pudo abrir la compra de Google Play.");
                            a2.c.d(error, "error(...)");
                            jsonIdInjector.b(error);
                        }
                    }
                } else {
                    JSONObject error = BillingManager.errorResponse("Este plan todavía no está disponible en Google Play.");
                    a2.c.d(error, "error(...)");
                    jsonIdInjector.b(error);
                }
                return R1.g_2.c;
        }
    }
}
