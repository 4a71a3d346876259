package unnamed;

/**
 * A generated PGP key: the encoded secret key and the encoded public key.
 */
public final class uff9e {
    private final byte[] secretKey;
    private final byte[] publicKey;

    public uff9e(byte[] secretKey, byte[] publicKey) {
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
