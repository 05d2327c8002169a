/*
 * Keeps the pairing state for one device: an EC signing key pair in the Android keystore, and in
 * private shared preferences a key_created flag, the paired peer's encoded public key, its label
 * and a binding_version counter. getOrCreateKeyPair creates the local key once and refuses to
 * recreate it after it has existed or while a peer is paired. setPeer stores a single peer after
 * rejecting a second one or the device's own key, and clearPeer removes it, each incrementing
 * binding_version. resetKeyStore wipes both the peer and the local key so pairing can start over.
 */
package versioninfo;

import app.guard.GuardUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

/**
 * Family-pairing store of Escudo Génesis: prefs "genesis-family" and the EC key
 * "genesis-family-ec-v1" in the Android keystore. The library code once merged into this class
 * lives in set-aside/versioninfo/ObjectHolder.library.java.
 */
public class ObjectHolder {
    /**
     * Holds the SharedPreferences instance; every method casts it back before reading or writing.
     */
    public Object preferences;


    public ObjectHolder(Activity activity) {
        preferences = activity.getSharedPreferences("genesis-family", Context.MODE_PRIVATE);
    }

    /**
     * The peer is cleared first, then the key entry, then the key_created flag; removing the flag
     * lets getOrCreateKeyPair generate a fresh key instead of throwing.
     */
    public void resetKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        clearPeer();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore instance must be loaded, with a null parameter, before entries can be
        // read or deleted.
        keyStore.load(null);
        keyStore.deleteEntry("genesis-family-ec-v1");
        if (!((SharedPreferences) preferences).edit().remove("key_created").commit()) {
            throw new IllegalStateException("No se pudo restablecer la clave.");
        }
    }

    public long getBindingVersion() {
        // Defaults to 0 when no peer has ever been set or cleared.
        return ((SharedPreferences) preferences).getLong("binding_version", 0L);
    }

    public KeyPair getOrCreateKeyPair() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias("genesis-family-ec-v1")) {
            SharedPreferences prefs = (SharedPreferences) preferences;
            // A missing alias with the flag set, or with a stored peer, means the key was lost;
            // generating a new one would silently break the existing binding.
            if (prefs.getBoolean("key_created", false) || prefs.contains("peer")) {
                // falta la clave pero ya se había creado o hay vinculación: no se genera otra
                throw new IllegalStateException("Falta tu clave. Restablece la vinculación y comprueba de nuevo ambos teléfonos.");
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            // Creates a P-256 key restricted to signing and verifying with SHA-256 digests.
            generator.initialize(new KeyGenParameterSpec.Builder("genesis-family-ec-v1", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256).build());
            generator.generateKeyPair();
            if (!prefs.edit().putBoolean("key_created", true).commit()) {
                throw new IllegalStateException("No se pudo guardar el estado de la clave.");
            }
        }
        PublicKey publicKey = keyStore.getCertificate("genesis-family-ec-v1").getPublicKey();
        PrivateKey privateKey = (PrivateKey) keyStore.getKey("genesis-family-ec-v1", null);
        return new KeyPair(publicKey, privateKey);
    }

    public PublicKey getPeerPublicKey() {
        String encoded = ((SharedPreferences) preferences).getString("peer", null);
        if (encoded == null) {
            return null;
        }
        return GuardUtils.parseKey(encoded);
    }

    public String getLabel() {
        return ((SharedPreferences) preferences).getString("label", "Tu contacto");
    }

    public void setPeer(PublicKey peerKey, String label) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        if (getPeerPublicKey() != null) {
            throw new IllegalArgumentException("Quita primero el contacto anterior. Sus comprobaciones dejarán de servir aquí.");
        }
        // Comparing fingerprints rejects pairing with the device's own public key; this call may
        // create the local key pair as a side effect.
        if (GuardUtils.fingerprint(peerKey).equals(GuardUtils.fingerprint(getOrCreateKeyPair().getPublic()))) {
            throw new IllegalArgumentException("Este código pertenece a tu propio teléfono.");
        }
        // Peer, label and the bumped counter go into one editor and one commit, so they are saved
        // together; for example, a binding_version of 3 becomes 4.
        if (!((SharedPreferences) preferences).edit()
                .putString("peer", GuardUtils.encodeKey(peerKey))
                .putString("label", label)
                .putLong("binding_version", getBindingVersion() + 1)
                .commit()) {
            throw new IllegalStateException("No se pudo guardar el contacto.");
        }
    }

    public void clearPeer() {
        // Runs even when no peer is stored, so every call still increments binding_version.
        if (!((SharedPreferences) preferences).edit()
                .remove("peer")
                .remove("label")
                .putLong("binding_version", getBindingVersion() + 1)
                .commit()) {
            throw new IllegalStateException("No se pudo quitar el contacto.");
        }
    }
}
