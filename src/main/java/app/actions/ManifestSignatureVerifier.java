package app.actions;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the release manifest's "manifestSignature": an ECDSA P-256 / SHA-256 signature, in
 * Base64, over the manifest without that field, written with its keys sorted and no spaces. The
 * public key is the app's setting "manifest_key" in app_updates: the Base64 of its X.509 form.
 */
public final class ManifestSignatureVerifier {
    private ManifestSignatureVerifier() {
    }

    public static boolean verify(Context context, JSONObject manifest) {
        String key = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE).getString("manifest_key", "");
        // Without a key nothing can be trusted.
        if (key == null || key.isEmpty()) {
            return false;
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            JSONObject signed = new JSONObject(manifest.toString());
            signed.remove("manifestSignature");
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            verifier.update(canonical(signed).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(manifest.getString("manifestSignature"), Base64.DEFAULT));
        } catch (Exception invalid) {
            // A malformed key or signature counts as a mismatch.
            return false;
        }
    }

    /** The JSON text with every object's keys in sorted order. */
    public static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String name : keys) {
                if (out.length() > 1) out.append(',');
                out.append(JSONObject.quote(name)).append(':').append(canonical(object.get(name)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) out.append(',');
                out.append(canonical(array.get(i)));
            }
            return out.append(']').toString();
        }
        if (value instanceof String) {
            return JSONObject.quote((String) value);
        }
        return String.valueOf(value);
    }
}
