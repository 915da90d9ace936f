package com.velraro.napsigner.cli;

import com.velraro.napsigner.card.CardPresence;
import com.velraro.napsigner.card.CardSessionFactory;
import com.velraro.napsigner.card.Pkcs11CardSessionFactory;
import com.velraro.napsigner.card.WatchdogCardSessionFactory;
import com.velraro.napsigner.client.PackageClient;
import com.velraro.napsigner.client.dto.ResultResponse;
import com.velraro.napsigner.client.dto.SignPackage;
import com.velraro.napsigner.core.AppLock;
import com.velraro.napsigner.core.CardNotPresentException;
import com.velraro.napsigner.core.CardTimeoutException;
import com.velraro.napsigner.core.FileLog;
import com.velraro.napsigner.core.NapSignerException;
import com.velraro.napsigner.core.SignAbortedException;
import com.velraro.napsigner.core.UsageException;
import com.velraro.napsigner.core.WrongPinException;
import com.velraro.napsigner.pin.PinProvider;
import com.velraro.napsigner.pin.PinProviders;

import java.awt.Desktop;
import java.net.URI;
import java.security.Security;
import java.time.Duration;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import tools.jackson.databind.ObjectMapper;

public final class Cli {

    /** Usage block (Bulgarian). */
    static final String USAGE = """
            nap-signer — локален КЕП подписвач за НАП
              nap-signer --file <път> [--out-pkcs7 <p>] [--out-cert <p>] [--cert-serial <hex>]
              nap-signer <GUID> [--server <url>] [--cert-serial <hex>]
            deep-link (доставя се от macOS, не през argv): napsigner://<host>/<guid> · napsigner://<guid>
            изходни кодове: 0 ок · 1 грешка/отказ · 2 употреба · 3 няма карта · 4 заето (друг инстанс)
            """;

    private final CardSessionFactory cardFactory;
    private final PinProvider pinProvider;
    private final Confirmer confirmer;
    private final Function<URI, PackageClient> packageClientFactory;

    /** Exit code when another instance already holds the lock. */
    static final int EXIT_BUSY = 4;

    public Cli(CardSessionFactory cardFactory, PinProvider pinProvider, Confirmer confirmer,
               Function<URI, PackageClient> packageClientFactory) {
        this.cardFactory = cardFactory;
        this.pinProvider = pinProvider;
        this.confirmer = confirmer;
        this.packageClientFactory = packageClientFactory;
    }

    /** Runs the signer from raw {@code args}; returns the outcome and prints user-facing output. */
    public DispatchResult run(String[] args) {
        final CliOptions options;
        try {
            options = CliOptions.parse(args);
        } catch (UsageException e) {
            FileLog.log("usage error: " + e.getMessage());
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            return new DispatchResult(2, e.getMessage(), true);
        }
        FileLog.log("parsed: mode=" + options.mode() + " guid=" + options.guid()
                + " server=" + options.server());
        return dispatch(options);
    }

    /** Maps a dispatch to a structured outcome; records it to the file log and prints a concise message. */
    DispatchResult dispatch(CliOptions options) {
        try {
            return switch (options.mode()) {
                case FILE -> {
                    new FileModeRunner(cardFactory, pinProvider)
                            .run(options.file(), options.outPkcs7(), options.outCert());
                    System.out.println("Подписано → " + options.outPkcs7() + " + " + options.outCert());
                    yield new DispatchResult(0, null, true);
                }
                case GUID -> {
                    FileLog.log("GUID mode: fetching package from " + options.server());
                    try (var client = packageClientFactory.apply(URI.create(options.server()))) {
                        SignPackage pkg = client.getPackage(options.guid());
                        // A package with a "VAT" declType goes to the VAT runner; everything else
                        // uses the GUID runner.
                        boolean vat = "VAT".equals(pkg.declType());
                        FileLog.log("declType=" + pkg.declType() + " → "
                                + (vat ? "VAT" : "D1/D6") + " runner"
                                + (vat ? " (vat block present=" + (pkg.vat() != null) + ")" : ""));
                        ResultResponse response = vat
                                ? new VatModeRunner(client, cardFactory, pinProvider, confirmer).run(pkg)
                                : new GuidModeRunner(client, cardFactory, pinProvider, confirmer).run(pkg);
                        String error = printResult(response);
                        // RETRY / REJECTED exit non-zero and stay retryable.
                        yield switch (response.status()) {
                            case FILED, ALREADY_FILED -> new DispatchResult(0, null, true);
                            case REJECTED, RETRY -> new DispatchResult(1, error, true);
                        };
                    }
                }
            };
        } catch (SignAbortedException e) {
            FileLog.log("cancelled by user");
            return new DispatchResult(0, null, true);
        } catch (CardNotPresentException e) {
            FileLog.log("no card present", e);
            System.err.println(e.getMessage());
            return new DispatchResult(3, e.getMessage(), true);
        // Terminal failures (a card sign timeout, or a wrong PIN) exit 1 and are not
        // retryable. Caught before NapSignerException (same branch otherwise).
        } catch (CardTimeoutException e) {
            FileLog.log("card sign timed out — wedged card, non-retryable", e);
            System.err.println(e.getMessage());
            return new DispatchResult(1, e.getMessage(), false);
        } catch (WrongPinException e) {
            FileLog.log("PIN rejected by card — non-retryable", e);
            System.err.println(e.getMessage());
            return new DispatchResult(1, e.getMessage(), false);
        } catch (NapSignerException e) {
            FileLog.log("signing/submit failed", e);
            System.err.println(e.getMessage());
            return new DispatchResult(1, e.getMessage(), true);
        }
    }

