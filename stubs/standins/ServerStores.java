/*
 * Shared by the loyalty and cloud host stand-ins (not a stand-in itself): the TLS context of the
 * program's own server key store (res/raw server + servertruststore, opened with the core's key),
 * whose certificate the program's client trust stores trust, so the program's TLS clients accept
 * the stand-ins as they would accept the services.
 */
package standins;

import accuservermobile.R;

import android.content.res.Resources;

import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ServerStores {
    public static SSLContext serverContext(Resources resources) throws Exception {
        char[] password = new String(new Security.Encryption().getEncodedKey(), "UTF-8").toCharArray();
        KeyStore keys = KeyStore.getInstance("BKS");
        keys.load(resources.openRawResource(R.raw.server), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        KeyStore trusted = KeyStore.getInstance("BKS");
        trusted.load(resources.openRawResource(R.raw.servertruststore), password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }
}
