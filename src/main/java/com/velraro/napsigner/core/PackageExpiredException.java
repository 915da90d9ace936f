package com.velraro.napsigner.core;

/** The package is missing or expired (HTTP 404/410); keeps the server's error code, if it sent one. */
public final class PackageExpiredException extends PackageClientException {

    private final String errorCode;

    public PackageExpiredException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** The server's {@code errorCode}, or {@code null} when the body had none. */
    public String errorCode() {
        return errorCode;
    }
}
