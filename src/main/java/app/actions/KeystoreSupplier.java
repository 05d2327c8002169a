/*
 * A Function0 whose kind picks one of three checks or lookups. 0 reports whether a non-blank
 * ringing id matches the stored native alert id. 1 reports whether Google Play services
 * availability is SUCCESS. Any other kind returns the AES session key from the Android Keystore,
 * creating it under a fixed alias on first use. Every Throwable, checked or not, leaves invoke
 * through sneakyThrow.
 */
package app.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.google.android.gms.common.ConnectionResult;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import java.security.Key;
import java.security.KeyStore;
import java.util.Objects;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class KeystoreSupplier implements Function0<Object> {
   public final int kind;
   public final Context context;

   public KeystoreSupplier(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final Object invoke() {
      try {
         switch (this.kind) {
            case 0:
               Context appContext = this.context.getApplicationContext();
               SharedPreferences prefs = appContext.getSharedPreferences("vobix_calls", Context.MODE_PRIVATE);
               String id = prefs.getString("ringing", "");
               // getString can hand back null, so the id is made non-null before isBlank sees it.
               if (id == null) id = "";
               String nativeId = prefs.getString("native_alert", "");
               // A blank ringing id always gives false, even when the native alert id is blank too
               // (both "" yields false).
               return !StringsKt.isBlank(id) && Objects.equals(nativeId, id);
            case 1:
               // CallNotifier.readStatus gives -1 when the check throws.
               int status = CallNotifier.readStatus(context);

               // Only SUCCESS counts as available; a thrown check leaves -1.
               return status == ConnectionResult.SUCCESS;
            default:
               KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
               // load(null) initialises the keystore provider without an input stream, which it
               // needs before getKey.
               keyStore.load(null);
               Key key = keyStore.getKey("vobix-persistent-session-v1", null);
               // An entry under the alias that is not a SecretKey is treated as absent, and a new
               // key is generated under the same alias.
               SecretKey existing = key instanceof SecretKey ? (SecretKey)key : null;
               if (existing == null) {
                  // Prefer a StrongBox-backed key and fall back to a regular one.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && this.context.getPackageManager().hasSystemFeature("android.hardware.strongbox_keystore")) {
                     // Any failure of the StrongBox attempt is swallowed, so control falls through
                     // to the non-StrongBox generation below.
                     try {
                        return generate(true);
                     } catch (Throwable ignored) {
                     }
                  }

                  return generate(false);
               }

               return existing;
         }
      } catch (Throwable error) {
         // sneakyThrow never returns; the throw only satisfies the compiler's flow analysis.
         throw sneakyThrow(error);
      }
   }

   // A new AES-256 key for AES/GCM under the session alias, in StrongBox when asked.
   private static SecretKey generate(boolean strongBox) throws Exception {
      // GCM mode needs NoPadding, and the key serves both encryption and decryption.
      KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder("vobix-persistent-session-v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
              .setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256);
      if (strongBox) {
         PlatformCompat.enableStrongBox(spec);
      }
      KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
      // Generating with an AndroidKeyStore spec stores the key under its alias, so the next invoke
      // finds it through getKey instead of creating another.
      generator.init(spec.build());
      return generator.generateKey();
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Erasure makes this cast unchecked, so the original Throwable propagates unchanged.
      throw (T)thrown;
   }
}
