package com.velraro.napsigner.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/** Appends timestamped lines to {@code ~/.nap-signer/nap-signer.log}. Logging never throws. */
public final class FileLog {

    private static final Path FILE =
            Path.of(System.getProperty("user.home"), ".nap-signer", "nap-signer.log");

    private FileLog() {}

    /** The log file; its folder also holds the {@link AppLock} file. */
    public static Path file() {
        return FILE;
    }

    public static void log(String message) {
        log(message, null);
    }

    /** Logs {@code message} and, when {@code error} is not null, its stack trace. */
    public static synchronized void log(String message, Throwable error) {
        try {
            StringWriter line = new StringWriter();
            PrintWriter out = new PrintWriter(line);
            out.println(LocalDateTime.now() + " " + message);
            if (error != null) {
                error.printStackTrace(out);
            }
            out.flush();
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, line.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
            // A log that can't be written must not stop the signing.
        }
    }
}
