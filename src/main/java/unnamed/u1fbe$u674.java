package unnamed;

/**
 * Loads a class by its hidden name; con$u6e5 does the work.
 */
public final class u1fbe$u674 {

    public static Class<?> ͺ(String name) throws ClassNotFoundException {
        return con$u6e5.ᵔ(name);
    }
}
