/*
 * Defines four integer constants, 1 to 4, in an enum with no instances. Its static initializer
 * runs decode four times on the byte table and interns each result before assigning each constant.
 */
package unnamed;

public enum Codes {
    ;

    public static final int FIRST;
    public static final int SECOND;
    public static final int THIRD;
    public static final int FOURTH;

    private static final byte[] ENCODED
            = new byte[]{49, -49, -28, -67, -2, 18, 0, -2, -14, 0, 14, -14, 0, 10, -6, 1, -17, 22, 5, -27, 22, -5, -8, 21, -11, 3, 5, 5, -8, -3, -9, 3, 13, 14, -14, 0, 10, -6, 1, -17, 22, 5, -27, 28, -12, 1, 8, -6, 3, 6, -17};
    private static int offset = 23;

    static {
        byte first = (byte) -ENCODED[44];
        decode(first, (byte) (first | 0x11), (byte) ENCODED[6]).intern();
        FIRST = 1;
        byte second = (byte) ENCODED[6];
        byte secondCopy = (byte) second;
        decode(second, secondCopy, (byte) secondCopy).intern();
        SECOND = 2;
        decode((byte) ENCODED[15], (byte) offset, (byte) ENCODED[6]).intern();
        THIRD = 3;
        decode((byte) -ENCODED[44], (byte) ENCODED[49], (byte) ENCODED[15]).intern();
        FOURTH = 4;
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decode(byte lengthSeed, short indexSeed, int valueSeed) {
        // The result has 19 - lengthSeed bytes, for example 7 for a seed of 12. The first byte is
        // 83 - valueSeed * 13, and each later byte subtracts the next table entry, starting at
        // index 33 - indexSeed.
        int last = 19 - lengthSeed;
        byte[] data = ENCODED;
        int index = 32 - indexSeed;
        int position = 0;
        int value = 83 - valueSeed * 13;
        byte[] result = new byte[last];
        last--;
        while (true) {
            result[position] = (byte) value;
            index++;
            if (position == last) {
                // The hibyte constructor with 0 maps each byte to a char whose high byte is zero.
                return new String(result, 0);
            }
            position++;
            value -= data[index];
        }
    }
}
