/*
 * Runs the --file mode of the CLI against the soft token, signing a file in a temporary folder. It
 * checks the Base64 signature and certificate that are written, a wrong PIN, and a serial the
 * token lacks. signFile builds the fixed argument list and appends any extra arguments; decoded
 * reads an output file back from Base64.
 */
package com.velraro.napsigner.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velraro.napsigner.pin.PinProviders;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.Security;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileJobTest {

    @TempDir
    Path dir;

    private DispatchResult signFile(Cli cli, String... extra) throws Exception {
        Path file = dir.resolve("d1.xml");
        // Cyrillic content, so the signature covers multi-byte UTF-8 bytes.
        Files.writeString(file, "<d1>декларация</d1>");
        String[] args = {"--file", file.toString(), "--out-pkcs7", dir.resolve("sig.b64").toString(),
                "--out-cert", dir.resolve("cert.b64").toString()};
        // Fixed arguments first, then the extras, e.g. --cert-serial and its value.
        String[] all = new String[args.length + extra.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(extra, 0, all, args.length, extra.length);
        return cli.run(all);
    }

    private byte[] decoded(String name) throws Exception {
        return Base64.getDecoder().decode(Files.readString(dir.resolve(name)));
    }

    @Test
    void fileJobWritesDetachedSignatureThatVerifiesWithTheWrittenCertificate() throws Exception {
        DispatchResult result = signFile(SoftHsmToken.cli(text -> true));

        assertEquals(0, result.code());
        // Detached check: the signature is verified against the original file bytes and the
        // written certificate.
        SoftHsmToken.verifiedSigner(decoded("sig.b64"), Files.readAllBytes(dir.resolve("d1.xml")), decoded("cert.b64"));
    }

    @Test
    void wrongPinExitsOneAndIsNotRetryable() throws Exception {
        // PIN 0000 comes from the environment map, so no dialog opens; the token must reject it.
        Cli cli = SoftHsmToken.cli(null, PinProviders.fromEnv(Map.of("NAPSIGNER_PIN", "0000")), text -> true);
        // A login of an earlier test stays on the token for the whole process; log out so the PIN is checked.
        if (Security.getProvider("SunPKCS11-IDPrime") instanceof AuthProvider token) {
            token.logout();
        }

        DispatchResult result = signFile(cli);

        assertEquals(1, result.code());
        assertFalse(result.retryable());
        assertTrue(result.error().contains("PIN"), result.error());
    }

    @Test
    void certSerialThatTheTokenLacksExitsOne() throws Exception {
        // The serial is given both to the test token and on the command line; the expected message
        // shows it as a1bcc, with colons dropped, the leading zero gone and lowercase hex.
        Cli cli = SoftHsmToken.cli("0a:1b:cc", PinProviders.fromEnv(Map.of("NAPSIGNER_PIN", SoftHsmToken.PIN)), text -> true);

        DispatchResult result = signFile(cli, "--cert-serial", "0a:1b:cc");

        assertEquals(1, result.code());
        assertTrue(result.error().contains("no key entry with serial a1bcc"), result.error());
    }
}
