// Set aside from src/main/java/app/actions/PurchaseFlowCallback.java: the lines of its inlined, obfuscated library code
// (Play Billing x0.*/play_billing, CameraX provider and camera-state internals) that calls to the real
// com.android.billingclient / androidx.camera API replaced there. Not compiled; kept for reference.
import android.os.Handler;
import android.os.Looper;
public final class PurchaseFlowCallback implements Z1.l_2 {
    public final Object b(Object p0) {
                    a2.c.d(error, "error(...)");
                    reply.b(error);
                                    a2.c.b(accountId);
                                        a2.c.d(error, "error(...)");
                                        reply.b(error);
                                        manager.queryProducts(f2.b_2.p(params.optString("productId")), new PurchaseFlowCallback(reply, manager, accountId, params, 1));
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
                            b2.a_2 indices = length <= Integer.MIN_VALUE ? b2.c.d : new b2.c(0, length - 1, 1);
                            ArrayList productIds = new ArrayList(S1.f_2.J(indices));
                            while (((b2.b_2) it).c) {
                                b2.b_2 indexIterator = (b2.b_2) it;
                                int index = indexIterator.d;
                                if (index == indexIterator.b) {
                                    if (!indexIterator.c) {
                                    indexIterator.c = false;
                                    indexIterator.d = indexIterator.a + index;
                return R1.g_2.c;
                x0.i_2 productDetails = list != null ? (x0.i_2) S1.d_2.M(list) : null;
                x0.h_2 findOffer = productDetails != null ? BillingManager.findOffer(productDetails, jSONObject.optString("basePlanId", "monthly")) : null;
                        a2.c.d(error, "error(...)");
                        jsonIdInjector.b(error);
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
                        x0.e billingResult = billingManager.billingClient.b(activity, flowParams);
                        a2.c.d(billingResult, "launchBillingFlow(...)");
                        int responseCode = billingResult.a;
                            a2.c.d(error, "error(...)");
                            jsonIdInjector.b(error);
                    a2.c.d(error, "error(...)");
                    jsonIdInjector.b(error);
                return R1.g_2.c;
