/*
 * Decrypts one sealed block-list entry. The Base64 text is decoded and its version byte and nonce
 * are read. AES-GCM with the keystore key from AmountCheck then recovers the phone number, bound
 * to the entry id as associated data, and the number is normalized.
 */
package app.guard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Reads the encrypted copies of the personal block list. The library code once merged into this
 * class lives in set-aside/app/guard/ServiceAdapter.library.java.
 */
public class ServiceAdapter {
    public final int kind;

    public ServiceAdapter(int kind) {
        this.kind = kind;
    }

    public String decryptBlockedNumber(String id, String sealed) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Input longer than 256 characters is refused before decoding, and malformed Base64 makes
        // the decoder throw IllegalArgumentException.
        if (sealed.length() <= 256) {
            byte[] blob = Base64.getDecoder().decode(sealed);
            // Layout: byte 0 is version 1, bytes 1 to 12 are the nonce, and the rest is ciphertext
            // plus the 16-byte tag. That makes 29 bytes the smallest blob, which holds an empty
            // number.
            if (blob.length >= 29 && blob[0] == 1) {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The 128-bit tag length must match the one used when encrypting.
                cipher.init(Cipher.DECRYPT_MODE, AmountCheck.getBlockNumberKey(), new GCMParameterSpec(128, Arrays.copyOfRange(blob, 1, 13)));
                // The id must be 64 lowercase hex characters. It is part of the authenticated
                // data, so a value sealed under another id fails the tag check and throws.
                if (id != null && id.matches("[0-9a-f]{64}")) {
                    cipher.updateAAD(("com.jalnobex.app/blocked-number/v1|" + id).getBytes(StandardCharsets.UTF_8));
                    return GuardUtils.normalizePhone(new String(cipher.doFinal(Arrays.copyOfRange(blob, 13, blob.length)), StandardCharsets.UTF_8));
                }
                throw new IllegalArgumentException("Bloqueo no válido.");
            }
            throw new IllegalArgumentException("Número protegido no válido.");
        }
        throw new IllegalArgumentException("Número protegido no válido.");
    }
}
