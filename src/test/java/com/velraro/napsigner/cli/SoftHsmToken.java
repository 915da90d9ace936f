package com.velraro.napsigner.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velraro.napsigner.card.Pkcs11CardSessionFactory;
import com.velraro.napsigner.card.WatchdogCardSessionFactory;
import com.velraro.napsigner.client.PackageClient;
import com.velraro.napsigner.pin.PinProvider;
import com.velraro.napsigner.pin.PinProviders;

import java.nio.file.Path;
import java.security.Security;
import java.time.Duration;
import java.util.Map;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import tools.jackson.databind.ObjectMapper;

/**
 * The card stand-in for the tests: the SoftHSM token of stubs/softhsm-token.sh, made once per test
 * run in the folder of SOFTHSM2_CONF (set by the pom) before anything loads PKCS#11.
 */
final class SoftHsmToken {

    static final String PIN = "4711";

    private static boolean made;

    private SoftHsmToken() {}

    /** A Cli joined as Cli.realCli joins it, with the token's PIN given in the environment. */
    static Cli cli(Confirmer confirmer) {
        return cli(null, PinProviders.fromEnv(Map.of("NAPSIGNER_PIN", PIN)), confirmer);
    }

    static synchronized Cli cli(String certSerial, PinProvider pin, Confirmer confirmer) {
        if (!made) {
            Path folder = Path.of(System.getenv("SOFTHSM2_CONF")).getParent();
            try {
                Process script = new ProcessBuilder("bash", "stubs/softhsm-token.sh", folder.toString(), PIN)
                        .inheritIO().start();
                assertEquals(0, script.waitFor(), "stubs/softhsm-token.sh failed");
            } catch (Exception e) {
                throw new IllegalStateException("token not made", e);
            }
            made = true;
        }
        Security.addProvider(new BouncyCastleProvider()); // as Cli.main does
        return new Cli(
                new WatchdogCardSessionFactory(new Pkcs11CardSessionFactory(certSerial), Duration.ofSeconds(30)),
                pin, confirmer, server -> new PackageClient(server, new ObjectMapper()));
    }

    /** The signer of a detached PKCS#7 over {@code content}, checked with {@code certDer} (null: the one inside). */
    static SignerInformation verifiedSigner(byte[] pkcs7, byte[] content, byte[] certDer) throws Exception {
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content), pkcs7);
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        X509CertificateHolder cert = certDer != null ? new X509CertificateHolder(certDer)
                : (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)), "signature does not verify");
        return signer;
    }
}
