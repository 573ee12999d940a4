/*
 * Rebuilds a Java object from a string in which each byte is written as two letters. It returns
 * null for null or empty input and for any decoding or deserialization error.
 */
package com.galberia.services;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;

public class Serializer {

    public static Object deserialize(String fieldValues) {

        try {
            if (fieldValues != null && fieldValues.length() != 0) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decodeBytes(fieldValues));
                ObjectInput objectInput = new ObjectInputStream(byteArrayInputStream);
                return objectInput.readObject();
            }
            return null;

        } catch (Exception e) {
            Log.i("Serilization Error", String.valueOf(e.getMessage()));
            return null;
        }


    }

    public static byte[] decodeBytes(String fieldValues) {
        // Each letter pair encodes one byte as its high and low nibbles counted from 'a', so "bc"
        // gives (1<<4)+2 = 18. The input length must be even.
        byte[] data = new byte[fieldValues.length() / 2];
        for (int i = 0; i < fieldValues.length(); i += 2) {
            data[i / 2] = (byte) ((fieldValues.charAt(i) - 'a') << 4);
            data[i / 2] += (fieldValues.charAt(i + 1) - 'a');
        }

        return data;
    }

}
