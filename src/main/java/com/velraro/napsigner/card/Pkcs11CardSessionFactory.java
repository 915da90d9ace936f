package com.velraro.napsigner.card;

import com.velraro.napsigner.core.CardNotPresentException;
import com.velraro.napsigner.core.NapSignerException;
import com.velraro.napsigner.core.NoValidSigningCertException;
import com.velraro.napsigner.core.WrongPinException;
import com.velraro.napsigner.pin.PinProvider;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Date;

import javax.security.auth.login.FailedLoginException;

/**
 * The REAL, card-touching session: loads the IDPrime PKCS#11 token through a
 * {@code SunPKCS11} config file, verifies the PIN, selects the signing key/cert
 * ({@link CertSelector}), and returns a session that signs via the token
 * ({@link CmsSigner}).
 */
public final class Pkcs11CardSessionFactory implements CardSessionFactory {

    /**
     * Optional serial pin. Null = default mode (latest-expiring valid sig key).
     * Set = serial mode: select exactly the key-entry with this certificate
     * serial number and fail loud if absent.
     */
    private final BigInteger pinnedSerial;

    /**
     * Null or blank gives default mode. Non-hex characters are stripped first, so "0A:1B cc"
     * becomes 0x0A1BCC. Input that is not blank but has no hex digits throws
     * NumberFormatException.
     */
    public Pkcs11CardSessionFactory(String certSerialHex) {
        this.pinnedSerial = (certSerialHex != null && !certSerialHex.isBlank())
                ? new BigInteger(certSerialHex.replaceAll("[^0-9A-Fa-f]", ""), 16) : null;
    }

    /** IDPrime PKCS#11 driver path on macOS, unless the system property napsigner.pkcs11.library names another. */
    static final String PKCS11_LIB = System.getProperty("napsigner.pkcs11.library",
            "/usr/local/lib/libIDPrimePKCS11.dylib");

    @Override
    public CardSession open(PinProvider pinProvider) {
        // A provider is configured again on every open.
        Provider provider = configureSunPkcs11();
        // A provider without a PKCS11 KeyStore service is reported as no card, before any PIN is
        // sent.
        if (provider.getService("KeyStore", "PKCS11") == null) {
            throw new CardNotPresentException(
                    "КЕП картата не е открита (няма PKCS#11 токен в четеца). "
                    + "Вкарай картата B-Trust и опитай пак.");
        }
        char[] pin = pinProvider.getPin();
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("PKCS11", provider);
            // The stream is null because the keystore lives on the token. The PIN logs in here
            // exactly once. There is no retry, because each rejected attempt counts toward the
            // card's lockout.
            ks.load(null, pin); // PIN verified at the token here
        } catch (IOException e) {
            // KeyStore.load on a PKCS#11 keystore throws IOException; a
            // rejected PIN shows up as a FailedLoginException in its cause chain.
            throw mapKeystoreLoadFailure(e);
        } catch (NapSignerException e) {
            // Passed through as is, so the generic catch below does not wrap it a second time.
            throw e;
        } catch (Exception e) {
            throw new NapSignerException(
                    "неуспешно зареждане на PKCS#11 keystore: " + e.getMessage(), e);
        } finally {
            // The PIN is wiped on success and on failure alike. It is not kept after load.
            Arrays.fill(pin, '\0');
        }

        // Selection runs only after a successful login and uses the current time. A failed
        // selection throws before any key is fetched.
        CertSelector.Selected selected =
                CertSelector.select(ks, pinnedSerial, new Date());
        try {
            // The key password is null because the PIN was already supplied to load.
            PrivateKey key = (PrivateKey) ks.getKey(selected.alias(), null);
            return new Pkcs11CardSession(provider, key, selected.cert());
        } catch (NoValidSigningCertException e) {
            // Rethrown unwrapped so callers can tell a missing certificate apart from a key-fetch
            // error.
            throw e;
        } catch (Exception e) {
            throw new NapSignerException(
                    "неуспешно извличане на частния ключ от картата: " + e.getMessage(), e);
        }
    }

    /**
     * Maps a keystore load failure: a {@link FailedLoginException} within the
     * first 20 levels of the cause chain means the card rejected the PIN;
     * anything else is a generic keystore error.
     */
    static NapSignerException mapKeystoreLoadFailure(IOException e) {
        // The walk starts at the cause, so e itself is never tested. The cap of 20 stops the loop
        // on cyclic or very deep cause chains.
        int depth = 0;
        for (Throwable t = e.getCause(); t != null && depth < 20;
                t = t.getCause(), depth++) {
            if (t instanceof FailedLoginException) {
                return new WrongPinException("Картата отхвърли PIN кода "
                        + "(без повторен опит — внимавай за заключване).", e);
            }
        }
        return new NapSignerException("неуспешно зареждане на PKCS#11 keystore: "
                + e.getMessage(), e);
    }

    /**
     * Configures a SunPKCS11 provider from a temporary config file pointing at
     * the IDPrime library, registers it with {@link Security} and returns it.
     */
    private Provider configureSunPkcs11() {
        try {
            // The temp file is removed only when the JVM exits, so one is left per open until
            // then.
            File conf = File.createTempFile("p11", ".conf");
            conf.deleteOnExit();
            String cfg = "name = IDPrime\nlibrary = " + PKCS11_LIB + "\n";
            Files.writeString(conf.toPath(), cfg);
            // configure reads the file immediately. The "name" entry gives the provider name
            // "SunPKCS11-IDPrime".
            Provider p = Security.getProvider("SunPKCS11").configure(conf.getAbsolutePath());
            Security.addProvider(p);
            return p;
        } catch (IOException e) {
            throw new NapSignerException("неуспешна конфигурация на SunPKCS11: " + e.getMessage(), e);
        }
    }
}
