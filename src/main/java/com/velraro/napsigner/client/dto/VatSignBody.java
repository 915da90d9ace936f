package com.velraro.napsigner.client.dto;

/** The detached PKCS#7 over a VAT digest, posted to {@code /vat-sign}. */
public record VatSignBody(String pkcs7Base64) {}
