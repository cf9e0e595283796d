/*
 * Stand-in for the SMS services that Outputs.TwilioSMSHandler (form post to
 * /2010-04-01/Accounts/<sid>/Messages.json) and Outputs.InforUMobileSMSHandler (JSON post to
 * /api/v2/SMS/SendSms) call: a small HTTP server on a port of this machine that accepts each
 * POST, keeps it and answers 201 with a JSON body, as the services do for a queued message.
 * Past the quota that setQuota gives, it answers 200 with a negative StatusId instead, as
 * InforU refuses a message over the user's quota.
 * The handlers' ServerUrl setting (http://127.0.0.1:<port>) points them at it.
 */
package sms;

import standins.SocketStandIn;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Vector;

public class SmsServiceStub extends SocketStandIn {

    static final String REPLY = "{\"sid\":\"SM0001\",\"status\":\"queued\",\"StatusId\":1,\"StatusDescription\":\"Success\"}";
    static final String OVER_QUOTA = "{\"status\":\"failed\",\"StatusId\":-13,\"StatusDescription\":\"UserQuotaExceeded\"}";

    /** One request as the service received it. */
    public static class Request {
        public String method = "";
        public String path = "";
        public String authorization = "";
        public String contentType = "";
        public String body = "";

        /** The text of the message: Body of a form post, Data.Message of a JSON post. */
        public String getMessage() {
            try {
                if (body.trim().startsWith("{")) {
                    return new JSONObject(body).getJSONObject("Data").getString("Message");
                }
                String[] pairs = body.split("&");
                for (int i = 0; i < pairs.length; i++) {
                    if (pairs[i].startsWith("Body=")) {
                        return URLDecoder.decode(pairs[i].substring(5), "UTF-8");
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    private final Vector requests = new Vector();
    // messages taken before the quota refuses the rest (-1: no quota)
    private int quota = -1;

    public void start(int port) throws IOException {
        listen(port, null);
    }

    /** The base address to give a handler's ServerUrl setting. */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** From now on only that many messages in all are taken; the rest are refused as over the quota. */
    public synchronized void setQuota(int messages) {
        quota = messages;
    }

    /** Every request received so far (Request objects). */
    public synchronized Vector getRequests() {
        return new Vector(requests);
    }

    /** Waits until at least count requests have been received; false when the time runs out. */
    public synchronized boolean waitForRequests(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (requests.size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    @Override
    protected void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            Request request = new Request();
            String[] first = readLine(in).split(" ");
            if (first.length > 1) {
                request.method = first[0];
                request.path = first[1];
            }
            int length = 0;
            String header;
            while (!(header = readLine(in)).isEmpty()) {
                int colon = header.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String name = header.substring(0, colon).trim();
                String value = header.substring(colon + 1).trim();
                if (name.equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("Authorization")) {
                    request.authorization = value;
                } else if (name.equalsIgnoreCase("Content-Type")) {
                    request.contentType = value;
                }
            }
            byte[] body = new byte[length];
            int read = 0;
            while (read < length) {
                int count = in.read(body, read, length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            request.body = new String(body, 0, read, "UTF-8");
            boolean refused;
            synchronized (this) {
                refused = quota >= 0 && requests.size() >= quota;
                requests.add(request);
                notifyAll();
            }
            byte[] reply = (refused ? OVER_QUOTA : REPLY).getBytes("UTF-8");
            OutputStream out = socket.getOutputStream();
            out.write(((refused ? "HTTP/1.1 200 OK" : "HTTP/1.1 201 Created") + "\r\nContent-Type: application/json\r\nContent-Length: " + reply.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(reply);
            out.flush();
        } catch (IOException e) {
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}
