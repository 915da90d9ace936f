package com.velraro.napsigner.cli;

import com.velraro.napsigner.core.UsageException;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Парсва {@code napsigner://host/path/GUID} (или {@code napsigner:GUID}).
 * GUID-ът е ПОСЛЕДНИЯТ сегмент от пътя. Без път GUID-ът стои на мястото на host-а,
 * а host-ът в резултата е {@code null}.
 *
 * <p>Сегментите МЕЖДУ host и GUID-а образуват сървърния път. Те се валидират
 * като безопасни ({@code [A-Za-z0-9._-]}, без {@code .} и {@code ..}) и се извеждат
 * в канонична форма (с единична наклонена черта).
 *
 * <p>Самият GUID трябва да съвпада с {@link #GUID_SHAPE} — каноничния
 * 8-4-4-4-12 hex.
 */
public final class UriLauncher {

    static final String SCHEME = "napsigner";

    // Канонична форма на GUID (8-4-4-4-12 hex).
    private static final Pattern GUID_SHAPE =
            Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
                    + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private UriLauncher() {
    }

    /* Параметърът {@code path} е сървърният път между host и GUID
     * ({@code ""} при {@code napsigner://host/<GUID>}). */
    public record ParsedUri(String host, String path, String guid) {
        /** Удобство за форма без път (path=""). */
        public ParsedUri(String host, String guid) {
            this(host, "", guid);
        }
    }

    public static ParsedUri parse(String uri) {
        if (uri == null || uri.isBlank()) {
            throw new UsageException("празен napsigner:// URI");
        }
        String s = uri.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        // The "://" form is tested first because "napsigner:" is also a prefix of it. The match
        // uses a lowercased copy, but the cut is taken from the original, so host and GUID keep
        // their case.
        if (lower.startsWith(SCHEME + "://")) {
            s = s.substring((SCHEME + "://").length());
        } else if (lower.startsWith(SCHEME + ":")) {
            s = s.substring((SCHEME + ":").length());
        } else {
            throw new UsageException("непознат URI scheme: " + uri);
        }

        int cut = indexOfAny(s, '?', '#');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        s = s.trim();

        int slash = s.indexOf('/');
        String host = slash >= 0 ? s.substring(0, slash) : s;
        String path = slash >= 0 ? s.substring(slash + 1) : "";

        // Апекс-форма без път — {@code napsigner://GUID}: GUID е в authority-то.
        if (path.replace("/", "").isEmpty()) {
            if (host.isBlank()) {
                throw new UsageException("липсва GUID в URI: " + uri);
            }
            return new ParsedUri(null, requireGuidShape(host, uri));
        }
        if (host.isBlank()) {
            throw new UsageException("празен host в napsigner:// URI: " + uri);
        }
        // The -1 limit keeps empty segments, so "h/a//GUID" yields an empty segment that
        // serverPath rejects. Trailing slashes are stripped first so "h/a/GUID/" still has the
        // GUID last.
        String[] seg = stripTrailingSlash(path).split("/", -1);
        String guid = requireGuidShape(seg[seg.length - 1], uri);
        return new ParsedUri(host, serverPath(seg, uri), guid);
    }

    private static String requireGuidShape(String guid, String uri) {
        if (!GUID_SHAPE.matcher(guid).matches()) {
            throw new UsageException("невалиден GUID в URI: " + uri);
        }
        return guid;
    }

    private static String stripTrailingSlash(String path) {
        return path.replaceAll("/+$", "");
    }

    private static final Pattern PATH_SEGMENT = Pattern.compile("[A-Za-z0-9._-]+");

    // Сървърен път (всичко освен последния сегмент, който е GUID) — само безопасни
    // сегменти, в канонична (единична-наклонна) форма.
    private static String serverPath(String[] seg, String uri) {
        StringBuilder path = new StringBuilder();
        // The last segment is the GUID and is skipped. With a single segment the loop never runs
        // and the result is "".
        for (int i = 0; i < seg.length - 1; i++) {
            String s = seg[i];
            // "." and ".." match PATH_SEGMENT, so they have to be rejected by name. "..." passes.
            if (!PATH_SEGMENT.matcher(s).matches() || s.equals(".") || s.equals("..")) {
                throw new UsageException("невалиден път в URI: " + uri);
            }
            if (i > 0) {
                path.append('/');
            }
            path.append(s);
        }
        return path.toString();
    }

    private static int indexOfAny(String s, char... chars) {
        for (int i = 0; i < s.length(); i++) {
            for (char c : chars) {
                if (s.charAt(i) == c) {
                    return i;
                }
            }
        }
        return -1;
    }
}
