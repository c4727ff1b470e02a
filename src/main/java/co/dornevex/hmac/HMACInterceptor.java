/*
 * Signs each OkHttp request with a PAuth Authorization header. intercept makes a fresh nonce and
 * buildSignatureBase turns the request into CRLF-joined text. HMACGenerator hashes that text with
 * the token as key, and the header carries a client id, the nonce and the hash.
 */
package co.dornevex.hmac;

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

  private static final String PAUTH_HEADER_FORMAT = "PAuth id=\"%s\", nonce=\"%s\", hash=\"%s\"";

  private static final int NONCE_LENGTH = 6;

  private static final int TOKEN_PREFIX_LENGTH = 4;

  private final String guid;

  private final String token;

  public HMACInterceptor(String guid, String token) {

    this.guid = guid;

    this.token = token;

  }

  @Override
  public Response intercept(Chain chain) throws IOException {

    Request request = chain.request();

    String nonce = generateNonce();

    String signatureBase = buildSignatureBase(request, nonce, token);

    String hash = HMACGenerator.computeHmac(token, signatureBase);

    // The client id is the guid followed by the token's first four characters, so guid g1 and
    // token abcdef give g1abcd. A token shorter than four characters makes substring throw.
    String clientId = guid + token.substring(0, TOKEN_PREFIX_LENGTH);

    String formattedAuthHeader = String.format(PAUTH_HEADER_FORMAT, clientId, nonce, hash);

    Request newRequest = request.newBuilder()
      .addHeader("Authorization", formattedAuthHeader)
      .build();

    return chain.proceed(newRequest);

  }

  private static String generateNonce() {

    // Takes the first six characters of a random UUID string, and these are always hex digits.
    return UUID.randomUUID().toString().substring(0, NONCE_LENGTH);

  }

  private String buildSignatureBase(Request request, String nonce, String token) throws IOException {

    String method = request.method();

    Uri uri = Uri.parse(request.urlString());
    String path = uri.getPath();
    String query = uri.getQuery();

    Headers headers = request.headers();
    String host = uri.getHost();
    String uaInfo = headers.get("X-UA-Info");
    String contentType = headers.get("Content-Type");
    StringBuilder sb = new StringBuilder();
    sb.append("PAuth 1.0");
    sb.append("\r\n").append("nonce: ").append(nonce);
    sb.append("\r\n").append(method).append(" ").append(path);
    if (null != query && !query.equals("")) {

      sb.append("?").append(query);

    }

    sb.append("\r\n").append("Host: ").append(host);
    if (null != uaInfo) {

      sb.append("\r\n").append("X-UA-Info: ").append(uaInfo);

    }

    RequestBody body = request.body();
    // An explicit Content-Type header is used first; if there is none, the body's own media type
    // is used.
    if (null == contentType && null != body && null != body.contentType()) {

      contentType = body.contentType().toString();

    }

    if (null != contentType) {

      sb.append("\r\n").append("Content-Type: ").append(contentType);

    }

    if (null != body) {

      Buffer bodyBuffer = new Buffer();
      // The body is copied into a buffer, decoded as UTF-8 and hashed under the same token.
      body.writeTo(bodyBuffer);

      String bodyHash = HMACGenerator.computeHmac(token, bodyBuffer.readByteString().utf8());

      sb.append("\r\n").append("Content-Hash: ").append(bodyHash);

    }

    return sb.toString();

  }

}
