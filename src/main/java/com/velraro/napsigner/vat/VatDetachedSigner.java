/*
 * Produces a detached CMS SignedData over a byte array with SHA256withRSA, where the signature
 * covers signing-time and a signingCertificateV2 attribute that binds the signer certificate by
 * hash and issuer/serial. signDetached builds the content signer on the caller's provider, while
 * digests come from the "BC" provider, wrapped so their algorithm identifiers carry explicit NULL
 * parameters. A subclassed attribute generator strips the CMS algorithm protection attribute after
 * the defaults are filled in. Any checked or runtime failure is rethrown as NapSignerException.
 */
package com.velraro.napsigner.vat;

import com.velraro.napsigner.core.NapSignerException;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

/**
 * Detached CMS {@code SignedData} with {@code SHA256withRSA}, signed attributes signing-time and
 * signingCertificateV2; the CMS algorithm protection attribute is left out.
 */
public final class VatDetachedSigner {

    private VatDetachedSigner() {}

    public static byte[] signDetached(
            byte[] content,
            PrivateKey key,
            X509Certificate cert,
            Provider signingProvider,
            Date signingTime
    ) {
        try {
            // Only the signer certificate goes into the certificates field; no chain is added.
            final Store<?> certStore = new JcaCertStore(List.of(cert));
            CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
            // The key must suit SHA256withRSA on signingProvider; a mismatch fails here or at
            // signing and is wrapped by the catch below.
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA")
                    .setProvider(signingProvider)
                    .build(key);
            ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
            // The time comes from the caller rather than the clock, so equal inputs embed an equal
            // signing time.
            signedAttrs.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime))));
            signedAttrs.add(signingCertificateV2(cert));

            JcaSignerInfoGeneratorBuilder sib = new JcaSignerInfoGeneratorBuilder(
                    withNullDigestParams(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()));
            sib.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signedAttrs)) {
                @Override
                @SuppressWarnings({"rawtypes", "unchecked"})
                public AttributeTable getAttributes(Map parameters) {
                    // The superclass adds content type and message digest to the supplied table;
                    // removing cmsAlgorithmProtect afterwards leaves those and the two attributes
                    // above in place.
                    return super.getAttributes(parameters).remove(CMSAttributes.cmsAlgorithmProtect);
                }
            });
            gen.addSignerInfoGenerator(sib.build(signer, cert));
            gen.addCertificates(certStore);

            // Passing false omits the encapsulated content, so a verifier must supply the same
            // content bytes separately.
            CMSSignedData s = gen.generate(new CMSProcessableByteArray(content), false);
            return s.getEncoded("DER");
        } catch (Exception e) {
            // The cause is kept; if the exception has no message the text ends in "null".
            throw new NapSignerException("VAT CMS signing failed: " + e.getMessage(), e);
        }
    }

    /** Wraps digest calculators so their algorithm identifiers carry explicit NULL parameters. */
    private static DigestCalculatorProvider withNullDigestParams(DigestCalculatorProvider base) {
        return algId -> {
            // An unsupported digest algorithm fails in the base provider, before any wrapper is
            // made.
            final DigestCalculator dc = base.get(algId);
            return new DigestCalculator() {
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    // Only the identifier's parameters change; the stream and digest delegate to
                    // the same calculator, so the hash value itself is identical.
                    return new AlgorithmIdentifier(dc.getAlgorithmIdentifier().getAlgorithm(), DERNull.INSTANCE);
                }

                public OutputStream getOutputStream() {
                    return dc.getOutputStream();
                }

                public byte[] getDigest() {
                    return dc.getDigest();
                }
            };
        };
    }

    /** RFC 5035 id-aa-signingCertificateV2 (SHA-256, no {@code AttCertIssuer}, no policies). */
    static Attribute signingCertificateV2(X509Certificate cert) throws Exception {
        // The hash covers the certificate's full encoded form, so any change to the certificate
        // breaks the match.
        byte[] certHash = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
        AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE);
        X500Name issuer = new JcaX509CertificateHolder(cert).getIssuer();
        // Issuer name plus serial number identify this certificate alongside its hash.
        IssuerSerial issuerSerial = new IssuerSerial(
                new GeneralNames(new GeneralName(issuer)),
                cert.getSerialNumber());
        ESSCertIDv2 essCertId = new ESSCertIDv2(sha256, certHash, issuerSerial);
        // A single ESSCertIDv2 entry with no policies; the first entry names the signing
        // certificate.
        SigningCertificateV2 scv2 = new SigningCertificateV2(new ESSCertIDv2[] { essCertId });
        return new Attribute(
                PKCSObjectIdentifiers.id_aa_signingCertificateV2,
                new DERSet(scv2));
    }
}
