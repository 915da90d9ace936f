/*
 * Wraps another CardSession so that each CMS signature and each VAT signature runs through
 * Watchdog.call with the same signTimeout. A WatchdogTimeoutException becomes a
 * CardTimeoutException with a Bulgarian user message, and close goes straight to the wrapped
 * session.
 */
package com.velraro.napsigner.card;

import com.velraro.napsigner.core.CardTimeoutException;
import com.velraro.napsigner.core.Watchdog;
import com.velraro.napsigner.core.WatchdogTimeoutException;
import com.velraro.napsigner.vat.VatSigner;

import java.time.Duration;

/** Wraps a session so every signing call is bounded by {@code signTimeout}. */
final class WatchdogCardSession implements CardSession {

    private final CardSession delegate;
    private final Duration signTimeout;

    WatchdogCardSession(CardSession delegate, Duration signTimeout) {
        this.delegate = delegate;
        this.signTimeout = signTimeout;
    }

    @Override
    public SignResult sign(byte[] data) {
        try {
            return Watchdog.call("sign", signTimeout, () -> delegate.sign(data));
        } catch (WatchdogTimeoutException e) {
            // Only the watchdog timeout is translated here, and the original exception is kept as
            // the cause.
            throw new CardTimeoutException(
                    "Картата не отговаря — подписването е прекъснато по таймаут.", e);
        }
    }

    @Override
    public VatSigner vatSigner() {
        // The inner signer is fetched once, when vatSigner is called; each call on the returned
        // lambda gets its own timeout.
        VatSigner inner = delegate.vatSigner();
        return (content, signingTime) -> {
            try {
                return Watchdog.call("vat-sign", signTimeout,
                        () -> inner.signDetached(content, signingTime));
            } catch (WatchdogTimeoutException e) {
                throw new CardTimeoutException(
                        "Картата не отговаря — ДДС подписването е прекъснато по таймаут.", e);
            }
        };
    }

    @Override
    public void close() {
        delegate.close();
    }
}
