package com.velraro.napsigner.core;

/** The package server could not be reached or gave an answer that can't be used. */
public class PackageClientException extends NapSignerException {

    public PackageClientException(String message) {
        super(message);
    }

    public PackageClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
