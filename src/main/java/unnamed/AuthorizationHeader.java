/*
 * Builds the value of an HTTP Authorization header in one of two ways. The setters chain and only
 * fill fields. build joins prefix, a string decoded from the byte table and suffix, Base64-encodes
 * them, and puts another decoded string in front. buildHeader puts a decoded string in front of
 * the raw value.
 */
package unnamed;

import android.util.Base64;

public final class AuthorizationHeader {
    private String prefix;
    private String suffix;
    private String value;
    private static final byte[] data = {(byte) 65, (byte) -108, (byte) 94, (byte) -67, (byte) 54, (byte) 41, (byte) 13, (byte) 17, (byte) -44, (byte) 58, (byte) 19, (byte) 40, (byte) 10, (byte) 36, (byte) -59};
    private static int decodeSeed = 71;

    public final AuthorizationHeader setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public final AuthorizationHeader setSuffix(String suffix) {
        this.suffix = suffix;
        return this;
    }

    public final AuthorizationHeader setValue(String value) {
        this.value = value;
        return this;
    }

    /**
     * Flag 10 is Base64.URL_SAFE | Base64.NO_WRAP, so the output has no line breaks and uses '-'
     * and '_'. A null prefix or suffix is joined as the text "null", and getBytes uses the
     * platform's default charset.
     */
    public final String build() {
        byte shift = (byte) (decodeSeed & 1);
        byte lengthOffset = (byte) (shift + 5);
        byte[] bytes = (prefix + decode(shift, lengthOffset, (byte) (lengthOffset - 5)).intern() + suffix).getBytes();

        return decode((short) 0, (short) 1, 1).intern() + Base64.encodeToString(bytes, 10);
    }

    public final String buildHeader() {
        return decode((short) 0, (short) 0, 0).intern() + this.value;
    }

    // Rebuilds an obfuscated string from the lookup table
    private static String decode(short shift, short lengthOffset, int indexFactor) {
        // Each byte after the first is the previous byte plus the next table entry minus 23. new
        // String(bytes, 0) turns each byte into a char whose high byte is zero.
        int index = 9 - 5 * indexFactor;
        byte[] table = data;
        int length = 7 - lengthOffset;
        int current = 66 - (shift << 3);
        int position = -1;
        byte[] result = new byte[length];
        length--;
        while (true) {
            position++;
            result[position] = (byte) current;
            if (position == length) {
                return new String(result, 0);
            }
            byte delta = table[index];
            index++;
            current = current + delta - 23;
        }
    }
}
