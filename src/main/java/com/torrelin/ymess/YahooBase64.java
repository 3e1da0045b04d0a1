/*
 * Encodes bytes with a Base64 variant whose 64-character alphabet ends in '.' and '_' and whose
 * padding character is '-'. The other helpers pass strings or bytes through ByteTransform, or
 * return the bytes of a Crypt.encrypt result.
 */
package com.torrelin.ymess;

public class YahooBase64 {

    public static ByteTransform byteTransform = new ByteTransform();

    //编码为yahooBase64
    public static String encodeBase64(byte[] bytes) {
        String result = "";
        int[] values = new int[bytes.length];
        long first = 0L;
        long second = 0L;
        // The largest multiple of 3 not above the length: for 5 bytes, count is 3, so one full
        // group is encoded here and 2 bytes are left over.
        int count = bytes.length - bytes.length % 3;
        for (int i = 0; i < bytes.length; ++i) {
            values[i] = bytes[i] & 255;
        }

        for (int i = 0; i < count; i += 3) {
            // Each 3-byte group becomes four 6-bit indexes into the alphabet, taken from the high
            // bits first.
            result = result + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt(values[i] >> 2) + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt((values[i] << 4 & 48) + (values[i + 1] >> 4)) + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt((values[i + 1] << 2 & 60) + (values[i + 2] >> 6)) + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt(values[i + 2] & 63);
        }

        // number of bytes left over after the full 3-byte groups
        count = values.length - count;
        if (count == 1) {
            first = values[values.length - 1];
            result = result + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt((int) (first >> 2)) + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt((int) (first << 4 & 48L)) + "--";
        } else if (count == 2) {
            first = values[values.length - 2];
            second = values[values.length - 1];
            result = result + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt((int) (first >> 2)) + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt((int) (first << 4 & 48L | second >> 4L)) + "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._".charAt((int) (second << 2 & 60L)) + "-";
        }

        return result;
    }

    //字符串转为字节数组
    public static byte[] transformString(String text) {
        // Uses the platform's default character encoding to turn the text into bytes.
        return transform(text.getBytes());
    }

    public static byte[] transform(byte[] bytes) {
        return new ByteTransform(bytes).process();
    }

    public static byte[] transformCopy(byte[] bytes) {
        return transform(bytes);
    }

    public static byte[] encodeCredentials(String first, String second) {
        return Crypt.encrypt(first, second).getBytes();
    }
}
