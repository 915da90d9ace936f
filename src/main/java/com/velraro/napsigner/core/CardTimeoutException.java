package com.velraro.napsigner.core;

/** A card call did not return in time; the card is taken as wedged and not retried. */
public final class CardTimeoutException extends NapSignerException {

    public CardTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
