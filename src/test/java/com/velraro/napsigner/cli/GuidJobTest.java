/*
 * Tests GUID mode: the CLI fetches a package from FakeBackend, checks it, asks the Confirmer,
 * signs on the soft token and posts the result. The scripted answer to the post decides the exit
 * code. d1Package and vatPackage build the two package kinds, and answer builds the server's reply
 * to a post. Answers pops scripted confirmations in order and records each prompt text. Tests then
 * read FakeBackend.posts to see which endpoint got what and to verify the posted signatures.
 */
package com.velraro.napsigner.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.velraro.napsigner.client.dto.PackageFile;
import com.velraro.napsigner.client.dto.ResultFile;
import com.velraro.napsigner.client.dto.ResultRequest;
import com.velraro.napsigner.client.dto.ResultResponse;
import com.velraro.napsigner.client.dto.SignPackage;
import com.velraro.napsigner.client.dto.SubmissionStatus;
import com.velraro.napsigner.client.dto.VatSignBody;
import com.velraro.napsigner.client.dto.VatSignRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.jupiter.api.Test;

class GuidJobTest {

    static final String GUID = "3f2b8c1e-0a4d-4e5f-9b6a-7c8d9e0f1a2b";
    /**
     * Two UTF-8 files; Map.of has no fixed iteration order, so the first file in d1Package is
     * whichever the map yields first.
     */
    static final Map<String, byte[]> FILES = Map.of(
            "d1.xml", "<d1>ред 1</d1>".getBytes(StandardCharsets.UTF_8),
            "d6.xml", "<d6>ред 2</d6>".getBytes(StandardCharsets.UTF_8));

    /** Answers the confirmations in turn and keeps the texts it was asked. */
    static final class Answers implements Confirmer {
        final Deque<Boolean> answers;
        final List<String> asked = new ArrayList<>();

        Answers(Boolean... answers) {
            this.answers = new ArrayDeque<>(List.of(answers));
        }

        @Override
        public boolean confirm(String text) {
            asked.add(text);
            // remove throws when no scripted answer is left, so an unexpected confirmation fails
            // the test.
            return answers.remove();
        }
    }

