package com.velraro.napsigner.card;

import com.velraro.napsigner.pin.PinProvider;

/**
 * Opens a {@link CardSession} by verifying the PIN once on the token. Separate
 * from the session so the token path can be wrapped or replaced.
 */
public interface CardSessionFactory {
    /**
     * Verify {@code pin} on the crypto token and return a signing session.
     *
     * @throws com.velraro.napsigner.core.CardNotPresentException no card/token
     * @throws com.velraro.napsigner.core.WrongPinException       PIN rejected
     * @throws com.velraro.napsigner.core.NapSignerException      other token error
     */
    CardSession open(PinProvider pin);
}
