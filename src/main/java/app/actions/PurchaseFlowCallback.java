/*
 * Carries out a page's billing requests once the billing client answers. Each request is answered
 * through its JsonIdInjector reply, either with an error object or by handing the work on. The
 * same class serves two steps, chosen by mode. Mode 0 is a connection listener: it gets the
 * client's readiness and dispatches the action "products", "restore" or "purchase". Mode 1
 * receives the product details that a purchase asked for and opens the store's purchase sheet. A
 * purchase therefore runs mode 0, then BillingManager.queryProducts, then mode 1, and both steps
 * treat BillingManager.pendingReply as the marker that allows one open purchase flow at a time.
 */
package app.actions;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryPurchasesParams;

import app.task.TaskRunner;
import core.range.IntProgressionIterator;
import core.range.IntRange;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PurchaseFlowCallback implements Function1<Object, Object> {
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
    public final Object invoke(Object p0) {
        switch (this.mode) {
            case 0:
                // Mode 0 is handed the readiness flag that BillingManager passes to every waiting
                // listener when setup finishes or the connection drops.
                boolean ready = ((Boolean) p0).booleanValue();
                final JsonIdInjector reply = this.reply;
                final BillingManager manager = this.manager;
                if (!ready) {
                    JSONObject error = BillingManager.errorResponse("Google Play no está disponible. Comprueba tu conexión y tu cuenta de la tienda.");
                    Intrinsics.checkNotNullExpressionValue(error, "error(...)");
                    reply.invoke(error);
                } else {
                    String str = this.action;
                    if (str != null) {
                        int hashCode = str.hashCode();
                        final JSONObject params = this.params;
                        // Each hash branch is confirmed with equals, so only the exact texts
                        // "products", "restore" and "purchase" start any work.
                        if (hashCode != -1003761308) {
                            if (hashCode != 1097519758) {
                                if (hashCode == 1743324417 && str.equals("purchase")) {
                                    String accountId = params.optString("accountId");
                                    Intrinsics.checkNotNull(accountId);
                                    // The account id must be exactly 64 lowercase hex characters,
                                    // so an uppercase id or one of 63 characters is refused. A
                                    // request made while another purchase flow holds pendingReply
                                    // is refused too.
                                    if (!Pattern.compile("[a-f0-9]{64}").matcher(accountId).matches() || manager.pendingReply != null) {
                                        JSONObject error = BillingManager.errorResponse("Hay una compra en curso o falta vincular tu cuenta.");
                                        Intrinsics.checkNotNullExpressionValue(error, "error(...)");
                                        reply.invoke(error);
                                    } else {
                                        // A missing productId becomes "", which fails the id
                                        // pattern in queryProducts. Mode 1 then receives null and
                                        // answers that the plan is not available.
                                        manager.queryProducts(Collections.singletonList(params.optString("productId")), new PurchaseFlowCallback(reply, manager, accountId, params, 1));
                                    }
                                }
                            } else if (str.equals("restore")) {
                                // Subscriptions only; the answer is handled on the UI thread by
                                // TaskRunner kind 15.
                                manager.billingClient.queryPurchasesAsync(
                                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                                        (result, purchases) -> manager.activity.runOnUiThread(new TaskRunner(reply, result, manager, purchases)));
                            }
                        } else if (str.equals("products")) {
                            JSONArray products = params.optJSONArray("products");
                            // A missing or non-array "products" value becomes an empty array. Its
                            // empty id list is answered at once with null by queryProducts.
                            if (products == null) {
                                products = new JSONArray();
                            }
                            JSONArray jSONArray = products;
                            int length = products.length();
                            IntRange indices = length <= Integer.MIN_VALUE ? IntRange.EMPTY : new IntRange(0, length - 1, 1);
                            ArrayList productIds = new ArrayList(Math.max(length, 0));
                            Iterator it = indices.iterator();
                            // Walks the indices 0 to length - 1 by advancing the range iterator's
                            // fields directly. The last index clears hasNextValue, and any other
                            // index moves nextValue on by the step.
                            while (((IntProgressionIterator) it).hasNextValue) {
                                IntProgressionIterator indexIterator = (IntProgressionIterator) it;
                                int index = indexIterator.nextValue;
                                if (index == indexIterator.finalElement) {
                                    if (!indexIterator.hasNextValue) {
                                        throw new NoSuchElementException();
                                    }
                                    indexIterator.hasNextValue = false;
                                } else {
                                    indexIterator.nextValue = indexIterator.step + index;
                                }
                                JSONObject product = jSONArray.optJSONObject(index);
                                String productId = product != null ? product.optString("productId") : null;
                                // optString already yields "" for a missing key, so this only
                                // catches entries that are not objects. Those entries stay in the
                                // list as "", keeping ids aligned with the request's entries, and
                                // a single "" makes queryProducts answer null for the whole
                                // request. For [{"productId":"pro"}, 5] the ids are ["pro", ""].
                                if (productId == null) {
                                    productId = "";
                                }
                                productIds.add(productId);
                            }
                            // BillingFunction gets the original array along with the answer, to
                            // build the reply.
                            manager.queryProducts(productIds, new BillingFunction(reply, manager, jSONArray));
                        }
                    }
                }
                return Unit.INSTANCE;
            default:
                List list = (List) p0;
                // Only the first product is used, since the purchase asked for a single id. A null
                // or empty answer leads to the not-available error below.
                ProductDetails productDetails = list != null && !list.isEmpty() ? (ProductDetails) list.get(0) : null;
                BillingManager billingManager = this.manager;
                JSONObject jSONObject = this.params;
                // Without a basePlanId in the request, the base plan "monthly" is sought.
                ProductDetails.SubscriptionOfferDetails findOffer = productDetails != null ? BillingManager.findOffer(productDetails, jSONObject.optString("basePlanId", "monthly")) : null;
                final JsonIdInjector jsonIdInjector = this.reply;
                if (productDetails != null && findOffer != null) {
                    // Checked again because the product query ran asynchronously, and another
                    // purchase may have opened in the meantime.
                    if (billingManager.pendingReply != null) {
                        JSONObject error = BillingManager.errorResponse("Ya hay una compra en curso.");
                        Intrinsics.checkNotNullExpressionValue(error, "error(...)");
                        jsonIdInjector.invoke(error);
                    } else {
                        String offerToken = findOffer.getOfferToken();
                        if (TextUtils.isEmpty(offerToken)) {
                            throw new IllegalArgumentException("offerToken can not be empty");
                        }
                        // The purchase is tied to the page's account by the obfuscated account id
                        // (the action slot of this mode carries accountId).
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(Collections.singletonList(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .setOfferToken(offerToken)
                                                .build()))
                                .setObfuscatedAccountId(this.action)
                                .build();
                        // Set before launching, so the flow counts as open while the sheet is
                        // shown. On success it stays set after this method returns.
                        billingManager.pendingReply = jsonIdInjector;
                        Activity activity = billingManager.activity;
                        BillingResult billingResult = billingManager.billingClient.launchBillingFlow(activity, flowParams);
                        Intrinsics.checkNotNullExpressionValue(billingResult, "launchBillingFlow(...)");
                        int responseCode = billingResult.getResponseCode();
                        // Any response code other than OK (0) means no flow opened, so the marker
                        // is released and the page is told at once.
                        if (responseCode != 0) {
                            billingManager.pendingReply = null;
                            // Code 7 is the billing library's ITEM_ALREADY_OWNED, so the page is
                            // pointed to restoring purchases instead. Other codes get a generic
                            // failure.
                            JSONObject error = BillingManager.errorResponse(responseCode == 7 ? "Ya tienes este plan. Pulsa Restaurar compras." : "No se pudo abrir la compra de Google Play.");
                            Intrinsics.checkNotNullExpressionValue(error, "error(...)");
                            jsonIdInjector.invoke(error);
                        }
                    }
                } else {
                    JSONObject error = BillingManager.errorResponse("Este plan todavía no está disponible en Google Play.");
                    Intrinsics.checkNotNullExpressionValue(error, "error(...)");
                    jsonIdInjector.invoke(error);
                }
                return Unit.INSTANCE;
        }
    }
}
