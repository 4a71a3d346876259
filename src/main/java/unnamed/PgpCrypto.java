/*
 * Encrypts byte arrays to the first encryption-capable public key found in a key ring, and
 * decrypts them with a matching password-protected secret key, using the OpenPGP classes of the
 * spongycastle library. encrypt wraps the input in a literal packet inside a ZIP compressed packet
 * through compressLiteral, then encrypts that with CAST5 plus an integrity packet. decrypt peels
 * the same layers off and refuses data that lacks or fails that integrity check. Keys are located
 * by findEncryptionKey and findPrivateKey. Every provider name and failure message handed to the
 * library is built at run time by decode from STRING_TABLE.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openpgp.PGPCompressedData;
import org.spongycastle.openpgp.PGPCompressedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedData;
import org.spongycastle.openpgp.PGPEncryptedDataGenerator;
import org.spongycastle.openpgp.PGPEncryptedDataList;
import org.spongycastle.openpgp.PGPException;
import org.spongycastle.openpgp.PGPLiteralData;
import org.spongycastle.openpgp.PGPLiteralDataGenerator;
import org.spongycastle.openpgp.PGPObjectFactory;
import org.spongycastle.openpgp.PGPOnePassSignatureList;
import org.spongycastle.openpgp.PGPPrivateKey;
import org.spongycastle.openpgp.PGPPublicKey;
import org.spongycastle.openpgp.PGPPublicKeyEncryptedData;
import org.spongycastle.openpgp.PGPPublicKeyRing;
import org.spongycastle.openpgp.PGPPublicKeyRingCollection;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.PGPSecretKeyRingCollection;
import org.spongycastle.openpgp.PGPUtil;
import org.spongycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

final public class PgpCrypto {

    static {
        // Runs once when the class is initialised, so the provider sits at the highest priority
        // (position 1) before any method asks for a provider by name. If a provider of the same
        // name is already installed, insertProviderAt leaves the list unchanged.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    /**
     * Encrypt with recipient public key.
     *
     * @param input    encrypt data
     * @param inputKey the public key of the recipient
     * @return byte array of encrypted data
     */
    //<editor-fold defaultstate="collapsed" desc="encrypt">
    public static byte[] encrypt(byte[] input, byte[] inputKey) {
        // Every throwable from the steps below, checked or not, reaches rethrow, which passes it
        // on unchanged. So a PgpFailure or IllegalArgumentException from the helpers surfaces as
        // is.
        try {
            // The ring data may be armoured or binary, because findEncryptionKey reads it through
            // PGPUtil.getDecoderStream.
            final PGPPublicKey encKey = findEncryptionKey(inputKey);

            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // decrypt rejects data without an integrity packet, so dropping
            // setWithIntegrityPacket(true) here would make decrypt refuse this class's own output.
            JcePGPDataEncryptorBuilder encryptorBuilder = new JcePGPDataEncryptorBuilder(PGPEncryptedData.CAST5)
                    .setWithIntegrityPacket(true);
            // the SecureRandom instances come from a helper class looked up by reflection
            Object dataRandomHolder;
            try {
                // A reflective call's failure arrives wrapped; throwing getCause() passes on the
                // exception raised inside the invoked method.
                dataRandomHolder = con$u6e5.ᵔ("\u02c8").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            SecureRandom dataRandom;
            try {
                // The object returned by the static call above is the receiver of this second
                // call, and its result feeds the session-data encryptor.
                dataRandom = (SecureRandom) con$u6e5.ᵔ("\u02c8").getMethod("\u02cb", null).invoke(dataRandomHolder, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            PGPEncryptedDataGenerator generator =
                    new PGPEncryptedDataGenerator(encryptorBuilder
                            .setSecureRandom(dataRandom)
                            .setProvider(decode((byte) (STRING_TABLE[77] - 1), (short) 177, (byte) STRING_TABLE[28])));

            // Wraps the session key for encKey. The decode call has the same arguments as the one
            // for the data encryptor, so both name the same provider.
            JcePublicKeyKeyEncryptionMethodGenerator methodGenerator = new JcePublicKeyKeyEncryptionMethodGenerator(encKey)
                    .setProvider(decode((byte) (STRING_TABLE[77] - 1), (short) 177, (byte) STRING_TABLE[28]));
            Object keyRandomHolder;
            try {
                keyRandomHolder = con$u6e5.ᵔ("\u02c8").getMethod("\u02ca", null).invoke(null, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            SecureRandom keyRandom;
            try {
                keyRandom = (SecureRandom) con$u6e5.ᵔ("\u02c8").getMethod("\u02cb", null).invoke(keyRandomHolder, null);
            } catch (Throwable e) {
                throw e.getCause();
            }
            // Only one recipient method is added, so only the holder of the secret key matching
            // encKey can open the result.
            generator.addMethod(methodGenerator.setSecureRandom(keyRandom));

            // The whole message is compressed in memory first, so its exact length is known before
            // the encrypted stream is opened with it.
            byte[] compressedInput = compressLiteral(input);
            try {
                // Closing cOut finishes the encrypted packet, including its integrity check,
                // before the buffer is read.
                OutputStream cOut = generator.open(byteArrayOutputStream, compressedInput.length);
                cOut.write(compressedInput);
                cOut.close();
                byteArrayOutputStream.close();
            } catch (PGPException | IOException ex) {
                throw new PgpFailure(decode(41, (short) STRING_TABLE[8], (byte) STRING_TABLE[11]), ex);
            }
            return byteArrayOutputStream.toByteArray();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    //</editor-fold>

    /**
     * Compress input using zip.
     *
     * @param inputSource to compress
     * @return compressed input
     */
    //<editor-fold defaultstate="collapsed" desc="compressLiteral">
    private static byte[] compressLiteral(byte[] inputSource) {
        // Nests a binary literal packet, with an empty file name and the current time as its date,
        // inside a ZIP compressed packet, all held in memory.
        ByteArrayOutputStream compressedOutputStream = new ByteArrayOutputStream();
        PGPCompressedDataGenerator compressedDataGenerator = new PGPCompressedDataGenerator(PGPCompressedData.ZIP);
        try {
            OutputStream compressedOut = compressedDataGenerator.open(compressedOutputStream);
            PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
            literalDataGenerator.open(compressedOut, PGPLiteralData.BINARY, "", inputSource.length, new Date()).write(inputSource);
            // The literal generator is closed before the compressed one, so the inner packet is
            // complete before the compressed stream is finished.
            literalDataGenerator.close();
            compressedDataGenerator.close();
        } catch (IOException e) {
            throw new PgpFailure(decode(41, (short) STRING_TABLE[8], (byte) STRING_TABLE[11]), e);
        }
        return compressedOutputStream.toByteArray();
    }
    //</editor-fold>

    /**
     * Use private key to decrypt input.
     *
     * @param inputEncrypted the encrypted data
     * @param inputKey       the secret key of the recipient
     * @param password       of the recipient's secret key
     * @return byte array of decrypted data
     */
    //<editor-fold defaultstate="collapsed" desc="decrypt">
    public static byte[] decrypt(byte[] inputEncrypted, byte[] inputKey, char[] password) {
        PGPPrivateKey pgpPrivKey = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            // The first encrypted data list in the decoded stream supplies the recipient entries
            // to try.
            Iterator it = getEncryptedDataList(
                    PGPUtil.getDecoderStream(new ByteArrayInputStream(inputEncrypted)))
                    .getEncryptedDataObjects();
            PGPPublicKeyEncryptedData pbe = null;
            // Tries each recipient entry in order and stops at the first whose key ID exists in
            // inputKey. pbe is left pointing at that entry, and the steps below rely on this. Each
            // findPrivateKey call parses inputKey again.
            while (pgpPrivKey == null && it.hasNext()) {
                pbe = (PGPPublicKeyEncryptedData) it.next();
                pgpPrivKey = findPrivateKey(inputKey, pbe.getKeyID(), password);
            }
            if (pgpPrivKey == null) {
                throw new PgpFailure(decode(30, (short) 262, (byte) STRING_TABLE[28]));
            }
            // The found private key recovers the session key, and the returned stream yields the
            // decrypted packets.
            InputStream in = pbe.getDataStream(new JcePublicKeyDataDecryptorFactoryBuilder()
                    .setProvider(decode((byte) (STRING_TABLE[77] - 1), (short) 177, (byte) STRING_TABLE[28]))
                    .setContentProvider(decode((byte) (STRING_TABLE[77] - 1), (short) 177, (byte) STRING_TABLE[28])).build(pgpPrivKey));
            BcKeyFingerprintCalculator fingerprintCalculator = new BcKeyFingerprintCalculator();
            PGPObjectFactory plainFact = new PGPObjectFactory(in, fingerprintCalculator);
            Object message = plainFact.nextObject();
            // encrypt always nests the literal data in a compressed packet. Because this unwrap is
            // conditional, uncompressed literal data is accepted too.
            if (message instanceof PGPCompressedData) {
                PGPCompressedData cData = (PGPCompressedData) message;
                PGPObjectFactory pgpFact = new PGPObjectFactory(cData.getDataStream(), fingerprintCalculator);
                message = pgpFact.nextObject();
            }
            byteArrayOutputStream = new ByteArrayOutputStream();
            if (message instanceof PGPLiteralData) {
                PGPLiteralData ld = (PGPLiteralData) message;
                InputStream unc = ld.getInputStream();
                int ch;
                while ((ch = unc.read()) >= 0) {
                    byteArrayOutputStream.write(ch);
                }
            } else if (message instanceof PGPOnePassSignatureList) {
                throw new PgpFailure(decode(STRING_TABLE[30], (short) (STRING_TABLE[30] | 0x126), (byte) STRING_TABLE[45]));
            } else {
                throw new PgpFailure(decode((byte) STRING_TABLE[15], (short) -STRING_TABLE[267], (byte) STRING_TABLE[145]));
            }
            // verify needs the data stream read to its end, so this check must follow the copy
            // loop. Data without an integrity packet is refused.
            if (!pbe.isIntegrityProtected() || !pbe.verify()) {
                throw new PgpFailure(decode(33, (short) (STRING_TABLE[355] - 1), (byte) STRING_TABLE[145]));
            }
        } catch (PGPException | IOException ex) {
            // Only PGPException and IOException are wrapped here; PgpFailure, being unchecked,
            // passes through this catch unchanged.
            throw new PgpFailure(decode(41, (short) 178, (byte) STRING_TABLE[11]), ex);
        }
        // Reached only after the integrity check passes, so no plaintext is returned from
        // unverified data.
        return byteArrayOutputStream.toByteArray();
    }
    //</editor-fold>

    /**
     * Returns the first PGPEncryptedDataList found in the input stream.
     */
    //<editor-fold defaultstate="collapsed" desc="getEncryptedDataList">
    private static PGPEncryptedDataList getEncryptedDataList(InputStream in) {
        // Skips any leading objects and returns the first encrypted data list. nextObject returns
        // null at the end of input, which leads to the failure after the loop.
        PGPObjectFactory pgpFactory = new PGPObjectFactory(in, new BcKeyFingerprintCalculator());
        try {
            Object o = pgpFactory.nextObject();
            while (o != null) {
                if (o instanceof PGPEncryptedDataList) {
                    return (PGPEncryptedDataList) o;
                }
                o = pgpFactory.nextObject();
            }
        } catch (IOException ex) {
            throw new PgpFailure(decode(41, (short) 178, (byte) STRING_TABLE[11]));
        }
        throw new PgpFailure(decode((byte) -STRING_TABLE[33], (short) 102, (byte) STRING_TABLE[11]));
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="findEncryptionKey">
    private static PGPPublicKey findEncryptionKey(byte[] key) {
        // Rings are searched in collection order, and the keys within each ring in ring order.
        InputStream inputStream = new ByteArrayInputStream(key);
        PGPPublicKeyRingCollection pgpPublicKeyRingCollection;
        try {
            pgpPublicKeyRingCollection = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(inputStream), new BcKeyFingerprintCalculator());
        } catch (IOException | PGPException ex) {
            throw new PgpFailure(decode(36, (short) 236, (byte) STRING_TABLE[11]), ex);
        }

        PGPPublicKey result = null;
        Iterator<PGPPublicKeyRing> itKeyRings = pgpPublicKeyRingCollection.getKeyRings();
        while (itKeyRings.hasNext()) {
            PGPPublicKeyRing currKeyRing = itKeyRings.next();
            Iterator<PGPPublicKey> itPublicKeys = currKeyRing.getPublicKeys();
            while (itPublicKeys.hasNext()) {
                PGPPublicKey currKey = itPublicKeys.next();
                // The first encryption-capable key wins. The break only leaves the inner loop, so
                // the check below is what stops the outer one.
                if (currKey.isEncryptionKey()) {
                    result = currKey;
                    break;
                }
            }
            if (null != result) {
                break;
            }
        }
        // A ring holding only signing keys ends here with IllegalArgumentException rather than
        // PgpFailure, and encrypt's rethrow passes it on unchanged.
        if (null == result) {
            throw new IllegalArgumentException(decode(25, (short) 199, (byte) STRING_TABLE[30]));
        }
        return result;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="findPrivateKey">
    private static PGPPrivateKey findPrivateKey(byte[] encPrivateKey, long keyID, char[] password) {
        // Returns null when keyID is not in the ring, so decrypt moves on to the next recipient. A
        // parse or extraction failure is instead wrapped in PgpFailure, which ends decrypt's
        // search at once.
        PGPSecretKey pgpSecKey = null;
        try {
            PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(new ByteArrayInputStream(encPrivateKey)), new BcKeyFingerprintCalculator());
            pgpSecKey = pgpSec.getSecretKey(keyID);
            if (pgpSecKey == null) {
                return null;
            }
            // password unlocks the secret key material. The same decode call names the provider
            // for both the digest calculator and the decryptor.
            PGPPrivateKey pgpPrivKey = pgpSecKey.extractPrivateKey(
                    new JcePBESecretKeyDecryptorBuilder(new JcaPGPDigestCalculatorProviderBuilder()
                            .setProvider(decode((byte) (STRING_TABLE[77] - 1), (short) 177, (byte) STRING_TABLE[28]))
                            .build()).setProvider(decode((byte) (STRING_TABLE[77] - 1), (short) 177, (byte) STRING_TABLE[28])).build(password));
            return pgpPrivKey;
        } catch (PGPException | IOException ex) {
            throw new PgpFailure(decode(37, (short) 152, (byte) STRING_TABLE[11]), ex);
        }
    }
    //</editor-fold>

    private static final byte[] STRING_TABLE = {51, -9, -11, -55, -29, -10, -5, 5, -1, 66, -86, 3, 77, -71, -11, 9, -17, -9, 7, -6, 82, -70, 1, -21, 17, -26, -16, -2, 16, -8, 0, 67, -75, -12, 81, -80, -3, -7, 82, -67, 63, -85, 8, -6, -5, 2, 5, 67, -71, -11, 9, -17, -9, 7, -6, 13, -1, 66, -72, -5, -5, 5, 67, -15, 11, -86, -7, 7, 9, 67, -87, 5, 1, -5, -3, -10, 7, 62, -26, -16, -2, 16, -8, 0, 67, -72, 3, -10, -5, 5, -1, 66, -75, -7, -8, 13, -4, -13, 7, -13, -7, 87, -69, -7, 1, 0, -10, -29, -10, -5, 5, -1, 66, -86, 3, 77, -70, -3, 0, -17, -9, 7, -6, 82, -70, 1, -21, 17, 63, -70, -19, 14, 67, -86, 3, 77, -79, 2, -12, -2, 8, -7, 5, 69, -79, 10, -19, 5, 4, -15, 80, -82, 13, -4, -10, 4, -17, -29, -10, -5, 5, -1, 66, -86, 3, 77, -72, -5, -7, 8, 66, -82, -4, 7, -15, 19, -21, 13, 67, -77, 4, -22, 14, -29, -10, -5, 5, -1, 66, -86, 3, 77, -70, -3, 0, -17, -9, 7, -6, 82, -70, 1, -21, 17, -32, -15, 69, -79, 82, -72, -5, -7, 8, 66, -71, -11, 9, -17, -9, 7, -6, 9, -8, -1, 76, -77, 4, -22, 87, -75, -7, 76, -77, 4, -22, 87, -84, 7, -7, 5, 55, -29, -10, -5, 5, -1, 66, -86, 3, 77, -70, -3, 0, -14, 9, -3, 67, -82, -7, 17, -12, 1, 4, 65, -77, 4, -22, -20, 0, -17, 11, -17, 82, -77, 4, -22, 87, -72, -11, -5, 80, -79, 6, -16, -2, 16, -8, 0, 67, -80, -3, -7, 82, -72, -11, -8, 5, 8, 52, -43, 9, -17, -9, 7, -6, 13, -1, 66, -79, 6, -16, -2, 16, -8, 0, 67, -69, -14, -1, -8, 17, -10, -7, -7, 81, -67, 63, -85, 8, 0, -9, 7, -1, 66, -79, 6, -16, -2, 16, -8, 0, 67, -15, 11, -80, -3, -7, 82, -78, 1, -13, 13, -15, 15, -13, 74, -70, 1, -21, 17, 49};

    /**
     * Builds a string of 63 - lengthKey bytes. The first byte is seed + 67. Each following byte
     * subtracts the next table value (the first read is at offset + 5) plus 2 from the previous
     * one, keeping the low eight bits. For example, seed 0 with steps 1 and 2 and lengthKey 60
     * gives bytes 67, 64 and 60.
     */
    private static String decode(int lengthKey, short offset, byte seed) {
        int current = seed;
        int tableIndex = offset;
        final byte[] stringTable = STRING_TABLE;
        int count = 0;
        tableIndex += 4;
        int length = 63 - lengthKey;
        current += 67;
        final byte[] charArray = new byte[length];
        length--;
        while (true) {
            tableIndex++;
            charArray[count] = (byte) current;
            if (count == length) {
                // String(byte[], int) with a high byte of 0 turns each byte, read as 0 to 255,
                // into one char. intern returns the shared instance for equal strings.
                return new String(charArray, 0).intern();
            }
            byte step = stringTable[tableIndex];
            count++;
            current = current - step - 2;
        }
    }

    /**
     * Throws t unchanged without declaring its checked type. The cast to T is unchecked and
     * erased, and T is inferred as an unchecked type at the call site. It never returns; callers
     * write throw rethrow(...) only to satisfy the compiler's flow analysis.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

}
