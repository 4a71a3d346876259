package unnamed;

/**
 * Loads a class by its name as the code gives it: a name without a dot is in this package, and
 * each non-ASCII character stands, in the class's source name, as u and its hex code.
 */
public final class con$u6e5 {

    public static Class<?> ᵔ(String name) throws ClassNotFoundException {
        StringBuilder sourceName = new StringBuilder(name.indexOf('.') < 0 ? "unnamed." : "");
        for (char c : name.toCharArray()) {
            sourceName.append(c < 128 ? String.valueOf(c) : "u" + Integer.toHexString(c));
        }
        return Class.forName(sourceName.toString());
    }
}
