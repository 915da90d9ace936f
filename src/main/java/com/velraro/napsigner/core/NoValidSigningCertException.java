package com.velraro.napsigner.core;

/** The token holds no key entry that the certificate policy accepts. */
public final class NoValidSigningCertException extends NapSignerException {

    public NoValidSigningCertException(String message) {
        super(message);
    }
}
