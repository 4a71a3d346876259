package unnamed;

/**
 * Random padding for the encrypted envelope, created and called by reflection.
 */
public final class con {
    private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    public String ˊ(int length) {
        StringBuilder padding = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            padding.append(CHARACTERS.charAt(u2c8.ˊ().ˋ().nextInt(CHARACTERS.length())));
        }
        return padding.toString();
    }
}
