package com.velraro.napsigner.client.dto;

import java.util.List;

/** The signed files of a package and the signer certificate (DER), posted to {@code /result}. */
public record ResultRequest(List<ResultFile> files, String certBase64) {}
