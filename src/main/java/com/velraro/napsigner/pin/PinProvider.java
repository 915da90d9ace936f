package com.velraro.napsigner.pin;

/** Gives the card PIN when a session is opened. */
@FunctionalInterface
public interface PinProvider {

    /** A fresh array on each call: the caller wipes it after use. */
    char[] getPin();
}
