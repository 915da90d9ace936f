package com.velraro.napsigner.cli;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velraro.napsigner.client.dto.SubmissionStatus;
import com.velraro.napsigner.core.UsageException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class DeepLinkTest {

    static final String GUID = GuidJobTest.GUID;

    @Test
    void deepLinkFilesThePackageAfterTheUserRetriesAFailedAttempt() throws Exception {
        // The first package fetch gets a 500, so the first attempt fails retryably; the second
        // fetch gets the package and the post gets FILED.
        try (var backend = new FakeBackend().then(500, "").then(200, GuidJobTest.d1Package(null))
                .then(200, GuidJobTest.answer(SubmissionStatus.FILED, null))) {
            String[] args = deepLinkArgs(backend.url().replace("http", "napsigner") + "/" + GUID, backend.url());
            List<String> prompts = new ArrayList<>();

            // The prompt callback records exit code and retryable flag, and its return value (true
            // from List.add) is taken as the user agreeing to retry.
            int code = DeepLinkBootstrap.runWithRetry(GUID,
                    DeepLinkBootstrap.attemptFor(() -> SoftHsmToken.cli(new GuidJobTest.Answers(true)), args),
                    (exitCode, error, retryable) -> prompts.add(exitCode + " " + retryable));

            assertEquals(0, code);
            // Exactly one prompt, for the failed first attempt with code 1 and retryable true; the
            // successful attempt prompts nothing.
            assertEquals(List.of("1 true"), prompts);
            assertEquals("/rest/nap/sign-package/" + GUID + "/result", backend.posts.getFirst().path());
        }
    }

    @Test
    void failureThatIsNotRetryableIsShownOnceAndNeverRunAgain() {
        AtomicInteger attempts = new AtomicInteger();
        AtomicInteger prompts = new AtomicInteger();

        // Counts attempts; the result is a failure marked not retryable.
        int code = DeepLinkBootstrap.runWithRetry(GUID, () -> {
            attempts.incrementAndGet();
            return new DispatchResult(1, "PIN", false);
        }, (exitCode, error, retryable) -> prompts.incrementAndGet() > 0);

        assertEquals(1, code);
        assertEquals(1, attempts.get());
        assertEquals(1, prompts.get());
    }

    @Test
    void linksThatAreNotUsableAreUsageErrors() {
        // Rejected links: last segment not a GUID, a path containing "..", and an empty host.
        for (String uri : new String[]{"napsigner://127.0.0.1/not-a-guid", "napsigner://h/../" + GUID,
                "napsigner:///" + GUID}) {
            assertThrows(UsageException.class, () -> UriLauncher.parse(uri), uri);
        }
        // A host with user info, a slash or a space must each be refused by baseUrl.
        for (String host : new String[]{"user@evil.bg", "a/b", "a b"}) {
            assertThrows(UsageException.class, () -> DeepLinkResolver.baseUrl(host), host);
        }
        // Only the configured server's host may be named by a link.
        assertThrows(UsageException.class, () -> deepLinkArgs("napsigner://evil.bg/" + GUID, "https://velraro.bg"));
    }

    @Test
    void hostAndPathOfTheLinkBecomeTheServer() {
        // Expected mappings: the two local hosts given with ports become http URLs, the portless
        // host becomes https.
        assertEquals("http://localhost:8080", DeepLinkResolver.baseUrl("localhost:8080"));
        assertEquals("http://[::1]:9", DeepLinkResolver.baseUrl("[::1]:9"));
        assertEquals("https://velraro.bg", DeepLinkResolver.baseUrl("velraro.bg"));
        // Path segments before the GUID become part of the --server URL; a link whose only part is
        // the GUID gives just the GUID and no --server.
        assertArrayEquals(new String[]{GUID, "--server", "https://velraro.bg/api/v1"},
                deepLinkArgs("napsigner://velraro.bg/api/v1/" + GUID, "https://velraro.bg"));
        assertArrayEquals(new String[]{GUID}, deepLinkArgs("napsigner://" + GUID, "https://velraro.bg"));
    }

    /** The program's deep-link mapping, with {@code server} as the configured server. */
    static String[] deepLinkArgs(String uri, String server) {
        // Set before mapping because ServerHostValidator reads the property on each check; cleared
        // in finally so later tests see the default server.
        System.setProperty(CliOptions.SERVER_PROPERTY, server);
        try {
            return DeepLinkResolver.deepLinkArgs(UriLauncher.parse(uri), DeepLinkResolver.HOST_VALIDATOR);
        } finally {
            System.clearProperty(CliOptions.SERVER_PROPERTY);
        }
    }

    @Test
    void statusWindowShowsOnlyWhenNoLinkArrivedWithinTheGrace() throws Exception {
        List<String> seen = new ArrayList<>();
        Duration grace = Duration.ofMillis(50);
        CountDownLatch arrived = new CountDownLatch(1);
        // The latch is open before the call, meaning a link already arrived, so nothing is shown
        // and true is returned.
        arrived.countDown();

        assertTrue(DeepLinkBootstrap.awaitUriOrShowStatus(arrived, new AtomicBoolean(true), grace,
                Duration.ofMillis(150), () -> seen.add("show"), () -> seen.add("hide")));
        assertEquals(List.of(), seen);

        // The latch never opens and the flag is false, so after the 50 ms grace the window is
        // shown, hidden once the 150 ms total wait ends, and false is returned.
        assertFalse(DeepLinkBootstrap.awaitUriOrShowStatus(new CountDownLatch(1), new AtomicBoolean(false), grace,
                Duration.ofMillis(150), () -> seen.add("show"), () -> seen.add("hide")));
        assertEquals(List.of("show", "hide"), seen);

        // A link whose signing outlasts the total wait is waited for until its attempt ends.
        CountDownLatch signing = new CountDownLatch(1);
        // Opens the latch after 400 ms, well past the 150 ms total; with the flag true the wait
        // must go on until then, which the zero count after return proves.
        CompletableFuture.runAsync(signing::countDown, CompletableFuture.delayedExecutor(400, TimeUnit.MILLISECONDS));
        assertTrue(DeepLinkBootstrap.awaitUriOrShowStatus(signing, new AtomicBoolean(true), grace,
                Duration.ofMillis(150), () -> seen.add("show"), () -> seen.add("hide")));
        assertEquals(0, signing.getCount());
    }
}
