/*
 * Provides the keystore AES key that seals the personal block list, plus a self-test that runs the
 * amount rules on a fixed input. getBlockNumberKey creates the key once under its alias and
 * returns that same key on later calls. run returns true when the amount passes and otherwise
 * throws IllegalArgumentException with a message for the user, so it never returns false.
 */
package app.guard;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

public final class AmountCheck implements SelfTest {
    public static SecretKey getBlockNumberKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        SecretKey secretKey;
        // Locking on the ServiceAdapter class makes the check and the key creation one step for
        // callers in this process, so two threads cannot both generate the key.
        synchronized (ServiceAdapter.class) {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore has to be loaded, with null parameters, before its aliases can be
            // queried.
            keyStore.load(null);
            if (!keyStore.containsAlias("escudo-genesis-block-numbers-v1")) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                // Encrypt plus decrypt, and GCM with no padding, must match the cipher used in
                // decryptBlockedNumber.
                keyGenerator.init(new KeyGenParameterSpec.Builder("escudo-genesis-block-numbers-v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[]{"GCM"}).setEncryptionPaddings(new String[]{"NoPadding"}).setKeySize(256).build());
                keyGenerator.generateKey();
            }
            secretKey = (SecretKey) keyStore.getKey("escudo-genesis-block-numbers-v1", null);
        }
        return secretKey;
    }

    @Override // app.guard.SelfTest
    public boolean run() {
        BigDecimal normalized;
        GuardUtils.checkText("" + (char) 160, 120);
        // Accepts 1 to 9 integer digits and an optional comma or point with one or two decimals,
        // so 800 and 25,50 pass but 1.000,00 does not.
        if ("800".matches("[0-9]{1,9}([.,][0-9]{1,2})?")) {
            // A decimal comma becomes a point so BigDecimal can parse it; for example 25,50
            // becomes 25.50.
            BigDecimal amount = new BigDecimal("800".replace(',', '.'));
            if (amount.signum() > 0) {
                if (amount.signum() == 0) {
                    normalized = new BigDecimal(BigInteger.ZERO, 0);
                } else {
                    normalized = amount.stripTrailingZeros();
                }
                // For 800, stripTrailingZeros gives 8E+2, and toPlainString turns that back into
                // 800.
                normalized.toPlainString();
                return true;
            }
            throw new IllegalArgumentException("El importe debe ser mayor que cero.");
        }
        throw new IllegalArgumentException("Escribe el importe sin miles, por ejemplo 800 o 25,50. Máximo dos decimales.");
    }
}
