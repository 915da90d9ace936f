/*
 * Checks how CertSelector.select picks a key entry from a PKCS#12 keystore built in memory. With
 * no serial it must take a currently valid signing entry, preferring the one with the latest
 * notAfter. With a serial it must take that entry whatever its validity. All certificates are
 * self-signed with one shared RSA key pair, so entries differ only in alias, serial, validity
 * window and key usage. Validity is judged against the fixed NOW passed to select, so the results
 * do not depend on the clock.
 */
package com.velraro.napsigner.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velraro.napsigner.core.NoValidSigningCertException;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CertSelectorTest {

    /**
     * Fixed reference instant for every validity window and every select call.
     */
    static final Instant NOW = Instant.parse("2026-06-01T00:00:00Z");
    static final char[] PASSWORD = "pw".toCharArray();
    static KeyPair keys;

    @BeforeAll
    static void makeKeys() throws Exception {
        // One key pair serves all entries, generated once per class because RSA generation is
        // slow.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** Adds a key entry whose certificate is valid from NOW+fromDays to NOW+toDays. */
    static void add(KeyStore ks, String alias, long serial, int fromDays, int toDays, int keyUsage) throws Exception {
        // Subject and issuer are the same name, so each certificate is self-signed and signed by
        // the shared private key.
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=" + alias),
                BigInteger.valueOf(serial), Date.from(NOW.plus(Duration.ofDays(fromDays))),
                Date.from(NOW.plus(Duration.ofDays(toDays))), new X500Name("CN=" + alias), keys.getPublic());
        // Key usage is marked critical, and the bit mask passed in decides whether default mode
        // counts the entry as a signing key.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        ks.setKeyEntry(alias, keys.getPrivate(), PASSWORD, new Certificate[]{cert});
    }

    /** Entries that default mode must skip, each outliving every valid signing one. */
    static KeyStore unfitOnly() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // Window ends one day before NOW, so it is expired.
        add(ks, "expired", 1, -400, -1, KeyUsage.digitalSignature);
        // Starts one day after NOW and runs to NOW+900 days, so its notAfter is later than any
        // valid entry's.
        add(ks, "not-yet-valid", 2, 1, 900, KeyUsage.digitalSignature);
        // Valid at NOW and lasting 800 days, but its only key usage bit is keyEncipherment.
        add(ks, "encryption", 3, -10, 800, KeyUsage.keyEncipherment);
        return ks;
    }

    @Test
    void defaultModeTakesTheValidSigningKeyWithTheFurthestNotAfter() throws Exception {
        KeyStore ks = unfitOnly();
        // notAfter NOW+30, valid and usable for signing.
        add(ks, "near", 4, -10, 30, KeyUsage.digitalSignature);
        // notAfter NOW+300 and only nonRepudiation set, so that bit alone must count as signing;
        // it beats near on notAfter while the three unfit, longer-lived entries are skipped.
        add(ks, "far", 5, -10, 300, KeyUsage.nonRepudiation);

        assertEquals("far", CertSelector.select(ks, null, Date.from(NOW)).alias());
    }

    @Test
    void serialModeTakesThatSerialEvenWhenExpired() throws Exception {
        // Serial 1 belongs to the expired entry, which default mode would skip.
        assertEquals("expired", CertSelector.select(unfitOnly(), BigInteger.ONE, Date.from(NOW)).alias());
    }

    @Test
    void nothingFittingThrows() throws Exception {
        KeyStore ks = unfitOnly();
        assertThrows(NoValidSigningCertException.class, () -> CertSelector.select(ks, null, Date.from(NOW)));
        // Serial 255 is on no entry; the message shows it as lowercase hex with no leading zeros,
        // giving ff.
        var e = assertThrows(NoValidSigningCertException.class,
                () -> CertSelector.select(ks, BigInteger.valueOf(255), Date.from(NOW)));
        assertEquals("no key entry with serial ff on token", e.getMessage());
    }
}
