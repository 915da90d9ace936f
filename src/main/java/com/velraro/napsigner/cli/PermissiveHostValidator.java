/*
 * Accepts every host and only writes a warning with the host to the file log.
 */
package com.velraro.napsigner.cli;

import com.velraro.napsigner.core.FileLog;

public final class PermissiveHostValidator implements HostValidator {

    @Override
    public void check(String host) {
        FileLog.log("⚠ непроверен host: " + host
                + " (приема се без проверка)");
    }
}
