package com.velraro.napsigner.core;

/** The card rejected the PIN; not retried, since each attempt counts toward the lockout. */
public final class WrongPinException extends NapSignerException {

    public WrongPinException(String message, Throwable cause) {
        super(message, cause);
    }
}
