package standins;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Stands in for the public certificates of the HTTPS services (the online-order platforms, the
 * accounting services, Como). Their clients reach them only over TLS with the JVM's default trust, so
 * the stand-ins serve a
 * self-signed certificate for localhost and 127.0.0.1, made once per process, and this process is
 * made to trust it: javax.net.ssl.trustStore names a trust store holding only that certificate,
 * and the default HTTPS socket factory trusts it too. Where the TLS provider keeps the default
 * trust it made first (Conscrypt, as under Robolectric), the first stand-in must start before the
 * process opens its first TLS connection.
 */
@SuppressWarnings("deprecation")
public final class LocalTls {
    private static SSLContext serverContext = null;

    private LocalTls() {
    }

    public static synchronized SSLContext serverContext() throws Exception {
        if (serverContext == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();

            X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
            X500Principal name = new X500Principal("CN=localhost, O=Stand-in");
            long now = System.currentTimeMillis();
            certificate.setSerialNumber(BigInteger.valueOf(now));
            certificate.setIssuerDN(name);
            certificate.setSubjectDN(name);
            certificate.setNotBefore(new Date(now - 86400000L));
            certificate.setNotAfter(new Date(now + 3650L * 86400000L));
            certificate.setPublicKey(pair.getPublic());
            certificate.setSignatureAlgorithm("SHA256WithRSA");
            certificate.addExtension(X509Extensions.SubjectAlternativeName, false,
                    new GeneralNames(new GeneralName[] {
                        new GeneralName(GeneralName.dNSName, "localhost"),
                        new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
            X509Certificate cert = certificate.generate(pair.getPrivate());

            // The password only guards these two in-memory stores and the temporary trust file.
            char[] password = "stand-in".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("stand-in", pair.getPrivate(), password, new Certificate[] { cert });
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("stand-in", cert);
            File file = File.createTempFile("stand-in-trust", ".p12");
            file.deleteOnExit();
            FileOutputStream out = new FileOutputStream(file);
            trusted.store(out, password);
            out.close();
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", new String(password));

            // Only now the first SSLContext: a TLS provider may keep the default trust it makes
            // first (Conscrypt does, under Robolectric and on Android).
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(trusted);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, trustManagers.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

            serverContext = server;
        }
        return serverContext;
    }
}
