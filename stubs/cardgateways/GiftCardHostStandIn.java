package cardgateways;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLContext;

/**
 * Stands in for the gift card hosts of DalneNia.GiftCardHandler (settings Host, Host2, Port):
 * a socket that takes one <GiftCardServicesRequest><Action>GetGiftCardDetail</Action><Merchant/>
 * <Account/></GiftCardServicesRequest>, answers with the card's <GiftCardDetail> (merchant,
 * account, balance set with setBalance, empty transaction list) and closes. A declined card gets
 * an <Error> instead. The handler always speaks TLS: start(port, context) with a server context
 * its trust store accepts; start(port) listens in the clear.
 */
public class GiftCardHostStandIn {
	ServerSocket server = null;
	Vector<String> received = new Vector<String>();
	Vector<String> declinedCards = new Vector<String>();
	Hashtable<String, Double> balances = new Hashtable<String, Double>();
	DecimalFormat money = new DecimalFormat("0.00");

	public int start(int port) throws Exception {
		return start(port, null);
	}

	public int start(int port, SSLContext context) throws Exception {
		if (context == null) {
			server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		} else {
			server = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		}
		Thread acceptor = new Thread(() -> {
			while (server != null && !server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (Exception e) {
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return server.getLocalPort();
	}

	public void stop() throws Exception {
		if (server != null) {
			server.close();
			server = null;
		}
	}

	public synchronized Vector<String> getReceived() {
		return new Vector<String>(received);
	}

	public synchronized void setBalance(String account, double balance) {
		balances.put(account, Double.valueOf(balance));
	}

	public synchronized void declineCard(String account) {
		declinedCards.add(account);
	}

	void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				request.write(buffer, 0, count);
				if (request.toString("UTF-8").contains("</GiftCardServicesRequest>")) {
					break;
				}
			}
			String xml = request.toString("UTF-8");
			String reply;
			synchronized (this) {
				received.add(xml);
				String account = HttpStandIn.element("Account", xml);
				if (!HttpStandIn.element("Action", xml).equals("GetGiftCardDetail")) {
					reply = "<GiftCardServicesReply><Error>Unknown action</Error></GiftCardServicesReply>";
				} else if (declinedCards.contains(account)) {
					reply = "<GiftCardServicesReply><Error>Unknown account</Error></GiftCardServicesReply>";
				} else {
					Double balance = balances.get(account);
					reply = "<GiftCardServicesReply><GiftCardDetail>\r\n"
							+ "  <Merchant>" + HttpStandIn.element("Merchant", xml) + "</Merchant>\r\n"
							+ "  <AccountNumber>" + account + "</AccountNumber>\r\n"
							+ "  <Balance>" + money.format(balance == null ? 0.0 : balance.doubleValue()) + "</Balance>\r\n"
							+ "  <TransactionList></TransactionList>\r\n"
							+ "</GiftCardDetail></GiftCardServicesReply>\r\n";
				}
			}
			OutputStream out = socket.getOutputStream();
			out.write(reply.getBytes("UTF-8"));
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
