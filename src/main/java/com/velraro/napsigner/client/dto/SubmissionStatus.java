package com.velraro.napsigner.client.dto;

/** Outcome of a filing with NAP. */
public enum SubmissionStatus {
    FILED,
    ALREADY_FILED,
    REJECTED,
    RETRY
}
