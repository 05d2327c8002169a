package app.actions;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import app.task.TaskRunner;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One billing client per activity. pendingReply holds the reply of the single open purchase flow
 * and is null when none is open. listeners wait for the connection that inProgress says is being
 * made; each gets true or false for a ready client.
 */
public final class BillingManager implements BillingClientStateListener {
    public final Activity activity;
    public final MainActivityCallback bridge;
    public final ArrayList listeners;
    public JsonIdInjector pendingReply;
    public boolean inProgress;
    public final BillingClient billingClient;

    public BillingManager(Activity activity, MainActivityCallback bridge) {
        this.activity = activity;
        this.bridge = bridge;
        this.listeners = new ArrayList();
        // Purchase outcomes are handled on the UI thread by TaskRunner kind 13. Pending purchases
        // of one-time products must be accepted for the client to build.
        this.billingClient = BillingClient.newBuilder(activity)
                .setListener((result, purchases) -> activity.runOnUiThread(new TaskRunner(result, this, purchases)))
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    /**
     * The connection asked for by TaskRunner kind 14 is set up (or refused): every waiting request
     * learns whether the client is ready. Without a store the answer is BILLING_UNAVAILABLE (3),
     * which counts as not ready.
     */
    @Override
    public final void onBillingSetupFinished(BillingResult result) {
        boolean ready = result.getResponseCode() == BillingClient.BillingResponseCode.OK && this.billingClient.isReady();
        this.activity.runOnUiThread(() -> {
            this.inProgress = false;
            ArrayList waiting = new ArrayList(this.listeners);
            this.listeners.clear();
            for (Object listener : waiting) {
                ((Function1) listener).invoke(ready);
            }
        });
    }

    /** A lost connection is made again by the next request. */
    @Override
    public final void onBillingServiceDisconnected() {
        this.activity.runOnUiThread(() -> {
            this.inProgress = false;
            ArrayList waiting = new ArrayList(this.listeners);
            this.listeners.clear();
            for (Object listener : waiting) {
                ((Function1) listener).invoke(false);
            }
        });
    }

    public static JSONObject errorResponse(String str) {
        try {
            return new JSONObject().put("ok", false).put("msg", str);
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged rather than wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // Picks the monthly base plan offer with a single pricing phase billed once per period
    public static ProductDetails.SubscriptionOfferDetails findOffer(ProductDetails productDetails, String str) {
        List<ProductDetails.SubscriptionOfferDetails> list = productDetails.getSubscriptionOfferDetails();
        ProductDetails.SubscriptionOfferDetails offer = null;
        if (list != null) {
            for (ProductDetails.SubscriptionOfferDetails candidate : list) {
                // A candidate must match the requested base plan id, be the base plan itself (no
                // offer id) and have exactly one pricing phase. That phase must have period "P1M"
                // and recur without end (recurrence mode 1). The first match wins, and the result
                // is null when there is no list or no match.
                List<ProductDetails.PricingPhase> pricingPhases = candidate.getPricingPhases().getPricingPhaseList();
                if (str.equals(candidate.getBasePlanId()) && candidate.getOfferId() == null && pricingPhases.size() == 1) {
                    ProductDetails.PricingPhase phase = pricingPhases.get(0);
                    if ("P1M".equals(phase.getBillingPeriod()) && phase.getRecurrenceMode() == 1) {
                        offer = candidate;
                        break;
                    }
                }
            }
        }
        return offer;
    }

    public static JSONObject purchasesResponse(List list) throws JSONException {
        JSONArray jSONArray = new JSONArray();
        boolean pending = false;
        for (Object obj : list) {
            Purchase purchase = (Purchase) obj;
            // Pending purchases are left out of "purchases" but set "pending" to true.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                pending = true;
                continue;
            }
            // The reference is the purchase token ("" when the purchase carries none).
            jSONArray.put(new JSONObject().put("provider", "google").put("reference", purchase.getPurchaseToken()));
        }
        return new JSONObject().put("ok", true).put("purchases", jSONArray).put("pending", pending);
    }

    public final void queryProducts(List list, Function1 callback) {
        // An empty list or one with more than 30 ids answers null without querying.
        if (list.isEmpty() || list.size() > 30) {
            callback.invoke(null);
            return;
        }
        // Ids are 1 to 148 characters: a lowercase letter or digit, then lowercase letters,
        // digits, dots or underscores. One bad id rejects the whole list.
        Pattern pattern = Pattern.compile("[a-z0-9][a-z0-9._]{0,147}");
        for (Object id : list) {
            String productId = (String) id;
            if (productId == null || !pattern.matcher(productId).matches()) {
                callback.invoke(null);
                return;
            }
        }
        // Every product is queried once, as a subscription.
        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (Object id : new LinkedHashSet<Object>(list)) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId((String) id)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        // Only an OK answer hands over the details; any failure answers null, on the UI thread.
        this.billingClient.queryProductDetailsAsync(params, (result, details) -> this.activity.runOnUiThread(
                () -> callback.invoke(result.getResponseCode() == BillingClient.BillingResponseCode.OK ? details : null)));
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
