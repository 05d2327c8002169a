/*
 * Registers a JCA provider under the keystore name, and its Store and generators all share one
 * static alias map. Generating a key through a KeyGenParameterSpec puts it in that map under the
 * spec's alias, and the Store reads it back from there. Keys are ordinary JDK keys held only in
 * memory, so they can be exported and they vanish with the JVM, unlike the device's keystore keys,
 * which persist and cannot be exported.
 */
package testsupport;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have.
 * It keeps keys in memory for this JVM and does the real crypto with the JDK's own providers:
 * KeyStore "AndroidKeyStore", KeyGenerator AES/HmacSHA256 and KeyPairGenerator EC/RSA taking a
 * KeyGenParameterSpec, as the device's provider does. Installed by the host side (tests and the
 * start example) with {@link #install()}; {@link #swap(Map)} switches between two phones' keys.
 */
public final class KeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** alias -> SecretKey, or KeyPair. */
    private static Map<String, Object> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    private KeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", SecretGenerator.Aes.class.getName());
        put("KeyGenerator.HmacSHA256", SecretGenerator.Hmac.class.getName());
        put("KeyPairGenerator.EC", PairGenerator.Ec.class.getName());
        put("KeyPairGenerator.RSA", PairGenerator.Rsa.class.getName());
    }

    /** Registers a fresh, empty keystore provider (replacing any earlier one). */
    public static void install() {
        Security.removeProvider(NAME);
        entries = Collections.synchronizedMap(new LinkedHashMap<>());
        Security.addProvider(new KeyStoreStandIn());
    }

    /** Replaces the stored keys with next (a fresh map when null) and returns the previous ones. */
    public static Map<String, Object> swap(Map<String, Object> next) {
        Map<String, Object> previous = entries;
        entries = next != null ? next : Collections.synchronizedMap(new LinkedHashMap<>());
        return previous;
    }

    /** A certificate that only carries the public key, as code reads it back from the store. */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        /**
         * Accepts any key without checking a signature, and getEncoded gives the key's encoding
         * rather than a certificate's, unlike the self-signed X.509 certificate the device's
         * keystore returns.
         */
        @Override public void verify(PublicKey k) { }
        @Override public void verify(PublicKey k, String sigProvider) { }
        @Override public String toString() { return "KeyCertificate[" + key.getAlgorithm() + "]"; }
        @Override public PublicKey getPublicKey() { return key; }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Object entry = entries.get(alias);
            if (entry instanceof KeyPair) return ((KeyPair) entry).getPrivate();
            return (Key) entry;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override public Certificate engineGetCertificate(String alias) {
            Object entry = entries.get(alias);
            return entry instanceof KeyPair ? new KeyCertificate(((KeyPair) entry).getPublic()) : null;
        }

        /**
         * Gives the time of the call, not the time the key was made, which is what the device's
         * keystore returns.
         */
        @Override public Date engineGetCreationDate(String alias) { return entries.containsKey(alias) ? new Date() : null; }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (key instanceof PrivateKey) {
                entries.put(alias, new KeyPair(chain[0].getPublicKey(), (PrivateKey) key));
            } else {
                entries.put(alias, key);
            }
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new java.util.ArrayList<>(entries.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                if (e.getValue() instanceof KeyPair && ((KeyPair) e.getValue()).getPublic().equals(cert.getPublicKey())) return e.getKey();
            }
            return null;
        }

        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public abstract static class SecretGenerator extends KeyGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        SecretGenerator(String algorithm) { this.algorithm = algorithm; }

        @Override protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        /**
         * Only the spec's alias and key size are used here, so its purposes, block modes, paddings
         * and user-authentication rules are not enforced as they are on a device.
         */
        @Override protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance(algorithm, "SunJCE");
                int size = spec.getKeySize();
                generator.init(size > 0 ? size : 256);
                SecretKey key = generator.generateKey();
                entries.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public static final class Aes extends SecretGenerator { public Aes() { super(KeyProperties.KEY_ALGORITHM_AES); } }
        public static final class Hmac extends SecretGenerator { public Hmac() { super(KeyProperties.KEY_ALGORITHM_HMAC_SHA256); } }
    }

    public abstract static class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private KeyGenParameterSpec spec;

        PairGenerator(String algorithm) { this.algorithm = algorithm; }

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            spec = (KeyGenParameterSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                AlgorithmParameterSpec params = spec.getAlgorithmParameterSpec();
                if (params != null) {
                    generator.initialize(params);
                } else if (KeyProperties.KEY_ALGORITHM_EC.equals(algorithm)) {
                    generator.initialize(new ECGenParameterSpec("secp256r1"));
                } else {
                    generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                }
                KeyPair pair = generator.generateKeyPair();
                entries.put(spec.getKeystoreAlias(), pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public static final class Ec extends PairGenerator { public Ec() { super(KeyProperties.KEY_ALGORITHM_EC); } }
        public static final class Rsa extends PairGenerator { public Rsa() { super(KeyProperties.KEY_ALGORITHM_RSA); } }
    }
}
