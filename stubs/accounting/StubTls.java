/*
 * Shared by the HTTPS stand-ins of the accounting services (Sage Live, Priority, Rivhit), whose
 * clients only speak TLS. Not a stand-in itself: it makes one self-signed certificate for
 * 127.0.0.1/localhost per run (with the JDK's keytool) and lets a test trust it.
 */
package accounting;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubTls {
    private static final String PASSWORD = "stubpass";
    private static File keyStoreFile = null;

    /** The certificate's key store (PKCS12), made on the first call. */
    public static synchronized File keyStore() throws Exception {
        if (keyStoreFile == null) {
            File file = File.createTempFile("accounting-stubs", ".p12");
            file.delete();
            file.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0 || !file.exists())
                throw new IllegalStateException("keytool could not make the stand-ins' certificate");
            keyStoreFile = file;
        }
        return keyStoreFile;
    }

    /** The servers' side: a TLS context that presents the certificate. */
    public static SSLContext serverContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore())) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * The clients' side: the integrators build their TLS context with the JVM's default trust
     * store, so a test makes that store the stand-ins' certificate.
     */
    public static void trustStubs() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
