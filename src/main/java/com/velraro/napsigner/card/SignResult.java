package com.velraro.napsigner.card;

/**
 * Result of a detached CMS sign. {@code pkcs7Der} is the detached CMS/PKCS#7
 * SignedData DER (no encapsulated content). {@code certDer} is the signer cert DER.
 */
public record SignResult(byte[] pkcs7Der, byte[] certDer) {}
