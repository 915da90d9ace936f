/*
 * Turns an argv array into one record in either file-signing or GUID mode. parse walks the
 * arguments once: flags take the next element through value, and a single bare word becomes the
 * GUID. It then rejects mixing the two modes and checks the server URI before choosing the mode,
 * failing with UsageException when neither mode is given.
 */
package com.velraro.napsigner.cli;

import com.velraro.napsigner.core.UsageException;

import java.net.URI;
import java.nio.file.Path;

/** Command-line options. Parsing does no I/O. */
public record CliOptions(
        Mode mode,
        String guid,
        String server,
        Path file,
        Path outPkcs7,
        Path outCert,
        String certSerial) {

    public enum Mode {
        FILE,
        GUID
    }

    public static final String DEFAULT_SERVER = "https://server.example/velraro";

    public static final String SERVER_PROPERTY = "napsigner.server";

    /** Parses {@code args}. Throws {@link UsageException} on unknown or malformed input. */
    public static CliOptions parse(String[] args) {
        String guid = null;
        // A --server flag overrides the system property, which overrides DEFAULT_SERVER; if
        // --server is repeated, the last one wins.
        String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
        String certSerial = null;
        Path file = null;
        // Relative defaults resolve against the working directory; GUID mode carries them but only
        // file mode writes to them.
        Path outPkcs7 = Path.of("out.pkcs7.b64");
        Path outCert = Path.of("out.cert.b64");

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            switch (arg) {
                // The ++i moves past the consumed value so the loop skips it; for
                // ["--file","a.xml"], i ends at 1 and the loop stops.
                case "--file" -> file = Path.of(value(args, ++i, arg));
                case "--out-pkcs7" -> outPkcs7 = Path.of(value(args, ++i, arg));
                case "--out-cert" -> outCert = Path.of(value(args, ++i, arg));
                case "--cert-serial" -> certSerial = value(args, ++i, arg);
                case "--server" -> server = value(args, ++i, arg);
                default -> {
                    if (arg.startsWith("--")) {
                        throw new UsageException("непознат флаг: " + arg);
                    }
                    // A second bare word is an error rather than replacing the first, so "g1 g2"
                    // fails.
                    if (guid != null) {
                        throw new UsageException("неочакван аргумент: " + arg);
                    }
                    guid = arg;
                }
            }
        }

        // Giving both is rejected, even though the file branch below would otherwise win.
        if (file != null && guid != null) {
            throw new UsageException("--file не може да се комбинира с GUID");
        }
        // Only URI syntax is checked here, so a value with no scheme still passes.
        try {
            URI.create(server);
        } catch (IllegalArgumentException e) {
            throw new UsageException("невалиден --server URL: " + server);
        }

        if (file != null) {
            return new CliOptions(Mode.FILE, null, server, file, outPkcs7, outCert, certSerial);
        }
        if (guid != null) {
            return new CliOptions(Mode.GUID, guid, server, null, outPkcs7, outCert, certSerial);
        }
        throw new UsageException("нужен е GUID или --file <път>");
    }

    /**
     * For ["--server"], i becomes 1, which is at least args.length of 1, so the missing value is
     * reported.
     */
    private static String value(String[] args, int i, String flag) {
        if (i >= args.length) {
            throw new UsageException("липсваща стойност за " + flag);
        }
        return args[i];
    }

}
