package com.velraro.napsigner.core;

/** Signing stopped before the card signed anything: the user cancelled or the package was refused; exit code 0. */
public final class SignAbortedException extends NapSignerException {

    public SignAbortedException(String message) {
        super(message);
    }
}
