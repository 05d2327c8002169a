package app.guard;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local journal of review summaries. The whole list is stored as one AES-256 GCM blob (version
 * byte 1, 12-byte IV, ciphertext) under a key kept in the Android keystore, and holds at most the
 * last 100 entries. Access is synchronized on the journal object.
 */
public final class EncryptedJournal {
    private static final String KEY_ALIAS = "escudo-genesis-summaries-v1";
    private static final byte[] AAD = "com.jalnobex.app/summaries/v1".getBytes(StandardCharsets.UTF_8);
    private static final int MAX_ENTRIES = 100;

    public final File file;

    public EncryptedJournal(Context context) {
        file = new File(context.getFilesDir(), "genesis-summaries.bin");
    }

    /** Adds one entry, dropping the oldest beyond 100. */
    public synchronized void appendEntry(JSONObject entry) throws Exception {
        JSONArray entries = readEntries();
        entries.put(entry);
        JSONArray kept = new JSONArray();
        for (int i = Math.max(0, entries.length() - MAX_ENTRIES); i < entries.length(); i++) kept.put(entries.get(i));
        write(kept.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** All entries, oldest first; empty when nothing was saved. Throws when the file can't be opened. */
    public synchronized JSONArray readEntries() throws Exception {
        if (!file.exists()) return new JSONArray();
        byte[] blob = Files.readAllBytes(file.toPath());
        if (blob.length < 1 + 12 + 16 || blob[0] != 1) throw new GeneralSecurityException("Formato no reconocido");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Arrays.copyOfRange(blob, 1, 13)));
        cipher.updateAAD(AAD);
        byte[] plain = cipher.doFinal(blob, 13, blob.length - 13);
        return new JSONArray(new String(plain, StandardCharsets.UTF_8));
    }

    private void write(byte[] plain) throws Exception {
        // The keystore picks a fresh random IV for each encryption.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(AAD);
        byte[] sealed = cipher.doFinal(plain);
        byte[] iv = cipher.getIV();
        if (iv == null || iv.length != 12) throw new GeneralSecurityException("IV inesperado");
        // Written to a side file first and then renamed, so a failed write keeps the old journal.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(1);
            out.write(iv);
            out.write(sealed);
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new java.io.IOException("No se pudo guardar el registro");
        }
    }

    private static SecretKey key() throws Exception {
        synchronized (EncryptedJournal.class) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM")
                        .setEncryptionPaddings("NoPadding").setKeySize(256).build());
                generator.generateKey();
            }
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
    }
}
