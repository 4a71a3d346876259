package unnamed;

/**
 * Loads a class by its hidden name; con$u6e5 does the work.
 */
public final class u2bf$u2c7 {

    public static Class<?> י(String name) throws ClassNotFoundException {
        return con$u6e5.ᵔ(name);
    }
}
