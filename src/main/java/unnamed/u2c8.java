package unnamed;

import java.security.SecureRandom;

/**
 * The shared secure random source. Its members are called by reflection under these names.
 */
public final class u2c8 {
    private static final u2c8 instance = new u2c8();
    private final SecureRandom random = new SecureRandom();

    public static u2c8 ˊ() {
        return instance;
    }

    public SecureRandom ˋ() {
        return random;
    }

    public byte[] ˊ(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
