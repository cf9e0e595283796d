package licence;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import javax.net.ssl.SSLContext;

import standins.SocketStandIn;

/**
 * Stands in for the licence (registration) server of License.LicenseHandler (plain TCP) and
 * License.LicenseHandlerSSL (TLS), which zenverel.cfg points here with
 * <Settings LicenseHost=127.0.0.1 LicensePort=...>. It takes one <Query>...</Query> per
 * connection (a registration query or a Ping), answers with one line and closes. The answer is
 * always a refusal, the reply the handlers read as an invalid serial number: Result/Status
 * Invalid, Code -1, Message, EmployeeCount 0. Nothing it is sent (serial, key, date, action)
 * changes that; it never answers Good, a number of days or OK.
 * start(port) listens in the clear; start(port, context) speaks TLS with a server context the
 * client trust store accepts.
 */
public class LicenseServerStandIn extends SocketStandIn {
	public static final String REFUSAL = "<Reply><Result><Status>Invalid</Status></Result><Code>-1</Code>"
			+ "<Message>Invalid Serial Number</Message><EmployeeCount>0</EmployeeCount></Reply>";

	Vector<String> received = new Vector<String>();

	public int start(int port) throws Exception {
		return start(port, null);
	}

	public int start(int port, SSLContext context) throws Exception {
		return listen(port, context);
	}

	/** The queries received so far, as sent. */
	public synchronized Vector<String> getReceived() {
		return new Vector<String>(received);
	}

	@Override
	protected void serve(Socket socket) {
		try {
			socket.setSoTimeout(30000);
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				request.write(buffer, 0, count);
				if (request.toString("UTF-8").contains("</Query>")) {
					break;
				}
			}
			synchronized (this) {
				received.add(request.toString("UTF-8"));
			}
			OutputStream out = socket.getOutputStream();
			out.write((REFUSAL + "\r\n").getBytes("UTF-8"));
			out.flush();
			socket.close();
		} catch (Exception e) {
			try {
				socket.close();
			} catch (Exception e2) {
			}
		}
	}
}
