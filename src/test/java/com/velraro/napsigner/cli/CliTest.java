/*
 * Drives Cli.run end to end with stub collaborators and checks the exit code and retryable flag of
 * the DispatchResult. One test feeds malformed argument lists. The other wraps a card session that
 * blocks forever in WatchdogCardSessionFactory to show that a hung card ends the run.
 */
package com.velraro.napsigner.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.velraro.napsigner.card.CardSession;
import com.velraro.napsigner.card.SignResult;
import com.velraro.napsigner.card.WatchdogCardSessionFactory;
import com.velraro.napsigner.vat.VatSigner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CliTest {

    @Test
    void badCommandLinesExitTwo() {
        // All collaborators are null, so the argument errors must be caught before any of them is
        // used.
        Cli cli = new Cli(null, null, null, null);
        // A PIN flag alone, a GUID together with --file, and --file with no value; each must give
        // code 2, with the joined args as the failure message.
        for (String[] args : new String[][]{{"--pin", "1234"}, {GuidJobTest.GUID, "--file", "a.xml"}, {"--file"}}) {
            assertEquals(2, cli.run(args).code(), String.join(" ", args));
        }
    }

    @Test
    void cardThatNeverAnswersTimesOutAndIsNotRetryable(@TempDir Path dir) throws Exception {
        CardSession stuck = new CardSession() {
            @Override
            public SignResult sign(byte[] data) {
                try {
                    // The latch is never counted down, so await blocks until the watchdog
                    // interrupts the thread.
                    new CountDownLatch(1).await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            public VatSigner vatSigner() {
                return null;
            }

            @Override
            public void close() {
            }
        };
        Path file = Files.writeString(dir.resolve("d1.xml"), "<d1/>");
        // The watchdog bounds each card call at 200 ms; the PIN is fixed and the confirmer accepts
        // everything.
        Cli cli = new Cli(new WatchdogCardSessionFactory(pin -> stuck, Duration.ofMillis(200)),
                "1234"::toCharArray, text -> true, null);

        DispatchResult result = cli.run(new String[]{"--file", file.toString(),
                "--out-pkcs7", dir.resolve("sig.b64").toString(), "--out-cert", dir.resolve("cert.b64").toString()});

        // The timeout must end with exit code 1 and no retry offered, so a wedged card is not
        // tried again.
        assertEquals(1, result.code());
        assertFalse(result.retryable());
    }
}
