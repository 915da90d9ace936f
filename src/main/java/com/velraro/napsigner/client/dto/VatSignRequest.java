package com.velraro.napsigner.client.dto;

/** The SHA-1 digest (20 bytes) that a VAT filing has signed. */
public record VatSignRequest(String digestBase64) {}
