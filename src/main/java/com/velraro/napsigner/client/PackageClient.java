/*
 * Fetches a sign package by GUID and posts either a result or a VAT signature back under the same
 * base path. Every request takes the same route: path() builds the URI, send() buffers the whole
 * body as bytes and turns I/O errors or interruption into PackageClientException, and the shared
 * mapper reads and writes the JSON. A GET that returns 404 or 410 becomes PackageExpiredException,
 * using the server's errorCode and message when the body can be parsed. The client owns its
 * HttpClient and must be closed.
 */
package com.velraro.napsigner.client;

import com.velraro.napsigner.client.dto.ApiError;
import com.velraro.napsigner.client.dto.ResultRequest;
import com.velraro.napsigner.client.dto.ResultResponse;
import com.velraro.napsigner.client.dto.SignPackage;
import com.velraro.napsigner.client.dto.VatSignBody;
import com.velraro.napsigner.core.PackageClientException;
import com.velraro.napsigner.core.PackageExpiredException;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * HTTP клиент към sign-package ендпойнтите.
 *
 * <p>GET пакета: 200 → данни · 404/410 → липсващ или изтекъл пакет. POST
 * (result/vat-sign): 200 и 410 → {@link ResultResponse}; друг статус → грешка.
 *
 * <p>HTTP/1.1, пълно буфериране на тялото, отделни таймаути за GET и POST.
 */
public final class PackageClient implements AutoCloseable {

    private static final String SIGN_PACKAGE_PATH = "/rest/nap/sign-package/";
    /**
     * The connect timeout is set once on the builder and covers every request. The GET and POST
     * timeouts are set per request and limit the wait for the response.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);
    private static final Duration GET_TIMEOUT = Duration.ofSeconds(30);
    private static final Duration POST_TIMEOUT = Duration.ofSeconds(60);

    private final HttpClient http;
    private final URI serverBase;     // базов адрес; крайните "/" се отрязват в path()
    private final ObjectMapper mapper;

    public PackageClient(URI serverBase, ObjectMapper mapper) {
        this.serverBase = serverBase;
        this.mapper = mapper;
        this.http = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(CONNECT_TIMEOUT)
                .build();
    }

    public SignPackage getPackage(String guid) {
        // For example, a base ending in "api/" gives ".../api/rest/nap/sign-package/" followed by
        // the GUID.
        HttpRequest request = HttpRequest.newBuilder(path(SIGN_PACKAGE_PATH + guid))
                .header("Accept", "application/json")
                .timeout(GET_TIMEOUT)
                .GET()
                .build();
        HttpResponse<byte[]> response = send(request);
        int status = response.statusCode();
        if (status == 200) {
            return read(response.body(), SignPackage.class, status);
        }
        // 404 and 410 are treated alike. If the body is empty or is not an ApiError, the error
        // code is null and a status-based message is used instead.
        if (status == 404 || status == 410) {
            ApiError error = tryReadError(response.body());
            throw new PackageExpiredException(
                    error == null ? null : error.errorCode(),
                    error == null
                            ? "пакетът не е намерен или е изтекъл (HTTP " + status + ")"
                            : error.message());
        }
        // Any other status ends here, including 5xx. Because the builder sets no redirect policy,
        // HttpClient's default of not following redirects applies, so a 3xx also ends here.
        throw new PackageClientException("неочакван HTTP " + status + " при GET на пакета");
    }

    /**
     * POST на резултата към {@code /result}; връща {@link ResultResponse}.
     */
    public ResultResponse postResult(String guid, ResultRequest body) {
        return postJson(SIGN_PACKAGE_PATH + guid + "/result", body, "result");
    }

    /**
     * POST към {@code /vat-sign} — праща детачнатия PKCS#7 {@link VatSignBody} и връща
     * {@link ResultResponse}.
     */
    public ResultResponse postVatSign(String guid, VatSignBody body) {
        return postJson(SIGN_PACKAGE_PATH + guid + "/vat-sign", body, "vat-sign");
    }

    private ResultResponse postJson(String pathSuffix, Object body, String label) {
        byte[] json;
        try {
            // The body is serialized before any network I/O, so a body that cannot be serialized
            // fails without contacting the server.
            json = mapper.writeValueAsBytes(body);
        } catch (JacksonException e) {
            throw new PackageClientException(
                    "сериализацията на " + label + " се провали", e);
        }
        HttpRequest request = HttpRequest.newBuilder(path(pathSuffix))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .timeout(POST_TIMEOUT)
                .POST(HttpRequest.BodyPublishers.ofByteArray(json))
                .build();
        HttpResponse<byte[]> response = send(request);
        int status = response.statusCode();
        // 410 = терминална грешка: тялото ѝ също се чете като ResultResponse.
        // Иначе тялото е {@code {errorCode,message}}.
        if (status == 200 || status == 410) {
            // A 410 comes back as a normal ResultResponse, so callers see the terminal status
            // instead of an exception.
            return read(response.body(), ResultResponse.class, status);
        }
        // For other statuses, the server's message is appended only if the body parses as
        // ApiError. Otherwise only the label and status are reported.
        ApiError error = tryReadError(response.body());
        throw new PackageClientException("POST " + label + " HTTP " + status
                + (error != null ? ": " + error.message() : ""));
    }

    private URI path(String suffix) {
        // Trailing slashes on the base are stripped so that the suffix's leading slash is not
        // doubled. For example, a base ending in "api//" becomes "api", which then joins to
        // "api/rest/nap/...".
        String base = serverBase.toString().replaceAll("/+$", "");
        return URI.create(base + suffix);
    }

    private HttpResponse<byte[]> send(HttpRequest request) {
        try {
            return http.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new PackageClientException("мрежова грешка: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping the exception, so code higher up the
            // stack can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new PackageClientException("заявката беше прекъсната", e);
        }
    }

    private <T> T read(byte[] body, Class<T> type, int status) {
        try {
            // Jackson's JacksonException is unchecked. It is wrapped here together with the HTTP
            // status, so a malformed 200 response and a malformed 410 response can be told apart.
            return mapper.readValue(body, type);
        } catch (JacksonException e) {
            throw new PackageClientException("неразбираемо тяло (HTTP " + status + ")", e);
        }
    }

    private ApiError tryReadError(byte[] body) {
        try {
            // A null or empty body yields null without parsing, and a parse failure is swallowed
            // into null as well. Callers then fall back to their status-only messages.
            return body == null || body.length == 0 ? null : mapper.readValue(body, ApiError.class);
        } catch (JacksonException ignored) {
            return null;
        }
    }

    @Override
    public void close() {
        if (http != null) {
            // Closing the HttpClient releases its connection resources. Requests made after this
            // point are not expected to succeed.
            http.close();
        }
    }
}
