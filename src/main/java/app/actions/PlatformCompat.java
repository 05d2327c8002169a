/*
 * Static wrappers around platform builders: creating a PrecomputedText params builder from a
 * paint, building it, and requesting StrongBox backing for a keystore key spec.
 */
package app.actions;

import android.security.keystore.KeyGenParameterSpec;
import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class PlatformCompat {
    public static PrecomputedText.Params.Builder newTextParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static void enableStrongBox(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }

    public static void buildTextParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }
}
