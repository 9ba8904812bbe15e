/*
 * Wraps UTF-8 text as Base64 between an "x" prefix and a "y" suffix; decode reverses this.
 */
package com.selroza.sdk.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 传输编码："x" + Base64(UTF-8 文本) + "y"
 */
public class Encrypt {
    public static String encode(String text) {
        return "x" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "y";
    }

    public static String decode(String text) {
        // Rejects null, anything under two characters, or a missing marker; a malformed Base64
        // body instead throws from the decoder.
        if (text == null || text.length() < 2 || !text.startsWith("x") || !text.endsWith("y")) {
            throw new IllegalArgumentException("invalid_encoding");
        }
        return new String(Base64.getDecoder().decode(text.substring(1, text.length() - 1)), StandardCharsets.UTF_8);
    }
}
