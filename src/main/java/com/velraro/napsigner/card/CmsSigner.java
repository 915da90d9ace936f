package com.velraro.napsigner.card;

import com.velraro.napsigner.core.NapSignerException;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

/**
 * Builds the detached CMS/PKCS#7 SignedData (SHA256withRSA, single signer,
 * signer certificate included) from the card-held private key.
 */
public final class CmsSigner {

    private CmsSigner() {}

    /**
     * Detached-sign {@code data} with the card-held key.
     *
     * @param signingProvider PKCS#11 provider — only used for the
     *                        "SHA256withRSA" ContentSigner. The SignerInfo
     *                        digest calculator uses the BC provider.
     * @return SignedData DER + signer cert DER
     */
    public static SignResult signDetached(byte[] data, PrivateKey key,
            X509Certificate cert, Provider signingProvider) {
        // Any failure becomes NapSignerException with the cause attached, including a key the
        // PKCS#11 provider cannot use for SHA256withRSA.
        try {
            Store<?> certStore =
                    new JcaCertStore(List.of(cert));

            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // The RSA operation runs in the PKCS#11 provider, so the token performs it with the
            // card-held key.
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
                    .setProvider(signingProvider).build(key);
            JcaSignerInfoGeneratorBuilder sib = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider("BC").build());
            gen.addSignerInfoGenerator(sib.build(signer, cert));
            // The signer certificate is embedded so a verifier can check the signature without a
            // separate certificate lookup.
            gen.addCertificates(certStore);
            // false makes the signature detached: data is not embedded, and a verifier needs the
            // original bytes alongside pkcs7Der.
            CMSSignedData cms = gen.generate(new CMSProcessableByteArray(data), false);
            return new SignResult(cms.getEncoded(), cert.getEncoded());
        } catch (Exception e) {
            throw new NapSignerException("CMS signing failed: " + e.getMessage(), e);
        }
    }
}
