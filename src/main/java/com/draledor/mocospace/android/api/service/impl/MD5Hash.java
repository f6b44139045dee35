/*
 * Builds the four api_ parameters of a request: the current time moved to the server's clock, the
 * user id, the API level, and a lowercase MD5 hex digest that ties these three together.
 */
package com.draledor.mocospace.android.api.service.impl;

import com.draledor.mocospace.android.entities.Pair;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The api_ parameters sent with every request, which let the server check that the request comes
 * from the app.
 */
public class MD5Hash {

    private MD5Hash() {
    }

    /**
     * @param serverTimeDelta server time minus local time, in milliseconds
     * @param userId the logged in user's id, -1 when none
     * @param apiLevel the app's API level
     * @return api_time, api_uid, api_level and api_hash, the lowercase hex MD5 of
     * "api_time:api_uid:api_level"
     */
    @SuppressWarnings("unchecked")
    public static Pair<String, Object>[] addMD5Hash(long serverTimeDelta, int userId, String apiLevel) {
        // Example: local time 1000000 and delta 500 give api_time 1000500, so user -1 at level "3"
        // is hashed as the text "1000500:-1:3".
        long time = System.currentTimeMillis() + serverTimeDelta;

        return new Pair[] {
                new Pair<String, Object>("api_time", time),
                new Pair<String, Object>("api_uid", userId),
                new Pair<String, Object>("api_level", apiLevel),
                new Pair<String, Object>("api_hash", md5Hex(time + ":" + userId + ":" + apiLevel))
        };
    }

    static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff makes the byte unsigned, so every byte prints as exactly two
                // hex digits: -1 gives "ff" and 10 gives "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and UTF-8, so these checked exceptions are
            // wrapped in unchecked ones.
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
