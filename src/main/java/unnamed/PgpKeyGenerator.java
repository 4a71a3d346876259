/*
 * Generates a 2048-bit RSA key pair and turns it into an OpenPGP secret key that self-certifies
 * the given user ID and protects its private material with password under CAST5. The result is a
 * PgpKey holding both encoded halves. generatePgpKey calls generateKeyPair and then
 * buildSecretKey, which uses toPublicKey for the public half and assembles the private half from
 * the key pair's CRT fields. Algorithm, provider and failure-message strings are built at run time
 * by decode from data. Library failures are wrapped in PgpFailure.
 */
package unnamed;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;

import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.PublicKeyAlgorithmTags;
import org.spongycastle.bcpg.RSASecretBCPGKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPKeyPair;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSignature;
import org.spongycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.spongycastle.openpgp.operator.PGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.PGPDigestCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPKeyConverter;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

public final class PgpKeyGenerator {

    static {
        // Registers the provider at the highest priority during class initialisation, before any
        // provider is looked up by name.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Step values read by decode; runs for different calls can overlap, so one entry can feed
     * several strings.
     */
    private static final byte[] data = {
            112, -53, -92, -107, 3, -16, -14, 29,
            10, 5, -5, 1, -66, 86, -3, -77,
            70, 3, 0, 14, -9, 3, -67, 82,
            7, -17, 12, -1, -4, -65, 77, -4,
            22, 29, 10, 5, -5, 1, -66, 86,
            -3, -77, 73, 0, 11, -7, 15, -15,
            21, -13, -67, 77, -4, 22, -87, 82,
            -13, 10, 11
    };

    /**
     * Used only as 2 & mask, which gives 2 while mask is 79.
     */
    private static int mask = 79;

    /**
     * Returns the encoded secret key and the encoded public key. Encoding failures are wrapped in
     * PgpFailure.
     */
    public static PgpKey generatePgpKey(String email, char[] password) {
        PGPSecretKey secretKey = null;
        try {
            secretKey = buildSecretKey(email, password, generateKeyPair());
            // The public half is the ring data that PgpCrypto.encrypt takes as inputKey. The
            // secret half, together with the same password, is what PgpCrypto.decrypt takes.
            return new PgpKey(secretKey.getEncoded(), secretKey.getPublicKey().getEncoded());
        } catch (IOException e) {
            throw new PgpFailure(decode((byte) data[18], (byte) data[18], (byte) data[7]), e);
        }
    }

    private static KeyPair generateKeyPair() {
        KeyPairGenerator keyManager = null;
        try {
            // Both the algorithm and the provider are looked up by name. Either lookup failing is
            // wrapped in PgpFailure.
            keyManager = KeyPairGenerator.getInstance(decode((byte) 24, (byte) data[26], (byte) data[18]),
                    decode((byte) 25, (byte) -data[49], (byte) (2 & mask)));
        } catch (NoSuchAlgorithmException e) {
            throw new PgpFailure(decode((byte) data[18], (byte) data[18], (byte) data[7]), e);
        } catch (NoSuchProviderException e) {
            throw new PgpFailure(decode((byte) data[18], (byte) data[18], (byte) data[7]), e);
        }
        // 2048 is the key size in bits; this step is reached only after the lookup above succeeds.
        keyManager.initialize(2048);
        return keyManager.generateKeyPair();
    }

    private static PGPSecretKey buildSecretKey(String email, char[] password, KeyPair keyPair) {
        PGPPublicKey publicKey = toPublicKey(keyPair);

        // The cast requires a CRT-form RSA private key. Only d, p and q are carried into the
        // OpenPGP secret key packet.
        RSAPrivateCrtKey rsaPrivKey = (RSAPrivateCrtKey) keyPair.getPrivate();
        RSASecretBCPGKey privPk = new RSASecretBCPGKey(rsaPrivKey.getPrivateExponent(), rsaPrivKey.getPrimeP(), rsaPrivKey.getPrimeQ());
        // The private key takes the public key's ID and packet, so both halves of keyPairAll
        // describe the same key.
        PGPPrivateKey signKey = new PGPPrivateKey(publicKey.getKeyID(), publicKey.getPublicKeyPacket(), privPk);

        PGPKeyPair keyPairAll = new PGPKeyPair(publicKey, signKey);

        PGPDigestCalculator sha1CertDigestCalculator = null;
        PGPContentSignerBuilder certificationSignerBuilder;
        PBESecretKeyEncryptor keyEncryptor;

        try {
            // SHA-1 serves both as the checksum for the protected secret key and as the hash of
            // the self-certification.
            sha1CertDigestCalculator = new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1);

            certificationSignerBuilder = new JcaPGPContentSignerBuilder(keyPairAll.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA1);

            // The password is turned into a CAST5 key that encrypts the secret key material.
            keyEncryptor = new JcePBESecretKeyEncryptorBuilder(PGPEncryptedData.CAST5, sha1CertDigestCalculator)
                    .setProvider(decode((byte) 25, (byte) -data[49], (byte) (2 & mask))).build(password);

            // The user ID is email. The two null subpacket arguments leave the self-signature
            // without extra hashed or unhashed subpackets.
            return new PGPSecretKey(PGPSignature.DEFAULT_CERTIFICATION, keyPairAll, email, sha1CertDigestCalculator, null, null, certificationSignerBuilder,
                    keyEncryptor);
        } catch (PGPException e) {
            throw new PgpFailure(decode((byte) data[18], (byte) data[18], (byte) data[7]), e);
        }
    }

    private static PGPPublicKey toPublicKey(KeyPair key) {
        try {
            // The creation time is now, and it is hashed into the fingerprint. So the same RSA key
            // converted at another moment gets a different key ID.
            return new JcaPGPKeyConverter().getPGPPublicKey(PublicKeyAlgorithmTags.RSA_GENERAL, key.getPublic(), new Date());
        } catch (PGPException e) {
            throw new PgpFailure(decode((byte) data[18], (byte) data[18], (byte) data[4]), e);
        }
    }

    // Rebuilds an obfuscated string from the data table
    private static String decode(int length, short first, int offset) {
        // Builds 27 - length bytes, each being value + 70. value starts at first, and each step
        // adds data[position] - 2, with position starting at offset + 4. For example, first 0 with
        // steps 3 and 5 gives bytes 70, 71 and 74.
        byte[] bytes = new byte[27 - length];
        int index = 0;
        int value = first;
        int position = offset + 4;
        while (true) {
            bytes[index] = (byte) (value + 70);
            if (index == bytes.length - 1) {
                // String(byte[], int) with a high byte of 0 maps each byte, read as 0 to 255, to
                // one char.
                return new String(bytes, 0);
            }
            index++;
            value = (value + data[position]) - 2;
            position++;
        }
    }
}
