/*
 * Contract for checking a host name before it is used.
 */
package com.velraro.napsigner.cli;

public interface HostValidator {
    void check(String host);
}
