package com.velraro.napsigner.client.dto;

/** An error body of the server. */
public record ApiError(String errorCode, String message) {}
