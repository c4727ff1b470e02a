/*
 * Signs each outgoing OkHttp request by adding a PAuth Authorization header. For every request it
 * draws a fresh nonce and builds a canonical text from the method, path, query, host, optional
 * X-UA-Info and Content-Type headers, and a hash of the body. It then HMACs that text with the
 * token. The header carries an id made from the guid plus the token's first four characters, the
 * nonce and that HMAC.
 */
package co.prisalor.atropos.hmac;

import android.net.Uri;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.UUID;

import okio.Buffer;

public class HMACInterceptor implements Interceptor {

    private static final int NONCE_LENGTH = 6;
    private static final int TOKEN_PREFIX_LENGTH = 4;
    private static final String PAUTH_HEADER_FORMAT = "PAuth id=\"%s\", nonce=\"%s\", hash=\"%s\"";

    /**
     * Serves both as the HMAC key and as the source of the id suffix, so it must be at least
     * TOKEN_PREFIX_LENGTH characters or substring throws in intercept.
     */
    private final String _token;
    private final String _guid;

    public HMACInterceptor(String token, String guid) {
        _token = token;
        _guid = guid;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request originalRequest = chain.request();
        final String nonce = generateNonce();
        final String fullRequestInfo = buildHeaderInfo(originalRequest, nonce, _token);
        // If signing fails, computeHash returns null and the header is still added, with
        // hash="null".
        final String personalAuth = HMACGenerator.computeHash(_token, fullRequestInfo);
        final String uid = _guid + _token.substring(0, TOKEN_PREFIX_LENGTH);
        final String authFormat = String.format(PAUTH_HEADER_FORMAT, uid, nonce, personalAuth);
        // addHeader appends the header and leaves any existing Authorization header in place.
        final Request newRequest = originalRequest.newBuilder().addHeader("Authorization", authFormat).build();
        return chain.proceed(newRequest);
    }

    private static String generateNonce() {
        // A UUID string starts with hex digits, so the nonce is six hex characters, for example
        // "3f9a1c".
        return UUID.randomUUID().toString().substring(0, NONCE_LENGTH);
    }

    /**
     * Lines are joined with CRLF in a fixed order, and whoever checks the signature must rebuild
     * them the same way, so reordering or renaming any line breaks it. For GET /v1/items?a=1 on
     * host h, with no body, the result is "PAuth 1.0\r\nnonce: 3f9a1c\r\nGET
     * /v1/items?a=1\r\nHost: h".
     */
    private String buildHeaderInfo(Request req, String nonce, String token) throws IOException {
        final String method = req.method();
        final Uri uri = Uri.parse(req.urlString());
        final String path = uri.getPath();
        final String queryString = uri.getQuery();
        final Headers headers = req.headers();
        final String host = uri.getHost();
        final String uaInfo = headers.get("X-UA-Info");
        String contentType = headers.get("Content-Type");
        final StringBuilder headerInfo = new StringBuilder();

        headerInfo.append("PAuth 1.0");
        headerInfo.append("\r\nnonce: ").append(nonce);
        headerInfo.append("\r\n").append(method).append(" ").append(path);
        // An empty query adds no "?", so "/p?" and "/p" produce the same signed line.
        if (queryString != null && !queryString.equals("")) {
            headerInfo.append("?").append(queryString);
        }
        headerInfo.append("\r\n").append("Host: ").append(host);
        if (uaInfo != null) {
            headerInfo.append("\r\nX-UA-Info: ").append(uaInfo);
        }
        final RequestBody body = req.body();
        // When no explicit Content-Type header is set, the body's own media type is used, if the
        // body has one.
        if (contentType == null && body != null && body.contentType() != null) {
            contentType = body.contentType().toString();
        }
        if (contentType != null) {
            headerInfo.append("\r\nContent-Type: ").append(contentType);
        }
        if (body != null) {
            // The body is serialized into a memory buffer, decoded as UTF-8, and HMACed with the
            // same token. Only that digest goes into the signed text, never the raw body.
            final Buffer buffer = new Buffer();
            body.writeTo(buffer);
            final String requestBodyString = buffer.readByteString().utf8();
            final String hash = HMACGenerator.computeHash(token, requestBodyString);
            headerInfo.append("\r\n").append("Content-Hash: ").append(hash);
        }
        return headerInfo.toString();
    }
}
