package com.velraro.napsigner.core;

/** A task run by {@link Watchdog} did not finish within its timeout. */
public final class WatchdogTimeoutException extends NapSignerException {

    public WatchdogTimeoutException(String message) {
        super(message);
    }
}
