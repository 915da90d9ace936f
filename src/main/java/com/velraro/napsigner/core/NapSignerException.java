package com.velraro.napsigner.core;

/** Root of the signer's own failures; {@code Cli.dispatch} maps it to exit code 1. */
public class NapSignerException extends RuntimeException {

    public NapSignerException(String message) {
        super(message);
    }

    public NapSignerException(String message, Throwable cause) {
        super(message, cause);
    }
}
