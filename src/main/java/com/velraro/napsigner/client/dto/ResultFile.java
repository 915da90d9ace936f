package com.velraro.napsigner.client.dto;

/** One signed file: its detached PKCS#7 for the file named. */
public record ResultFile(String fileName, String sha256, String pkcs7Base64) {}
