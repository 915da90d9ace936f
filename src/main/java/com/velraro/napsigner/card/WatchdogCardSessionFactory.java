/*
 * Opens a session through the wrapped factory, which checks the PIN, then wraps it in
 * WatchdogCardSession. The open call itself runs with no time limit; only later signing calls are
 * bounded.
 */
package com.velraro.napsigner.card;

import com.velraro.napsigner.pin.PinProvider;

import java.time.Duration;

public final class WatchdogCardSessionFactory implements CardSessionFactory {

    private final CardSessionFactory delegate;
    private final Duration signTimeout;

    public WatchdogCardSessionFactory(CardSessionFactory delegate, Duration signTimeout) {
        this.delegate = delegate;
        this.signTimeout = signTimeout;
    }

    @Override
    public CardSession open(PinProvider pin) {
        return new WatchdogCardSession(delegate.open(pin), signTimeout);
    }
}
