/*
 * Links the device to a remote service and later checks that link, storing the issued token only
 * after sealing it. redeemCode validates the input, posts it, validates the reply, encrypts the
 * token with an AES-GCM key in the Android keystore and saves it. checkStoredAccess opens that
 * record and queries the status endpoint with the token. unlink and redeemCode share the static
 * linkGeneration counter under the class lock, so a link that finishes late cannot overwrite a
 * newer one.
 */
package app.guard;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;

import com.jalnobex.app.ServiceActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ServiceAccessStore {
    /**
     * Bumped by each unlink and at the start of each redeem, under the class lock. A redeem saves
     * its token only if the counter still equals the value it took.
     */
    public static long linkGeneration;
    public final SharedPreferences prefs;

    public ServiceAccessStore(ServiceActivity serviceActivity) {
        this.prefs = serviceActivity.getApplicationContext().getSharedPreferences("genesis-service-access", 0);
    }

    /**
     * Synchronized so two callers cannot both find the alias missing and generate a key each.
     * Purpose 3 combines encrypt and decrypt; the key is 256-bit AES for GCM without padding.
     */
    public static synchronized SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore keyStore;
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("genesis-service-token-v1")) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder("genesis-service-token-v1", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
            keyGenerator.generateKey();
        }
        return (SecretKey) keyStore.getKey("genesis-service-token-v1", null);
    }

    public static JSONObject sendRequest(String endpoint, JSONObject payload, String authToken) throws Exception {
        // The service host. A run points it at this machine with the system property
        // "genesis.service.base" (the stand-in in stubs/ always refuses). Only HTTPS is taken: an
        // http:// base fails at the cast.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(System.getProperty("genesis.service.base", "https://admin.service.example").concat(endpoint)).openConnection();
        // Redirects are not followed, so any 3xx reply ends in the generic failure below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "application/json");
        if (authToken != null) {
            connection.setRequestProperty("Authorization", "Bearer ".concat(authToken));
        }
        try {
            // With no payload the connection keeps its default GET and sends no body. With one,
            // the body length is fixed up front from the UTF-8 bytes.
            if (payload != null) {
                byte[] payloadBytes = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payloadBytes.length);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(payloadBytes);
                }
            }
            int status = connection.getResponseCode();
            if (status == 401) {
                throw new Exception("C\u00f3digo o acceso no v\u00e1lido, vencido o cancelado. Consulta con el administrador.");
            }
            if (status == 429) {
                throw new Exception("Demasiados intentos. Espera unos minutos.");
            }
            // Only a 200 whose content type starts with application/json goes on to be read; 401
            // and 429 have already received their own messages.
            if (status != 200 || connection.getContentType() == null || !connection.getContentType().startsWith("application/json")) {
                throw new Exception("No se pudo verificar el acceso. Int\u00e9ntalo m\u00e1s tarde.");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = stream.read(buffer)) != -1) {
                    // The check runs before each write, so a body of exactly 4096 bytes is
                    // accepted: four 1024-byte reads pass, and a fifth read of even 1 byte throws.
                    if (output.size() + bytesRead > 4096) {
                        throw new Exception("Respuesta demasiado grande.");
                    }
                    output.write(buffer, 0, bytesRead);
                }
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Rejects the access object unless status and plan come from the fixed sets, serverTime is
     * positive and automaticBilling is false. The org.json getters also throw when a key is
     * missing. An active access whose non-null expiresAt is at or before serverTime is refused;
     * expired and cancelled ones pass.
     */
    public static void validateAccess(JSONObject payload) throws Exception {
        String status = payload.getString("status");
        String plan = payload.getString("plan");
        if (!status.matches("active|expired|cancelled") || !plan.matches("basic|premium") || payload.getLong("serverTime") <= 0L || payload.getBoolean("automaticBilling")) {
            throw new Exception("Respuesta de acceso no v\u00e1lida.");
        }
        if (!payload.isNull("expiresAt") && payload.getLong("expiresAt") <= payload.getLong("serverTime") && "active".equals(status)) {
            throw new Exception("Actualiza el estado antes de continuar.");
        }
    }

    public void unlink() throws Exception {
        synchronized (ServiceAccessStore.class) {
            // Bumping first makes any redeem already in flight fail its final check, even if this
            // commit then fails.
            linkGeneration += 1L;
            if (!this.prefs.edit().clear().commit()) {
                throw new Exception("No se pudo quitar el v\u00ednculo.");
            }
        }
    }

    public JSONObject redeemCode(String rawPhone, String linkCode) throws Exception {
        // Only spaces, parentheses and hyphens are stripped, so "+12 (345) 678" becomes
        // "+12345678", which fits the 7 to 15 digit pattern.
        String normalizedPhone = rawPhone.replaceAll("[ ()-]", "");
        if (!normalizedPhone.matches("\\+[1-9][0-9]{6,14}") || !linkCode.matches("[A-Za-z0-9_-]{43}")) {
            throw new Exception("Revisa el n\u00famero con prefijo y el c\u00f3digo completo.");
        }
        long snapshot;
        synchronized (ServiceAccessStore.class) {
            // Taken before the network call; an unlink or another redeem in the meantime changes
            // the counter.
            snapshot = ++linkGeneration;
        }
        JSONObject requestPayload = new JSONObject().put("phone", normalizedPhone).put("code", linkCode);
        JSONObject response = sendRequest("/api/service/redeem", requestPayload, null);
        JSONObject access = response.getJSONObject("service");
        validateAccess(access);
        String accessToken = response.getString("token");
        if (!accessToken.matches("[A-Za-z0-9_-]{43}")) {
            throw new Exception("Respuesta de acceso no v\u00e1lida.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(1, getOrCreateKey());
        cipher.updateAAD("https://admin.service.example/client-token/v1".getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(accessToken.getBytes(StandardCharsets.UTF_8));
        if (iv.length != 12) {
            throw new Exception("No se pudo proteger el acceso.");
        }
        // Stored record: version byte 1, 12-byte IV, then the ciphertext
        byte[] sealed = new byte[encrypted.length + 13];
        // A 43-character token gives 59 bytes of ciphertext including the 16-byte tag, so the
        // record is 72 bytes, or 96 Base64 characters.
        sealed[0] = 1;
        System.arraycopy(iv, 0, sealed, 1, 12);
        System.arraycopy(encrypted, 0, sealed, 13, encrypted.length);
        synchronized (ServiceAccessStore.class) {
            // The check and the write share the lock that unlink takes, so the counter cannot
            // change between them.
            if (linkGeneration != snapshot) {
                throw new Exception("La vinculaci\u00f3n cambi\u00f3. Solicita un nuevo c\u00f3digo si hace falta.");
            }
            if (!this.prefs.edit().putString("token", Base64.getEncoder().encodeToString(sealed)).commit()) {
                throw new Exception("No se pudo guardar el acceso. Solicita un nuevo c\u00f3digo.");
            }
        }
        return access;
    }

    public JSONObject checkStoredAccess() throws Exception {
        String encodedRecord = this.prefs.getString("token", "");
        // Longer records are refused before decoding; a normal one is 96 characters.
        if (encodedRecord.length() > 256) {
            throw new Exception("Vuelve a vincular este tel\u00e9fono.");
        }
        byte[] sealed = Base64.getDecoder().decode(encodedRecord);
        // 29 bytes is the smallest possible record: the version byte, the 12-byte IV and a 16-byte
        // GCM tag with no ciphertext.
        if (sealed.length < 29 || sealed[0] != 1) {
            throw new Exception("Vuelve a vincular este tel\u00e9fono.");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Decrypt mode with the stored IV and a 128-bit tag. The associated data must equal the
        // string used when sealing, or doFinal throws.
        cipher.init(2, getOrCreateKey(), new GCMParameterSpec(128, Arrays.copyOfRange(sealed, 1, 13)));
        cipher.updateAAD("https://admin.service.example/client-token/v1".getBytes(StandardCharsets.UTF_8));
        String accessToken = new String(cipher.doFinal(Arrays.copyOfRange(sealed, 13, sealed.length)), StandardCharsets.UTF_8);
        if (!accessToken.matches("[A-Za-z0-9_-]{43}")) {
            throw new Exception("Vuelve a vincular este tel\u00e9fono.");
        }
        JSONObject response = sendRequest("/api/service/status", null, accessToken);
        validateAccess(response);
        return response;
    }
}
