/*
 * Links the server to a QuickBooks Online company through the OAuth 2.0 authorization-code flow,
 * and reports or ends that link. connectToQBO creates a random state and sends it, with the client
 * id and serial number, to the caller. It then blocks in checkQBOTokensReady, polling a token
 * service until tokens appear or retries run out. requestTokenRedirect and requestAccessToken
 * instead build the authorization URL locally and exchange the returned code for tokens at
 * Intuit's token endpoint. requestAccessToken and checkQBOTokensReady store tokens through
 * core.setQBOAuthValues. The static state links a started connection to its later callback or
 * poll, so a newer connection replaces the value an older one is waiting on.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.QBOAuth;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles requests relating to interacting with QuickBooks Online
 */
public class QBOController extends AbstractController {

    public QBOController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    /**
     * Starts the browser-redirect flow without a session token check. Failures go to
     * core.raiseException instead of a reply.
     */
    public void connectToQBO_OLD() {
        try {
            requestTokenRedirect();
        } catch (Exception e) {
            core.raiseException(e);
        }
    }

    // The state of the last connection started; requestAccessToken takes only its callback.
    static String state = "";
    /**
     * Counts the polls left in checkQBOTokensReady, which sets it to 24 and lowers it on each
     * attempt that yields no usable token.
     */
    int retries = 0;

    public void connectToQBO() {
        if (!sessionTokenValid()) {
            return;
        }
        // Resets the counter and starts a fresh state for this attempt; because state is static,
        // any earlier attempt's callback or poll no longer matches.
        retries = 0;
        state = UUID.randomUUID().toString();

        QBOAuth qboAuth = core.getQBOAuth();

        if (qboAuth == null) {
            qboAuth = core.getNewQBOAuth();
        }

        JSONObject jsonObject = new JSONObject();

        // Without a usable client id the reply is an empty JSON object, and polling still starts
        // below.
        if (qboAuth != null && !qboAuth.clientId.isEmpty()) {
            String serial = core.getSerialNumber();
            try {
                jsonObject.put("state", state);
                jsonObject.put("client_id", qboAuth.clientId);
                jsonObject.put("serial", serial);
            } catch (JSONException e) {
            }
        }

        // The reply goes out before polling, so the caller gets its state at once, while this
        // handler keeps blocking for up to 24 polls about five seconds apart.
        webServer.sendJsonResponse(socket, jsonObject.toString());

        try {
            checkQBOTokensReady();
        } catch (Exception e) {
            core.raiseException(e);
        }

    }

