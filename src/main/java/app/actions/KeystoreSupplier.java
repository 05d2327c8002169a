package app.actions;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.common.PlayServicesChecker;
import app.common.PlayServicesInfo;
import app.crypto.SessionKeyGenerator;
import app.strings.JsonUtils;

import java.security.Key;
import java.security.KeyStore;
import java.util.Objects;

import javax.crypto.SecretKey;

/**
 * kind 0 checks the native alert, 1 checks Play Services, and any other kind loads or creates the
 * keystore key. Checked exceptions are rethrown unchanged.
 */
public final class KeystoreSupplier implements app.functions.Runnable {
   public final int kind;
   public final Context context;

   public KeystoreSupplier(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final Object invoke() {
      try {
         boolean found = false;

         switch (this.kind) {
            case 0:
               Context appContext = this.context.getApplicationContext();
               SharedPreferences prefs = appContext.getSharedPreferences("vobix_calls", 0);
               String id = prefs.getString("ringing", "");
               if (id == null) id = "";
               String nativeId = prefs.getString("native_alert", "");
               // True only when a non-blank ringing id equals native_alert.
               return (!JsonUtils.isBlank(id) && Objects.equals(nativeId, id)) ? true : found;
            case 1:
               Context ctx = this.context;
               int status = -1;

               try {
                  status = PlayServicesChecker.instance.checkAvailability(ctx, PlayServicesInfo.requiredVersion);
               } catch (RuntimeException ignored) {
               }

               // Only status 0 counts as available; a thrown check leaves -1.
               return status == 0;
            default:
               KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
               // AndroidKeyStore must be loaded, with null, before any entry is read.
               ks.load(null);
               Key key = ks.getKey("vobix-persistent-session-v1", null);
               // An entry that is not a SecretKey is treated as missing, and a new key is
               // generated.
               SecretKey existing = key instanceof SecretKey ? (SecretKey)key : null;
               if (existing == null) {
                  // Prefer a StrongBox-backed key and fall back to a regular one.
                  if (Build.VERSION.SDK_INT >= 28 && this.context.getPackageManager().hasSystemFeature("android.hardware.strongbox_keystore")) {
                     try {
                        return SessionKeyGenerator.generate(true);
                     } catch (Throwable ignored) {
                     }
                  }

                  return SessionKeyGenerator.generate(false);
               }

               return existing;
         }
      } catch (Throwable error) {
         throw sneakyThrow(error);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
