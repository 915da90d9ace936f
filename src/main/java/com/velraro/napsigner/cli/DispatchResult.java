/*
 * Holds an exit code, optional error text, and whether a retry may help.
 */
package com.velraro.napsigner.cli;

record DispatchResult(int code, String error, boolean retryable) {}