    /**
     * With a null argument every hash is correct; otherwise the first file's hash is replaced,
     * making the package fail its check.
     */
    static SignPackage d1Package(String sha256OfFirst) throws Exception {
        List<PackageFile> files = new ArrayList<>();
        for (var file : FILES.entrySet()) {
            String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file.getValue()));
            // files is empty only on the first pass, so only the first file can get the
            // replacement hash.
            files.add(new PackageFile(file.getKey(), files.isEmpty() && sha256OfFirst != null ? sha256OfFirst : sha256,
                    Base64.getEncoder().encodeToString(file.getValue())));
        }
        // A D1 package carries files and no VAT request.
        return new SignPackage(GUID, "D1", "Подписване на Д1", files, null);
    }

    static SignPackage vatPackage(byte[] digest) {
        // A VAT package carries no files, only the Base64 digest to sign.
        return new SignPackage(GUID, "VAT", "Подписване на ДДС", null,
                new VatSignRequest(Base64.getEncoder().encodeToString(digest)));
    }

    static ResultResponse answer(SubmissionStatus status, String message) {
        // Only FILED gets an entry number; any other status gets null.
        return new ResultResponse(status, status == SubmissionStatus.FILED ? "1" : null, message);
    }

    private static DispatchResult run(FakeBackend backend, Confirmer confirmer) {
        // --server points the CLI at the fake backend's URL.
        return SoftHsmToken.cli(confirmer).run(new String[]{GUID, "--server", backend.url()});
    }

    @Test
    void d1PackageFilesEachFileWithASignatureThatVerifies() throws Exception {
        // Two answers queued: the package for the fetch, then FILED for the post.
        try (var backend = new FakeBackend().then(200, d1Package(null)).then(200, answer(SubmissionStatus.FILED, null))) {
            assertEquals(0, run(backend, new Answers(true)).code());

            // A single post, so both files travel in one ResultRequest.
            assertEquals(1, backend.posts.size());
            assertEquals("/rest/nap/sign-package/" + GUID + "/result", backend.posts.getFirst().path());
            ResultRequest posted = FakeBackend.JSON.readValue(backend.posts.getFirst().body(), ResultRequest.class);
            assertEquals(2, posted.files().size());
            for (ResultFile file : posted.files()) {
                // Each signature is checked against its own file's bytes and the posted
                // certificate.
                SoftHsmToken.verifiedSigner(Base64.getDecoder().decode(file.pkcs7Base64()), FILES.get(file.fileName()),
                        Base64.getDecoder().decode(posted.certBase64()));
            }
        }
    }

    @Test
    void vatPackagePostsADetachedSignatureOverTheDigest() throws Exception {
        // A 20-byte SHA-1 digest, the length a VAT request must have.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest("ДДС".getBytes(StandardCharsets.UTF_8));
        try (var backend = new FakeBackend().then(200, vatPackage(digest)).then(200, answer(SubmissionStatus.FILED, null))) {
            assertEquals(0, run(backend, new Answers(true)).code());

            assertEquals("/rest/nap/sign-package/" + GUID + "/vat-sign", backend.posts.getFirst().path());
            VatSignBody posted = FakeBackend.JSON.readValue(backend.posts.getFirst().body(), VatSignBody.class);
            // The digest itself is the detached content; null means no separate certificate is
            // passed.
            AttributeTable signed = SoftHsmToken.verifiedSigner(
                    Base64.getDecoder().decode(posted.pkcs7Base64()), digest, null).getSignedAttributes();
            // Signed attributes must include signing time and signing-certificate v2, and must
            // leave out CMS algorithm protection.
            assertNotNull(signed.get(CMSAttributes.signingTime));
            assertNotNull(signed.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
            assertNull(signed.get(CMSAttributes.cmsAlgorithmProtect));
        }
    }

    @Test
    void packagesThatAreRefusedBeforeSigningTouchNoCardAndPostNothing() throws Exception {
        // Each case queues only the package answer and a PIN provider that fails the test, so any
        // card use or later request shows up. Exit 0 is expected because these are aborts, not
        // failures.
        Object[][] cases = {
                {d1Package("00".repeat(32)), new Answers()},              // sha256 doesn't match
                {d1Package(null), new Answers(false)},                    // user declines
                {vatPackage(new byte[19]), new Answers()},                // not a SHA-1 digest
        };
        for (Object[] c : cases) {
            try (var backend = new FakeBackend().then(200, c[0])) {
                // The PIN provider calls fail, so asking for a PIN at all ends the test as failed.
                Cli cli = SoftHsmToken.cli(null, () -> fail("PIN asked"), (Answers) c[1]);

                assertEquals(0, cli.run(new String[]{GUID, "--server", backend.url()}).code());
                assertTrue(backend.posts.isEmpty());
            }
        }
    }

    @Test
    void retryPostsTheSameBodyAgainOnlyWhenTheUserAgrees() throws Exception {
        // RETRY then FILED; the first true confirms the package, the second agrees to post again.
        try (var backend = new FakeBackend().then(200, d1Package(null))
                .then(200, answer(SubmissionStatus.RETRY, null)).then(200, answer(SubmissionStatus.FILED, null))) {
            assertEquals(0, run(backend, new Answers(true, true)).code());
            assertEquals(2, backend.posts.size());
            // The second post must carry exactly the same body as the first.
            assertEquals(backend.posts.get(0).body(), backend.posts.get(1).body());
        }
        try (var backend = new FakeBackend().then(200, d1Package(null)).then(200, answer(SubmissionStatus.RETRY, null))) {
            // The user declines the retry: exit 1, still marked retryable, and only one post made.
            DispatchResult result = run(backend, new Answers(true, false));
            assertEquals(1, result.code());
            assertTrue(result.retryable());
            assertEquals(1, backend.posts.size());
        }
    }

    @Test
    void rejectedOrMissingPackageExitsOne() throws Exception {
        // REJECTED with a message; the error text must include the server's message.
        try (var backend = new FakeBackend().then(200, d1Package(null))
                .then(200, answer(SubmissionStatus.REJECTED, "невалидно ЕГН"))) {
            DispatchResult result = run(backend, new Answers(true));
            assertEquals(1, result.code());
            assertTrue(result.error().contains("невалидно ЕГН"), result.error());
        }
        // A 404 with an error body; the error must be exactly its message, and no confirmation is
        // scripted because nothing is asked.
        try (var backend = new FakeBackend().then(404, "{\"errorCode\":\"NOT_FOUND\",\"message\":\"няма пакет\"}")) {
            DispatchResult result = run(backend, new Answers());
            assertEquals(1, result.code());
            assertEquals("няма пакет", result.error());
        }
    }
}
