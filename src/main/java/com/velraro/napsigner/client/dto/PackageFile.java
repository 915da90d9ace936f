package com.velraro.napsigner.client.dto;

/** One file of a package: its name, lowercase hex SHA-256 and content. */
public record PackageFile(String fileName, String sha256, String contentBase64) {}
