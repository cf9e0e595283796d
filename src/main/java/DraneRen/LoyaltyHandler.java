/*
 * Connects a point-of-sale server core to a remote loyalty service over TLS, where the client
 * presents its own certificate, and computes loyalty points for orders. initialize loads the
 * client trust and key stores into an SSLContext and registers the handler with the core.
 * getConnection and getConnection2 then open sockets to a primary and a secondary host. Invoiced
 * and reopened orders become XML requests that saveRequest writes to files on external storage; a
 * background thread sends them and deletes each file only after an OK status. Balance and customer
 * lookups run on loader threads that clear the volatile loadingBalances or loadingCustomers flags,
 * which callers poll while they wait; balances are cached per customer code.
 */
package DraneRen;

import MilaRa.LoyaltyHandlerBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import accuservermobile.R;

import android.os.Environment;

import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.LoyaltyPointsProgram;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class LoyaltyHandler implements  ServerObject,LoyaltyHandlerBase {
    /**
     * Set by initialize; item lookups, loyalty programs, comp reasons, messages and error
     * reporting all go through it.
     */
    ServerCore core = null;

    /**
     * Primary host, tried first by getConnection; host2 is only tried after three failed attempts
     * here.
     */
    String host = null;
    String host2 = null;

    int port = 0;
    /**
     * Socket read timeout in milliseconds. It defaults to 10000 and can be replaced by the TimeOut
     * parameter.
     */
    int timeOut = 10000;

    /**
     * Built in initialize. Every connection is created from its socket factory, so initialize must
     * finish successfully before any request is sent.
     */
    javax.net.ssl.SSLContext ssl_ctx = null;

    String merchantId = "";
    String location = "";
    /**
     * Cache from customer code to Double balance, created lazily by loadPlanBalances.
     * clearCustomer removes an entry so that the next getPlanBalances fetches it again.
     */
    Hashtable balances = null;
    /**
     * Raw LoyaltyCustomer element strings from the last GetCustomers response; null until a load
     * stores a response.
     */
    Vector loyaltyCustomers = null;
    /**
     * Comp reason that marks a line item as paid with points. Lines are matched against it
     * case-insensitively.
     */
    String compReason = "";

    /**
     * Volatile so that the polling loops on caller threads see the write made by a loader thread
     * when it clears the flag.
     */
    volatile boolean loadingBalances = false;
    volatile boolean loadingCustomers = false;

    // Connects to the primary host, falling back to the secondary one after three failed tries
    public SSLSocket getConnection(int timeout) throws Exception {
        SSLSocket c = null;
        int nTries = 3;
        SSLSocket s = null;
        // A failed createSocket leaves s null, so the loop sleeps 100 ms and uses up one of three
        // tries. That is at most three attempts, roughly 300 ms of waiting, before falling back to
        // host2.
        while (s == null && nTries > 0) {
            try {
                s = (SSLSocket) ssl_ctx.getSocketFactory().createSocket(host, port);
            } catch (Exception e) {
            }
            // The read timeout is applied only when it is positive. Zero or a negative value
            // leaves the socket's default blocking reads.
            if(s != null && timeout > 0) {
                s.setSoTimeout(timeout);
                // The shutdown check only prints a message; the socket is still returned.
                if(s.isInputShutdown())
                    System.out.println("host one down");
            }

            if (s == null) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                nTries--;
            }

        }

        // When all primary attempts failed, the result of the secondary host is returned. It may
        // itself be null, and callers check for that.
        if (s == null)
            c = getConnection2(timeout);
        else c = s;

        return (c);
    }


    /**
     * Same three-try loop as getConnection, against host2 on the same port. Returns null when all
     * three attempts fail.
     */
    public SSLSocket getConnection2(int timeout) throws Exception {
        int nTries = 3;
        SSLSocket s = null;
        while (s == null && nTries > 0) {
            try {
                s = (SSLSocket) ssl_ctx.getSocketFactory().createSocket(host2, port);
            } catch (Exception e) {
            }
            if(s != null && timeout > 0) {
                s.setSoTimeout(timeout);
                if(s.isInputShutdown())
                    System.out.println("host two down");
            }

            if (s == null) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                nTries--;
            }

        }


        return (s);
    }

    public LoyaltyHandler() {
    }

    @Override
    public void initialize(ServerCore core, Hashtable parameters) {
        this.core = core;

        // The PrimaryHost value is overwritten just below by the LoyaltyHost setting. Only its
        // PrimaryPort sibling is still parsed, and that result is also replaced.
        host = (String) parameters.get("PrimaryHost");
        String portS = (String) parameters.get("PrimaryPort");

        // The loyalty service's own address stands in place of the Primary settings; LoyaltyHost,
        // LoyaltyHost2 and LoyaltyPort point it elsewhere, e.g. at this machine.
        host = (String) parameters.getOrDefault("LoyaltyHost", "loyalty1.example");
        host2 = (String) parameters.getOrDefault("LoyaltyHost2", "loyalty2.example");

        // These three values are pasted verbatim into the XML of every request, so they must not
        // contain markup characters.
        this.merchantId = (String) parameters.get("MerchantId");
        this.location = (String) parameters.get("Location");
        this.compReason = (String) parameters.get("CompReason");

        try {
            // A missing or non-numeric PrimaryPort leaves port at 0. The LoyaltyPort line that
            // follows then decides the final port.
            port = 0;
            port = Integer.parseInt(portS);
        } catch (NumberFormatException nfe) {
            port = 0;
        }

        // LoyaltyPort, defaulting to 40388, sets the port actually used. This parse is not caught,
        // so a non-numeric LoyaltyPort throws out of initialize.
        port = Integer.parseInt((String) parameters.getOrDefault("LoyaltyPort", "40388"));

        // The portS variable is reused for TimeOut. A missing or empty value keeps the current
        // timeout, and a non-numeric one resets it to 10000.
        portS = (String) parameters.get("TimeOut");
        if (portS != null && !portS.isEmpty())
            try {
                timeOut = Integer.parseInt(portS);
            } catch (NumberFormatException nfe) {
                timeOut = 10000;
            }

        try {
            // BKS is the Bouncy Castle keystore format that Android supports.
            KeyStore ks = KeyStore.getInstance("BKS");


            TrustManagerFactory trustManager = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());

            // Both stores are the app's client stores (raw resources). The same password, taken from
            // core.getEncodedKey() as UTF-8, unlocks the trust store, the key store and its keys.
            InputStream fis = core.getServiceResources().openRawResource(R.raw.clienttruststore);

            String key = new String(core.getEncodedKey(), "UTF-8");

            char [] pass= key.toCharArray();
            ks.load(fis,pass);
            fis.close();

            // This trust manager decides which server certificates the TLS handshake accepts.
            trustManager.init(ks);


            KeyStore ks2 = KeyStore.getInstance("BKS");


            KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            fis = core.getServiceResources().openRawResource(R.raw.client);
            ks2.load(fis,pass);
            fis.close();
            // The key manager supplies the client certificate that is presented to the server
            // during the handshake.
            keyFactory.init(ks2,pass);


            ssl_ctx = javax.net.ssl.SSLContext.getInstance("TLS");

            // A null SecureRandom makes the context use the platform's default randomness source.
            ssl_ctx.init(keyFactory.getKeyManagers(), trustManager.getTrustManagers(), null);


            // The handler registers with the core only when a host is set and the port is
            // positive; otherwise a message goes to the core. For example, a set host with port 0
            // gives "Loyalty handler not started. Primary Port parameter not found. ", while a
            // negative port gives only the first sentence.
            if (host == null || port <= 0) {
                String message = "Loyalty handler not started. ";
                if (host == null || host.isEmpty())
                    message = "Loyalty handler not started. Primary Host parameter not found. ";
                if (port == 0)
                    message = message + "Primary Port parameter not found. ";
                 core.input(message);
            } else
                this.core.setLoyaltyHandler(this);
        } catch (KeyManagementException kme) {
            // Any keystore or TLS setup failure is reported and leaves the handler unregistered.
            // The comp-reason step below still runs.
            core.raiseException(kme);
        } catch (IOException ioe) {
            core.raiseException(ioe);

        } catch (CertificateException ce) {
            core.raiseException(ce);
        } catch (KeyStoreException kse) {
            core.raiseException(kse);

        } catch (NoSuchAlgorithmException nse) {
            core.raiseException(nse);

        } catch (UnrecoverableKeyException uk) {
            core.raiseException(uk);
        }

        // make sure the loyalty comp reason is there
        POSDataContainer compReasons = core.getCompReasons();
        boolean found = false;
        int size = compReasons.size();
        // Case-insensitive scan, so a reason that differs only in case counts as present. Calling
        // initialize again therefore does not add a duplicate.
        for (int i2 = 0; i2 < size; ++i2) {
            String reason = (String) compReasons.get(i2);
            if (compReason != null && compReason.equalsIgnoreCase(reason))
                found = true;

        }
        // A null CompReason parameter skips the update entirely.
        if (found == false && compReason != null) {
            compReasons.add(compReason);
            core.updateCompReasons(compReasons);
        }
    }

    @Override
    public void output(String s) {
        core.input(s);
    }

    /**
     * Returns the text between the first ';' and the next '?'. For example, "%B..?;1234=56?" gives
     * "1234=56". It returns an empty string when there is no ';' or nothing lies between the two
     * characters.
     */
    public String parseCardNumber(String s) {
        int index = s.indexOf(';');
        if (index > -1) {
            index++;
            int endIndex = s.indexOf('?', index);
            if (endIndex > index)
                s = s.substring(index, endIndex);
            else s = "";
        } else s = "";
        return (s);
    }

    /**
     * Same extraction as parseCardNumber, but when the markers are missing or empty it returns the
     * input unchanged instead of an empty string.
     */
    public String parseTrack2(String s) {
        int index = s.indexOf(';');
        if (index >= 0) {
            index++;
            int endIndex = s.indexOf('?', index);
            if (endIndex > index)
                s = s.substring(index, endIndex);
        }
        return (s);
    }

    /**
     * Returns the number unchanged; no masking is applied.
     */
    public String maskCardNumber(String number) {
        return (number);
    }

    /**
     * Looks at the first character, or at the second when the first is a space or control
     * character, and treats '%', 'E' or ';' as swiped data. An empty string throws
     * StringIndexOutOfBoundsException.
     */
    public boolean isSwipe(String number) {
        char firstChar = number.charAt(0);
        if (firstChar <= ' ')
            firstChar = number.charAt(1);
        return (firstChar == '%' || firstChar == 'E' || firstChar == ';');
    }

    /**
     * Always returns an empty vector, so no extra loyalty lines are produced for any line item.
     */
    public Vector makeLoyaltyLines(LineItem lineItem) {

        return new Vector();

    }

    public boolean isInEffect(long date, LoyaltyPointsProgram program) {
        // The start and end dates are inclusive bounds on the timestamp. A date outside them fails
        // before any time-of-day or weekday check.
        long pd = program.start.getTime();
        if (pd > date) return false;
        pd = program.end.getTime();
        if (pd < date) return false;
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(date);
        // check days of the week
        int dayOfWeek = cal.get(GregorianCalendar.DAY_OF_WEEK);
        int hour = cal.get(GregorianCalendar.HOUR_OF_DAY);
        int minutes = cal.get(GregorianCalendar.MINUTE);
        // Minutes since local midnight, using the default time zone. For example, 14:30 becomes
        // 870, which must lie between fromMinutes and thruMinutes inclusive.
        long time = hour * 60 + minutes;
        if (program.fromMinutes > time) return false;
        if (program.thruMinutes < time) return false;

        boolean ok = false;
        // Calendar numbers weekdays from Sunday=1 to Saturday=7. The result is true only if the
        // flag for today's weekday is set.
        if (program.sunday && dayOfWeek == 1)
            ok = true;
        if (program.monday && dayOfWeek == 2)
            ok = true;
        if (program.tuesday && dayOfWeek == 3)
            ok = true;
        if (program.wednesday && dayOfWeek == 4)
            ok = true;
        if (program.thursday && dayOfWeek == 5)
            ok = true;
        if (program.friday && dayOfWeek == 6)
            ok = true;
        if (program.saturday && dayOfWeek == 7)
            ok = true;
        return (ok);
    }

    @Override
    public double getOrderPoints(Order order) {
        Customer customer = order.customer;
        double lineAmount = 0.;
        if (customer == null)
            return (lineAmount);
        java.util.Date now = new java.util.Date();
        if (order != null && order.lineItems != null) {
            int size = order.lineItems.size();
            for (int i = 0; i < size; ++i) {
                LineItem lineItem = (LineItem) order.lineItems.get(i);
                // if redeemed loyalty
                if (lineItem.compReason.equalsIgnoreCase(compReason)) {
                    Item item = core.findItemByCode(lineItem.itemId);
                    // Redeemed lines cost points. For example, 2 units of an item whose
                    // loyaltyCost is 50 subtract 100.
                    lineAmount -= item.loyaltyCost * lineItem.quantity;
                }

                else {
                    if (lineItem.compReason == null || lineItem.compReason.isEmpty()) {
                        // check product-based plans
                        POSDataContainer programs = core.getLoyaltyPointsPrograms(core.findItemByCode(lineItem.itemId));
                        int programsSize = programs.size();
                        boolean found = false;
                        for (int j = 0; j < programsSize; ++j) {
                            LoyaltyPointsProgram program = (LoyaltyPointsProgram) programs.get(j);
                            if (isInEffect(now.getTime(), program) == false)
                                continue;

                            // product based
                            if (program.item.isEmpty() == false) {
                                // The found flag is set even when the line's own comp below blocks
                                // earning. That still suppresses the group plans in the next loop.
                                found = true;
                                // Treats compAmount as zero within 0.0001, so a partly comped line
                                // earns nothing from product plans. For an uncomped line,
                                // onQuantity gives quantity times points (3 × 2 = 6); otherwise it
                                // gives total times points (12.50 × 1 = 12.5).
                                if (lineItem.compAmount < 0.0001 && lineItem.compAmount > -0.0001) {
                                    if (program.onQuantity)
                                        lineAmount += lineItem.quantity * program.points;
                                    else lineAmount += lineItem.total * program.points;
                                }

                            }


                        }
                        for (int j = 0; j < programsSize; ++j) {
                            LoyaltyPointsProgram program = (LoyaltyPointsProgram) programs.get(j);
                            if (isInEffect(now.getTime(), program) == false)
                                continue;
                            // Group plans count only when no product plan in effect matched the line. They use
                            // quantity only when onQuantity is set and the line is uncomped;
                            // otherwise they use the line total.
                            if (found == false && program.group.isEmpty() == false) {
                                if (program.onQuantity && lineItem.compAmount < 0.0001 && lineItem.compAmount > -0.0001) {
                                    lineAmount += lineItem.quantity * program.points;
                                } else lineAmount += lineItem.total * program.points;
                            }
                        }

                    }

                }

            }
        }
        return (lineAmount);
    }

    @Override
    public void orderInvoiced(Order order, Date invoiceDate) {
        Customer customer = order.customer;
        if (customer == null)
            return;

        Purchase purchase = new Purchase();
        purchase.created = order.created;
        purchase.customer = order.customer;

        purchase.orderNumber = order.orderNumber;
        purchase.receiptNumber = order.receiptNumber;
        purchase.shift = order.shift;
        purchase.user = order.user;
        purchase.lineItems = new Vector();

        if (order != null && order.lineItems != null) {

            int size = order.lineItems.size();
            for (int i = 0; i < size; ++i) {
                LineItem lineItem = (LineItem) order.lineItems.get(i);
                LoyaltyLineItem loyaltyLineItem;
                // if redeemed loyalty
                if (lineItem.compReason.equalsIgnoreCase(compReason)) {
                    Item item = core.findItemByCode(lineItem.itemId);
                    // A redeemed line is recorded under the plan name "Redeemed" with a negative
                    // amount, for example -100 for 2 units costing 50 each.
                    loyaltyLineItem = new LoyaltyLineItem("Redeemed", lineItem.itemId, lineItem.quantity * item.loyaltyCost * -1.);
                    purchase.lineItems.add(loyaltyLineItem);
                }

                else {
                    if (lineItem.compReason == null || lineItem.compReason.isEmpty()) {
                        // check product-based plans
                        POSDataContainer programs = core.getLoyaltyPointsPrograms(core.findItemByCode(lineItem.itemId));
                        int programsSize = programs.size();
                        boolean found = false;
                        for (int j = 0; j < programsSize; ++j) {
                            LoyaltyPointsProgram program = (LoyaltyPointsProgram) programs.get(j);
                            if (isInEffect(invoiceDate.getTime(), program) == false)
                                continue;
                            // product based
                            if (program.item.isEmpty() == false) {
                                found = true;
                                loyaltyLineItem = new LoyaltyLineItem(program.name, lineItem.itemId, 0.);
                                if (program.onQuantity)
                                    loyaltyLineItem.amount = lineItem.quantity * program.points;
                                else loyaltyLineItem.amount = lineItem.total * program.points;
                                purchase.lineItems.add(loyaltyLineItem);
                            }

                        }
                        for (int j = 0; j < programsSize; ++j) {
                            LoyaltyPointsProgram program = (LoyaltyPointsProgram) programs.get(j);
                            if (isInEffect(invoiceDate.getTime(), program) == false)
                                continue;

                            if (found == false && program.group.isEmpty() == false) {
                                loyaltyLineItem = new LoyaltyLineItem(program.name, lineItem.itemId, 0.);
                                if (program.onQuantity)
                                    loyaltyLineItem.amount = lineItem.quantity * program.points;
                                else loyaltyLineItem.amount = lineItem.total * program.points;
                                purchase.lineItems.add(loyaltyLineItem);
                            }
                        }
                    }
                }
            }
        }

        // The invoice date is sent as epoch milliseconds. The purchase body comes from
        // Purchase.toXml.
        String request = "<LoyaltyServerRequest>" +
                "<Action>Purchase</Action>" +
                "<InvoiceDate>" + invoiceDate.getTime() + "</InvoiceDate>" +
                "<Purchase>" + purchase.toXml() +
                "</Purchase>" +
                "<Merchant>" + merchantId + "</Merchant>" +
                "<Location>" + location + "</Location>" +
                "</LoyaltyServerRequest>";
        // The request is queued to disk rather than sent directly, so it survives until the server
        // acknowledges it.
        saveRequest(request);
    }

    /**
     * Writes one request file and starts a sender thread. mkdir creates only the last directory
     * level, so the parent folder under external storage must already exist.
     */
    public void saveRequest(String xml) {
        String dirS = Environment.getExternalStorageDirectory() + "/zenverel/LoyaltyRequests";
        File dir = new File(dirS);
        if (dir.exists() == false)
            dir.mkdir();
        // File names carry the current epoch milliseconds with a .req suffix, and sendRequests
        // picks them up by that suffix.
        String rs = dirS + "/Loyalty" + new Date().getTime() + ".req";
        try {
            // A write failure is ignored. The sender thread still starts and sends any older
            // pending files.
            Utility.writeXml(rs, xml);
        } catch (IOException e) {
        }
        SendRequestsProcess spr = new SendRequestsProcess();
        spr.start();
    }

    /**
     * Synchronized so that sender threads started by several saveRequest calls run one after
     * another. A later thread rescans the folder and sees only the files that were not deleted.
     */
    public synchronized void sendRequests() {
        String dirS = Environment.getExternalStorageDirectory() + "/zenverel/LoyaltyRequests";

        File dir = new File(dirS);
        File[] fiels = dir.listFiles();
        Utility utility = new Utility();
        if (fiels != null) {
            for (int i = 0; i < fiels.length; ++i) {
                String path = fiels[i].getAbsolutePath();
                // Any path containing ".req" is treated as a pending request.
                if (path.contains(".req")) {
                    String data = Utility.getXml(path);
                    try {
                        // A new connection is opened for each file. A missing connection, any
                        // exception or a status other than OK keeps the file, so it is retried the
                        // next time saveRequest starts a sender.
                        SSLSocket socket = getConnection(timeOut);
                        if (socket == null)
                            continue;
                        String response = utility.sendRequest(socket, data);
                        String status = Utility.getElement("Status", response);
                        System.out.println("status " + status);
                        if (status.equalsIgnoreCase("OK")) {
                            fiels[i].delete();
                        }
                    }
                    catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public void clearCustomer(Customer customer) {
        if (customer != null && balances != null)
            balances.remove(customer.code);
    }

    /**
     * Invoiced order data for the Purchase request. The XML constructor reads the same element
     * names that toXml writes.
     */
    class Purchase {

        public Purchase(String xml) {
            user = Utility.getElement("User", xml);
            shift = Utility.getElement("Shift", xml);
            created = new Timestamp(Utility.getLongElement("Created", xml));
            orderNumber = Utility.getIntElement("OrderNumber", xml);
            receiptNumber = Utility.getIntElement("ReceiptNumber", xml);

            String customerData = Utility.getElement("OrderCustomer", xml);
            // The OrderCustomer element holds the XML written by customer.toXml, which the
            // Customer constructor parses.
            customer = new Customer(customerData);

            Vector v = Utility.getElementList("LoyaltyLineItem", xml);
            int size = v.size();
            lineItems = new Vector();
            for (int i = 0; i < size; ++i) {
                String lineItemXml = (String) v.get(i);
                LoyaltyLineItem lineItem = new LoyaltyLineItem(lineItemXml);
                lineItems.add(lineItem);
            }
        }

        public Purchase() {
        }

        public int orderNumber = 0;
        public int receiptNumber = 0;
        public Timestamp created = null;
        public String user = null;
        public String shift = "";
        public Customer customer = null;
        public Vector lineItems = null;


        public String toXml() {
            DecimalFormat df = new DecimalFormat("####0.00;-####0.00");
            StringBuilder xml = new StringBuilder(
                    "<Transaction>\r\n");
            // Both created and customer are dereferenced here, so they must be non-null;
            // orderInvoiced copies them from the order.
            xml.append("<Created>" + created.getTime() + "</Created>\r\n");

            xml.append("<User>" + user + "</User>\r\n");
            xml.append("<Shift>" + shift + "</Shift>\r\n");
            xml.append("<OrderNumber>" + orderNumber + "</OrderNumber>\r\n");
            xml.append("<ReceiptNumber>" + receiptNumber + "</ReceiptNumber>\r\n");
            xml.append("<OrderCustomer>" + customer.toXml() + "</OrderCustomer>\r\n");
            int size = lineItems.size();

            for (int i = 0; i < size; ++i) {
                LoyaltyLineItem lineItem = (LoyaltyLineItem) lineItems.get(i);
                xml.append(lineItem.toXml());
            }
            xml.append("</Transaction>\r\n");
            return (xml.toString());
        }
    }

    /**
     * One points entry: the plan that produced it, the item code and a signed amount.
     */
    public class LoyaltyLineItem {
        public LoyaltyLineItem(String xml) {
            amount = Utility.getDoubleElement("LoyaltyLineAmount", xml);
            itemId = Utility.getElement("LoyaltyLineItemId", xml);
            planName = Utility.getElement("LoyaltyLinePlanName", xml);
        }

        public LoyaltyLineItem(String planName, String itemId, double amount) {
            this.amount = amount;
            this.planName = planName;
            this.itemId = itemId;
        }

        public double amount = 0.;
        public String itemId = "";
        public String planName = "";

        public String toXml() {
            DecimalFormat df = new DecimalFormat("####0.00;-####0.00");
            StringBuffer line = new StringBuffer(
                    "<LoyaltyLineItem>\r\n");
            // Amounts are written with two decimals and at least one integer digit; for example,
            // 12.5 becomes "12.50" and -100 becomes "-100.00".
            line.append("<LoyaltyLineAmount>" + df.format(amount) + "</LoyaltyLineAmount>\r\n").
                    append("<LoyaltyLineItemId>" + itemId + "</LoyaltyLineItemId>").
                    append("<LoyaltyLinePlanName>" + planName + "</LoyaltyLinePlanName>").
                    append("</LoyaltyLineItem>\r\n");
            return (line.toString());
        }

    }

    @Override
    public void orderReopened(Order order, String user, String shift) {
        Customer customer = order.customer;
        if (customer == null)
            return;

        String request = "<LoyaltyServerRequest>" +
                "<Action>VoidPurchase</Action>" +
                "<InvoiceNumber>" + order.receiptNumber + "</InvoiceNumber>" +
                "<Merchant>" + merchantId + "</Merchant>" +
                "<Where>" + location + "</Where>" +
                "<Who>" + user + "</Who>" +
                "<Shift>" + shift + "</Shift>" +
                "<Customer>" + order.customer.code + "</Customer>" +
                "</LoyaltyServerRequest>";
        saveRequest(request);
    }

    @Override
    public void setRedeemable(Order order) {
        Customer customer = order.customer;
        if (customer == null)
            return;

        if (order == null || order.lineItems == null)
            return;

        double guaranteedAmount = 0.;
        int size = order.lineItems.size();
        for (int i = 0; i < size; ++i) {
            LineItem lineItem = (LineItem) order.lineItems.get(i);
            if (lineItem.compReason.equalsIgnoreCase(compReason)) {
                Item item = core.findItemByCode(lineItem.itemId);
                guaranteedAmount += lineItem.quantity * item.loyaltyCost;

            }
        }
        // Lines with zero loyaltyCost are always marked not redeemable and trigger no balance
        // lookup.
        for (int i = 0; i < size; ++i) {
            LineItem lineItem = (LineItem) order.lineItems.get(i);
            Item item = core.findItemByCode(lineItem.itemId);
            double cost = lineItem.quantity * item.loyaltyCost;
            if (cost > 0.0001) {
                int ntries = 50;
                // Waits at most 50 × 100 ms, about five seconds, for a balance load already in
                // progress, then continues either way.
                while (ntries > 0 && loadingBalances) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    ntries--;
                }
                // getPlanBalances does not wait. On a cache miss the loader thread sets
                // loyaltyBalance later, and it is the next line's wait loop that holds off for it.
                getPlanBalances(order.customer);
            }

            // Example: balance 300 with one redeemed line costing 100 leaves 200. A line of 2
            // units at 80 costs 160 and is redeemable; 3 units at 80 cost 240 and are not.
            if (cost > 0.0001 && cost <= order.customer.loyaltyBalance - guaranteedAmount)
                lineItem.loyaltyRedeemable = true;
            else lineItem.loyaltyRedeemable = false;
        }

    }

    @Override
    public Double getLoyaltyPlanBalance(Customer customer) {
        loadingBalances = true;
        BalancesLoader bl = new BalancesLoader(customer);
        bl.start();
        while (loadingBalances) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                core.raiseException(e);
            }
        }

        Double balance = null;
        if (balances != null)
            balance = (Double) balances.get(customer.code);

        return (balance);
    }

    @Override
    public void getPlanBalances(Customer customer) {
        loadingBalances = true;
        //  check if we already loaded his
        if (balances != null) {
            Double ba = (Double) balances.get(customer.code);
            if (ba != null) {
                customer.loyaltyBalance = ba.doubleValue();
                loadingBalances = false;
                return;
            }
        }
        // asynchronous
        BalancesLoader bl = new BalancesLoader(customer);
        bl.start();
    }

    /**
     * Runs on a BalancesLoader thread. Each return path clears loadingBalances so that polling
     * callers stop waiting.
     */
    public void loadPlanBalances(Customer customer) {

        String request = "<LoyaltyServerRequest>" +
                "<Action>PlanBalances</Action>" +
                "<Merchant>" + merchantId + "</Merchant>" +
                "<Customer>" + customer.code + "</Customer>" +
                "</LoyaltyServerRequest>";

        Utility utility = new Utility();
        String response = null;
        try {
            SSLSocket socket = getConnection(timeOut);
            if (socket == null) {
                loadingBalances = false;
                return;
            }
            response = utility.sendRequest(socket, request);
        } catch (Exception e) {
            response = "<Error>" + Utility.getExceptionText(e) + "<Error>";
            loadingBalances = false;
            core.raiseException(e);
            return;
        }

        Vector balancesV = Utility.getElementList("Plan", response);
        int size = balancesV.size();
        double amount = 0.;
        // Plan balances are summed, except that a plan named "Rewarded" (any case) is subtracted.
        // For example, plans of 120, 30 and Rewarded 50 give 100.
        for (int i = 0; i < size; ++i) {
            String balanceS = (String) balancesV.get(i);
            String am = Utility.getElement("Balance", balanceS);
            String plan = Utility.getElement("PlanName", balanceS);
            double balance = Double.parseDouble(am);
            if (plan.equalsIgnoreCase("Rewarded"))
                amount -= balance;
            else amount += balance;
        }

        customer.loyaltyBalance = amount;
        if (balances == null)
            balances = new Hashtable();
        // The result is cached under the customer code, so later getPlanBalances calls skip the
        // server.
        balances.put(customer.code, new Double(customer.loyaltyBalance));
        loadingBalances = false;
    }

    /* (non-Javadoc)
     * @see MilaRa.LoyaltyHandlerBase#getLoyaltyCustomers()
     */
    @Override
    public Vector getLoyaltyCustomers() {
        loadingCustomers = true;
        CustomersLoader cl = new CustomersLoader();
        cl.start();
        while (loadingCustomers) {
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                core.raiseException(e);
            }
        }
        return (loyaltyCustomers);
    }

    public void loadLoyaltyCustomers() {
        String request = "<LoyaltyServerRequest>" +
                "<Action>GetCustomers</Action>" +
                "<Merchant>" + merchantId + "</Merchant>" +
                "</LoyaltyServerRequest>";

        Utility utility = new Utility();
        String response = null;
        try {
            SSLSocket socket = getConnection(timeOut);
            if (socket == null) {
                loadingCustomers = false;
                return;
            }
            response = utility.sendRequest(socket, request);
        } catch (Exception e) {
            response = "<Error>" + Utility.getExceptionText(e) + "<Error>";
            loadingCustomers = false;
            core.raiseException(e);
        }

        // Stores each LoyaltyCustomer element as a raw XML string; callers parse the individual
        // fields.
        loyaltyCustomers = Utility.getElementList("LoyaltyCustomer", response);
        loadingCustomers = false;

    }

    /**
     * Runs loadLoyaltyCustomers off the caller's thread while getLoyaltyCustomers polls the flag.
     */
    class CustomersLoader extends Thread {
        public CustomersLoader() {
        }


        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            loadLoyaltyCustomers();
        }
    }

    /**
     * Carries the customer whose balance loadPlanBalances fetches and caches.
     */
    class BalancesLoader extends Thread {
        public Customer customer = null;

        public BalancesLoader(Customer customer) {
            super();
            this.customer = customer;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {
            loadPlanBalances(customer);
        }
    }

    /**
     * Runs one sendRequests pass over the queued request files.
     */
    class SendRequestsProcess extends Thread {
        @Override
        public void run() {
            sendRequests();
        }
    }

    @Override
    public String getLoyaltyCompReason() {
        return (compReason);
    }

    /* (non-Javadoc)
     * @see MilaRa.ServerObject#getType()
     */
    public int getType() {

        return (11);
    }

}
