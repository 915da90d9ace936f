package com.velraro.napsigner.card;

import com.velraro.napsigner.core.NoValidSigningCertException;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * Picks the signing certificate / key entry out of a loaded PKCS#11 KeyStore.
 * Default-mode policy: the VALID (now() within the cert's validity window)
 * key-entry with {@code digitalSignature}/{@code nonRepudiation} KeyUsage (or
 * no KeyUsage) and the FURTHEST {@code notAfter}; fail loud if none.
 * SERIAL-MODE: when {@code pinnedSerial} is set, return the key-entry whose
 * certificate serial == it or throw. Pure and card-free; takes {@code now}
 * for deterministic tests.
 */
public final class CertSelector {

    private CertSelector() {}

    public record Selected(String alias, X509Certificate cert) {}

    /**
     * A null pinnedSerial selects default mode. An empty keystore, or one with no matching entry,
     * throws NoValidSigningCertException and never returns null.
     */
    public static Selected select(KeyStore ks, BigInteger pinnedSerial, Date now) {
        try {
            String bestAlias = null;
            X509Certificate best = null;
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                if (!ks.isKeyEntry(alias)) continue;
                X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
                if (cert == null) continue;
                // Serial mode skips the validity and KeyUsage checks, so a pinned expired
                // certificate is still returned. The first entry with that serial wins.
                if (pinnedSerial != null) {
                    if (cert.getSerialNumber().equals(pinnedSerial)) {
                        return new Selected(alias, cert);
                    }
                    continue;
                }
                try {
                    cert.checkValidity(now); // expired or not-yet-valid -> skip
                } catch (CertificateExpiredException
                        | CertificateNotYetValidException skip) {
                    continue;
                }
                boolean[] ku = cert.getKeyUsage();
                // null keyUsage = unconstrained; false = not a signing cert.
                if (ku != null && !ku[0] && !ku[1]) continue;
                // Tie-break by furthest notAfter.
                if (best == null || cert.getNotAfter().after(best.getNotAfter())) {
                    bestAlias = alias;
                    best = cert;
                }
            }
            if (bestAlias == null) {
                // The serial is shown in hex to match the configured form, e.g. 255 prints as
                // "ff".
                throw new NoValidSigningCertException(pinnedSerial != null
                        ? "no key entry with serial " + pinnedSerial.toString(16) + " on token"
                        : "no VALID (non-expired) signing key on token — провери срока на КЕП / renew the cert");
            }
            return new Selected(bestAlias, best);
        } catch (KeyStoreException e) {
            throw new NoValidSigningCertException("keystore not readable: " + e.getMessage());
        }
    }
}
