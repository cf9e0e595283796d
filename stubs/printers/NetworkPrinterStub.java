/*
 * Stand-in for a network printer (raw TCP, as RemotePrinter prints to port 9100 and the SAM4S
 * stand-in to port 6001): it listens on a port of this machine, answers the ESC/POS status
 * queries (DLE EOT n) with "online, no error" and keeps the bytes of every print job it receives.
 * The printer's address is the DisplayPrinter row's address, so a test points it at 127.0.0.1.
 */
package printers;

import standins.SocketStandIn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class NetworkPrinterStub extends SocketStandIn {

    /** Status byte for every query: bits 1 and 4 are fixed, bit 3 clear means online. */
    static final int STATUS_OK = 0x12;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int jobs = 0;

    public void start(int port) throws IOException {
        listen(port, null);
    }

    /** The bytes of all print jobs received so far, status queries left out. */
    public synchronized byte[] getReceived() {
        return received.toByteArray();
    }

    /** The number of print jobs (connections that carried data) received and finished. */
    public synchronized int getJobCount() {
        return jobs;
    }

    /** Waits until at least count jobs have been received; false when the time runs out. */
    public synchronized boolean waitForJobs(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (jobs < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    @Override
    protected void serve(Socket socket) {
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] command = new byte[3];
            boolean status = true;
            // A connection is either a run of status queries or one print job.
            while (status) {
                int first = in.read();
                if (first < 0) {
                    break;
                }
                if (first == 0x10) {
                    in.readFully(command, 1, 2);
                    if (command[1] == 0x04) {
                        out.write(STATUS_OK);
                        out.flush();
                        continue;
                    }
                    job.write(first);
                    job.write(command, 1, 2);
                } else {
                    job.write(first);
                }
                status = false;
            }
            if (!status) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    job.write(buffer, 0, count);
                }
            }
        } catch (EOFException e) {
        } catch (IOException e) {
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        if (job.size() > 0) {
            synchronized (this) {
                received.write(job.toByteArray(), 0, job.size());
                jobs++;
                notifyAll();
            }
        }
    }
}
