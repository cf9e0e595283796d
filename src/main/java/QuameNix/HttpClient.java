/*
 * Sends HTTP or HTTPS GET and POST requests through HttpURLConnection and returns the response
 * body as a string. Callers set headers, form parameters or a raw body with the chained with*
 * methods. Each request copies the stored headers onto its connection and removes them from the
 * caller's own map, so a later call sends none unless withHeaders is called again. HTTPS calls get
 * their socket factory from getSSLContext, which reads two bundled keystores using a password from
 * the ServerCore. When reading the response fails, the error stream's text is returned instead and
 * statusCode records the reply code.
 */
package QuameNix;

import MilaRa.ServerCore;

import accuservermobile.R;

import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Configure with the with* methods, then call get or post. Each call drains the headers map, post
 * also the parameters map, and statusCode holds the last response code recorded.
 */
public class HttpClient {

    /**
     * Used only by getSSLContext, for the service resources and the keystore password.
     */
    private ServerCore core;
    /**
     * Set before the caller's headers, so a "User-Agent" entry in headers replaces it, since
     * setRequestProperty overwrites an existing value.
     */
    private final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.117 Safari/537.36";
    /**
     * Stays 0 until a code is recorded; get records one only when reading the input stream throws,
     * so after a successful get it still holds an earlier request's code.
     */
    private int statusCode;

    public HttpClient(ServerCore core) {
        this.core = core;
    }

    /**
     * The caller's map object is kept as is, so the removals made during a request show up in the
     * caller's map.
     */
    private HashMap<String, String> headers;
    /**
     * Written as key=value pairs joined by &, with keys and values sent as given and no
     * percent-encoding; while non-null it takes priority over customBody.
     */
    private HashMap<String, String> parameters;
    /**
     * Sent by post only when parameters is null. It is never cleared, so it goes out again on every
     * later post.
     */
    private String customBody;

    /**
     * Returns this so configuration calls can be chained before get or post.
     */
    public HttpClient withHeaders(HashMap<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public HttpClient withParameters(HashMap<String, String> parameters) {
        this.parameters = parameters;
        return this;
    }

    public HttpClient withCustomBody(String body) {
        this.customBody = body;
        return this;
    }

    public String get(String urlString, boolean useSSL) throws MalformedURLException, IOException {

        // Throws MalformedURLException before any connection is opened if the string has no known
        // protocol.
        URL url = new URL( urlString );

        if (!useSSL) {

            // openConnection only creates the connection object; nothing goes over the network
            // until connect or a stream is requested.
            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
            con.setRequestProperty("Accept-Charset", "UTF-8");

            // headers are consumed by the request
            if ( headers != null ) {
                // Removing through the iterator empties the map without a
                // ConcurrentModificationException.
                for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    // A null key or value throws NullPointerException here, from toString, before
                    // anything is sent.
                    con.setRequestProperty(entry.getKey().toString(), entry.getValue().toString());
                    it.remove();
                }
            }

            // Output stays off: enabling it makes HttpURLConnection send a POST. A GET carries no
            // body, so getOutputStream refuses, the refusal is swallowed and the response is read.
            con.setRequestMethod("GET");

            try {
                OutputStream os = con.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");

                // Reached only if getOutputStream succeeds; when it throws, parameters set before
                // a get stay in the map and go out with the next post.
                if (parameters != null) {
                    boolean first = true;
                    String body = "";

                    for (Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, String> entry = it.next();
                        body = body + ( ( !first ) ? "&" : "" ) + entry.getKey().toString() + "=" + entry.getValue().toString();
                        it.remove();
                        first = false;
                    }

                    osw.write(body);

                } else if (customBody != null) {
                    osw.write(customBody);
                }

                osw.flush();
                osw.close();
                os.close();  //don't forget to close the OutputStream
            } catch (Exception e) {

            }

            //read the response, falling back to the error stream
            con.connect();
            String result;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                Writer writer = new StringWriter();
                // For codes of 400 and above getInputStream throws IOException, which sends
                // control to the error-stream branch.
                result = streamToString(con.getInputStream());
            } catch (IOException e) {
                statusCode = con.getResponseCode();
                // With no error body, as when the connection itself failed, the original exception
                // reaches the caller.
                if (con.getErrorStream() == null) throw e;
                BufferedInputStream buf = new BufferedInputStream(con.getErrorStream());
                int nextByte;
                while ((nextByte = buf.read()) != -1) {
                    bos.write((byte) nextByte);
                }
                // Decodes with the platform default charset, whereas the success path decodes as
                // UTF-8 through streamToString.
                result = bos.toString();
            }

            return result;

        } else {

            // The cast needs an https URL; with useSSL true and an http URL it throws
            // ClassCastException.
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

            // A new SSLContext is built, reading both keystores again, on every HTTPS request.
            con.setSSLSocketFactory( this.getSSLContext().getSocketFactory() );

            con.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
            con.setRequestProperty("Accept-Charset", "UTF-8");

            if ( headers != null ) {
                for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    con.setRequestProperty(entry.getKey().toString(), entry.getValue().toString());
                    it.remove();
                }
            }

