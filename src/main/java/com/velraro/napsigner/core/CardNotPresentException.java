package com.velraro.napsigner.core;

/** No card or PKCS#11 token in the reader; exit code 3. */
public final class CardNotPresentException extends NapSignerException {

    public CardNotPresentException(String message) {
        super(message);
    }
}
