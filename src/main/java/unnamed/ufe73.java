package unnamed;

/**
 * A PGP failure.
 */
public final class ufe73 extends RuntimeException {

    public ufe73(String message) {
        super(message);
    }

    public ufe73(String message, Throwable cause) {
        super(message, cause);
    }
}
