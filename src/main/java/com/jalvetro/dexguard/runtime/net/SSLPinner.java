/*
 * Builds an HTTPS pin from one X509TrustManager: the constructor obtains an SSLContext,
 * initializes it with that trust manager unless PinChecks reports it already trusts it, and keeps
 * the context's socket factory plus a PinningHostnameVerifier bound to the same trust manager.
 * pinHttpsURLConnection then installs whichever of the two is missing on a connection and reads
 * both back to confirm. Class, method and field names for the reflective calls are rebuilt at run
 * time by the decodeString methods from their byte tables. Exceptions raised inside reflectively
 * invoked methods are unwrapped to their cause and rethrown unchecked.
 */
package com.jalvetro.dexguard.runtime.net;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLPinner {

    private final SSLSocketFactory socketFactory;
    private final HostnameVerifier hostnameVerifier;

    /**
     * Creates a new {@code SSLPinner} with the given trusted public keys.
     *
     * @param trustStore the keystore with public keys to pin.
     */
    public SSLPinner(KeyStore trustStore) {
        // Delegates to the X509TrustManager constructor once TrustManagers.fromKeyStore has turned
        // the key store into a trust manager.
        this(
                TrustManagers.fromKeyStore(trustStore)
        );
    }

    /**
     * Creates a new {@code SSLPinner} with the given trusted public keys.
     *
     * @param trustManager the trust manager to use.
     */
    public SSLPinner(PublicKeyTrustManager trustManager) {
        // The cast selects the private X509TrustManager overload; without it this call would
        // resolve to this same constructor and fail to compile as recursive invocation.
        this((X509TrustManager) trustManager);
    }

    private SSLPinner(X509TrustManager x509TrustManager) {
        SSLSocketFactory socketFactory;
        HostnameVerifier hostnameVerifier;

        // The context is created and set up through reflective calls with
        // encoded names.
        try {
            // The decoded value is the single String argument passed to the static factory call
            // below.
            String argument = decodeString(148, encodedData[0], encodedData[35]);

            SSLContext sslContext;
            try {
                Class<?> targetClass = Class.forName(decodeString((short) encodedData[35], (byte) encodedData[98], (byte) encodedData[54]));
                byte nameByte = (byte) -encodedData[34];
                // Invoked with a null receiver, so the method is static; it takes one String and
                // its result is cast to SSLContext, so any other return type fails with
                // ClassCastException.
                sslContext = (SSLContext) targetClass.getMethod(decodeString(201, nameByte, (byte) (nameByte - 2)), String.class)
                        .invoke(null, new Object[] { argument });
            } catch (Throwable e) {
                // Method.invoke wraps whatever the target throws in an InvocationTargetException,
                // so the cause is rethrown to surface the real error; reflection failures with no
                // cause are rethrown as they are.
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }

            // Setup is skipped when the context already trusts this manager; otherwise a
            // three-parameter method is called with no key managers, the one-element trust manager
            // array and null for the third argument.
            if (!PinChecks.contextTrusts(sslContext, x509TrustManager)) {
                TrustManager[] trustManagers = { x509TrustManager };
                try {
                    Class.forName(decodeString((short) encodedData[35], (byte) encodedData[98], (byte) encodedData[54]))
                            .getMethod(decodeString(63, 28, (byte) -encodedData[34]), KeyManager[].class, TrustManager[].class,
                                    Class.forName(decodeString((short) (encodedData[54] + 1), (byte) encodedData[4], (byte) encodedData[54])))
                            .invoke(sslContext, new Object[] { null, trustManagers, null });
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            }

            // A no-argument method on the context supplies the socket factory; it runs after the
            // setup step so the factory reflects the chosen trust manager.
            try {
                Class<?> targetClass = Class.forName(decodeString((short) encodedData[35], (byte) encodedData[98], (byte) encodedData[54]));
                byte nameByte = (byte) encodedData[46];
                socketFactory = (SSLSocketFactory) targetClass.getMethod(decodeString(186, nameByte, (byte) (nameByte + 3)))
                        .invoke(sslContext);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // These two checked exceptions are wrapped in RuntimeException, while every other
            // throwable passes through rethrow unchanged.
            throw new RuntimeException(e);
        } catch (Throwable t) {
            throw rethrow(t);
        }

        // Built from the same trust manager as the socket factory, so certificate checks in the
        // verifier and in the handshake agree.
        hostnameVerifier = new PinningHostnameVerifier(x509TrustManager);

        // Fields are assigned only after every step above succeeded; a failure leaves no
        // half-built pinner.
        this.socketFactory     = socketFactory;
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * Sets this pinner's hostname verifier and socket factory on the given
     * HTTPS connection where they aren't set already.
     *
     * @param connection the connection to pin.
     * @return whether the connection uses this pinner's hostname verifier and
     *         socket factory.
     */
    public boolean pinHttpsURLConnection(HttpsURLConnection connection) {
        try {
            // The verifier is set only when PinChecks.isPinned says it is not already in place,
            // via a one-argument method taking a HostnameVerifier.
            if (!PinChecks.isPinned(connection, decodeString(97, (byte) encodedData[46], (byte) -encodedData[63]), hostnameVerifier)) {

                HostnameVerifier hostnameVerifier = this.hostnameVerifier;

                try {
                    Class<?> targetClass = Class.forName(decodeString((short) (encodedData[12] - 1), (byte) encodedData[35], (byte) encodedData[54]));
                    targetClass.getMethod(decodeString(150, (byte) (encodedData[24] + 1), (byte) -encodedData[55]), HostnameVerifier.class)
                            .invoke(connection, new Object[] { hostnameVerifier });
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            }

            // The socket factory is handled the same way, independently of the verifier step, so
            // either one can be installed alone.
            if (!PinChecks.isPinned(connection, decodeString((short) encodedData[30], (byte) encodedData[46], (byte) -encodedData[55]), socketFactory)) {

                SSLSocketFactory socketFactory = this.socketFactory;

                try {
                    Class.forName(decodeString((short) (encodedData[12] - 1), (byte) encodedData[35], (byte) encodedData[54]))
                            .getMethod(decodeString(112, (byte) (encodedData[24] + 1), (byte) -encodedData[55]), SSLSocketFactory.class)
                            .invoke(connection, new Object[] { socketFactory });
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            }

            // See whether it's pinned.
            Object currentVerifier;
            // Both values are read back through no-argument methods and compared by identity
            // rather than equality, so only this pinner's own instances count.
            try {
                Class<?> targetClass = Class.forName(decodeString((short) (encodedData[12] - 1), (byte) encodedData[35], (byte) encodedData[54]));
                currentVerifier = targetClass.getMethod(decodeString(168, (byte) (encodedData[24] + 1), (byte) (encodedData[6] + 1)))
                        .invoke(connection);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }

            if (currentVerifier == hostnameVerifier) {
                Object currentFactory;
                try {
                    Class<?> targetClass = Class.forName(decodeString((short) (encodedData[12] - 1), (byte) encodedData[35], (byte) encodedData[54]));
                    currentFactory = targetClass.getMethod(decodeString(130, (byte) (encodedData[24] + 1), (byte) (encodedData[6] + 1)))
                            .invoke(connection);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }

                if (currentFactory == socketFactory) {
                    return true;
                }
            }

            // Reached when either read-back object differs from this pinner's instance.
            return false;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Byte table read by the outer decodeString, starting at offset start + 4 from the first
     * argument.
     */
    private static final byte[] encodedData = { 29, -102, -26, -89, 6, -24, 18, -26, 71, -67, 6, -18, 67, -72, -3, 4, 59, -40, -3, 4, 6, -47, -2, -9, 12, -22, 1, 6, -24, 18, 48, -72, 11, -1, -21, 0, 6, -14, -8, 72, -40, -21, -1, -21, 0, 10, 16, -18, -16, 7, -14, -1, -3, 4, 22, -31, 9, -11, 3, -18, 43, -30, -5, -20, 2, -6, -10, -8, 2, -14, 6, -24, 18, -26, 71, -67, 6, -18, 67, -72, -3, 4, 59, -29, -47, -3, 1, -6, 27, 0, 3, 6, -47, -2, -3, 6, -1, -20, 8, -9, -2, -10, -7, -4, 3, 10, -15, 5, 12, -18, -16, 6, 0, -6, 1, -16, 11, -18, 30, -3, 4, -10, -31, 9, -11, 3, -18, 43, -30, -5, -20, 2, -6, -10, -1, -18, 30, -3, 4, -10, -31, 9, -11, 3, -18, 43, -30, -5, -20, 2, -6, -10, 5, -10, 11, -18, 41, -42, -7, -4, 3, 10, -15, 5, 12, -18, -16, 6, 0, -6, 1, -16, -1, -18, 41, -42, -7, -4, 3, 10, -15, 5, 12, -18, -16, 6, 0, -6, 1, -16, -1, -18, 30, -31, 9, -11, 3, -18, 43, -30, -5, -20, 2, -6, -10, -1, -18, 40, -40, -8, -4, 16, -16, 8, -5 };

    // Decodes an interned string from the encoded data.
    @SuppressWarnings("deprecation")
    private static String decodeString(int start, int delta, short bit) {
        // Output length is 32 - delta, so for example delta 30 yields two characters and delta 32
        // or more fails when the array is created.
        int size = 32 - delta;
        int index = start + 4;
        // The first character is bit + 84; each later one is the previous value minus the next
        // table byte minus 3, truncated to a byte.
        int value = bit + 84;
        byte[] bytes = encodedData;
        byte[] stringData = new byte[size];
        int i = 0;
        while (true) {
            stringData[i] = (byte) value;
            if (i == size - 1) {
                // With high byte 0 the deprecated String constructor maps each byte to a character
                // in 0 to 255; interning lets equal names share one instance.
                return new String(stringData, 0).intern();
            }
            i++;
            byte b = bytes[index];
            index++;
            value = -b + value - 3;
        }
    }

    /**
     * Generic throw that lets checked throwables leave without being declared; callers write throw
     * rethrow(t) so the compiler sees the method end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }

    /**
     * {@link HostnameVerifier} that checks the hostname with the default
     * verifier and the peer certificate chain with a trust manager.
     */
    static final class PinningHostnameVerifier
    implements HostnameVerifier
    {
        /**
         * Used only in verify, after the default hostname check has passed.
         */
        private final X509TrustManager trustManager;

        /**
         * Shared by all instances and fixed once in the static initializer by reading a public
         * static field of a class found through decodeString.
         */
        private static final HostnameVerifier delegate;

        /**
         * Separate from the outer table and empty until initData assigns it, so initData must run
         * before any decodeString call here.
         */
        private static byte[] encodedData;

        @SuppressWarnings("deprecation")
        private static String decodeString(byte seed, int shift, byte revSign)
        {
            // For example seed 0 gives length 24, starting index 44 and first character 111; each
            // later character is the previous one minus the next table byte plus 1.
            int length = seed * 17 + 24;
            int index = 44 - shift * 40;
            int decoded = 111 - revSign * 28;
            byte[] arbitrary = encodedData;
            byte[] obtained = new byte[length];
            int i = 0;
            while(true)
            {
                int next = i + 1;
                obtained[i] = (byte)decoded;
                if(next == length) break;
                byte b = arbitrary[index];
                decoded = decoded - b + 1;
                index++;
                i = next;
            }
            return new String(obtained, 0);
        }

        static {
            try {
                // Must come first because the table is null until assigned.
                initData();
                byte classSeed = (byte) encodedData[16];
                Class<?> clss = Class.forName(decodeString(classSeed, (byte) classSeed, (byte) encodedData[44]).intern());
                byte revSign = (byte) encodedData[44];
                delegate = (HostnameVerifier) clss.getField(decodeString(revSign, (byte) revSign, (byte) encodedData[16]).intern()).get(null);
            } catch (Throwable t) {
                // A checked or runtime exception escaping here makes the JVM raise
                // ExceptionInInitializerError, and later uses of the class then fail with
                // NoClassDefFoundError.
                throw rethrow(t);
            }
        }

        /**
         * Creates a new {@code PinningHostnameVerifier} that uses the given
         * trust manager.
         *
         * @param trustManager the trust manager to use.
         */
        PinningHostnameVerifier(X509TrustManager trustManager)
        {
            this.trustManager   = trustManager;
        }


        // Implementations for HostnameVerifier.

        @Override
        public final boolean verify(String hostname, SSLSession session)
        {
            // The hostname check runs first and short-circuits, so the trust manager sees only
            // sessions whose hostname already matched.
            if (!delegate.verify(hostname, session)) {
                return false;
            }

            try {
                // getPeerCertificates throws SSLPeerUnverifiedException, an SSLException, for an
                // unverified peer, which the catch below turns into false.
                X509Certificate[] chain =
                    TrustManagers.toChain((X509Certificate[])session.getPeerCertificates());

                // The authType argument receives the default TrustManagerFactory algorithm name; a
                // CertificateException from an untrusted chain makes verify return false, while
                // runtime exceptions propagate.
                trustManager.checkServerTrusted(chain,
                                                TrustManagerFactory.getDefaultAlgorithm());
            } catch (CertificateException | SSLException e) {
                return false;
            }

            return true;
        }

        private static void initData()
        {
            // Called once, from the static initializer.
            encodedData = new byte[]{ 39, 21, -123, 58, -2, 12, 58, -50, -14, 16, -1, -4, 4, 56, -57, -11, 1, 5, 67, -52, -11, 2, 1, 65, -68, 1, 8, 63, -36, 1, 8, -6, -27, 13, -7, 7, -14, 47, -26, -1, -16, 6, -2, -6, 0, 3, 10, 7, -16, -10, 24, -6, -3, 0, 7, 14, -11, 9, -25, 10, 18, -12, 10, 4, -2, 5, -12 };
        }

        /**
         * Same unchecked rethrow as the outer class, used by the static initializer.
         */
        private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
    }
}