    /** Prints a concise outcome line for a {@link ResultResponse}; returns the error text (or {@code null}). */
    private String printResult(ResultResponse response) {
        FileLog.log("result: status=" + response.status() + " entry=" + response.entryNumber()
                + (response.message() != null ? " msg=" + response.message() : ""));
        return switch (response.status()) {
            case FILED -> {
                System.out.println("ПОДАДЕНО. Входящ номер: " + response.entryNumber());
                yield null;
            }
            case ALREADY_FILED -> {
                System.out.println("ВЕЧЕ ПОДАДЕНО. Входящ номер: " + response.entryNumber());
                yield null;
            }
            case REJECTED -> {
                String error = "ОТКАЗАНО от НАП: " + response.message();
                System.err.println(error);
                yield error;
            }
            case RETRY -> {
                String error = "НАП временно недостъпен (RETRY). Опитай пак със същия GUID.";
                System.err.println(error);
                yield error;
            }
        };
    }

    public static void main(String[] args) {
        Security.addProvider(new BouncyCastleProvider());
        FileLog.log("=== nap-signer start; args=" + Arrays.toString(args) + " ===");
        FileLog.log("карта при стартиране: " + CardPresence.probe());

        // Only one instance may sign at a time; the lock is held until the process exits.
        Optional<AppLock> lock = AppLock.tryAcquire();
        if (lock.isEmpty()) {
            FileLog.log("another nap-signer instance holds the lock — exiting busy (code 4)");
            System.err.println("Приложението вече извършва подписване — изчакайте да приключи.");
            SignerDialogs.showBusyDialog();
            System.exit(EXIT_BUSY);
            return;
        }

        // macOS delivers a napsigner:// deep link as an Apple Event, not in argv. A bare
        // launch with URI-open support waits for that URI instead of parsing argv.
        if (args.length == 0 && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_URI)) {
            FileLog.log("deep-link launch: awaiting napsigner:// URI (up to 5 min)");
            int code = DeepLinkBootstrap.run(() -> realCli(null));
            FileLog.log("exit code=" + code);
            System.exit(code);
            return;
        }

        // Argv mode (no deep-link).
        CliOptions options;
        try {
            options = CliOptions.parse(args);
        } catch (UsageException e) {
            FileLog.log("usage error: " + e.getMessage());
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            System.exit(2);
            return;
        }

        DispatchResult result = realCli(options).dispatch(options);
        FileLog.log("exit code=" + result.code());
        System.exit(result.code());
    }

    /** Builds the production Cli; {@code options} may be {@code null} (deep-link launch, no cert serial). */
    private static Cli realCli(CliOptions options) {
        return new Cli(
                // Wrap the PKCS#11 session factory in a watchdog so a card call that never
                // returns is bounded by CARD_SIGN_TIMEOUT.
                new WatchdogCardSessionFactory(
                        new Pkcs11CardSessionFactory(options != null ? options.certSerial() : null),
                        CARD_SIGN_TIMEOUT),
                PinProviders.fromEnv(System.getenv()),
                new SwingConfirmer(),
                server -> new PackageClient(server, new ObjectMapper()));
    }

    /** Deadline for a card operation before the watchdog steps in. */
    private static final Duration CARD_SIGN_TIMEOUT = Duration.ofSeconds(30);
}
