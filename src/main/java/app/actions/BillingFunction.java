/*
 * Two callbacks share this class, and kind picks between them. Kind 0 receives an input stream and
 * copies it into the stored file output, capped by UpdateManager.copyLimited at the release's
 * declared byte count. Kind 1 receives a list of Play ProductDetails, or null, and answers the
 * stored JsonIdInjector with a JSON catalog built from the requested products. For each request it
 * takes the matching product, the offer for its base plan and that offer's first pricing phase.
 * Any throwable, including checked JSON exceptions, leaves invoke unwrapped through rethrow.
 */
package app.actions;

import com.android.billingclient.api.ProductDetails;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class BillingFunction implements Function1 {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Catalog mode: requestedProducts is a JSON array of objects with a productId and an optional
     * basePlanId.
     */
    public BillingFunction(JsonIdInjector jsonIdInjector, BillingManager billingManager, JSONArray requestedProducts) {
        this.kind = 1;
        this.target = jsonIdInjector;
        this.payload = requestedProducts;
    }

    /**
     * Download mode: the stream handed to invoke is written into output.
     */
    public BillingFunction(FileOutputStream output, AppUpdateRelease release) {
        this.kind = 0;
        this.target = output;
        this.payload = release;
    }

    @Override
    public final Object invoke(Object value) {
        try {
            switch (this.kind) {
                case 0:
                    {
                        InputStream stream = (InputStream) value;
                        Intrinsics.checkNotNullParameter(stream, "input");
                        AppUpdateRelease release = (AppUpdateRelease) this.payload;
                        UpdateManager.copyLimited(stream, (FileOutputStream) this.target, release.bytes);
                        return Unit.INSTANCE;
                    }
                default:
                    {
                        List list = (List) value;
                        JsonIdInjector jsonIdInjector = (JsonIdInjector) this.target;
                        // A null list is answered with an error object rather than an empty
                        // product array.
                        if (list == null) {
                            JSONObject error = BillingManager.errorResponse("No se pudo cargar el catálogo de Google Play.");
                            Intrinsics.checkNotNullExpressionValue(error, "error(...)");
                            jsonIdInjector.invoke(error);
                            return Unit.INSTANCE;
                        }
                        JSONArray products = new JSONArray();
                        JSONArray requestedProducts = (JSONArray) this.payload;
                        int length = requestedProducts.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject requested = requestedProducts.optJSONObject(i);
                            // Entries that are not JSON objects are skipped and leave no
                            // placeholder.
                            if (requested != null) {
                                Iterator iterator = list.iterator();
                                Object candidate;
                                // Linear search for the first product whose id equals the
                                // requested productId. A missing productId reads as the empty
                                // string, and candidate ends up null when nothing matches.
                                do {
                                    if (!iterator.hasNext()) {
                                        candidate = null;
                                        break;
                                    }
                                    candidate = iterator.next();
                                } while (!Intrinsics.areEqual(((ProductDetails) candidate).getProductId(), requested.optString("productId")));
                                ProductDetails productDetails = (ProductDetails) candidate;
                                if (productDetails != null) {
                                    // Without a basePlanId the monthly plan is looked up; a
                                    // product with no such offer is left out of the response.
                                    String basePlanId = requested.optString("basePlanId", "monthly");
                                    Intrinsics.checkNotNullExpressionValue(basePlanId, "optString(...)");
                                    ProductDetails.SubscriptionOfferDetails offer = BillingManager.findOffer(productDetails, basePlanId);
                                    if (offer == null) {
                                        continue;
                                    }
                                    List phases = offer.getPricingPhases().getPricingPhaseList();
                                    Intrinsics.checkNotNullExpressionValue(phases, "getPricingPhaseList(...)");
                                    // Only the first pricing phase supplies the price, period and
                                    // currency.
                                    ProductDetails.PricingPhase phase = (ProductDetails.PricingPhase) CollectionsKt.first(phases);
                                    products.put(new JSONObject().put("productId", productDetails.getProductId())
                                            .put("displayPrice", phase.getFormattedPrice())
                                            .put("period", phase.getBillingPeriod())
                                            .put("currency", phase.getPriceCurrencyCode()));
                                }
                            }
                        }
                        // Example: requests for a and b, with only a in the list, give products
                        // with one entry for a; a duplicated request gives duplicated entries.
                        JSONObject put = new JSONObject().put("ok", true).put("products", products);
                        Intrinsics.checkNotNullExpressionValue(put, "put(...)");
                        jsonIdInjector.invoke(put);
                        return Unit.INSTANCE;
                    }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked JSON exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