    public void requestTokenRedirect() throws MalformedURLException, IOException {
        state = UUID.randomUUID().toString();
        String redirectUrl;

        // If getPort() throws, the host falls back to "localhost" with no port. requestAccessToken
        // uses the same rule, so both redirect URIs come out identical.
        String localhost = "localhost";
        try {
            localhost = "localhost" + ":" + webServer.getPort();
        } catch (Exception e) {
        }

        redirectUrl = "http://" + localhost + "/qbo_accesstoken";

        QBOAuth qboAuth = core.getQBOAuth();

        if (qboAuth == null) {
            qboAuth = core.getNewQBOAuth();
        }

        // Builds the authorization request of the code flow: the client id, the code response
        // type, the accounting scope, the local redirect, and the state that requestAccessToken
        // later compares.
        String authUrl = "https://appcenter.intuit.com/connect/oauth2?client_id=" + qboAuth.clientId + "&";
        authUrl += "response_type=code&";
        authUrl += "scope=com.intuit.quickbooks.accounting&";
        authUrl += "redirect_uri=" + redirectUrl + "&";
        authUrl += "state=" + state;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("authUrl", authUrl);
        } catch (JSONException e) {
        }
        webServer.sendJsonResponse(socket, jsonObject.toString());
    }

    /**
     * Handles the redirect back to /qbo_accesstoken carrying code, realmId and state. It trades
     * the code for tokens, stores them, and shows the connected page.
     */
    public void requestAccessToken() throws MalformedURLException, IOException {
        String realmId = parameters.get("realmId");
        String code = parameters.get("code");
        // Before any network call, the callback is refused with status 500 unless a connection has
        // been started in this process and the returned state equals it.
        if (state.isEmpty() || !state.equals(parameters.get("state"))) {
            webServer.sendJsonResponse(socket, "{\"success\":false}", 500);
            return;
        }
        URL url = new URL("https://oauth.platform.intuit.com/oauth2/v1/tokens/bearer");

        String host = "localhost";
        try {
            host = "localhost" + ":" + webServer.getPort();
        } catch (Exception e) {
        }

        // OAuth 2.0 requires the token request's redirect_uri to equal the one sent in the
        // authorization request, so it must be built as in requestTokenRedirect.
        String redirectUrl = "http://" + host + "/qbo_accesstoken";

        QBOAuth qboAuth = core.getQBOAuth();

        if (qboAuth == null) {
            qboAuth = core.getNewQBOAuth();
        }

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("Accept", "application/json");
        String combo = qboAuth.clientId + ":" + qboAuth.clientSecret;
        // The client credentials go as HTTP Basic authentication, the Base64 of "id:secret".
        // NO_WRAP keeps a line break out of the header value.
        String authStr = Base64.encodeToString(combo.getBytes(), Base64.NO_WRAP);
        conn.setRequestProperty("Authorization", "Basic " + authStr);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // -- send
        try {
            OutputStream os = conn.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");

            StringBuffer sb = new StringBuffer();
            // Form-encoded body of the code exchange, naming the grant type, the received code and
            // the same redirect URI.
            sb.append("grant_type=authorization_code&");
            sb.append("code=" + code + "&");
            sb.append("redirect_uri=" + redirectUrl);

            osw.write(sb.toString());
            osw.flush();
            osw.close();
            os.close();
        } catch (Exception e) {
            // A failure to write the body is only passed to core.raiseException, and the method
            // still goes on to connect and read a response.
            core.raiseException(e);
        }
        // -- connect and read response
        conn.connect();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String responseStr = "";
        try {
            // A status of 400 or more makes getInputStream throw IOException. That path ends in
            // the catch below, which drains the error stream and answers 500.
            conn.getResponseCode();
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            int b;
            while ((b = bis.read()) != -1) {
                baos.write((byte) b);
            }
            bis.close();
            responseStr = baos.toString();
            if (responseStr != null) {
                try {
                    JSONObject jsonObject = new JSONObject(responseStr);

                    // All four fields are required: a missing one, or a body that is not JSON,
                    // sends a failure reply and stores nothing. Under OAuth 2.0, expires_in is a
                    // lifetime in seconds.
                    String accessToken = jsonObject.getString("access_token");
                    String refreshToken = jsonObject.getString("refresh_token");
                    long expiresIn = jsonObject.getLong("expires_in");
                    long refreshExpiresIn = jsonObject.getLong("x_refresh_token_expires_in");

                    core.setQBOAuthValues(realmId, accessToken, refreshToken, expiresIn, refreshExpiresIn);
                } catch (Exception e) {
                    webServer.sendJsonResponse(socket, "{\"success\":false}", 500);
                    return;
                }
                String userDir = webServer.getUserDir();
                String pathSep = webServer.getPathSeparator();
                // On success the caller receives the connected page from
                // userDir/ZenveRelHtmlNew/templates, with parts joined by the server's path
                // separator.
                String succesFileName = webServer.getHtml(userDir + pathSep + "ZenveRelHtmlNew" + pathSep + "templates" + pathSep + "quickbooksonline_connected.html");

                webServer.sendResponse(socket, succesFileName);
            }
        } catch (IOException e) {
            conn.getResponseCode();
            InputStream es = conn.getErrorStream();
            if (es != null) {
                BufferedInputStream bis = new BufferedInputStream(es);
                int b;
                while ((b = bis.read()) != -1) {
                    baos.write((byte) b);
                }
                bis.close();
            }
            responseStr = baos.toString();
            webServer.sendJsonResponse(socket, "{\"success\":false}", 500);
        } finally {
            // The finally block also runs on the early return after a failed parse, so the
            // connection is released on every path past connect.
            conn.disconnect();
        }
    }

    /**
     * Polls the token service over TLS 1.2, sending the client id, serial number and state in a
     * request body. It first waits 30 seconds, then repeats every 15 seconds with no retry limit.
     * It stops once a request reads a body without an IOException, which also sends the connected
     * page to the caller.
     */
    public void checkQBOTokensReady1() throws MalformedURLException, IOException {
        URL url;
        url = new URL("https://tokens.example/checkForFinishedConnection");

        try {
            Thread.sleep(30000);
        } catch (Exception e) {
        }

        boolean finished = false;
        while (finished == false) {
            QBOAuth qboAuth = core.getQBOAuth();

            if (qboAuth == null) {
                qboAuth = core.getNewQBOAuth();
            }
            // -- set up connect
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            SSLContext sslcontext = getSSLContext();
            conn.setSSLSocketFactory(sslcontext.getSocketFactory());
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestMethod("GET");
            conn.setDoOutput(true);

            // -- send
            try {
                OutputStream os = conn.getOutputStream();
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");

                StringBuffer sb = new StringBuffer();
                sb.append("client_id=" + qboAuth.clientId + "&");
                sb.append("serial=" + core.getSerialNumber() + "&");
                sb.append("state=" + state);

                osw.write(sb.toString());

                osw.flush();
                osw.close();
                os.close();
            } catch (Exception e) {
                core.raiseException(e);
            }

            // -- connect and read response
            conn.connect();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            String responseStr = "";
            try {
                conn.getResponseCode();
                BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                int b;
                while ((b = bis.read()) != -1) {
                    baos.write((byte) b);
                }
                responseStr = baos.toString();

                if (responseStr != null) {
                    core.input(responseStr);
                    String decoded;
                    try {
                        decoded = decodeJsonString(responseStr);
                        JSONObject jsonObject = new JSONObject(decoded);

                        String accessToken = jsonObject.getString("access_token");
                        String refreshToken = jsonObject.getString("refresh_token");
                        long expiresIn = jsonObject.getLong("expires_in");
                        long refreshExpiresIn = jsonObject.getLong("x_refresh_token_expires_in");

                    } catch (Exception e) {
                    }
                    String userDir = webServer.getUserDir();
                    String pathSep = webServer.getPathSeparator();
                    String succesFileName = webServer.getHtml(userDir + pathSep + "ZenveRelHtmlNew" + pathSep + "templates" + pathSep + "quickbooksonline_connected.html");

                    webServer.sendResponse(socket, succesFileName);

                    finished = true;
                }
            } catch (IOException e) {
                conn.getResponseCode();
                BufferedInputStream bis = new BufferedInputStream(conn.getErrorStream());
                int b;
                while ((b = bis.read()) != -1) {
                    baos.write((byte) b);
                }
                responseStr = baos.toString();
            }
            try {
                Thread.sleep(15000);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reports only whether the stored QBO credentials have values, as "grantUrl" set to
     * "alreadyConnected" or "notConnected"; it makes no network request.
     */
    public void checkQBOStatus() {
        if (!sessionTokenValid()) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            if (core.getQBOAuth() != null && core.getQBOAuth().hasValues()) {
                jsonObject.put("grantUrl", "alreadyConnected");
            } else {
                jsonObject.put("grantUrl", "notConnected");
            }
        } catch (JSONException e) {
        }

        webServer.sendJsonResponse(socket, jsonObject.toString());
    }

    /**
     * Polls the token service for the tokens of the connection started in connectToQBO, identified
     * by serial number and state in the query string. The loop ends at the first usable token or
     * after at most 24 requests, about two minutes of five-second pauses. If no token comes, it
     * returns without storing anything.
     */
    public void checkQBOTokensReady() throws MalformedURLException, IOException {
        URL url;
        String checkStr = "https://tokens.example/checkForFinishedConnection";
        checkStr += "?serial=" + core.getSerialNumber();
        checkStr += "&state=" + state;
        checkStr += "&client_id=" + "YOUR_CLIENT_ID";

        url = new URL(checkStr);
        boolean finished = false;
        retries = 24;
        while (finished == false && retries > 0) {
            // -- set up the connection
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");

            String responseStr = "";
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                conn.getResponseCode();
                BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                int b;
                while ((b = bis.read()) != -1) {
                    baos.write((byte) b);
                }
                responseStr = baos.toString();

            } catch (IOException e) {
                // Any I/O failure, including an error status, counts as an empty answer and so as
                // a failed attempt. The second getResponseCode() has its own catch, so a failure
                // there cannot escape the loop.
                try { conn.getResponseCode(); } catch (IOException ignored) { }
                responseStr = "";
            }
            conn.disconnect();

            // Only a body that mentions access_token is parsed; anything else lowers retries and
            // waits five seconds.
            if (responseStr != null && responseStr.contains("access_token")) {

                // Flattens a flat JSON object into form syntax so that webServer.getPostValues can
                // split it into pairs. Quotes, backslashes and braces are removed, commas become &
                // and colons become =. Example: {"access_token":"abc","expires_in":3600} becomes
                // access_token=abc&expires_in=3600. This holds only while no key or value contains
                // a comma or colon.
                responseStr = responseStr.replace("\\", "");
                responseStr = responseStr.replace("\"", "");
                responseStr = responseStr.replace("{", "");
                responseStr = responseStr.replace("}", "");
                responseStr = responseStr.replace(",", "&");
                responseStr = responseStr.replace(":", "=");

                // -- get access token and save it
                Hashtable postValues = webServer.getPostValues(responseStr);

                String realmId = (String) postValues.get("realmId");
                String accessToken = (String) postValues.get("access_token");
                String refreshToken = (String) postValues.get("refresh_token");
                String expiresIn = (String) postValues.get("expires_in");
                String refreshExpiresIn = (String) postValues.get("x_refresh_token_expires_in");

                // An empty token, or one containing "undefined", means the service has no real
                // token yet, so it counts as a failed attempt and polling goes on.
                if (accessToken.isEmpty() || accessToken.contains("undefined")) {
                    retries--;
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }
                    continue;
                }

                // Lifetimes that are missing or not numeric are stored as 0 instead of stopping
                // the save.
                long expiresInLong = 0, refreshExpiresInLong = 0;
                if (expiresIn != null && expiresIn.isEmpty() == false) {
                    try {
                        expiresInLong = Long.parseLong(expiresIn);
                    } catch (Exception e) {
                    }
                }
                if (refreshExpiresIn != null && refreshExpiresIn.isEmpty() == false) {
                    try {
                        refreshExpiresInLong = Long.parseLong(refreshExpiresIn);
                    } catch (Exception e) {
                    }
                }

                core.setQBOAuthValues(realmId, accessToken, refreshToken, expiresInLong, refreshExpiresInLong);

                finished = true;
            } else {
                retries--;
                try {
                    Thread.sleep(5000);
                } catch (Exception e) {
                }
                continue;
            }
        }
    }

    /**
     * Builds a TLS 1.2 context with the default key managers, trust managers and random source
     * (the three nulls). It also installs that context as the process-wide default, so later
     * SSLContext.getDefault() calls return it. The result is null if the protocol is unavailable
     * or init fails.
     */
    public SSLContext getSSLContext() {
        SSLContext sslcontext = null;
        try {
            sslcontext = SSLContext.getInstance("TLSv1.2");
            sslcontext.init(null, null, null);
            SSLContext.setDefault(sslcontext);
        } catch (Exception e) {
        }
        return sslcontext;
    }


    /**
     * Any exception from core.qboDisconnect becomes {"success":false} with status 500; otherwise
     * the reply is {"success":true}.
     */
    public void disconnectQBO() {
        if (!sessionTokenValid()) {
            return;
        }

        boolean result = false;
        try {
            core.qboDisconnect();
            result = true;
        } catch (Exception e) {
        }

        JSONObject jsonObject = new JSONObject();
        try {
            if (result) {
                jsonObject.put("success", true);
                webServer.sendJsonResponse(socket, jsonObject.toString());
            } else {
                jsonObject.put("success", false);
                webServer.sendJsonResponse(socket, jsonObject.toString(), 500);
            }
        } catch (JSONException e) {
        }
    }
}
