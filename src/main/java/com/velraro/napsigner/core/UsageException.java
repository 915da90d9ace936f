package com.velraro.napsigner.core;

/** Unknown or malformed command line or deep link; exit code 2. */
public final class UsageException extends NapSignerException {

    public UsageException(String message) {
        super(message);
    }
}
