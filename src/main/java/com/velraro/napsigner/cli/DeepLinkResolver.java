package com.velraro.napsigner.cli;

import com.velraro.napsigner.core.FileLog;
import com.velraro.napsigner.core.UsageException;

/**
 * Deep-link resolution: turns a parsed launch URI into the CLI argv with no process exit.
 * The deep-link host is the server base.
 */
final class DeepLinkResolver {

    /** Host check applied to deep-link hosts: only the configured server's host passes. */
    static final HostValidator HOST_VALIDATOR = new ServerHostValidator();

    private DeepLinkResolver() {}

    /**
     * Derives the absolute {@code --server} base from a napsigner:// host: the deep-link host is the
     * server, dialed directly. A loopback host gets {@code http://}, any other host {@code https://}.
     * Blank hosts, a nested scheme, a leading single {@code :}, whitespace, {@code /}, {@code @},
     * {@code ?} and {@code #} are rejected so the URL cannot escape the authority.
     *
     * @param host host component of the deep link (may include a port)
     * @return {@code <scheme>://<host>}
     */
    static String baseUrl(String host) {
        if (host == null || host.isBlank() || host.contains("://")
                || (host.startsWith(":") && !host.startsWith("::"))
                || host.chars().anyMatch(c -> c == '/' || c == '@' || c == '?'
                        || c == '#' || Character.isWhitespace(c))) {
            throw new UsageException("невалиден host в napsigner:// URI: " + host);
        }
        String hostname = hostnameWithoutPort(host);
        boolean loopback = hostname.equals("localhost")
                || hostname.endsWith(".localhost")
                || hostname.equals("127.0.0.1")
                || hostname.equals("::1")
                || hostname.equals("[::1]");
        return (loopback ? "http://" : "https://") + host;
    }

    /**
     * Maps a parsed deep-link launch to the CLI argv.
     *
     * <ul>
     *   <li>host present → {@code validator} checks it, then {@code <guid> --server <base>} where
     *       the base is {@link #baseUrl} plus the URI path, if any.</li>
     *   <li>no host (legacy {@code napsigner://guid}) → JUST {@code <guid>}, so the default server
     *       is used.</li>
     * </ul>
     */
    static String[] deepLinkArgs(UriLauncher.ParsedUri parsed, HostValidator validator) {
        String host = parsed.host();
        if (host != null) {
            validator.check(host);
            String server = baseUrl(host) + (parsed.path().isEmpty() ? "" : "/" + parsed.path());
            FileLog.log("deep-link host=" + host + " → server " + server);
            return new String[] { parsed.guid(), "--server", server };
        }
        FileLog.log("legacy URI, no host → baked default");
        return new String[] { parsed.guid() };
    }

    /** Strips a trailing {@code :port} (and IPv6 brackets) from {@code host}. */
    private static String hostnameWithoutPort(String host) {
        if (host.startsWith("[")) {
            int close = host.indexOf(']');
            return close > 0 ? host.substring(1, close) : host;
        }
        int colon = host.lastIndexOf(':');
        return colon > 0 && host.indexOf(':') == colon ? host.substring(0, colon) : host;
    }
}
