package com.velraro.napsigner.cli;

import com.velraro.napsigner.core.UsageException;

import java.net.URI;

/**
 * Allows only the configured server's host (with its port, if any): the host of
 * {@code napsigner.server}, else of {@link CliOptions#DEFAULT_SERVER}.
 */
public final class ServerHostValidator implements HostValidator {

    @Override
    public void check(String host) {
        String allowed = URI.create(System.getProperty(CliOptions.SERVER_PROPERTY, CliOptions.DEFAULT_SERVER))
                .getAuthority();
        if (!host.equalsIgnoreCase(allowed)) {
            throw new UsageException("неразрешен host в napsigner:// URI: " + host
                    + " (разрешен е само " + allowed + ")");
        }
    }
}
