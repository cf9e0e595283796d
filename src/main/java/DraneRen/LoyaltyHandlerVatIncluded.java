/*
 * Connects the point-of-sale core to a remote loyalty server over mutually authenticated TLS
 * sockets, and computes loyalty points from VAT-inclusive line totals. initialize builds the SSL
 * context from the bundled key stores and registers the handler with the core. getConnection tries
 * the primary host and then falls back to getConnection2 for the secondary host. Purchases and
 * voids become XML requests that are written as files to an external-storage folder, and a
 * background thread sends each queued file, deleting it once the server replies with Status OK.
 * Balance and customer lookups run on worker threads while callers poll volatile loading flags,
 * and balances are cached per customer code in a shared Hashtable.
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
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class LoyaltyHandlerVatIncluded implements ServerObject, LoyaltyHandlerBase {

    ServerCore core = null;
    String host = null;
    String host2 = null;
    int port = 0;
    /**
     * Read timeout in milliseconds handed to setSoTimeout on each new socket; it stays 10000 when
     * TimeOut is missing, empty or not a number.
     */
    int timeOut = 10000;
    SSLContext ssl_ctx = null;
    String merchantId = "";
    String location = "";
    /**
     * Cache from customer code to a Double balance. loadPlanBalances creates it on first use and
     * clearCustomer removes entries, so a removed customer is fetched from the server again.
     */
    Hashtable balances = null;
    /**
     * LoyaltyCustomer XML fragments from the last GetCustomers reply; it stays null until a load
     * succeeds.
     */
    Vector loyaltyCustomers = null;
    /**
     * Comp reason that marks a line as paid with loyalty points; it decides the Redeemed entries
     * in orderInvoiced and the reserved total in setRedeemable.
     */
    String compReason = "";
    /**
     * Set to true before a balance loader starts and cleared by the loader when it finishes.
     * Callers spin on it, and volatile makes the loader thread's write visible to them.
     */
    volatile boolean loadingBalances = false;
    volatile boolean loadingCustomers = false;

    @Override
    public void initialize(ServerCore core, Hashtable properties) {
        this.core = core;
        host = (String) properties.get("PrimaryHost");
        // PrimaryPort is parsed below, but its value is then replaced by LoyaltyPort or its
        // default.
        String temp = (String) properties.get("PrimaryPort");
        // The loyalty service's own address stands in place of the Primary settings; LoyaltyHost,
        // LoyaltyHost2 and LoyaltyPort point it elsewhere, e.g. at this machine.
        host = (String) properties.getOrDefault("LoyaltyHost", "loyalty2.example");
        host2 = (String) properties.getOrDefault("LoyaltyHost2", "loyalty1.example");

        merchantId = (String) properties.get("MerchantId");
        location = (String) properties.get("Location");

        compReason = (String) properties.get("CompReason");

        try {
            port = Integer.parseInt(temp);
        } catch (NumberFormatException e) {
            port = 0;
        }
        // Unlike TimeOut, a non-numeric LoyaltyPort is not caught, so initialize stops here before
        // any key store is loaded or the handler is registered.
        port = Integer.parseInt((String) properties.getOrDefault("LoyaltyPort", "40388"));
        String timeout = (String) properties.get("TimeOut");
        // A missing or empty TimeOut keeps the field's initial 10000 ms.
        if (timeout != null && timeout.isEmpty() == false) {
            try {
                timeOut = Integer.parseInt(timeout);
            } catch (NumberFormatException e) {
                timeOut = 10000;
            }
        }
        // One password, taken from the core's encoded key read as UTF-8, opens the trust store,
        // the client key store and the client private key. Both are the app's client stores (raw
        // resources).
        try {
            // BKS is the Bouncy Castle key store format that Android supports for bundled stores.
            KeyStore trustStore = KeyStore.getInstance("BKS");
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            final String password;
            InputStream inS = core.getServiceResources().openRawResource(R.raw.clienttruststore);
            byte[] encoded = core.getEncodedKey();
            // The key bytes become the store password, so the same password must open both stores
            // and the private key inside the client store.
            password = new String(encoded, "UTF-8");
            try {
                trustStore.load(inS, password.toCharArray());
            } finally {
                inS.close();
            }
            // The trust store supplies the certificates used to check the loyalty server's
            // certificate during the handshake.
            trustFactory.init(trustStore);

            KeyStore keyStore = KeyStore.getInstance("BKS");
            KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            inS = core.getServiceResources().openRawResource(R.raw.client);
            try {
                keyStore.load(inS, password.toCharArray());
            } finally {
                inS.close();
            }
            // The key manager presents the client certificate from this store, so the server can
            // authenticate this terminal.
            kmFactory.init(keyStore, password.toCharArray());

            ssl_ctx = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use the platform default source of randomness.
            ssl_ctx.init(kmFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);

            // The handler is registered only with a non-null host and a positive port. Otherwise a
            // message naming the missing parameters goes back to the core, and because the host
            // check uses isEmpty, an empty host only changes the wording of that message.
            if (host != null && port > 0) {
                this.core.setLoyaltyHandler(this);
            } else {
                String err = "Loyalty handler not started. ";
                if (host == null || host.isEmpty() == true) {
                    err = "Loyalty handler not started. Primary Host parameter not found. ";
                }
                if (port == 0) {
                    err = err + "Primary Port parameter not found. ";
                }
                core.input(err);
            }
        } catch (KeyManagementException e) {
            core.raiseException(e);
        } catch (IOException e) {
            core.raiseException(e);
        } catch (CertificateException ex) {
            core.raiseException(ex);
        } catch (KeyStoreException ex) {
            core.raiseException(ex);
        } catch (NoSuchAlgorithmException ex) {
            core.raiseException(ex);
        } catch (UnrecoverableKeyException ex) {
            core.raiseException(ex);
        }

        // This runs even when key setup failed. It makes sure the loyalty comp reason is in the
        // core's list, matching case-insensitively, so a cashier can pick it and it is added only
        // once.
        POSDataContainer reasons = core.getCompReasons();
        boolean found = false;
        int i;
        int n = reasons.size();

        for (i = 0; i < n; i++) {
            String reason = (String) reasons.get(i);
            if (compReason != null && compReason.equalsIgnoreCase(reason)) {
                found = true;
            }
        }

        if (found == false && compReason != null) {
            reasons.add(compReason);
            core.updateCompReasons(reasons);
        }
    }

    /**
     * Makes up to three attempts against the primary host, pausing 100 ms after each failure and
     * swallowing connect errors, then tries the secondary host. The result can still be null, so
     * every caller checks for it. A timeout of zero or less leaves the socket's default read
     * timeout.
     */
    public SSLSocket getConnection(int timeout) throws Exception {
        int tries = 3;
        SSLSocket connection = null;
        while (connection == null && tries > 0) {
            try {
                connection = (SSLSocket) ssl_ctx.getSocketFactory().createSocket(host, port);
            } catch (Exception e) {
            }
            if (connection != null && timeout > 0) {
                connection.setSoTimeout(timeout);
                // On a newly created socket this only logs; the connection is returned whatever
                // the check gives.
                if(connection.isInputShutdown()){
                    System.out.println("host one down");
                }
            }
            if (connection == null) {
                try {
                    Thread.sleep(100);
                } catch (Exception lEx) {
                }
                tries--;
            }
        }

        if(connection == null){
            connection = getConnection2(timeout);
        }

        return connection;
    }

    /**
     * Works the same way against host2 with three attempts, but has no further fallback, so null
     * means both hosts failed.
     */
    public SSLSocket getConnection2(int timeout) throws Exception {
        int tries = 3;
        SSLSocket connection = null;
        while (connection == null && tries > 0) {
            try {
                connection = (SSLSocket) ssl_ctx.getSocketFactory().createSocket(host2, port);
            } catch (Exception e) {
            }
            if (connection != null && timeout > 0) {
                connection.setSoTimeout(timeout);
                if(connection.isInputShutdown()){
                    System.out.println("host two down");
                }
            }
            if (connection == null) {
                try {
                    Thread.sleep(100);
                } catch (Exception lEx) {
                }
                tries--;
            }
        }

        return connection;
    }

    @Override
    public void output(String message) {
        core.input(message);
    }

    public int getType() {
        return 11;
    }

    /**
     * Returns the text between the first ';' and the next '?'. For example, "%B1^X?;6012345?"
     * gives "6012345". It returns an empty string when either sentinel is missing or nothing lies
     * between them, so ";?" gives "".
     */
    public String parseCardNumber(String swipe) {
        int start = swipe.indexOf(';');
        int stop;
        String cardNumber;
        if (start > -1) {
            stop = swipe.indexOf('?', start + 1);
            if (stop > start + 1) {
                cardNumber = swipe.substring(start + 1, stop);
                return cardNumber;
            }
        }
        return "";
    }

    /**
     * Uses the same ';' to '?' rule, but returns the whole input unchanged when no track-2 body is
     * found, rather than an empty string.
     */
    public String parseTrack2(String track) {
        int start = track.indexOf(';');
        int end;
        String track2 = track;

        if (start >= 0) {
            end = track.indexOf('?', start + 1);
            if (end > start + 1) {
                track2 = track.substring(start + 1, end);
            }
        }

        return track2;
    }

    /**
     * Looks at the first character, or at the second when the first is below '!', which covers a
     * leading space or control character. An empty string, or a single such character, throws
     * StringIndexOutOfBoundsException.
     */
    public boolean isSwipe(String data) {
        char startSentinel;

        startSentinel = data.charAt(0);
        if (startSentinel < '!') {
            startSentinel = data.charAt(1);
        }

        if (startSentinel == '%' || startSentinel == 'E' || startSentinel == ';') {
            return true;
        }

        return false;
    }

    /**
     * Adds no extra loyalty lines to an item; the empty Vector tells the caller there is nothing
     * to add.
     */
    public Vector makeLoyaltyLines(LineItem item) {
        return new Vector();
    }

    /**
     * A program applies only when now lies within start..end inclusive, the minute of the day lies
     * within fromMinutes..thruMinutes inclusive, and that weekday's flag is set. For example,
     * 14:30 is 870 minutes, which passes a window from 600 to 900. The calendar uses the device's
     * default time zone.
     */
    public boolean isInEffect(long now, LoyaltyPointsProgram program) {
        boolean inEffect = false;
        long start = program.start.getTime();
        if (start > now || program.end.getTime() < now) {
            return false;
        }

        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(now);

        int dayOfWeek = cal.get(GregorianCalendar.DAY_OF_WEEK);
        // Despite its name, this holds minutes since midnight, so it can be compared with
        // fromMinutes and thruMinutes.
        int hourOfDay = cal.get(GregorianCalendar.HOUR_OF_DAY) * 60 + cal.get(GregorianCalendar.MINUTE);

        if (program.fromMinutes > hourOfDay || program.thruMinutes < hourOfDay) {
            return false;
        }

        if (program.sunday && dayOfWeek == GregorianCalendar.SUNDAY) {
            inEffect = true;
        }

        if (program.monday && dayOfWeek == GregorianCalendar.MONDAY) {
            inEffect = true;
        }

        if (program.tuesday && dayOfWeek == GregorianCalendar.TUESDAY) {
            inEffect = true;
        }

        if (program.wednesday && dayOfWeek == GregorianCalendar.WEDNESDAY) {
            inEffect = true;
        }

        if (program.thursday && dayOfWeek == GregorianCalendar.THURSDAY) {
            inEffect = true;
        }

        if (program.friday && dayOfWeek == GregorianCalendar.FRIDAY) {
            inEffect = true;
        }
        if (program.saturday && dayOfWeek == GregorianCalendar.SATURDAY) {
            inEffect = true;
        }

        return inEffect;
    }

    @Override
    public double getOrderPoints(Order order) {
        double points = 0.0;

        // An order without a customer earns no points.
        if (order.customer == null) {
            return 0.0;
        }

        Date now = new Date();

        if (order != null && order.lineItems != null) {
            int n = order.lineItems.size();
            int i, k;

            for (i = 0; i < n; i++) {
                LineItem item = (LineItem) order.lineItems.get(i);
                // The programs for each line come from the core by item record, so the lookup
                // follows whatever item the core finds for itemId.
                POSDataContainer programs = core.getLoyaltyPointsPrograms(core.findItemByCode(item.itemId));

                int n2 = programs.size();
                // This becomes true as soon as any item program in effect exists for the line,
                // even when the line is comped and earned nothing from it. That still stops the
                // group pass for the line.
                boolean assigned = false;

                for (k = 0; k < n2; k++) {
                    LoyaltyPointsProgram program = (LoyaltyPointsProgram) programs.get(k);
                    if (isInEffect(now.getTime(), program) == false) {
                        continue;
                    }
                    if (program.item.isEmpty() == false) {
                        assigned = true;
                    }

                    // A compAmount within ±0.0001 is treated as zero, which avoids floating-point
                    // noise counting as a comp.
                    if (program.item.isEmpty() == false && (item.compAmount < 0.0001 && item.compAmount > -0.0001)) {
                        if (program.onQuantity == true) {
                            points = points + item.quantity * program.points;
                        } else {
                            points = points + item.vatGross * program.points;
                        }
                    }
                }

                for (k = 0; k < n2; k++) {
                    LoyaltyPointsProgram program = (LoyaltyPointsProgram) programs.get(k);
                    // As on the invoice, group programs count only for a line no item program in
                    // effect covers.
                    if (isInEffect(now.getTime(), program) == false || assigned == true) {
                        continue;
                    }

                    if (program.group.isEmpty() == false) {
                        if (program.onQuantity == true && (item.compAmount < 0.0001 && item.compAmount > -0.0001)) {
                            points = points + item.quantity * program.points;
                        } else {
                            points = points + item.vatGross * program.points;
                        }

                    }
                }
            }
        }

        return points;
    }

    /**
     * This method should hit the server with information
     * about the order. The account information is taken
     * from the order.
     * @param order
     */
    @Override
    public void orderInvoiced(Order order, Date now) {
        if (order.customer == null) {
            return;
        }

        Purchase purchase = new Purchase();
        purchase.created = order.created;
        purchase.customer = order.customer;
        purchase.orderNumber = order.orderNumber;
        purchase.receiptNumber = order.receiptNumber;
        purchase.shift = order.shift;
        purchase.user = order.user;
        purchase.lineItems = new Vector();
        LoyaltyLineItem lineItem = null;

        if (order != null && order.lineItems != null) {
            int n = order.lineItems.size();
            int i, k;

            for (i = 0; i < n; i++) {
                LineItem item = (LineItem) order.lineItems.get(i);
                // A line comped with the loyalty reason is recorded as a Redeemed debit and skips
                // all earning programs. For example, quantity 2 at a loyaltyCost of 50 gives -100.
                // item.compReason must be non-null here.
                if (item.compReason.equalsIgnoreCase(compReason)) {
                    Item itemData = core.findItemByCode(item.itemId);
                    lineItem = new LoyaltyLineItem("Redeemed", item.itemId, item.quantity * itemData.loyaltyCost * -1.0);
                    purchase.lineItems.add(lineItem);
                    continue;
                }
                POSDataContainer programs = core.getLoyaltyPointsPrograms(core.findItemByCode(item.itemId));

                int n2 = programs.size();
                boolean assigned = false;
                for (k = 0; k < n2; k++) {
                    LoyaltyPointsProgram program = (LoyaltyPointsProgram) programs.get(k);
                    if (isInEffect(now.getTime(), program) == false) {
                        continue;
                    }
                    if (program.item.isEmpty() == false) {
                        // Each item program in effect gets its own entry, so two such programs on
                        // one line produce two entries with separate plan names.
                        lineItem = new LoyaltyLineItem(program.name, item.itemId, 0);
                        if (program.onQuantity == true) {
                            lineItem.amount = item.quantity * program.points;
                        } else {
                            lineItem.amount = item.vatGross * program.points;
                        }
                        purchase.lineItems.add(lineItem);

                        assigned = true;
                    }
                }

                for (k = 0; k < n2; k++) {
                    LoyaltyPointsProgram program = (LoyaltyPointsProgram) programs.get(k);
                    if (isInEffect(now.getTime(), program) == false || assigned == true) {
                        continue;
                    }

                    if (program.group.isEmpty() == false) {
                        lineItem = new LoyaltyLineItem(program.name, item.itemId, 0);
                        if (program.onQuantity == true) {
                            lineItem.amount = item.quantity * program.points;
                        } else {
                            lineItem.amount = item.vatGross * program.points;
                        }
                        purchase.lineItems.add(lineItem);
                    }
                }
            }
        }

        // InvoiceDate is sent as epoch milliseconds, while the Purchase body carries its own
        // Created time from the order.
        String request = "<LoyaltyServerRequest>" + "<Action>Purchase</Action>" + "<InvoiceDate>" + now.getTime() + "</InvoiceDate>" + "<Purchase>" + purchase.toXml() + "</Purchase>" + "<Merchant>" + merchantId + "</Merchant>" + "<Location>" + location + "</Location>" + "</LoyaltyServerRequest>";

        saveRequest(request);
    }

    /**
     * Writes the request to a file named by the current epoch milliseconds, then starts a sender
     * thread. A failed write is ignored, but the thread still runs so that earlier queued files
     * get another attempt. mkdir creates only the last folder, so its parent must already exist.
     */
    public void saveRequest(String request) {
        String path = Environment.getExternalStorageDirectory() + "/zenverel/LoyaltyRequests";
        File folder = new File(path);
        if (folder.exists() == false) {
            folder.mkdir();
        }

        String fileName = path + "/Loyalty" + new Date().getTime() + ".req";

        try {
            Utility.writeXml(fileName, request);
        } catch (IOException e) {
        }

        SendRequestsProcess process = new SendRequestsProcess();
        process.start();
    }

    /**
     * Being synchronized, overlapping sender threads run one after another, so a file is never
     * sent by two threads at once, and each later thread re-scans the folder. Files whose reply is
     * not OK, or whose send throws, stay in the folder for the next run. Each file opens its own
     * connection.
     */
    public synchronized void sendRequests() {
        String path = Environment.getExternalStorageDirectory() + "/zenverel/LoyaltyRequests";
        File folder = new File(path);
        File[] files = folder.listFiles();
        String request;
        Utility utility = new Utility();

        // listFiles returns null when the folder does not exist, so there is then nothing to send.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i].getAbsolutePath();
                if (fileName.contains(".req")) {
                    request = Utility.getXml(fileName);
                    String response;
                    try {
                        SSLSocket connection = getConnection(timeOut);

                        if (connection != null) {
                            response = utility.sendRequest(connection, request);
                            String status = Utility.getElement("Status", response);
                            System.out.println("status " + status);
                            // The file is deleted only after the server confirms it, so a lost
                            // reply means the request is sent again later.
                            if (status.equalsIgnoreCase("OK")) {
                                files[i].delete();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * A new instance is started for every saved request; the lock on sendRequests keeps their
     * scans from overlapping.
     */
    class SendRequestsProcess extends Thread {

        public void run() {
            sendRequests();
        }
    }

    /**
     * Remove stored balances
     * @param customer
     */
    @Override
    public void clearCustomer(Customer customer) {
        if (customer != null && balances != null) {
            balances.remove(customer.code);
        }
    }

    /**
     * This method should return the requested loyalty balance.
     * @param customer
     * @return Null if you do not have the information
     */
    @Override
    public Double getLoyaltyPlanBalance(Customer customer) {
        loadingBalances = true;
        BalancesLoader balancesLoader = new BalancesLoader(customer);
        balancesLoader.start();
        while (loadingBalances == true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is reported to the core and the polling carries on.
                core.raiseException(e);
            }
        }

        if (balances != null) {
            return (Double) balances.get(customer.code);
        }

        return null;
    }

    /**
     * Runs loadPlanBalances off the calling thread for a single customer.
     */
    class BalancesLoader extends Thread {

        public Customer customer;

        public BalancesLoader(Customer customer) {
            this.customer = customer;
        }

        public void run() {
            loadPlanBalances(customer);
        }
    }

    /**
     * Fills in customer.loyaltyBalance with a positive or negative value
     * representing the customer's quantitative value loyalty.
     * @param customer
     */

    @Override
    public void getPlanBalances(Customer customer) {
        loadingBalances = true;
        if (balances != null) {
            Double value = (Double) balances.get(customer.code);
            if (value != null) {
                customer.loyaltyBalance = value.doubleValue();
                loadingBalances = false;
                return;
            }
        }

        BalancesLoader balancesLoader = new BalancesLoader(customer);
        balancesLoader.start();
    }

    /**
     * Sends a PlanBalances request and sums each Plan's Balance, subtracting plans named Rewarded,
     * case-insensitively. For example, Earned 120 and Rewarded 30 give 90. When no connection can
     * be made, the flag is cleared and both the customer's balance and the cache are left as they
     * were.
     */
    public void loadPlanBalances(Customer customer) {
        String request = "<LoyaltyServerRequest>" + "<Action>PlanBalances</Action>" + "<Merchant>" + merchantId + "</Merchant>" + "<Customer>" + customer.code + "</Customer>" + "</LoyaltyServerRequest>";

        Utility utility = new Utility();
        String response;
        try {
            SSLSocket connection = getConnection(timeOut);
            if (connection == null) {
                loadingBalances = false;
                return;
            }

            response = utility.sendRequest(connection, request);
        } catch (Exception e) {
            response = "<Error>" + Utility.getExceptionText(e) + "<Error>";
            loadingBalances = false;
            // On a send failure the exception goes to the core and the method returns, leaving the
            // balance and the cache unchanged.
            core.raiseException(e);
            return;
        }

        Vector elements = Utility.getElementList("Plan", response);
        int n = elements.size();
        double total = 0.0;

        for (int i = 0; i < n; i++) {
            String xml = (String) elements.get(i);
            String balance = Utility.getElement("Balance", xml);
            String planName = Utility.getElement("PlanName", xml);
            double bal = Double.parseDouble(balance);
            if (planName.equalsIgnoreCase("Rewarded")) {
                total = total - bal;
            } else {
                total = total + bal;
            }
        }
        customer.loyaltyBalance = total;

        if (balances == null) {
            balances = new Hashtable();
        }

        // The cache is keyed by customer code, which is the key that clearCustomer and
        // getLoyaltyPlanBalance use.
        balances.put(customer.code, new Double(customer.loyaltyBalance));
        loadingBalances = false;
    }

    /**
     * This method should return a list of accounts to be added as
     * customers.
     * All the information is in an XML representation of a Customer.
     * @return A vector of Strings each representing a Loyalty Plan Customer.
     */
    @Override
    public Vector getLoyaltyCustomers() {
        loadingCustomers = true;
        CustomersLoader customersLoader = new CustomersLoader();
        customersLoader.start();
        while (loadingCustomers == true) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                core.raiseException(e);
            }
        }

        return loyaltyCustomers;
    }

    public void loadLoyaltyCustomers() {
        String request = "<LoyaltyServerRequest>" + "<Action>GetCustomers</Action>" + "<Merchant>" + merchantId + "</Merchant>" + "</LoyaltyServerRequest>";

        Utility utility = new Utility();
        String response;
        try {
            SSLSocket connection = getConnection(timeOut);
            if (connection == null) {
                loadingCustomers = false;
                return;
            }
            response = utility.sendRequest(connection, request);
        } catch (Exception e) {
            // Unlike loadPlanBalances, this does not return here, so the list is still rebuilt by
            // parsing this error text.
            response = "<Error>" + Utility.getExceptionText(e) + "<Error>";
            loadingCustomers = false;
            core.raiseException(e);
        }

        loyaltyCustomers = Utility.getElementList("LoyaltyCustomer", response);

        loadingCustomers = false;
    }

    class CustomersLoader extends Thread {

        public CustomersLoader() {
        }

        public void run() {
            loadLoyaltyCustomers();
        }
    }

    /**
     * Orders can be reopened. A VoidPurchase request is queued so the
     * server can subtract any loyalty points accrued by this order.
     * @param order That has been reopened
     * @param who The ID of the cashier performing the action
     */
    @Override
    public void orderReopened(Order order, String who, String shift) {
        if (order.customer == null) {
            return;
        }
        String request = "<LoyaltyServerRequest>" + "<Action>VoidPurchase</Action>" + "<InvoiceNumber>" + order.receiptNumber + "</InvoiceNumber>" + "<Merchant>" + merchantId + "</Merchant>" + "<Where>" + location + "</Where>" + "<Who>" + who + "</Who>" + "<Shift>" + shift + "</Shift>" + "<Customer>" + order.customer.code + "</Customer>" + "</LoyaltyServerRequest>";


        saveRequest(request);
    }

    /**
     * Any or all items in an order can be redeemable.
     * loyaltyRedeemable is set on each line item.
     * @param order
     */
    @Override
    public void setRedeemable(Order order) {
        if (order.customer == null) {
            return;
        }

        if (order == null || order.lineItems == null) {
            return;
        }
        double reserved = 0.0;
        double cost = 0.0;

        int i;
        int n = order.lineItems.size();

        for (i = 0; i < n; i++) {
            LineItem item = (LineItem) order.lineItems.get(i);
            if (item.compReason.equalsIgnoreCase(compReason)) {
                Item itemData = core.findItemByCode(item.itemId);
                reserved = reserved + item.quantity * itemData.loyaltyCost;
            }
        }

        for (i = 0; i < n; i++) {
            LineItem item = (LineItem) order.lineItems.get(i);
            Item itemData = core.findItemByCode(item.itemId);
            cost = item.quantity * itemData.loyaltyCost;
            if (cost > 0.0001) {
                // Waits at most 50 × 100 ms, five seconds, for a balance load that is already
                // running before asking for the balance again.
                for (int k = 50; k > 0 && loadingBalances; k--) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
                // On a cache miss this only starts a loader, so the comparison below uses whatever
                // loyaltyBalance the customer holds at that moment, and the next costed line waits
                // for that load to finish.
                getPlanBalances(order.customer);
            }

            // A line with no loyalty cost, zero or below 0.0001, is never redeemable.
            if (cost > 0.0001 && cost <= order.customer.loyaltyBalance - reserved) {
                item.loyaltyRedeemable = true;
            } else {
                item.loyaltyRedeemable = false;
            }
        }
    }

    /**
     * Returns the number unchanged; no masking is applied.
     */
    public String maskCardNumber(String cardNumber) {
        return cardNumber;
    }

    /**
     * Holds the body of a Purchase request. The XML constructor reads the same element names that
     * toXml writes, so a request can be read back from its own output.
     */
    class Purchase {

        public int orderNumber = 0;
        public int receiptNumber = 0;
        public Timestamp created = null;
        public String user = null;
        public String shift = "";
        public Customer customer = null;
        public Vector lineItems = null;

        public Purchase() {
        }

        public Purchase(String xml) {
            user = Utility.getElement("User", xml);
            shift = Utility.getElement("Shift", xml);
            long time = Utility.getLongElement("Created", xml);
            created = new Timestamp(time);
            orderNumber = Utility.getIntElement("OrderNumber", xml);
            receiptNumber = Utility.getIntElement("ReceiptNumber", xml);
            String customerXml = Utility.getElement("OrderCustomer", xml);
            // The OrderCustomer element holds the customer's own XML, which is handed to the
            // Customer constructor.
            customer = new Customer(customerXml);
            Vector elements = Utility.getElementList("LoyaltyLineItem", xml);
            int n = elements.size();

            lineItems = new Vector();
            for (int i = 0; i < n; i++) {
                String lineXml = (String) elements.get(i);
                LoyaltyLineItem item = new LoyaltyLineItem(lineXml);
                lineItems.add(item);
            }
        }

        public String toXml() {
            DecimalFormat formatter = new DecimalFormat("####0.00;-####0.00");

            StringBuilder builder = new StringBuilder("<Transaction>\r\n");
            builder.append("<Created>" + created.getTime() + "</Created>\r\n");
            builder.append("<User>" + user + "</User>\r\n");
            builder.append("<Shift>" + shift + "</Shift>\r\n");
            builder.append("<OrderNumber>" + orderNumber + "</OrderNumber>\r\n");
            builder.append("<ReceiptNumber>" + receiptNumber + "</ReceiptNumber>\r\n");
            // The customer must be non-null here; orderInvoiced returns early without one, so it
            // never reaches this point.
            builder.append("<OrderCustomer>" + customer.toXml() + "</OrderCustomer>\r\n");

            int n = lineItems.size();
            LoyaltyLineItem lineItem;
            for (int i = 0; i < n; i++) {
                lineItem = (LoyaltyLineItem) lineItems.get(i);
                builder.append(lineItem.toXml());
            }

            builder.append("</Transaction>\r\n");
            return builder.toString();
        }
    }

    /**
     * Holds one earned or redeemed amount for an item under a named plan. A negative amount, such
     * as a Redeemed entry, is a debit to the customer.
     */
    public class LoyaltyLineItem {

        public double amount = 0.0;
        public String itemId = "";
        public String planName = "";

        public LoyaltyLineItem(String xml) {
            amount = Utility.getDoubleElement("LoyaltyLineAmount", xml);
            itemId = Utility.getElement("LoyaltyLineItemId", xml);
            planName = Utility.getElement("LoyaltyLinePlanName", xml);
        }

        public LoyaltyLineItem(String planName, String itemId, double amt) {
            this.amount = amt;
            this.planName = planName;
            this.itemId = itemId;
        }

        public String toXml() {
            StringBuffer xml = new StringBuffer("<LoyaltyLineItem>\r\n");
            // Amounts are written with two decimals and a leading minus for negatives, so -100
            // becomes "-100.00" and 3.456 becomes "3.46".
            DecimalFormat formatter = new DecimalFormat("####0.00;-####0.00");

            xml.append("<LoyaltyLineAmount>" + formatter.format(amount) + "</LoyaltyLineAmount>\r\n");
            xml.append("<LoyaltyLineItemId>" + itemId + "</LoyaltyLineItemId>");
            xml.append("<LoyaltyLinePlanName>" + planName + "</LoyaltyLinePlanName>");
            xml.append("</LoyaltyLineItem>\r\n");

            return xml.toString();
        }
    }

    @Override
    public String getLoyaltyCompReason(){
        return compReason;
    }
}
