/*
 * Builds a form-urlencoded string from ContentValues, encoding each name and value in the named
 * charset.
 */
package com.galberia.utils;

import android.content.ContentValues;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

public class URLEncodedContentValuesUtils {

    /**
     * @return the values as name=value pairs joined by "&", names and values URL-encoded
     */
    public static String format(ContentValues values, String charset) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            // The separator goes before every pair but the first, so params holding q = "a b&c"
            // give "q=a+b%26c" with no stray "&".
            if (result.length() > 0) {
                result.append("&");
            }
            Object value = entry.getValue();
            result.append(URLEncoder.encode(entry.getKey(), Charset.forName(charset)))
                    .append("=")
                    .append(URLEncoder.encode(value == null ? "" : value.toString(), Charset.forName(charset)));
        }
        return result.toString();
    }
}
