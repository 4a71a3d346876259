/*
 * Unchecked exception, so callers need not declare it; optionally keeps the underlying cause.
 */
package unnamed;

/**
 * A PGP failure.
 */
public final class PgpFailure extends RuntimeException {

    public PgpFailure(String message) {
        super(message);
    }

    public PgpFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
