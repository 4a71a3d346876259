package unnamed;

/**
 * A generated PGP key: the encoded secret key and the encoded public key.
 */
public final class PgpKey {
    private final byte[] secretKey;
    private final byte[] publicKey;

    public PgpKey(byte[] secretKey, byte[] publicKey) {
        this.secretKey = secretKey;
        this.publicKey = publicKey;
    }

    public byte[] getSecretKey() {
        return secretKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
}
