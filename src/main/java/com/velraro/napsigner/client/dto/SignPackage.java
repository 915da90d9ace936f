package com.velraro.napsigner.client.dto;

import java.util.List;

/** A package to sign, as the server gives it; {@code vat} is set when {@code declType} is VAT. */
public record SignPackage(String guid, String declType, String confirmText, List<PackageFile> files,
                          VatSignRequest vat) {}
