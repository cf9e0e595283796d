package Cards;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Takes card requests on the Cards program's socket (the Port setting of CardsService.cfg). A
 * client sends one <XML_FILE>...</XML_FILE> request; the reply is the engine's XML, after which
 * the connection is closed.
 */
public class CardsSocketListener extends Thread {
	Cards program;
	ServerSocket serverSocket = null;
	volatile boolean running = true;

	public CardsSocketListener(Cards program) {
		this.program = program;
		setName("CardsSocketListener");
		setDaemon(false);
	}

	@Override
	public void run() {
		try {
			serverSocket = new ServerSocket(program.config.getPort());
			program.logger.log("listening on port " + program.config.getPort());
			while (running) {
				try {
					Socket socket = serverSocket.accept();
					new RequestHandler(socket).start();
				} catch (Exception e) {
					if (running) {
						program.logException(e);
					}
				}
			}
		} catch (Exception e) {
			if (running) {
				program.logException(e);
			}
		}
	}

	/** Stops taking requests. */
	public void close() {
		running = false;
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (Exception e) {
			program.handleException(e);
		}
	}

	public int getPort() {
		if (serverSocket != null) {
			return serverSocket.getLocalPort();
		}
		return program.config.getPort();
	}

	class RequestHandler extends Thread {
		Socket socket;

		RequestHandler(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				socket.setSoTimeout(60000);
				String xml = readRequest(socket.getInputStream());
				String reply = new RequestProcessor(program, "").process(xml);
				program.sendReply(reply, socket);
			} catch (Exception e) {
				program.logException(e);
				try {
					socket.close();
				} catch (Exception e2) {
				}
			}
		}

		/** Reads until the end of the request or until the client stops sending. */
		String readRequest(InputStream in) throws Exception {
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytes = in.read(buffer);
			while (bytes > 0) {
				request.write(buffer, 0, bytes);
				if (request.toString("UTF-8").indexOf("</XML_FILE>") > -1) {
					break;
				}
				bytes = in.read(buffer);
			}
			return request.toString("UTF-8");
		}
	}
}
