package com.jalvetro.dexguard.runtime.detection;

import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;

/**
 * This class contains methods to detect hooking frameworks in the running application.
 */
public class HookDetector
{
    static
    {
        // stringData must be filled before any decodeString call. Its declaration has no
        // initializer, so this assignment is not overwritten. The library must be loaded before b
        // is called.
        initStringData();
        System.loadLibrary("runtime");
    }

    /**
     * Returns a number that represents whether or not a hooking framework is present in the application.
     * The caller may need to perform further checks on the returned value in order to ensure it is not affected by obfuscation.
     *
     * @return a value that represents the detection result.
     */
    public static int isApplicationHooked()
    {
        return isApplicationHooked(0);
    }

    /**
     * Returns a number that represents whether or not a hooking framework is present in the application.
     * The caller may need to perform further checks on the returned value in order to ensure it is not affected by obfuscation.
     *
     * @param salt a 32-bit value that is mixed into the returned value.
     * @return a value derived from the salt and the detection result.
     */
    public static int isApplicationHooked(int salt)
    {
        byte key = stringData[16];
        String[] classes =
                {
                        decodeString(key, (byte) (key & 0xf6), (byte) stringData[21]),
                        decodeString((byte) (seed & 0x14f), (byte) -stringData[84], (byte) stringData[21])
                };

        if (areHookClassesPresent(classes))
        {
            return salt ^ 1;
        }

        // Hash the current stack trace and compare it with the expected value.
        final HashingOutputStream outputStream = new HashingOutputStream();
        // Every printed frame feeds the hash, so any change in the calling chain or frame text
        // gives a different value.
        new RuntimeException().printStackTrace(new PrintStream(outputStream));
        long hash = outputStream.hash;
        if (hash == 1078223722248L)
        {
            // The cast keeps only the low 32 bits of the constant before the salt is mixed in.
            return (int) hash ^ salt;
        }

        // Mask the salt with a time-derived value before handing it to the native layer.
        int lowerSalt = (int) System.currentTimeMillis();
        // The two constants have no bits in common and together cover all 32 bits, so this equals
        // lowerSalt ^ 0x1476e95c. XORing with mask again at the end removes it.
        int mask = (lowerSalt & 0xeb8916a3) | (~lowerSalt & 0x1476e95c);

        long reducedM = HookDetector.b(salt ^ mask);

        // Interpret the native result as an unsigned 64-bit value.
        BigInteger reducedValue;
        if (reducedM < 0)
        {
            // A negative result has its top bit set. Masking keeps the low 63 bits and subtracting
            // Long.MIN_VALUE adds 2^63, so -1 becomes 2^64 - 1 instead of a negative number.
            reducedValue = BigInteger.valueOf(reducedM & 0x7fffffffffffffffL).subtract(BigInteger.valueOf(Long.MIN_VALUE));
        }
        else
        {
            reducedValue = BigInteger.valueOf(reducedM);
        }

        byte exponentKey = (byte) -stringData[37];
        BigInteger exponent = new BigInteger(decodeString(exponentKey, exponentKey, (byte) (seed & 0x35)), 16);
        BigInteger modulus  = new BigInteger(decodeString(stringData[0], stringData[101], (byte) (seed & 0x35)), 16);

        // longValue() keeps only the low 64 bits of the modPow result.
        long decoded = reducedValue.modPow(exponent, modulus).longValue();
        int topHalf = (int) (decoded >> 32) & 0x55aa55aa;
        int lowerHalf = (int) decoded & 0xaa55aa55;

        // 0x55aa55aa and 0xaa55aa55 are bitwise complements, so each result bit comes from exactly
        // one half of decoded and the OR never mixes overlapping bits.
        return (lowerHalf | topHalf) ^ mask;
    }

