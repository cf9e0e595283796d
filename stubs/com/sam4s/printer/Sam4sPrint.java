/*
 * Stand-in for the SAM4S printer SDK's connection (com.sam4s.printer), which no registry serves:
 * the called members only. It opens a plain TCP connection to the printer's address and port and
 * writes what the builder collected.
 */
package com.sam4s.printer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Sam4sPrint {
    private Socket socket = null;

    public void openPrinter(int deviceType, String address, int port) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(address, port), 5000);
    }

    public boolean IsConnected(int deviceType) {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public String getPrinterStatus() {
        return IsConnected(0) ? "Printer Ready" : "Not Connected";
    }

    public int sendData(Sam4sBuilder builder) {
        if (!IsConnected(0)) {
            return -1;
        }
        try {
            socket.getOutputStream().write(builder.getCommands());
            socket.getOutputStream().flush();
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public void closePrinter() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        socket = null;
    }
}
