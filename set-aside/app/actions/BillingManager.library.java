// Set aside from src/main/java/app/actions/BillingManager.java: the lines of its inlined, obfuscated library code
// (Play Billing x0.*/play_billing, CameraX provider and camera-state internals) that calls to the real
// com.android.billingclient / androidx.camera API replaced there. Not compiled; kept for reference.
import java.util.HashSet;
import java.util.Iterator;
 * and is null when none is open.
public final class BillingManager {
    public final AudioRouteListener bridge;
    public final x0.b_2 billingClient;
    public BillingManager(Activity activity, AudioRouteListener audioRouteListener) {
        this.bridge = audioRouteListener;
        x0.a_2 clientBuilder = new x0.a_2(activity);
        clientBuilder.c = new A0.b_2(16, this);
        clientBuilder.a = new C1.f_2(23);
        clientBuilder.d = true;
        if (clientBuilder.c == null) {
            throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
        }
        if (clientBuilder.a == null) {
            throw new IllegalArgumentException("Pending purchases for one-time products must be supported.");
        }
        clientBuilder.a.getClass();
        // Because c is always set above, one of the listener-taking constructors is used.
        // clientBuilder.a() picks between x0.t_2 and x0.b_2.
        this.billingClient = clientBuilder.c != null ? clientBuilder.a() ? new x0.t_2(clientBuilder.a, activity, clientBuilder.c, clientBuilder) : new x0.b_2(clientBuilder.a, activity, clientBuilder.c, clientBuilder) : clientBuilder.a() ? new x0.t_2(clientBuilder.a, activity, clientBuilder) : new x0.b_2(clientBuilder.a, activity, clientBuilder);
    public static x0.h_2 findOffer(x0.i_2 productDetails, String str) {
        List list = productDetails.h;
        x0.h_2 offer = null;
            int size = list.size();
            int i = 0;
            while (true) {
                if (i >= size) {
                    break;
                }
                Object next = list.get(i);
                i++;
                x0.h_2 candidate = (x0.h_2) next;
                // A candidate must match the requested base plan id, have a null b and exactly one
                // pricing phase. That phase must have period "P1M" and d equal to 1. The first
                // match wins, and the result is null when there is no list or no match.
                if (a2.c.a(candidate.a, str) && candidate.b == null && ((ArrayList) candidate.d.G).size() == 1) {
                    ArrayList pricingPhases = (ArrayList) candidate.d.G;
                    a2.c.d(pricingPhases, "getPricingPhaseList(...)");
                    if (a2.c.a(((x0.g_2) S1.d_2.L(pricingPhases)).c, "P1M")) {
                        a2.c.d(pricingPhases, "getPricingPhaseList(...)");
                        if (((x0.g_2) S1.d_2.L(pricingPhases)).d == 1) {
                            offer = candidate;
                            break;
                        }
                    } else {
                        continue;
        ArrayList arrayList = new ArrayList();
        // purchaseState 4 marks a pending purchase
        for (Object obj : list) {
            // Pending purchases (state 4) are left out of "purchases" but set "pending" to true. A
            // missing purchaseState counts as 1, which is not pending.
            if (((x0.j_2) obj).c.optInt("purchaseState", 1) != 4) {
                arrayList.add(obj);
            }
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            JSONObject jSONObject = ((x0.j_2) it.next()).c;
            JSONObject put = new JSONObject().put("provider", "google");
            // The reference prefers "token" and falls back to "purchaseToken", giving "" when both
            // are absent.
            jSONArray.put(put.put("reference", jSONObject.optString("token", jSONObject.optString("purchaseToken"))));
        }
        JSONObject put2 = new JSONObject().put("ok", true).put("purchases", jSONArray);
        Iterator it2 = list.iterator();
        while (it2.hasNext()) {
            if (((x0.j_2) it2.next()).c.optInt("purchaseState", 1) == 4) {
                break;
        JSONObject result = put2.put("pending", pending);
        a2.c.d(result, "put(...)");
        return result;
    public final void queryProducts(List list, Z1.l_2 callback) {
            callback.b(null);
        if (!list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String productId = (String) it.next();
                // Ids are 1 to 148 characters: a lowercase letter or digit, then lowercase
                // letters, digits, dots or underscores. One bad id rejects the whole list.
                Pattern compile = Pattern.compile("[a-z0-9][a-z0-9._]{0,147}");
                a2.c.d(compile, "compile(...)");
                a2.c.e(productId, "input");
                if (!compile.matcher(productId).matches()) {
                    callback.b(null);
                    return;
                }
        Iterable distinctIds = S1.d_2.K(list);
        ArrayList arrayList = new ArrayList(S1.f_2.J(distinctIds));
        for (Object obj : distinctIds) {
            String str = (String) obj;
            P0.i_2 productBuilder = new P0.i_2();
            productBuilder.G = str;
            if (str == null) {
                throw new IllegalArgumentException("Product id must be provided.");
            }
            arrayList.add(new x0.k_2(productBuilder));
        }
        N1.c paramsBuilder = new N1.c();
        if (arrayList.isEmpty()) {
            throw new IllegalArgumentException("Product list cannot be empty.");
        }
        HashSet hashSet = new HashSet();
        for (Object obj2 : arrayList) {
            ((x0.k_2) obj2).getClass();
            // Every product is queried as "subs", so the same-type check below always passes.
            hashSet.add("subs");
        }
        if (hashSet.size() > 1) {
            throw new IllegalArgumentException("All products should be of the same product type.");
        }
        paramsBuilder.G = com.google.android.gms.internal.play_billing.u_2.j(arrayList);
        if (paramsBuilder.G == null) {
            throw new IllegalArgumentException("Product list must be set to a non empty list.");
        this.billingClient.c(new R0.g_2(paramsBuilder, (byte) 0), new E.b_2(this, 12, callback));
