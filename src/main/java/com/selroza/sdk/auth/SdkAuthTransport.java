/*
 * Sends a JSON request to an auth endpoint under UConstants.BASE_URL over HTTPS and returns the
 * decoded JSON reply. The body is Encrypt-encoded text, gzipped and posted with a fixed length.
 * The reply may arrive gzipped or plain, is capped in size and must carry the expected start and
 * end markers before it is Encrypt-decoded and parsed.
 */
package com.selroza.sdk.auth;

import com.selroza.sdk.util.Encrypt;
import com.selroza.sdk.util.UConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class SdkAuthTransport {

    /**
     * Upper bound of 1 MiB on the reply body, counted after any gunzip.
     */
    private static final int MAX_BYTES = 1024 * 1024;

    JSONObject request(String path, JSONObject object) throws Exception {
        return request(path, object, null);
    }

    public JSONObject request(String path, JSONObject object, String bearerToken) throws Exception {
        if (bearerToken != null) {
            // The token is checked before any connection is opened, so a rejected token makes no
            // request.
            EmailBindingProtocol.requireToken(bearerToken);
        }
        URL url = new URL(UConstants.BASE_URL + path);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        // Redirects are not followed, so a 3xx reply fails the 200 check below.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "text/html");
        if (bearerToken != null) {
            conn.setRequestProperty(EmailBindingProtocol.TOKEN_HEADER, bearerToken);
        }
        conn.setDoOutput(true);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(raw)) {
                gzip.write(Encrypt.encode(object.toString()).getBytes(StandardCharsets.UTF_8));
            }
            byte[] body = raw.toByteArray();
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream wire = conn.getOutputStream()) {
                wire.write(body);
            }
            // Any status other than 200 throws before the body is read.
            if (conn.getResponseCode() != 200) {
                throw new Exception("auth_http_error");
            }
            // Capacity 2 lets both peeked bytes be pushed back; they are unread in reverse so the
            // stream replays them in their original order.
            try (PushbackInputStream pushback = new PushbackInputStream(conn.getInputStream(), 2)) {
                // Peek at the first two bytes to detect a gzip header
                int first = pushback.read();
                int second = pushback.read();
                if (second >= 0) {
                    pushback.unread(second);
                }
                if (first >= 0) {
                    pushback.unread(first);
                }
                // 31 and 139 are the gzip magic bytes; a shorter or different start is read as
                // plain text.
                InputStream stream = (first == 31 && second == 139)
                        ? new GZIPInputStream(pushback) : pushback;
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // The size is checked before writing, so for example 1,046,000 bytes held plus
                    // a 4096-byte chunk (1,050,096 > 1,048,576) throws instead of growing the
                    // buffer.
                    if (encoded.size() + read > MAX_BYTES) {
                        throw new Exception("auth_response_too_large");
                    }
                    encoded.write(buffer, 0, read);
                }
                String text = new String(encoded.toByteArray(), StandardCharsets.UTF_8);
                // Text lacking the leading x or the trailing y is refused before Encrypt.decode
                // sees it, and an empty reply fails here too.
                if (!text.startsWith("x") || !text.endsWith("y")) {
                    throw new Exception("invalid_auth_encoding");
                }
                return new JSONObject(Encrypt.decode(text));
            }
        } finally {
            // Runs whether the exchange succeeded or threw.
            conn.disconnect();
        }
    }
}
