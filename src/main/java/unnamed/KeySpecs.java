/*
 * Turns a decimal secret and a salt string into a SecretKeySpec. It builds a three-byte algorithm
 * name from its table, then passes the secret, the salt, that name and two fixed numbers to a
 * method looked up by reflection.
 */
package unnamed;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

public final class KeySpecs {
    private static final byte[] ENCODED = new byte[]{94, -79, -32, 111, -5, 5};

    public static SecretKeySpec createKeySpec(BigInteger secret, String salt) throws GeneralSecurityException {
        try {
            // The password is the secret's decimal digits, and the salt bytes use the platform
            // default charset.
            char[] password = secret.toString().toCharArray();
            byte[] saltBytes = salt.getBytes();
            int index = -1;
            index += 4;
            byte[] data = ENCODED;
            int position = 0;
            int value = 0;
            value += 65;
            byte[] nameBytes = new byte[3];
            // Decodes the algorithm name, then derives the key reflectively.
            while (true) {
                // index is bumped before each write, so entries 4 and 5 feed the second and third
                // bytes. Each of those adds data[index] + 9 to the previous value, which starts at
                // 65.
                index++;
                nameBytes[position] = (byte) value;
                if (position == 2) {
                    String algorithm = new String(nameBytes, 0).intern();
                    try {
                        Object[] args = new Object[5];
                        args[4] = 128;
                        args[3] = algorithm;
                        args[2] = 100;
                        args[1] = saltBytes;
                        args[0] = password;
                        return (SecretKeySpec) u2bf$u2c7.י("\u02bf")
                                .getMethod("\u02ca", char[].class, byte[].class, int.class, String.class, int.class)
                                .invoke(null, args);
                    } catch (Throwable e) {
                        // Reflective calls wrap the callee's exception, so getCause() rethrows the
                        // original one.
                        throw e.getCause();
                    }
                }
                position++;
                value = value + data[index] + 9;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Casting to the erased type parameter lets any Throwable, checked ones included, leave
     * methods that do not declare it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
