/*
 * Stand-in for the points loyalty service that DraneRen.LoyaltyHandler and LoyaltyHandlerVatIncluded
 * reach over TLS with their client certificate, at their LoyaltyHost/LoyaltyPort settings (by
 * default loyalty1.example and loyalty2.example, port 40388). Each connection carries one
 * <LoyaltyServerRequest> (written without a line end: it ends with its closing tag) and gets one
 * reply, after which the stand-in closes the connection (the handler reads to the end). It keeps
 * the merchant's members and purchases:
 * - Purchase: keeps the Transaction; its OrderCustomer becomes a member if new.
 * - VoidPurchase: voids the member's purchases with that receipt (InvoiceNumber).
 * - PlanBalances: one <Plan> per plan, the sum of the member's line amounts in it; the points of
 *   "Redeemed" lines (sent negative) add up as the plan "Rewarded", which the handler subtracts.
 * - GetCustomers: one <LoyaltyCustomer> per member, with its balance.
 * A request for another merchant is refused with Status FAILED.
 */
package loyalty.points;

import MilaRa.Utility;

import standins.ServerStores;
import standins.SocketStandIn;

import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class LoyaltyServer extends SocketStandIn {
    private static final String END = "</LoyaltyServerRequest>";
    private final String merchant;
    private final SSLContext context;
    // customer code -> String[] {code, first, middle, last, email}
    private final Hashtable members = new Hashtable();
    // each purchase as String[] {customer code, receipt number, Transaction XML, "voided" or ""}
    private final Vector purchases = new Vector();
    // every request received, oldest first
    private final Vector received = new Vector();

    /** resources: the app's resources, which hold the server key store (see standins.ServerStores). */
    public LoyaltyServer(String merchant, Resources resources) throws Exception {
        this.merchant = merchant;
        this.context = ServerStores.serverContext(resources);
    }

    public void start(int port) throws Exception {
        SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        listener.setNeedClientAuth(true);
        listen(listener);
    }

    public synchronized void addMember(String code, String first, String last, String email) {
        members.put(code, new String[] {code, first, "", last, email});
    }

    /** The member's fields {code, first, middle, last, email}, or null. */
    public synchronized String[] getMember(String code) {
        return (String[]) members.get(code);
    }

    /** Plan name -> Double points of the member, "Rewarded" holding the points redeemed. */
    public synchronized Hashtable getPlanBalances(String code) {
        Hashtable plans = new Hashtable();
        for (int i = 0; i < purchases.size(); i++) {
            String[] purchase = (String[]) purchases.get(i);
            if (!purchase[0].equals(code) || !purchase[3].isEmpty())
                continue;
            Vector lines = Utility.getElementList("LoyaltyLineItem", purchase[2]);
            for (int j = 0; j < lines.size(); j++) {
                String line = (String) lines.get(j);
                String plan = Utility.getElement("LoyaltyLinePlanName", line);
                double amount = Utility.getDoubleElement("LoyaltyLineAmount", line);
                if (plan.equalsIgnoreCase("Redeemed")) {
                    plan = "Rewarded";
                    amount = -amount;
                }
                Double sum = (Double) plans.get(plan);
                plans.put(plan, new Double((sum == null ? 0. : sum.doubleValue()) + amount));
            }
        }
        return plans;
    }

    /** The points the member can spend: every plan, less "Rewarded". */
    public synchronized double getBalance(String code) {
        Hashtable plans = getPlanBalances(code);
        double balance = 0.;
        for (Enumeration e = plans.keys(); e.hasMoreElements(); ) {
            String plan = (String) e.nextElement();
            double amount = ((Double) plans.get(plan)).doubleValue();
            balance += plan.equals("Rewarded") ? -amount : amount;
        }
        return balance;
    }

    /** Each purchase kept, oldest first, as String[] {customer code, receipt, Transaction XML, "voided" or ""}. */
    public synchronized Vector getPurchases() {
        return new Vector(purchases);
    }

    public synchronized Vector getReceived() {
        return new Vector(received);
    }

    @Override
    protected void serve(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while (!bytes.toString("UTF-8").contains(END) && (n = in.read(buffer)) > 0)
            bytes.write(buffer, 0, n);
        String reply = answer(bytes.toString("UTF-8"));
        OutputStream out = socket.getOutputStream();
        out.write(("<LoyaltyServerReply>" + reply + "</LoyaltyServerReply>\r\n").getBytes("UTF-8"));
        out.flush();
    }

    synchronized String answer(String request) {
        received.add(request);
        if (!merchant.equals(Utility.getElement("Merchant", request)))
            return "<Status>FAILED</Status><Message>Unknown merchant</Message>";
        String action = Utility.getElement("Action", request);
        StringBuilder reply = new StringBuilder("<Status>OK</Status>");
        if (action.equals("Purchase")) {
            String transaction = Utility.getElement("Purchase", request);
            String customer = Utility.getElement("OrderCustomer", transaction);
            String code = Utility.getElement("CustomerCode", customer);
            if (!members.containsKey(code))
                members.put(code, new String[] {code, Utility.getElement("First", customer), Utility.getElement("Middle", customer),
                        Utility.getElement("Last", customer), Utility.getElement("Email", customer)});
            purchases.add(new String[] {code, Utility.getElement("ReceiptNumber", transaction), transaction, ""});
        } else if (action.equals("VoidPurchase")) {
            String code = Utility.getElement("Customer", request);
            String receipt = Utility.getElement("InvoiceNumber", request);
            for (int i = 0; i < purchases.size(); i++) {
                String[] purchase = (String[]) purchases.get(i);
                if (purchase[0].equals(code) && purchase[1].equals(receipt))
                    purchase[3] = "voided";
            }
        } else if (action.equals("PlanBalances")) {
            Hashtable plans = getPlanBalances(Utility.getElement("Customer", request));
            for (Enumeration e = plans.keys(); e.hasMoreElements(); ) {
                String plan = (String) e.nextElement();
                reply.append("<Plan><PlanName>" + plan + "</PlanName><Balance>" + plans.get(plan) + "</Balance></Plan>");
            }
        } else if (action.equals("GetCustomers")) {
            for (Enumeration e = members.elements(); e.hasMoreElements(); ) {
                String[] member = (String[]) e.nextElement();
                reply.append("<LoyaltyCustomer><Code>" + member[0] + "</Code><Email>" + member[4] + "</Email><FirstName>" + member[1]
                        + "</FirstName><MiddleName>" + member[2] + "</MiddleName><LastName>" + member[3] + "</LastName><LoyaltyBalance>"
                        + getBalance(member[0]) + "</LoyaltyBalance></LoyaltyCustomer>");
            }
        } else
            return "<Status>FAILED</Status><Message>Unknown action " + action + "</Message>";
        return reply.toString();
    }
}
