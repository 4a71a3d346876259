/*
 * Computes a one-time response to a server challenge through Ocra.generateOCRA. The public
 * generate chooses a time step: the challenge's own time reference, or the current time counted in
 * five-minute steps. The private overload then hex-encodes the session key and the step. It passes
 * them, with the challenge text and a suite string decoded from the byte table, to the Ocra call.
 */
package unnamed;

import com.mirovel.mobile.sdk.android.library.model.entity.Challenge;
import com.mirovel.ocra.Ocra;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class ChallengeResponse {
    private static final byte[] data = {(byte) 90, (byte) 54, (byte) -75, (byte) -13, (byte) -11, (byte) -24, (byte) -35, (byte) 1, (byte) -22, (byte) 5, (byte) -27, (byte) -30, (byte) -6, (byte) -1, (byte) 4, (byte) -3, (byte) -5, (byte) -14, (byte) -45, (byte) 28, (byte) -21, (byte) -17, (byte) -25, (byte) -7, (byte) -9, (byte) -19, (byte) 1, (byte) -8, (byte) 13, (byte) -26, (byte) -21, (byte) -12, (byte) -17, (byte) 29, (byte) -41, (byte) 46};

    public static String generate(String sessionKey, Challenge ocraData) {
        // With no time reference, a clock of 900000 ms gives step 900000 / 300000 = 3. A reference
        // that is present is used as it stands.
        return ocraData.getTimeReference() == null
                ? generate(sessionKey, ocraData.getChallenge(), System.currentTimeMillis() / 300000L)
                : generate(sessionKey, ocraData.getChallenge(), ocraData.getTimeReference().longValue());
    }

    private static String generate(String sessionKey, String question, long ds) {
        // ByteBuffer is big-endian by default, so step 3 becomes seven zero bytes then 03, which
        // toHex turns into "0000000000000003".
        byte[] timeEncoded = ByteBuffer.allocate(8).putLong(ds).array();
        byte modeOffset = (byte) data[7];
        String mode = decode(modeOffset, (byte) (modeOffset - 1), (byte) data[7]).intern();
        byte charsetLength = (byte) (data[7] - 1);
        byte charsetOffset = (byte) data[7];
        String key = decode(charsetLength, charsetOffset, (byte) (charsetOffset - 1)).intern();
        // The session key's bytes use the charset whose name is decoded just above. If
        // Charset.forName does not know that name, it throws, and nothing is generated.
        return Ocra.generateOCRA(mode, toHex(sessionKey.getBytes(Charset.forName(key))), "", question, "", "", toHex(timeEncoded));
    }

    /**
     * Converts a byte array to a hex string
     *
     * @param bytes the bytes to convert to hex
     * @return The converted bytes as a hex string
     */
    private static String toHex(final byte[] bytes) {
        // The capacity is only a starting size. The builder grows to hold two characters per byte.
        final StringBuilder hexString = new StringBuilder(bytes.length);
        String hex;

        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes positive: byte -1 gives "ff", which becomes
            // "FF". Byte 10 gives "a", which is padded to "0A".
            hex = Integer.toHexString(0xFF & b);
            if (hex.length() < 2) {
                hexString.append(0);
            }
            hexString.append(hex.toUpperCase());
        }
        return hexString.toString();
    }

    // Rebuilds an obfuscated string from the lookup table
    private static String decode(short lengthFactor, short indexFactor, short startFactor) {
        // The output length is lengthFactor * 24 + 5. Each later byte is the previous byte plus
        // the next table entry plus 10, with the index moved on before the length check.
        int length = lengthFactor * 24;
        length += 5;
        int current = 85 - startFactor * 6;
        byte[] table = data;
        int position = -1;
        int index = 7 - 4 * indexFactor;
        byte[] result = new byte[length];
        length--;
        while (true) {
            position++;
            result[position] = (byte) current;
            index++;
            if (position == length) {
                return new String(result, 0);
            }
            current = current + table[index] + 10;
        }
    }
}
