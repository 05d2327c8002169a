package app.guard;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One holder used in several roles. Session role: source (a SecureRandom) and code. Block-list
 * role: the (Context) constructor puts the "genesis-personal-blocks" preferences in source.
 * Result role: first (the status text) and second (the declaration received).
 */
public final class SpeechSessionState {
    public Object source;
    public String code;
    public Object first;
    public Object second;
    // Private speech review role (PrivateSpeechActivity): the text as typed, and the copy the user
    // reviewed (null until the review box is ticked for the current text).
    public String message;
    public String reviewedMessage;

    public SpeechSessionState() {
    }

    public SpeechSessionState(Context context) {
        this.source = context.getSharedPreferences("genesis-personal-blocks", Context.MODE_PRIVATE);
    }

    /**
     * Salted tag of a number: HMAC-SHA256 keyed with the salt over the normalized number, as 64
     * lowercase hex characters. The number is normalized here, so stored and incoming numbers in
     * different formats give the same tag.
     */
    public static String hashNumber(String number, String salt) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] tag = mac.doFinal(GuardUtils.normalizePhone(number).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : tag) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException("No se pudo calcular la etiqueta del número.");
        }
    }

    /**
     * Adds a number to the personal list: its salted tag in "tags" and an encrypted copy under
     * "number-v1.<tag>" (version byte 1, 12-byte IV, AES-GCM with the tag in the AAD), the layout
     * ServiceAdapter.decryptBlockedNumber reads. A number already listed is not duplicated.
     */
    public final void add(String number) throws Exception {
        SharedPreferences preferences = (SharedPreferences) source;
        String phone = GuardUtils.normalizePhone(number);
        String salt = preferences.getString("salt", null);
        SharedPreferences.Editor editor = preferences.edit();
        if (salt == null) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            salt = Base64.getEncoder().encodeToString(random);
            editor.putString("salt", salt);
        }
        String tag = hashNumber(phone, salt);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The keystore picks the IV itself; it is stored with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, AmountCheck.getBlockNumberKey());
        cipher.updateAAD(("com.jalnobex.app/blocked-number/v1|" + tag).getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(phone.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        byte[] out = new byte[1 + iv.length + sealed.length];
        out[0] = 1;
        System.arraycopy(iv, 0, out, 1, iv.length);
        System.arraycopy(sealed, 0, out, 1 + iv.length, sealed.length);
        Set<String> tags = new HashSet<>(preferences.getStringSet("tags", Collections.emptySet()));
        tags.add(tag);
        if (!editor.putStringSet("tags", tags)
                .putString("number-v1." + tag, Base64.getEncoder().encodeToString(out)).commit()) {
            throw new IllegalStateException("No se pudo guardar el número.");
        }
    }
}
