package com.velraro.napsigner.cli;

import com.velraro.napsigner.core.FileLog;
import com.velraro.napsigner.core.UsageException;

import java.awt.Desktop;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JDialog;

/**
 * Bare-launch handling on macOS, where a {@code napsigner://…} deep link arrives as an Apple Event
 * rather than in argv. The whole attempt — URI receipt and {@link #runWithRetry} (signing + dialogs)
 * — runs in the open-URI handler; the caller waits for it and exits with the resulting code.
 *
 * <p>Exit codes are the signing codes: {@code 0} filed, cancelled or status window dismissed;
 * {@code 2} for no URI received or an unusable URI; otherwise the failing dispatch code.
 */
final class DeepLinkBootstrap {

    /** Grace period: a genuine deep-link arrives well before this; only then do we show the status window. */
    static final Duration DEEP_LINK_GRACE = Duration.ofSeconds(2);

    /** Defensive ceiling for a bare launch that somehow receives no {@code napsigner://} URI. */
    static final Duration DEEP_LINK_TIMEOUT = Duration.ofMinutes(5);

    /**
     * Retry policy: run {@code attempt}; on failure ask {@code prompt}, and while the result is
     * {@link DispatchResult#retryable()} and the user asked to retry, re-run with the SAME
     * {@code guid}. A non-retryable failure is still shown via {@code prompt} but never re-run.
     * Returns the final exit code.
     */
    static int runWithRetry(String guid, Attempt attempt, ErrorPrompt prompt) {
        while (true) {
            DispatchResult r;
            try {
                r = attempt.run();
            } catch (Throwable t) {
                FileLog.log("deep-link error", t);
                System.err.println(t.getMessage());
                r = new DispatchResult(1, t.getMessage(), true);
            }
            if (r.code() == 0) return 0;
            boolean chose = prompt.ask(r.code(), r.error(), r.retryable());
            if (!r.retryable() || !chose) return r.code();
            FileLog.log("retry requested (same guid=" + guid + ")");
        }
    }

    /** One attempt: a fresh {@link Cli} from {@code cliFactory} run with {@code runArgs}. */
    static Attempt attemptFor(Supplier<Cli> cliFactory, String[] runArgs) {
        return () -> cliFactory.get().run(runArgs);
    }

    /**
     * Awaits the {@code napsigner://} URI with a two-stage wait. Waits {@code grace} silently first:
     * a genuine deep-link fires its handler within that window, so the status window is never shown
     * for it. If the wait is not done by then and no URI has arrived, {@code showStatus} runs and the
     * rest of {@code total} is waited out, or, once a URI has arrived, until its attempt ends;
     * {@code hideStatus} then runs in {@code finally}. Returns whether a URI was received.
     */
    static boolean awaitUriOrShowStatus(CountDownLatch done,
                                        AtomicBoolean uriReceived,
                                        Duration grace, Duration total,
                                        Runnable showStatus, Runnable hideStatus)
            throws InterruptedException {
        boolean settledInGrace = done.await(grace.toMillis(), TimeUnit.MILLISECONDS);
        if (!settledInGrace) {
            // A URI already being handled means no status window.
            boolean uriPending = uriReceived.get();
            if (!uriPending) showStatus.run();
            try {
                boolean settled = done.await(total.minus(grace).toMillis(), TimeUnit.MILLISECONDS);
                // A URI that has arrived is waited for until its attempt ends, however long it takes.
                if (!settled && uriReceived.get()) done.await();
            } finally { if (!uriPending) hideStatus.run(); }
        }
        return uriReceived.get();
    }

    /** Performs the full deep-link bootstrap; returns the process exit code (caller does {@code System.exit}). */
    static int run(Supplier<Cli> cliFactory) {
        CountDownLatch done = new CountDownLatch(1);
        AtomicInteger exitCode = new AtomicInteger(2);
        AtomicBoolean uriReceived = new AtomicBoolean(false);
        AtomicReference<JDialog> statusWindow = new AtomicReference<>();
        Desktop.getDesktop().setOpenURIHandler(event -> {
                    uriReceived.set(true);
                    SignerDialogs.disposeStatusWindow(statusWindow);
                    int code = 1;
                    try {
                        String uri = event.getURI().toString();
                        FileLog.log("received URI: " + uri);
                        String guid; String[] runArgs;
                        try {
                            UriLauncher.ParsedUri parsed = UriLauncher.parse(uri);
                            guid = parsed.guid();
                            runArgs = DeepLinkResolver.deepLinkArgs(parsed, DeepLinkResolver.HOST_VALIDATOR); // host-dispatch before any work
                        } catch (UsageException usage) {
                            FileLog.log("deep-link usage error", usage);
                            System.err.println(usage.getMessage());
                            code = 2;
                            SignerDialogs.showErrorDialog(code, usage.getMessage(), false);
                            return;
                        }
                        code = runWithRetry(guid, attemptFor(cliFactory, runArgs), SignerDialogs::showErrorDialog);
                    } finally { // guarantee the latch always fires
                        exitCode.set(code);
                        done.countDown();
                    }
                });
        try {
            boolean received = awaitUriOrShowStatus(done, uriReceived, DEEP_LINK_GRACE, DEEP_LINK_TIMEOUT,
                    () -> SignerDialogs.onEdt(() -> {
                        // Only if no URI has claimed the session meanwhile (the signing window must
                        // stay primary).
                        if (!uriReceived.get()) {
                            statusWindow.set(SignerDialogs.showStatusWindow(() -> {
                                // Dismiss = clean exit (0, not an error).
                                FileLog.log("manual-launch status window dismissed by user; exiting");
                                exitCode.set(0);
                                done.countDown();
                            }));
                        }
                        return null;
                    }),
                    () -> SignerDialogs.disposeStatusWindow(statusWindow));
            if (!received) {
                FileLog.log("no napsigner:// URI received (manual launch or timeout); exiting");
                System.err.println("Не е получен napsigner:// URI; изход.");
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        return exitCode.get();
    }

    private DeepLinkBootstrap() {}

    /** One signing attempt; {@link #runWithRetry} maps any throwable to a failed {@link DispatchResult}. */
    @FunctionalInterface
    interface Attempt { DispatchResult run() throws Exception; }

    /** Asks whether to retry after a failure; returns true to re-run, false to exit with the code. */
    @FunctionalInterface
    interface ErrorPrompt { boolean ask(int code, String error, boolean retryable); }
}