    /**
     * Checks if any of the classes passed in the classes parameter can be found.
     * @param classes names of the classes to be checked
     * @return true if a class is found, false otherwise
     */
    private static boolean areHookClassesPresent(String... classes)
    {
        for (String hookClass : classes)
        {
            try
            {
                // Passing false for initialize means a found class is not initialized. Any
                // exception counts as not found, and the first class found ends the search.
                Class.forName(hookClass, false, HookDetector.class.getClassLoader());
                return true;
            }
            catch (Exception ignored)
            {
            }

            try
            {
                Class.forName(hookClass, false, ClassLoader.getSystemClassLoader());
                return true;
            }
            catch (Exception ignored)
            {
            }

            if (new ClassLoaderProbe(ClassLoader.getSystemClassLoader()).isClassLoaded(hookClass))
            {
                return true;
            }

            // Below API 28, except for one specific release, also try the hidden class lookup of the runtime.
            byte releaseKey = stringData[21];
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P &&
                    !Build.VERSION.RELEASE.equals(decodeString((byte) (seed & 0x14f), releaseKey, (byte) (releaseKey ^ 0x14 | releaseKey & 0x14))))
            {
                try
                {
                    Method hiddenLookup = Class.class.getDeclaredMethod(decodeString(stringData[21], stringData[108], stringData[15]), String.class, Boolean.TYPE, ClassLoader.class);

                    hiddenLookup.setAccessible(true);

                    try
                    {
                        // Only a failure inside the looked-up method lands here. A missing or
                        // inaccessible method skips this lookup entirely.
                        hiddenLookup.invoke(null, hookClass, false, ClassLoader.getSystemClassLoader());
                        return true;
                    }
                    catch (InvocationTargetException ignored)
                    {
                    }
                }
                catch (NoSuchMethodException | IllegalAccessException ignored)
                {
                }
            }
        }
        return false;
    }

    /**
     * Class loader wrapper that asks the wrapped class loader, through a hidden method, whether a class was already loaded.
     */
    static final class ClassLoaderProbe extends ClassLoader
    {
        private static final byte[] nameData = {0x51, 0x2c, (byte) 0xB1, 0x3c, 1, -1, 14, 28, (byte) 0xE1, 18, 1, 3, 5, '%',
                (byte) '\333', 15, (byte) '\362', 4};
        private final ClassLoader loader;

        ClassLoaderProbe(ClassLoader classLoader)
        {
            super(classLoader);

            loader = classLoader;
        }

        final boolean isClassLoaded(String className)
        {
            try
            {
                Method method = ClassLoader.class.getDeclaredMethod(decodeMethodName().intern(), String.class);
                method.setAccessible(true);
                // The call targets the wrapped loader, not this wrapper. A non-null class means it
                // was already loaded there.
                return (Class<?>) method.invoke(loader, className) != null;
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored)
            {
                return false;
            }
        }

        // Decodes the name of the looked up method from nameData.
        private static String decodeMethodName()
        {
            byte shift = (byte) (nameData[4] - 1);
            // With nameData[4] equal to 1, shift is 0, so 15 bytes are built and differences are
            // read from index 4 onward.
            int value = 102 - shift * 4;
            int length = 15 - shift * 4;
            int index = shift * 4 + 4;

            byte[] decoded = new byte[length];
            int last = length - 1;
            int i = 0;

            while (true)
            {
                decoded[i] = (byte) value;

                if (i == last)
                {
                    return new String(decoded, 0);
                }

                value = value - nameData[index++] + 4;
                i++;
            }
        }
    }

    /**
     * Native check; its result is decoded in isApplicationHooked(int).
     */
    private static native long b(int salt);

    // Decodes a string from stringData.
    private static String decodeString(int dataIndex, byte length, int firstValue)
    {
        // The result is length + 1 bytes long, and each byte is the previous one plus the next
        // stored difference plus one. A length of -1 fails at decoded[0].
        int stringLength = length + 1;
        int index = 98 - dataIndex;
        byte[] encoded = stringData;
        int value = 100 - firstValue;

        byte[] decoded = new byte[stringLength];
        int last = stringLength - 1;
        int i = 0;

        while(true)
        {
            decoded[i] = (byte) value;

            if (i == last)
            {
                break;
            }

            index++;
            i++;
            value = value + encoded[index] + 1;
        }

        // With a high byte of 0, each byte becomes the char 0 to 255 of the same unsigned value.
        return new String(decoded, 0).intern();
    }

    // String decryption helper
    private static byte[] stringData;

    // String decryption helper
    private static int seed;

    // String decryption helper
    private static void initStringData()
    {
        stringData = new byte[] {95, 38, -61, -84, -1, 48, -41, 40, 3, -47, 44, -49, 2, -1, -3, 1, 43, 1, -51, 48, -53, 0, -56, 67, -4, -14, 19, -73, 50, 12, -11, 13, -4, -7, -6, -55, 73, -9, -2, 3, -15, -2, -55, 41, -22, 27, -19, 23, 14, -13, 6, -12, -29, 38, -1, -5, 0, -56, 67, -4, -14, 19, -73, 50, 12, -11, 13, -4, -7, -6, -55, 73, -9, -2, 3, -15, -2, -55, 41, 23, -2, 3, -15, -2, -35, 47, -10, -6, 2, -3, -1, 7, -3, 43, -50, 0, 0, 0, 45, 8, -12, 17, -1, -46, 40, 2, -37, 18, 11, -9};
        seed = 254;
    }

    /**
     * Output stream that folds everything written to it into a 40-bit hash.
     */
    static final class HashingOutputStream extends OutputStream
    {

        private long hash;

        private HashingOutputStream()
        {
        }

        @Override
        public final void write(int singleByte) throws IOException
        {
            // Stop updating once the expected value has been reached.
            if (hash != 1078223722248L)
            {
                // The hash shifts left one bit, XORs in the byte, then keeps 40 bits. Starting
                // from 0, writing 0x41 then 0x42 gives 0x41, then 0x82 ^ 0x42 = 0xC0.
                hash = (hash << 1 ^ singleByte) & 0xffffffffffL;
            }
        }
    }
}
