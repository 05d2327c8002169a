/*
 * Keeps one session string encrypted with AES-GCM in an atomic file under no-backup storage, using
 * the key from KeystoreSupplier kind 2. writeSession stores a version byte, the IV and the
 * ciphertext. readSession reverses this and returns an empty string when the file is missing or
 * anything fails. clear deletes the file only for an empty id or one equal to the stored session.
 * All three methods lock the static LOCK, which every instance shares, so file access never
 * interleaves.
 */
package app.actions;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

public final class SessionStore {
    private static final int VERSION = 1;
    private static final int MAX_SESSION_LENGTH = 4096;
    public final AtomicFile file;
    public final KeystoreSupplier keyStore;

    /**
     * Static, so one lock guards the file across every SessionStore instance in the process.
     */
    public static final Object LOCK = new Object();

    public SessionStore(Context context) {
        File base = context.getNoBackupFilesDir();
        KeystoreSupplier keyStore = new KeystoreSupplier(context, 2);
        this.keyStore = keyStore;
        file = new AtomicFile(new File(base, "acme-session.enc"));
    }

    public final void clear(String sessionId) {
        synchronized (LOCK) {
            // An empty id clears unconditionally; otherwise the file is deleted only when the id
            // matches, and a stale id leaves it untouched. readSession re-enters LOCK, which Java
            // monitors allow.
            if (sessionId.length() == 0 || readSession().equals(sessionId)) {
                file.delete();
                // Deletion is verified; a base file that survives makes clear throw instead of
                // failing silently.
                if (file.getBaseFile().exists()) {
                    throw new IllegalStateException("Check failed.");
                }
            }
        }
    }

    public final String readSession() {
        String session;
        synchronized (LOCK) {
            if (!file.getBaseFile().exists()) {
                session = "";
            } else {
                try {
                    // layout: version byte, 12-byte IV, ciphertext
                    byte[] data = file.readFully();
                    // The minimum is 1 version byte plus a 12-byte IV plus a 16-byte (128-bit)
                    // tag, which is 29 bytes. A longer file has at least one plaintext byte, which
                    // writes always produce because blank ids are rejected.
                    if (data.length <= 29 || data[0] != VERSION) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    Key key = (Key) keyStore.invoke();
                    // The IV is bytes 1 to 12. This relies on getIV in writeSession having
                    // returned a 12-byte IV.
                    byte[] iv = Arrays.copyOfRange(data, 1, 13);
                    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                    byte[] ciphertext = Arrays.copyOfRange(data, 13, data.length);
                    // doFinal also checks the GCM tag, so a wrong key or altered bytes throw here.
                    byte[] plaintext = cipher.doFinal(ciphertext);
                    Charset charset = StandardCharsets.UTF_8;
                    session = new String(plaintext, charset);
                } catch (Throwable unused) {
                    session = "";
                }
            }
            return session;
        }
    }

    public final void writeSession(String sessionId) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        synchronized (LOCK) {
            // The limit counts UTF-16 chars, not encoded bytes.
            if (kotlin.text.StringsKt.isBlank(sessionId) || sessionId.length() > MAX_SESSION_LENGTH) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates a fresh one, read back below.
            cipher.init(Cipher.ENCRYPT_MODE, (Key) this.keyStore.invoke());
            byte[] header = {VERSION};
            byte[] iv = cipher.getIV();
            int ivLength = iv.length;
            // With a 12-byte IV this array is 13 bytes: version at index 0, IV at 1 to 12.
            byte[] headerWithIv = Arrays.copyOf(header, 1 + ivLength);
            System.arraycopy(iv, 0, headerWithIv, 1, ivLength);
            byte[] bytes = sessionId.getBytes(StandardCharsets.UTF_8);
            byte[] ciphertext = cipher.doFinal(bytes);
            byte[] result = Arrays.copyOf(headerWithIv, headerWithIv.length + ciphertext.length);
            System.arraycopy(ciphertext, 0, result, headerWithIv.length, ciphertext.length);
            // finishWrite commits the new contents. On failure, failWrite discards them, so the
            // previous file survives and the exception is rethrown.
            FileOutputStream stream = file.startWrite();
            try {
                stream.write(result);
                file.finishWrite(stream);
            } catch (Exception e) {
                file.failWrite(stream);
                throw e;
            }
        }
    }
}
