package com.bratevel.paymemate;

import android.content.Context;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs the request fields with the merchant's api_id
 */
public class MD5Class {

    /**
     * Builds the signed form body posted for the hosted page
     *
     * @param fields  the fields, in key order
     * @param context used to read the stored api_id
     * @return the form-encoded fields followed by their signature
     */
    public static String generateSignedBody(TreeMap<String, String> fields, Context context) {
        // The body carries URL-encoded pairs, each ending in '&', while the signature covers the
        // raw values.
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return body + "signature=" + generateSignature(fields, context);
    }

    /**
     * Signs the fields
     *
     * @param fields  the fields, in key order
     * @param context used to read the stored api_id
     * @return the lowercase hex MD5 of the key=value pairs joined by &amp;, followed by the api_id
     */
    public static String generateSignature(TreeMap<String, String> fields, Context context) {
        StringBuilder pairs = new StringBuilder();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            if (pairs.length() > 0) {
                pairs.append('&');
            }
            pairs.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // No separator goes before the api_id: {a=1, b=2} with api_id "k" hashes "a=1&b=2k". With
        // no fields only the api_id is hashed.
        pairs.append(PreferencesManager.getInstance(context).getapi_id());
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(pairs.toString().getBytes("UTF-8"))) {
                // "%02x" keeps leading zeros and prints negative bytes unsigned, giving exactly 32
                // lowercase hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