            // Output stays off here too, so the request goes out as a GET without a body; the
            // catch below prints getOutputStream's refusal.
            con.setRequestMethod("GET");

            try {
                OutputStream os = con.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");

                if (parameters != null) {
                    boolean first = true;
                    String body = "";

                    for (Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, String> entry = it.next();
                        body = body + ( ( !first ) ? "&" : "" ) + entry.getKey().toString() + "=" + entry.getValue().toString();
                        it.remove();
                        first = false;
                    }

                    osw.write(body);

                } else if (customBody != null) {
                    osw.write(customBody);
                }

                osw.flush();
                osw.close();
                os.close();  //don't forget to close the OutputStream
            } catch (Exception e) {
                e.printStackTrace();
            }

            //read the response, falling back to the error stream
            con.connect();
            String result;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                Writer writer = new StringWriter();
                result = streamToString(con.getInputStream());
            } catch (IOException e) {
                // Same fallback as the plain-HTTP branch: record the code, then return the error
                // body or rethrow if there is none.
                statusCode = con.getResponseCode();
                if (con.getErrorStream() == null) throw e;
                BufferedInputStream buf = new BufferedInputStream(con.getErrorStream());
                int nextByte;
                while ((nextByte = buf.read()) != -1) {
                    bos.write((byte) nextByte);
                }
                result = bos.toString();
            }

            return result;

        }
    }

    /**
     * Same flow as get but with POST, which sends the parameters or the custom body. Here
     * statusCode is set on both the success and error paths.
     */
    public String post(String urlString, boolean useSSL) throws MalformedURLException, IOException {

        URL url = new URL( urlString );

        if (!useSSL) {

            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            con.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
            con.setRequestProperty("Accept-Charset", "UTF-8");

            if ( headers != null ) {
                for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    con.setRequestProperty(entry.getKey().toString(), entry.getValue().toString());
                    it.remove();
                }
            }

            // Send post request
            con.setRequestMethod("POST");
            // Output must be enabled before getOutputStream; any exception while writing the body
            // is caught below and the response is still read.
            con.setDoOutput(true);

            try {
                OutputStream os = con.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");

                if (parameters != null) {
                    boolean first = true;
                    String body = "";

                    for (Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, String> entry = it.next();
                        // With parameters {a=1, b=2} the body becomes "a=1&b=2"; the pair order
                        // follows HashMap iteration, not the order the entries were put in.
                        body = body + ( ( !first ) ? "&" : "" ) + entry.getKey().toString() + "=" + entry.getValue().toString();
                        it.remove();
                        first = false;
                    }

                    osw.write(body);

                } else if (customBody != null) {
                    // A custom body is sent exactly as given and only when parameters is null.
                    osw.write(customBody);
                }

                osw.flush();
                osw.close();
                os.close();  //don't forget to close the OutputStream
            } catch (Exception e) {

            }

            //read the response, falling back to the error stream
            con.connect();
            String result = "";

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // getResponseCode completes the request and reads the status line, so statusCode
                // is set here before the body is read.
                statusCode = con.getResponseCode();
                BufferedInputStream buf = new BufferedInputStream(con.getInputStream());
                int nextByte;
                while ((nextByte = buf.read()) != -1) {
                    bos.write((byte) nextByte);
                }
                result = bos.toString();
            } catch (IOException e) {
                // For a 4xx or 5xx reply the caller gets the server's error text as the result
                // instead of an exception.
                statusCode = con.getResponseCode();
                BufferedInputStream buf = new BufferedInputStream(con.getErrorStream());
                int nextByte;
                while ((nextByte = buf.read()) != -1) {
                    bos.write((byte) nextByte);
                }
                result = bos.toString();
            }

            return result;


        } else {

            // Like the GET branch, this cast needs an https URL.
            HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

            con.setSSLSocketFactory( this.getSSLContext().getSocketFactory() );

            con.setRequestProperty("User-Agent", DEFAULT_USER_AGENT);
            con.setRequestProperty("Accept-Charset", "UTF-8");

            if ( headers != null ) {
                for (Iterator<Map.Entry<String, String>> it = headers.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> entry = it.next();
                    con.setRequestProperty(entry.getKey().toString(), entry.getValue().toString());
                    it.remove();
                }
            }

            // Send post request
            con.setRequestMethod("POST");
            // Same ordering as the plain-HTTP post: method and output flag before any stream is
            // requested.
            con.setDoOutput(true);

            try {
                OutputStream os = con.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");

                if (parameters != null) {
                    boolean first = true;
                    String body = "";

                    for (Iterator<Map.Entry<String, String>> it = parameters.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, String> entry = it.next();
                        body = body + ( ( !first ) ? "&" : "" ) + entry.getKey().toString() + "=" + entry.getValue().toString();
                        it.remove();
                        first = false;
                    }

                    osw.write(body);

                } else if (customBody != null) {
                    osw.write(customBody);
                }

                osw.flush();
                osw.close();
                os.close();  //don't forget to close the OutputStream
            } catch (Exception e) {

            }

            //read the response, falling back to the error stream
            con.connect();
            String result = "";

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // Recorded first so that a successful post also updates statusCode.
                statusCode = con.getResponseCode();
                BufferedInputStream buf = new BufferedInputStream(con.getInputStream());
                int nextByte;
                while ((nextByte = buf.read()) != -1) {
                    bos.write((byte) nextByte);
                }
                result = bos.toString();
            } catch (IOException e) {
                // The error body is collected in the same buffer and decoded with the platform
                // default charset.
                statusCode = con.getResponseCode();
                BufferedInputStream buf = new BufferedInputStream(con.getErrorStream());
                int nextByte;
                while ((nextByte = buf.read()) != -1) {
                    bos.write((byte) nextByte);
                }
                result = bos.toString();
            }

            return result;

        }
    }

    /**
     * Returns 0 if no request has recorded a code yet.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Builds a TLS context that trusts the certificates in servertruststore and presents the
     * client key from server. Both BKS stores and the key entries use one password, the UTF-8 text
     * of core.getEncodedKey(). Any failure is thrown as an IOException with its cause.
     */
    private SSLContext getSSLContext() throws IOException {

        try {

            // BKS is the Bouncy Castle keystore format that Android supports for bundled key
            // material.
            KeyStore trustStore = KeyStore.getInstance("BKS");
            TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            Resources res = core.getServiceResources();
            InputStream truststoreStream = res.openRawResource(R.raw.servertruststore);

            String keyVal = new String(core.getEncodedKey(), "UTF-8");
            try {
                // load throws IOException when the password fails the store's integrity check; the
                // finally still closes the resource stream.
                trustStore.load(truststoreStream, keyVal.toCharArray());
            } finally {
                truststoreStream.close();
            }
            // Trust decisions for the server's certificate come only from the certificates in this
            // store.
            trustMgrFactory.init(trustStore);

            KeyStore keyStore = KeyStore.getInstance("BKS");
            KeyManagerFactory keyMgrFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            InputStream keystoreStream = res.openRawResource(R.raw.server);
            try {
                keyStore.load(keystoreStream, keyVal.toCharArray());
            } finally {
                keystoreStream.close();
            }
            // The same password must also unlock the private key entries, or init throws.
            keyMgrFactory.init(keyStore, keyVal.toCharArray());

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing key managers lets the client present its certificate when the server asks
            // for one.
            sslContext.init(keyMgrFactory.getKeyManagers(), trustMgrFactory.getTrustManagers(), new SecureRandom());
            return sslContext;
        } catch (Exception ex) {
            throw new IOException(ex);
        }

    }

    // Reads the whole stream as UTF-8; a read or close error is thrown
    public static String streamToString(InputStream is) throws IOException {
        Reader rd = null;
        try {
            // Reads in 1024-character chunks: 2500 characters arrive as 1024, 1024 and 452, then
            // read returns -1 and the loop ends.
            char[] buf = new char[1024];
            StringBuilder r = new StringBuilder();
            rd = new InputStreamReader(is, "UTF-8");
            for (;;) {
                int n = rd.read(buf, 0, buf.length);
                if (n < 0)
                    break;
                r.append(buf, 0, n);
            }
            return r.toString();
        } finally {
            // Closing the reader also closes the stream that was passed in, so callers must not
            // reuse it.
            if (rd != null)
                rd.close();
        }
    }

}
