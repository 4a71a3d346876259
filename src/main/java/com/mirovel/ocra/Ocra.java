/*
 * Computes an RFC 6287 OCRA response. generateOCRA splits the suite on colons, takes the HMAC
 * algorithm and digit count from the second part, and builds a hex message of the suite's ASCII
 * bytes, a 00 byte and each input listed in the third part, padded to a fixed width. It then HMACs
 * that message with the hex key and returns either the full HMAC as lowercase hex or a truncated
 * decimal code.
 */
package com.mirovel.ocra;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import unnamed.CryptoUtils;

/**
 * OCRA, the OATH challenge-response algorithm of RFC 6287. The key and all inputs but the suite
 * and the question are hex strings.
 */
public final class Ocra {

    public static String generateOCRA(String ocraSuite, String key, String counter, String question, String password,
            String sessionInformation, String timeStamp) {
        String[] parts = ocraSuite.split(":");
        // For a suite such as "OCRA-1:HOTP-SHA1-6:QN08", this gives HmacSHA1 and 6 digits.
        String[] cryptoFunction = parts[1].split("-");
        String algorithm = "Hmac" + cryptoFunction[1];
        int digits = Integer.parseInt(cryptoFunction[2]);

        StringBuilder message = new StringBuilder(CryptoUtils.toHex(ocraSuite.getBytes(StandardCharsets.US_ASCII))).append("00");
        // Inputs are appended in the order the suite lists them, and letters other than C, Q, P, S
        // and T are skipped.
        for (String input : parts[2].split("-")) {
            char type = Character.toUpperCase(input.charAt(0));
            if (type == 'C') {
                message.append(leftPad(counter, 16));
            } else if (type == 'Q') {
                // The question is padded on the right to 256 hex chars, which is 128 bytes.
                message.append(rightPad(questionHex(input.charAt(1), question), 256));
            } else if (type == 'P') {
                message.append(leftPad(password, 2 * hashLength(input.substring(1))));
            } else if (type == 'S') {
                // S without a length counts as 64 bytes, which is 128 hex chars.
                message.append(leftPad(sessionInformation, 2 * (input.length() > 1 ? Integer.parseInt(input.substring(1)) : 64)));
            } else if (type == 'T') {
                message.append(leftPad(timeStamp, 16));
            }
        }

        byte[] hash;
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(CryptoUtils.fromHex(key), algorithm));
            hash = mac.doFinal(CryptoUtils.fromHex(message.toString()));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(ocraSuite, e);
        }
        if (digits == 0) {
            return CryptoUtils.toHex(hash).toLowerCase(Locale.ROOT);
        }

        // Dynamic truncation, as in HOTP.
        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);
        // A value of 123 with 6 digits becomes "000123".
        return leftPad(Integer.toString(binary % BigInteger.TEN.pow(digits).intValue()), digits);
    }

    private static String questionHex(char format, String question) {
        // N turns a decimal question into hex, so "12" becomes "c". A hex-encodes the ASCII bytes.
        // Any other format uses the text unchanged.
        switch (Character.toUpperCase(format)) {
            case 'N':
                return new BigInteger(question, 10).toString(16);
            case 'A':
                return CryptoUtils.toHex(question.getBytes(StandardCharsets.US_ASCII));
            default:
                return question;
        }
    }

    private static int hashLength(String hash) {
        // Digest size in bytes; any name other than SHA512 or SHA256 counts as 20.
        return hash.equalsIgnoreCase("SHA512") ? 64 : hash.equalsIgnoreCase("SHA256") ? 32 : 20;
    }

    /**
     * Values already at or over the length are returned unchanged, never cut.
     */
    private static String leftPad(String value, int length) {
        StringBuilder padded = new StringBuilder();
        while (padded.length() + value.length() < length) {
            padded.append('0');
        }
        return padded.append(value).toString();
    }

    private static String rightPad(String value, int length) {
        StringBuilder padded = new StringBuilder(value);
        while (padded.length() < length) {
            padded.append('0');
        }
        return padded.toString();
    }
}
