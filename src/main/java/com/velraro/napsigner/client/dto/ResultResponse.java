package com.velraro.napsigner.client.dto;

/** The server's answer to a post; {@code entryNumber} is NAP's entry number once filed. */
public record ResultResponse(SubmissionStatus status, String entryNumber, String message) {}
