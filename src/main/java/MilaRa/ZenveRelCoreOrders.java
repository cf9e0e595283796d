/*
 * Turns order XML from the stations into stored orders, numbering them from counters in the
 * company setup that the data handler persists, and then tells the remote displays, the loyalty
 * handler and the cloud sync. The store's lists (items, menu keys, choices, tills, tenders, tables
 * and others) are cached in protected fields. Each list getter loads its field from localData on
 * first use under this object's lock, and its setter replaces the field, where null forces the
 * next get to reload. Item lookups go through itemsByCode, an upper-cased code index that
 * setItemList and updateItemsCache keep in step with itemList. Users log in against the cached
 * user list, through the session handler when one is set, with sessions held in userSessions by
 * user id. The remaining methods mostly pass through to localData, report any exception through
 * raiseException and answer a fallback value.
 */
package MilaRa;

import QuasaLix.ChoiceGroup;
import QuasaLix.Company;
import QuasaLix.CompanySetupInfo;
import QuasaLix.Customer;
import QuasaLix.DataSummary;
import QuasaLix.DisplayItem;
import QuasaLix.DisplayOrder;
import QuasaLix.DisplayPrinter;
import QuasaLix.EConduitTerminal;
import QuasaLix.FlexGroup;
import QuasaLix.FlexGroupDetail;
import QuasaLix.FollowOn;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.MenuKey;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.SearchField;
import QuasaLix.SearchObject;
import QuasaLix.TenderCode;
import QuasaLix.Till;
import QuasaLix.TransactionReportOptions;
import QuasaLix.User;
import QuasaLix.UserSession;
import QuasaLix.ValueAddedTax;
import QuasaRen.Vendor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The core's order flow and numbering, its caches of the store's lists, and users and their sessions.
 * A cache is loaded from the data handler the first time it is asked for; set*List replaces it with
 * the list the caller hands back (callers change the cached objects in place), and the update*
 * methods of the data part persist it. Order, invoice and other numbers are taken from the company
 * setup the data handler keeps, so they survive a restart.
 */
public abstract class ZenveRelCoreOrders extends ZenveRelCoreHandlers {
    /**
     * The item cache: null until first asked for, and always rebuilt together with itemsByCode by
     * setItemList.
     */
    protected POSDataContainer itemList = null;
    /**
     * Items keyed by upper-cased code, pointing at the same objects as itemList; updateItemsCache
     * keeps both in step, so code lookups never scan the list.
     */
    protected Hashtable itemsByCode = null;
    /**
     * Alternate code to primary code, loaded on the first alternate lookup; unlike itemsByCode, it
     * is looked up with the code exactly as given.
     */
    protected Hashtable alternateItemCodes = null;
    /**
     * These list caches follow one rule: null means not loaded, the synchronized getter loads it
     * from localData, and setting null makes the next get read the stored data again.
     */
    protected POSDataContainer menuKeysList = null;
    protected POSDataContainer choicesList = null;
    protected POSDataContainer tillsList = null;
    protected POSDataContainer tenderCodesList = null;
    protected POSDataContainer tablesList = null;
    protected POSDataContainer priceLevelList = null;
    protected POSDataContainer operatorMessagesList = null;
    protected POSDataContainer qualifyingQtyTypes = null;
    protected POSDataContainer alternateTaxesList = null;
    protected POSDataContainer userList = null;
    /**
     * Flex groups keyed by master item id, built by setFlexGroups; an empty table counts as
     * loaded.
     */
    protected Hashtable flexGroups = null;
    /**
     * Vectors of flex group details keyed by master item id and detail item id joined by a
     * semicolon.
     */
    protected Hashtable flexGroupDetail = null;
    /**
     * Built once from the receipt print setup; setCompany replaces it.
     */
    protected Company company = null;
    /**
     * Looked up once under the code GRATUITY; a null result is looked up again on the next call.
     */
    protected Item gratuityItem = null;
    /**
     * Never null, because setTipsTenderCode stores empty text in place of null; empty text means
     * getTenderCodesList filters nothing out.
     */
    protected String tipsTenderCode = "";
    /**
     * volatile so a change made on one thread is seen at once by the login methods, which read it
     * without taking this object's lock.
     */
    protected volatile boolean blockLogin = false;
    /**
     * User id to session; the Hashtable locks each put, get and remove on its own.
     */
    protected Hashtable userSessions = new Hashtable();

    public ZenveRelCoreOrders(Context serviceContext) {
        // The context is kept by the superclass; getPreferences later uses it to open the shared
        // preferences.
        super(serviceContext);
    }

    // ---------------------------------------------------------------- order flow and numbering

    @Override
    public void saveOrder(String orderXml, String user, String till) {
        // The number storeOrder answers is dropped here; a failed save is reported only through
        // raiseException inside storeOrder.
        storeOrder(new Order(orderXml, true), user, till);
    }

    @Override
    public String saveOrderAndReturnNumber(String orderXml, String user, String till) {
        // A failed save comes back as the text "0", since storeOrder answers 0 then.
        return Integer.toString(storeOrder(new Order(orderXml, true), user, till));
    }

    /**
     * A table order is saved like any other; its lines marked for the remote displays go to them,
     * and the order comes back as saved, with its number.
     */
    @Override
    public String saveTableOrder(String orderXml, String user, String till) {
        Order order = new Order(orderXml, true);
        // A 0 from storeOrder means the save threw, so nothing is sent to the displays and the
        // caller gets empty text.
        if (storeOrder(order, user, till) == 0) {
            return "";
        }
        // Only orders flagged displayOnRemote reach the display handler, and only when one is
        // configured.
        if (remoteDisplayHandler != null && order.displayOnRemote) {
            remoteDisplayHandler.createDisplayOrder(order);
        }
        // The XML is written after storeOrder set orderNumber, so a new order comes back carrying
        // the number it was given.
        return order.toXml();
    }

    /**
     * Closes the sale: it gets its invoice number and date, is saved, and the loyalty plan is told.
     * The open check and other ids the online-order handlers pass are not used here.
     */
    @Override
    public boolean invoiceOrder(String orderXml, String user, String till, String openCheckId, String otherIds) {
        Order order = new Order(orderXml, true);
        // Only an order without a receipt number takes one, so invoicing an order again keeps its
        // invoice number and consumes no counter value.
        if (order.receiptNumber == 0) {
            order.receiptNumber = getNextInvoiceNumber();
        }
        // An existing invoice date is kept; otherwise the current time is used, and the loyalty
        // handler later gets this same timestamp.
        if (order.dateInvoiced == null) {
            order.dateInvoiced = new Timestamp(new Date().getTime());
        }
        // The invoice counter has already moved on at this point, whether or not the save below
        // succeeds.
        if (storeOrder(order, user, till) == 0) {
            return false;
        }
        if (loyaltyHandler != null) {
            loyaltyHandler.orderInvoiced(order, order.dateInvoiced);
        }
        return true;
    }

    @Override
    public void saveOrderCompleted(Order order) {
        // The completion time is the current time, and the order is stored under its own user and
        // shift, the shift standing for the till.
        order.dateCompleted = new Timestamp(new Date().getTime());
        storeOrder(order, order.user, order.shift);
    }

    /**
     * A new order takes the next transaction number before the data handler stores it under that
     * number; the number the data handler answers is the one kept. The cloud copy is brought up to
     * date after each save (the cloud handler syncs on its own thread).
     */
    protected int storeOrder(Order order, String user, String till) {
        try {
            // Zero marks an order never stored; the number is taken first so that the data handler
            // saves the order under it.
            if (order.orderNumber == 0) {
                order.orderNumber = getNextTransactionNumber();
            }
            // A positive answer replaces the number taken above; zero or less leaves that number
            // on the order.
            int number = localData.saveOrder(order, user, till);
            if (number > 0) {
                order.orderNumber = number;
            }
            if (cloudDataHandler != null) {
                cloudDataHandler.syncData();
            }
            return order.orderNumber;
        } catch (Exception e) {
            // Any exception, from the number, the save or the sync, ends in raiseException and a 0
            // answer, which callers read as failure.
            raiseException(e);
        }
        return 0;
    }

    /**
     * The order with this external order id, or else the one with this order number.
     */
    protected Order findOrder(String orderId) throws Exception {
        // The id is first tried as an external order id; when several orders share it, the first
        // one the data handler lists wins.
        Vector orders = localData.getOrdersByOrderId(orderId);
        if (orders != null && !orders.isEmpty()) {
            return (Order) orders.get(0);
        }
        // Then the id is tried as an internal order number with surrounding spaces trimmed; text
        // that is not an integer answers null. Example: " 42 " finds order 42.
        try {
            return localData.getOrder(Integer.parseInt(orderId.trim()), false);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public Order reopenOrder(String orderId, String user, String till) {
        try {
            Order order = findOrder(orderId);
            if (order == null) {
                return null;
            }
            // Read before reopenOrder is called, so the loyalty handler gets the user the order
            // had before the reopen as well as the user reopening it.
            String originalUser = order.user;
            int number = localData.reopenOrder(order, user, till);
            if (loyaltyHandler != null) {
                loyaltyHandler.orderReopened(order, user, originalUser);
            }
            // A positive number means the data handler stored the reopened order under it, so a
            // fresh copy is read back; otherwise the order object as it stands is answered.
            if (number > 0) {
                return localData.getOrder(number, false);
            }
            return order;
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public boolean isInvoiceable(String orderId, String customerCode) {
        try {
            Customer customer = localData.getCustomerByCode(customerCode);
            // An unknown or inactive customer can never charge to account.
            if (customer == null || !customer.isActive) {
                return false;
            }
            // A credit limit of zero, to within 0.0001, means no limit, so any order is allowed.
            if (customer.creditLimit <= 0.0001) {
                return true;
            }
            // An order that cannot be found adds nothing, and the check falls back to the balance
            // alone.
            Order order = findOrder(orderId);
            double total = order == null ? 0 : order.total - order.tenderedTotal;
            // Example: balance 80, limit 100, order total 30 with 10 tendered: 80 + 20 = 100 is
            // within 100.0001, so true; with only 5 tendered, 105 is over and the answer is false.
            return customer.balance + total <= customer.creditLimit + 0.0001;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Adds a copy of the line as a new line of the order and answers the order's XML, or "" when
     * the order or the line is not there.
     */
    @Override
    public String repeatLineItem(String orderId, int lineNumber) {
        try {
            Order order = findOrder(orderId);
            if (order == null) {
                return "";
            }
            // The size is taken before the loop, and the method returns right after adding the
            // copy, so the new line is never visited by the loop.
            int size = order.lineItems.size();
            for (int i = 0; i < size; i++) {
                LineItem line = (LineItem) order.lineItems.get(i);
                if (line.id == lineNumber) {
                    // A separate LineItem is built from the original's XML, so setting the copy's
                    // fields below leaves the original line as it was.
                    LineItem copy = new LineItem(line.toXml());
                    // The copy takes the order's next line number and is marked new and not fired,
                    // so it is treated as a line still to be fired.
                    copy.id = order.getNextLineNumber();
                    copy.newLine = true;
                    copy.lineFired = false;
                    order.lineItems.add(copy);
                    // Taxes are recalculated before the save so the stored order's taxes take in
                    // the new line.
                    if (taxHandler != null) {
                        taxHandler.calculateOrderTaxes(order);
                    }
                    storeOrder(order, order.user, order.shift);
                    return order.toXml();
                }
            }
        } catch (Exception e) {
            raiseException(e);
        }
        // Reached when the order is found but no line has the number, and after an exception.
        return "";
    }

    @Override
    public void updateOrderOpenBy(String orderId, String station) {
        try {
            // An unknown id is ignored; a known one records the station that has the order open
            // and is stored again.
            Order order = findOrder(orderId);
            if (order != null) {
                order.openBy = station;
                storeOrder(order, order.user, order.shift);
            }
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * A sale counts as canceled when it had been saved and is no longer stored.
     */
    @Override
    public boolean saleWasCanceled(Order order) {
        try {
            // An order with number 0 was never stored, so it is never reported canceled; a failed
            // lookup also answers false.
            return order.orderNumber > 0 && localData.getOrder(order.orderNumber, false) == null;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Fires the open orders of the table: only the lines of the course when a course is given,
     * otherwise the whole order.
     */
    @Override
    public void fireTableOrders(String tableName, int course) {
        try {
            String courseName = null;
            // A course of 0 or below means no course, and the whole order is fired.
            if (course > 0) {
                Hashtable courseNames = localData.getCourseNamesHashtable();
                if (courseNames != null) {
                    // A course number with no name in the table leaves courseName null, so the
                    // whole order is fired instead of its course.
                    courseName = (String) courseNames.get(Integer.valueOf(course));
                }
            }
            // The data handler is asked for the table's open orders; the name check below still
            // skips any order whose table differs, ignoring case.
            POSDataContainer orders = localData.getOpenOrders("", "", tableName, false);
            int size = orders == null ? 0 : orders.size();
            for (int i = 0; i < size; i++) {
                Order order = (Order) orders.get(i);
                if (!tableName.equalsIgnoreCase(order.table)) {
                    continue;
                }
                if (courseName != null) {
                    // For a course, its lines are marked fired and the order's current course
                    // moves to it in the data only; the remote displays are not called on this
                    // path.
                    localData.setCourseLinesFired(order.orderNumber, courseName);
                    localData.setOrderCurrentCourse(order.orderNumber, courseName);
                } else {
                    // A whole-order fire goes to the displays first, when a display handler is
                    // set, and is then marked fired in the data.
                    if (remoteDisplayHandler != null) {
                        remoteDisplayHandler.fireOrder(order);
                    }
                    localData.setOrderFired(order.orderNumber);
                }
            }
        } catch (Exception e) {
            raiseException(e);
        }
    }

    @Override
    public void updateOrderRemoteFired(int orderId) {
        try {
            // Sets the fired mark in the data without calling the remote displays.
            localData.setOrderFired(orderId);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Tells the online-order service the order came from (by its order id's prefix; an order
     * without one by the user its handler imported it as) the new status, and keeps it on the
     * order: "Accept" is stored as "Accepted", "Reject" as "Rejected". A numeric status goes to the
     * service as it is; "Accept" goes as 2 (in process).
     */
    @Override
    public boolean setOnlineOrderStatus(int orderNumber, String orderId, String user, String status) {
        // Stays true when no handler applies or the status is neither Accept nor a number, so only
        // a handler's refusal or an exception answers false.
        boolean result = true;
        try {
            OnlineOrdersHandlerBase handler = null;
            Order order = localData.getOrder(orderNumber, false);
            String importedBy = (order == null) ? "" : order.user;
            // Prefixes of the external order id pick a handler first, compared case-sensitively.
            if (orderId.startsWith("Wolt")) {
                handler = woltDataHandler;
            } else if (orderId.startsWith("ClickEat")) {
                handler = clickEatDataHandler;
            } else if (orderId.startsWith("WC")) {
                handler = wooCommerceDataHandler;
            } else if (cibusDataHandler != null && "Cibus".equals(importedBy)) {
                handler = cibusDataHandler;
            } else if (biteDataHandler != null && "Bite".equals(importedBy)) {
                handler = biteDataHandler;
            } else if (tenBisDataHandler != null) {
                handler = tenBisDataHandler;
            } else if (cibusDataHandler != null) {
                handler = cibusDataHandler;
            } else {
                handler = biteDataHandler;
            }
            // -1 marks a status the service is not sent. Example: "Accept" becomes 2, " 5 "
            // becomes 5, and "Reject" stays -1, so the service is not called but the order still
            // records "Rejected".
            int code = -1;
            if (status.equalsIgnoreCase("Accept")) {
                code = 2;
            } else {
                try {
                    code = Integer.parseInt(status.trim());
                } catch (NumberFormatException e) {
                }
            }
            if (handler != null && code >= 0) {
                result = handler.setOrderStatus(code, orderId);
            }
            if (order != null) {
                if (status.equalsIgnoreCase("Accept") || status.equalsIgnoreCase("Reject")) {
                    // Example: "ACCEPT" becomes "Accepted" and "reject" becomes "Rejected"; any
                    // other text, numbers included, is stored as given.
                    order.status = status.substring(0, 1).toUpperCase() + status.substring(1).toLowerCase() + "ed";
                } else {
                    order.status = status;
                }
                // Saved through localData directly, so no number is taken and no cloud sync is
                // started on this path.
                localData.saveOrder(order, user, order.shift);
            }
        } catch (Exception e) {
            // An exception answers false even when the service call above had already succeeded.
            raiseException(e);
            return false;
        }
        return result;
    }

    @Override
    public void woltOrderNotice(String notice) {
        // Ignored when that handler is not configured.
        if (woltDataHandler != null) {
            woltDataHandler.orderNotice(notice);
        }
    }

    @Override
    public void sendDisplayOrder(String displayName, DisplayOrder order) {
        // The order goes to the named display through the web socket host as XML under the message
        // type DisplayOrder; without a host nothing is sent.
        if (webSocketHost != null) {
            webSocketHost.sendMessage(displayName, "DisplayOrder", order.toXml(), "OK");
        }
    }

    /**
     * The stored remote display orders with only the lines whose item type the display shows.
     */
    @Override
    public POSDataContainer getRemoteDisplayOrders(String displayName) {
        try {
            POSDataContainer orders = localData.getRemoteDisplayOrders();
            POSDataContainer displays = localData.getRemoteDisplays();
            DisplayPrinter display = null;
            // Display names match ignoring case; when several match, the last one in the list
            // wins.
            int count = displays == null ? 0 : displays.size();
            for (int i = 0; i < count; i++) {
                DisplayPrinter d = (DisplayPrinter) displays.get(i);
                if (d.name != null && d.name.equalsIgnoreCase(displayName)) {
                    display = d;
                }
            }
            // With no such display or no item type list, every stored order is answered
            // unfiltered, and null orders answer null.
            if (orders == null || display == null || display.itemTypes == null) {
                return orders;
            }
            POSDataContainer result = new POSDataContainer();
            int size = orders.size();
            for (int i = 0; i < size; i++) {
                DisplayOrder order = (DisplayOrder) orders.get(i);
                // Each order keeps only the lines whose item type is in the display's list,
                // ignoring case. Example: types [Grill] and an order with a grill line and a bar
                // line gives that order with the grill line only.
                ArrayList items = new ArrayList();
                int itemCount = order.items == null ? 0 : order.items.size();
                for (int j = 0; j < itemCount; j++) {
                    DisplayItem item = (DisplayItem) order.items.get(j);
                    for (int k = 0; k < display.itemTypes.size(); k++) {
                        if (((String) display.itemTypes.get(k)).equalsIgnoreCase(item.itemType)) {
                            items.add(item);
                            break;
                        }
                    }
                }
                // An order left with no lines is dropped from the answer.
                if (!items.isEmpty()) {
                    // The filtered lines replace the items on the order object the data handler
                    // returned.
                    order.items = items;
                    result.add(order);
                }
            }
            return result;
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public int getNextTransactionNumber() {
        // The six number getters differ only in the counter kind they pass to takeNumber.
        return takeNumber("Transaction");
    }

    @Override
    public int getNextInvoiceNumber() {
        return takeNumber("Invoice");
    }

    @Override
    public int getNextReturnNumber() {
        return takeNumber("Return");
    }

    @Override
    public int getNextInvoiceAccountNumber() {
        return takeNumber("InvoiceAccount");
    }

    @Override
    public int getNextInvoicePaymentNumber() {
        return takeNumber("InvoicePayment");
    }

    @Override
    public int getNextInvoiceOrderNumber() {
        return takeNumber("InvoiceOrder");
    }

    /**
     * Hands out the next number of the kind from the company setup and stores the one after it.
     * Numbers start at 1, and transaction and invoice numbers stay above the last one used.
     */
    protected synchronized int takeNumber(String kind) {
        // The read, the increment and the write happen under this object's lock, so concurrent
        // calls through this object never hand out the same number.
        try {
            CompanySetupInfo setup = localData.getCompanySetup();
            int number;
            if (kind.equals("Transaction")) {
                // The next number is the larger of the stored next value and one past the last
                // used, and never below 1. Example: transactionNumber 0 and lastTransactionNumber
                // 57 give 58 and store 59; transactionNumber 100 and last 57 give 100 and store
                // 101.
                number = Math.max(Math.max(setup.transactionNumber, setup.lastTransactionNumber + 1), 1);
                setup.transactionNumber = number + 1;
            } else if (kind.equals("Invoice")) {
                number = Math.max(Math.max(setup.invoiceNumber, setup.lastInvoiceNumber + 1), 1);
                setup.invoiceNumber = number + 1;
            } else if (kind.equals("Return")) {
                // The other counters have no last-used value, so only the floor of 1 applies: a
                // stored 0 gives 1 and stores 2.
                number = Math.max(setup.returnNumber, 1);
                setup.returnNumber = number + 1;
            } else if (kind.equals("InvoiceAccount")) {
                number = Math.max(setup.invoiceAccount, 1);
                setup.invoiceAccount = number + 1;
            } else if (kind.equals("InvoicePayment")) {
                number = Math.max(setup.invoicePayment, 1);
                setup.invoicePayment = number + 1;
            } else {
                // Any kind not named above falls through to the invoice order counter.
                number = Math.max(setup.invoiceOrder, 1);
                setup.invoiceOrder = number + 1;
            }
            // Written back before the number is answered; when the read or the write throws, 0 is
            // answered instead.
            localData.updateCompanySetup(setup);
            return number;
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * At start: the next transaction number moves past any that the stored orders already use.
     */
    @Override
    public synchronized void loadStartingTransactionNumbers() {
        try {
            CompanySetupInfo setup = localData.getCompanySetup();
            // The answer is a number checked against the stored orders; the setup is written only
            // when that moves the counter forward, so this never moves it back.
            int verified = localData.verifyCurrentTransactionNumber(setup.transactionNumber);
            if (verified > setup.transactionNumber) {
                setup.transactionNumber = verified;
                localData.updateCompanySetup(setup);
            }
        } catch (Exception e) {
            raiseException(e);
        }
    }

    // ---------------------------------------------------------------- tax, price and loyalty helpers

    @Override
    public double getPriceWithVatIncluded(double price, String taxCode) {
        // Without a tax handler, prices pass through unchanged both here and in
        // getPriceWithVatRemoved.
        if (taxHandler == null) {
            return price;
        }
        return taxHandler.getPriceWithTaxIncluded(price, taxCode);
    }

    @Override
    public double getPriceWithVatRemoved(double price, String taxCode) {
        if (taxHandler == null) {
            return price;
        }
        return taxHandler.getPriceBeforeTax(price, taxCode);
    }

    @Override
    public void getItemPricesWithTax(Item item) {
        if (taxHandler != null) {
            taxHandler.calculatePriceWithTax(item);
        }
    }

    @Override
    public void updatePricesWithVatRemoved(Item item) {
        // Each of the six price fields is turned into its pre-tax value with the item's VAT code,
        // in place on the item.
        item.price = getPriceWithVatRemoved(item.price, item.vatCode);
        item.price1 = getPriceWithVatRemoved(item.price1, item.vatCode);
        item.price2 = getPriceWithVatRemoved(item.price2, item.vatCode);
        item.price3 = getPriceWithVatRemoved(item.price3, item.vatCode);
        item.price4 = getPriceWithVatRemoved(item.price4, item.vatCode);
        item.price5 = getPriceWithVatRemoved(item.price5, item.vatCode);
    }

    /**
     * Sets the item's price to that of the price level (1 to 5; any other level keeps the price)
     * and answers it.
     */
    @Override
    public double updateItemPrice(Item item, int priceLevel) {
        // Example: level 3 copies price3 into price and answers it; level 0 leaves price as it was
        // and answers that.
        switch (priceLevel) {
            case 1: item.price = item.price1; break;
            case 2: item.price = item.price2; break;
            case 3: item.price = item.price3; break;
            case 4: item.price = item.price4; break;
            case 5: item.price = item.price5; break;
        }
        return item.price;
    }

    /**
     * The cash discount of the company setup's percent on what is still owed, to the cent.
     */
    @Override
    public double calculateCashDiscount(Order order) {
        try {
            CompanySetupInfo setup = localData.getCompanySetup();
            // What is still owed is the total less what has been tendered.
            double owed = order.total - order.tenderedTotal;
            // The percent is applied and then rounded to whole hundredths. Example: owed 47.35 at
            // 2 percent: 47.35 * 2 = 94.7, rounded to 95, over 100 gives 0.95.
            return Math.round(owed * setup.cashDiscountPercent) / 100.0;
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * A copy of the order whose total carries the company's service fee: the fixed amount plus the
     * percent of the total, no more than the limit when one is set.
     */
    @Override
    public Order getOrderWithServiceFee(Order order) {
        // Built from the order's XML, so the caller's order keeps its own total.
        Order feeOrder = new Order(order.toXml(), true);
        try {
            CompanySetupInfo setup = localData.getCompanySetup();
            // Example: fixed 1.00 plus 10 percent of 45.50: round(455.0) / 100 = 4.55, a fee of
            // 5.55; with a limit of 5 the fee becomes 5. A limit of 0 means no limit.
            double fee = setup.serviceFeeAmount + Math.round(feeOrder.total * setup.serviceFeePercent) / 100.0;
            if (setup.serviceFeeLimit > 0.0001 && fee > setup.serviceFeeLimit) {
                fee = setup.serviceFeeLimit;
            }
            // Only the total changes; no fee line is added to the copy.
            feeOrder.total = feeOrder.total + fee;
        } catch (Exception e) {
            // On failure the copy comes back without any fee.
            raiseException(e);
        }
        return feeOrder;
    }

    @Override
    public double getLoyaltyOrderPoints(Order order) {
        // Zero points without a loyalty handler.
        if (loyaltyHandler == null) {
            return 0;
        }
        return loyaltyHandler.getOrderPoints(order);
    }

    @Override
    public void getLoyaltyPlanBalances(Customer customer) {
        if (loyaltyHandler != null && customer != null) {
            loyaltyHandler.getPlanBalances(customer);
        }
    }

    @Override
    public void setLoyaltyRedeemable(Order order) {
        if (loyaltyHandler != null) {
            loyaltyHandler.setRedeemable(order);
        }
    }

    @Override
    public String redeemComoGift(Order order, String giftAssetKey, String giftRedeemCode) {
        if (comoLoyaltyHandler == null) {
            // Answers an ERROR result element and an error message passed through getLiteral,
            // without calling any handler.
            return "<Result>ERROR</Result><ErrorMessage>" + getLiteral("Como Loyalty is not active") + "</ErrorMessage>";
        }
        return comoLoyaltyHandler.redeemGift(order, giftAssetKey, giftRedeemCode);
    }

    @Override
    public String resendComoSubmitPurchase(Order order) {
        if (comoLoyaltyHandler == null) {
            // Empty text when that handler is not configured.
            return "";
        }
        return comoLoyaltyHandler.submitPurchase(order);
    }

    @Override
    public Item getGratuityItem() {
        if (gratuityItem == null) {
            // includeInactive is true here, so an inactive gratuity item is still found; alternate
            // codes are not searched.
            gratuityItem = findItemByCode("GRATUITY", false, true);
        }
        return gratuityItem;
    }

    @Override
    public void setGratuityItem(Item item) {
        gratuityItem = item;
    }

    @Override
    public String getTipsTenderCode() {
        return tipsTenderCode;
    }

    @Override
    public void setTipsTenderCode(String code) {
        // A null code is stored as empty text, which turns off the tips filter in
        // getTenderCodesList.
        tipsTenderCode = code == null ? "" : code;
    }

    // ---------------------------------------------------------------- items

    @Override
    public synchronized POSDataContainer getItemList() {
        if (itemList == null) {
            try {
                // Loaded through setItemList so the code index is built along with the list; a
                // failed load leaves itemList null and the next call tries again.
                setItemList(localData.getAllItems());
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return itemList;
    }

    @Override
    public synchronized void setItemList(POSDataContainer items) {
        // The list object is kept as given and the index is rebuilt from scratch; with duplicate
        // codes, in any case, the later item wins the index.
        itemList = items;
        itemsByCode = new Hashtable();
        int size = items == null ? 0 : items.size();
        for (int i = 0; i < size; i++) {
            Item item = (Item) items.get(i);
            // Codes are upper-cased so lookups ignore case, which needs every item to have a
            // non-null code.
            itemsByCode.put(item.code.toUpperCase(), item);
        }
    }

    @Override
    public POSDataContainer loadAllItems() {
        try {
            // Reads straight from the data handler and leaves the cache untouched.
            return localData.getAllItems();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public synchronized void updateItemsCache(Item item, boolean remove) {
        // Loads the cache first, so the change lands on top of the stored data; with no cache
        // there is nothing to update.
        if (getItemList() == null) {
            return;
        }
        String key = item.code.toUpperCase();
        // The cached object is found in the list by identity, so its position can be reused for
        // the new item.
        Item cached = (Item) itemsByCode.get(key);
        int index = -1;
        // The loop does not stop at the first hit; it ends with the last position holding that
        // same object.
        for (int i = 0; cached != null && i < itemList.size(); i++) {
            if (itemList.get(i) == cached) {
                index = i;
            }
        }
        // Removal drops the index entry even when the list did not hold the object.
        if (remove) {
            if (index >= 0) {
                itemList.remove(index);
            }
            itemsByCode.remove(key);
            return;
        }
        // An item already cached is replaced in place, keeping the list order; a new one goes to
        // the end.
        if (index >= 0) {
            itemList.set(index, item);
        } else {
            itemList.add(item);
        }
        itemsByCode.put(key, item);
    }

    @Override
    public Item findItemByCode(String code) {
        // Exact cache lookup: alternates are not searched and inactive items are not answered.
        return findItemByCode(code, false, false);
    }

    @Override
    public Item findItemByCode(String code, boolean checkAlternates) {
        return findItemByCode(code, checkAlternates, false);
    }

    /**
     * The cached item with the code (in any case), or through its alternate code when asked; an
     * inactive item only when asked.
     */
    @Override
    public synchronized Item findItemByCode(String code, boolean checkAlternates, boolean includeInactive) {
        // A null code answers null, as does an item cache that could not be loaded.
        if (code == null || getItemList() == null) {
            return null;
        }
        Item item = (Item) itemsByCode.get(code.toUpperCase());
        if (item == null && checkAlternates) {
            // The alternate map is loaded on the first alternate lookup; a failed load keeps it
            // null, and each later alternate lookup tries again.
            if (alternateItemCodes == null) {
                refreshAlternateItemCodes();
            }
            // The alternate map is keyed by the code as given, while the primary code it points to
            // is looked up upper-cased. Example: alternate "abc1" mapped to "x100" finds the item
            // cached under X100.
            Object primary = alternateItemCodes == null ? null : alternateItemCodes.get(code);
            if (primary instanceof String) {
                item = (Item) itemsByCode.get(((String) primary).toUpperCase());
            }
        }
        // The inactive check comes after the alternate step, so an alternate pointing at an
        // inactive item answers null too.
        if (item != null && item.inactive && !includeInactive) {
            return null;
        }
        return item;
    }

    /**
     * A copy of the item priced at the price level in effect at the time.
     */
    @Override
    public Item findItemByCode(String code, long time) {
        // The plain lookup: alternates are not searched and inactive items are not answered.
        Item item = findItemByCode(code);
        if (item == null || taxHandler == null) {
            return item;
        }
        // The price level for the time is applied to the copy only, so the cached item keeps its
        // own price.
        Item priced = new Item(item);
        taxHandler.getItemPriceLevelPrice(priced, time);
        return priced;
    }

    @Override
    public Item findPOSItemByCode(String code) {
        // The POS lookup also follows alternate codes but still leaves out inactive items.
        return findItemByCode(code, true, false);
    }

    @Override
    public synchronized void refreshAlternateItemCodes() {
        try {
            // Replaces the whole map from the data handler; a failed read leaves the old map.
            alternateItemCodes = localData.getAlternateItemCodes();
        } catch (Exception e) {
            raiseException(e);
        }
    }

    @Override
    public synchronized void setAlternateItemCodes(Hashtable codes) {
        alternateItemCodes = codes;
    }

    @Override
    public boolean saveNewItem(Item item) {
        try {
            // Saved with replace set and then put into the cache; unlike saveAllItems with
            // updateMenuKeys, the menu key cache is not touched here.
            POSDataContainer items = new POSDataContainer();
            items.add(item);
            localData.saveAllItems(items, true);
            updateItemsCache(item, false);
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public void saveAllItems(POSDataContainer items, boolean replace, boolean updateMenuKeys) {
        try {
            // The data is written first; the cache is only changed when the write did not throw.
            localData.saveAllItems(items, replace);
            int size = items.size();
            for (int i = 0; i < size; i++) {
                updateItemsCache((Item) items.get(i), false);
            }
            // Menu keys are only updated when asked, and only in an already loaded menu key cache.
            if (updateMenuKeys) {
                updateMenuKeyCacheForItemList(items);
            }
        } catch (Exception e) {
            raiseException(e);
        }
    }

    @Override
    public void saveAllItems(String itemsXml) {
        POSDataContainer items = new POSDataContainer();
        // Each Item element of the XML becomes an item; the whole set is saved with replace and
        // the menu key update both on.
        Vector list = Utility.getElementList("Item", itemsXml);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            items.add(new Item((String) list.get(i)));
        }
        saveAllItems(items, true, true);
    }

    /**
     * The list is the whole no-partial-quantity list (items and item types), stored as it is.
     */
    @Override
    public boolean saveNoPartialQuantityItems(POSDataContainer items, boolean replace) {
        try {
            // The replace flag is not passed to the data handler; only the list is.
            return localData.saveNoPartialQuantityItems(items);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public POSDataContainer getItemReferenceData() {
        // Keeps the active items of the cached list; the answer holds the cached objects
        // themselves.
        POSDataContainer result = new POSDataContainer();
        POSDataContainer items = getItemList();
        int size = items == null ? 0 : items.size();
        for (int i = 0; i < size; i++) {
            Item item = (Item) items.get(i);
            if (!item.inactive) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Active items whose code and/or description holds the text, in any case.
     */
    @Override
    public POSDataContainer getItemsBySearch(String text, boolean searchCodes, boolean searchNames) {
        POSDataContainer result = new POSDataContainer();
        POSDataContainer items = getItemList();
        // Example: "cola" with names on matches descriptions "Diet Cola" and "COLA ZERO"; empty
        // text matches every active item when either search is on.
        String find = text.toUpperCase();
        int size = items == null ? 0 : items.size();
        for (int i = 0; i < size; i++) {
            Item item = (Item) items.get(i);
            if (item.inactive) {
                continue;
            }
            if ((searchCodes && item.code.toUpperCase().contains(find))
                    || (searchNames && item.description != null && item.description.toUpperCase().contains(find))) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public POSDataContainer getPayoutItemList() {
        POSDataContainer result = new POSDataContainer();
        POSDataContainer items = getItemList();
        int size = items == null ? 0 : items.size();
        for (int i = 0; i < size; i++) {
            Item item = (Item) items.get(i);
            // Type PAYOUT in any case, active items only.
            if (!item.inactive && "PAYOUT".equalsIgnoreCase(item.type)) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public boolean itemTypeExists(String itemType) {
        // Inactive items count here, unlike the other queries on the cached list.
        POSDataContainer items = getItemList();
        int size = items == null ? 0 : items.size();
        for (int i = 0; i < size; i++) {
            if (itemType.equalsIgnoreCase(((Item) items.get(i)).type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Price-level prices for the customer (none: the plain level) at the time.
     */
    @Override
    public POSDataContainer getFilteredItems(String filter, long time, Customer customer, int priceLevel) {
        try {
            // Read from the data handler, not the cache; the tax handler writes the price-level
            // prices into the items it got.
            POSDataContainer items = localData.getFilteredItems(filter);
            if (items != null && taxHandler != null) {
                taxHandler.getPriceLevelPrices(items, time, customer, priceLevel);
            }
            return items;
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getFilteredItems(String filter, long time, Customer customer) {
        // Price level 0 in the four-argument form.
        return getFilteredItems(filter, time, customer, 0);
    }

    @Override
    public POSDataContainer getFilteredItemsByField(String filter, String field, boolean exact) {
        try {
            // exact picks the "exact" match mode, otherwise "anywhere"; the last argument is
            // always false here.
            return localData.getFilteredItemsByField(filter, field, exact ? "exact" : "anywhere", false);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public int getFilteredItemsCount(String filter, String field) {
        try {
            // Counts with the "anywhere" mode only.
            return localData.getFilteredItemsCount(filter, field, "anywhere");
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    /**
     * The master item ids of the item groups; the callers tell recipes from other groups by the
     * master item.
     */
    @Override
    public POSDataContainer getItemGroupMasterIds(boolean includeDetail) {
        POSDataContainer ids = new POSDataContainer();
        try {
            Hashtable groups = localData.getItemGroupsTable();
            if (groups != null) {
                // Only the group table's keys are kept, sorted in their natural order; on failure
                // the list is empty, not null.
                ids.addAll(groups.keySet());
                Collections.sort(ids);
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return ids;
    }

    @Override
    public String updateItemGroup(String groupId, POSDataContainer items) {
        try {
            // Answers OK, or after reporting it the exception's message, which may be null;
            // saveFollowOns answers the same way.
            localData.updateItemGroup(groupId, items);
            return "OK";
        } catch (Exception e) {
            raiseException(e);
            return e.getMessage();
        }
    }

    @Override
    public String saveFollowOns(FollowOn followOn) {
        try {
            localData.saveFollowOns(followOn);
            return "OK";
        } catch (Exception e) {
            raiseException(e);
            return e.getMessage();
        }
    }

    /**
     * Adds the vendors not yet stored and renames those that are.
     */
    @Override
    public void saveAllVendors(POSDataContainer vendors) {
        try {
            // Works on the data handler's connection directly, with two prepared statements reused
            // for every vendor.
            Connection connection = localData.getDatabaseConnection();
            PreparedStatement update = connection.prepareStatement("UPDATE Vendors SET VendorName = ? WHERE VendorCode = ?");
            PreparedStatement insert = connection.prepareStatement("INSERT INTO Vendors (VendorCode, VendorName) VALUES (?, ?)");
            try {
                int size = vendors.size();
                for (int i = 0; i < size; i++) {
                    Vendor vendor = (Vendor) vendors.get(i);
                    update.setString(1, vendor.name);
                    update.setString(2, vendor.code);
                    // Update first: a count of 0 means no row has the code, so the vendor is
                    // inserted. Example: a stored code gets the new name, and a new code is added.
                    if (update.executeUpdate() == 0) {
                        insert.setString(1, vendor.code);
                        insert.setString(2, vendor.name);
                        insert.executeUpdate();
                    }
                }
            } finally {
                // The statements are closed even when a vendor fails.
                update.close();
                insert.close();
            }
        } catch (Exception e) {
            raiseException(e);
        }
    }

    // ---------------------------------------------------------------- menu keys and choices

    @Override
    public synchronized POSDataContainer getMenuKeysList() {
        if (menuKeysList == null) {
            try {
                // Menu keys have no index, unlike items; a failed load leaves the cache null for
                // the next call.
                menuKeysList = localData.getAllMenuKeys();
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return menuKeysList;
    }

    @Override
    public synchronized void setMenuKeysList(POSDataContainer menuKeys) {
        menuKeysList = menuKeys;
    }

    /**
     * The item keys of the cached menu keys take the item's price and description.
     */
    @Override
    public synchronized void updateMenuKeyCacheForItem(Item item) {
        if (menuKeysList == null) {
            // Changes an already loaded cache only; with none loaded, the next load reads the
            // stored keys.
            return;
        }
        int size = menuKeysList.size();
        for (int i = 0; i < size; i++) {
            MenuKey key = (MenuKey) menuKeysList.get(i);
            // A menu key matches an item when its text equals the item code, ignoring case; every
            // matching key is updated.
            if (item.code.equalsIgnoreCase(key.text)) {
                key.price = item.price;
                key.detailedDescription = item.description;
            }
        }
    }

    @Override
    public void updateMenuKeyCacheForItemList(POSDataContainer items) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            updateMenuKeyCacheForItem((Item) items.get(i));
        }
    }

    @Override
    public boolean saveAllMenuKeys(String menuKeysXml) {
        POSDataContainer keys = new POSDataContainer();
        // Each Button element of the XML becomes a menu key.
        Vector list = Utility.getElementList("Button", menuKeysXml);
        int size = list.size();
        for (int i = 0; i < size; i++) {
            keys.add(new MenuKey((String) list.get(i)));
        }
        try {
            boolean saved = localData.saveAllMenuKeys(keys);
            // The cache is dropped after the save so the next get reads the stored keys back.
            setMenuKeysList(null);
            return saved;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    /**
     * Gives each item of the list that has a menu page (its category) and no key there yet a key
     * in the first free place of that page, as the items screen does when it creates keys.
     */
    @Override
    public void saveReorderMenuKeys(POSDataContainer items) {
        try {
            // Read fresh from the data; each key created below is added to it, so later items in
            // the same call see the places already taken.
            POSDataContainer keys = localData.getAllMenuKeys();
            int size = items.size();
            for (int i = 0; i < size; i++) {
                Item item = (Item) items.get(i);
                String page = item.itemCategory;
                // Items with no category, an empty one or "none" in any case get no key.
                if (page == null || page.isEmpty() || page.equalsIgnoreCase("none")) {
                    continue;
                }
                // The page named TOP has 3 rows, any other page 10; the occupancy grid is rows + 2
                // by 10 columns.
                int rows = page.equals("TOP") ? 3 : 10;
                boolean[][] cells = new boolean[rows + 2][10];
                boolean hasKey = false;
                int keyCount = keys.size();
                for (int k = 0; k < keyCount; k++) {
                    MenuKey key = (MenuKey) keys.get(k);
                    // Only active keys on this page outside any keyset count, both for the
                    // has-a-key check and for taken cells; page and keyset names are compared
                    // exactly.
                    if (!key.isActive || !key.page.equals(page) || !key.keysetName.isEmpty()) {
                        continue;
                    }
                    if (item.code.equalsIgnoreCase(key.text)) {
                        hasKey = true;
                    }
                    // Marks every cell a key covers from its row and column across its height and
                    // width, clipped to the grid. Example: a key at row 2, column 3, height 2,
                    // width 1 marks cells (2,3) and (3,3).
                    for (int r = key.row; r < key.row + key.height && r < cells.length; r++) {
                        for (int c = key.column; c < key.column + key.width && c < 10; c++) {
                            if (r >= 0 && c >= 0) {
                                cells[r][c] = true;
                            }
                        }
                    }
                }
                if (hasKey) {
                    continue;
                }
                MenuKey key = new MenuKey();
                key.page = page;
                key.text = item.code;
                key.name = item.description;
                key.imageName = "posBtn01";
                key.keysetName = "";
                key.textColor = new Color(0, 0, 0);
                key.buttonColor = new Color(0, 0, 0);
                key.type = "I";
                key.cr = true;
                key.lastChanged = new Timestamp(System.currentTimeMillis());
                // Two rows tall when getRemoveFoodService answers true, else one.
                key.height = getRemoveFoodService() ? 2 : 1;
                boolean placed = false;
                // Searches row by row from row 1 and column 1 and takes the first free place; the
                // key must fit within the page's rows, and its column plus width must stay at most
                // 8.
                for (int r = 1; r + key.height <= rows && !placed; r++) {
                    for (int c = 1; c + key.width <= 8 && !placed; c++) {
                        boolean free = true;
                        for (int h = 0; h < key.height; h++) {
                            free = free && !cells[r + h][c];
                        }
                        if (free) {
                            key.row = r;
                            key.column = c;
                            placed = true;
                        }
                    }
                }
                // An item with no free place gets no key; a placed key takes the id the data
                // handler gives it.
                if (placed) {
                    key.id = localData.saveNewMenuKey(key);
                    keys.add(key);
                }
            }
            // Drops the cache so the new keys are read back on the next get.
            setMenuKeysList(null);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    @Override
    public boolean isAutoCreateMenuButtons() {
        // Kept in the private shared preferences of the service context, not in the database;
        // false until set.
        return getPreferences().getBoolean("AutoKeyCreate", false);
    }

    @Override
    public void setAutoKeyCreate(boolean autoCreate) {
        // apply writes the change in the background and does not wait for it.
        getPreferences().edit().putBoolean("AutoKeyCreate", autoCreate).apply();
    }

    private SharedPreferences getPreferences() {
        return serviceContext.getSharedPreferences("zenverel", Context.MODE_PRIVATE);
    }

    @Override
    public synchronized POSDataContainer getChoicesList() {
        if (choicesList == null) {
            try {
                choicesList = localData.getChoiceGroups();
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return choicesList;
    }

    @Override
    public synchronized void setChoicesList(POSDataContainer choices) {
        choicesList = choices;
    }

    @Override
    public ChoiceGroup getChoiceGroup(String groupName) {
        // The first group whose name matches, ignoring case, or null.
        POSDataContainer choices = getChoicesList();
        int size = choices == null ? 0 : choices.size();
        for (int i = 0; i < size; i++) {
            ChoiceGroup group = (ChoiceGroup) choices.get(i);
            if (group.name.equalsIgnoreCase(groupName)) {
                return group;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- other lists of the store

    @Override
    public synchronized POSDataContainer getTillsList() {
        if (tillsList == null) {
            try {
                tillsList = localData.getTills();
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return tillsList;
    }

    @Override
    public POSDataContainer getTillsList(boolean includeInactive) {
        // The active-only form builds a new list of the cached Till objects; with includeInactive
        // the cached list itself is answered.
        POSDataContainer tills = getTillsList();
        if (includeInactive || tills == null) {
            return tills;
        }
        POSDataContainer active = new POSDataContainer();
        int size = tills.size();
        for (int i = 0; i < size; i++) {
            Till till = (Till) tills.get(i);
            if (till.active) {
                active.add(till);
            }
        }
        return active;
    }

    @Override
    public synchronized void setTillsList(POSDataContainer tills) {
        tillsList = tills;
    }

    @Override
    public void setTillInUse(String tillName, boolean inUse) {
        try {
            // The data is changed first; the cached till, when loaded, is set in place so both
            // agree without a reload.
            localData.setShiftIn(tillName, inUse);
            POSDataContainer tills = getTillsList();
            int size = tills == null ? 0 : tills.size();
            for (int i = 0; i < size; i++) {
                Till till = (Till) tills.get(i);
                // Every till with the name, ignoring case, is set.
                if (till.name.equalsIgnoreCase(tillName)) {
                    till.in = inUse;
                }
            }
        } catch (Exception e) {
            raiseException(e);
        }
    }

    @Override
    public synchronized POSDataContainer getTenderCodesList() {
        if (tenderCodesList == null) {
            loadTenderCodes();
        }
        // A copy without the tips tender: callers add the tips tender themselves.
        POSDataContainer tenderCodes = new POSDataContainer();
        String tipsCode = getTipsTenderCode();
        int size = tenderCodesList == null ? 0 : tenderCodesList.size();
        for (int i = 0; i < size; i++) {
            TenderCode tenderCode = (TenderCode) tenderCodesList.get(i);
            // Matching ignores case; a null or empty tips code filters nothing.
            if (tipsCode == null || tipsCode.isEmpty() || !tenderCode.code.equalsIgnoreCase(tipsCode)) {
                tenderCodes.add(tenderCode);
            }
        }
        return tenderCodes;
    }

    @Override
    public synchronized void setTenderCodesList(POSDataContainer tenderCodes) {
        tenderCodesList = tenderCodes;
    }

    @Override
    public synchronized boolean loadTenderCodes() {
        try {
            // Replaces the cache on every call, even when already loaded; when the read throws,
            // false is answered and the old cache stays.
            tenderCodesList = localData.getTenderCodes();
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public TenderCode getTenderCode(String code) {
        // Reads the cache field without this object's lock, and unlike getTenderCodesList it also
        // finds the tips tender.
        if (tenderCodesList == null) {
            loadTenderCodes();
        }
        POSDataContainer tenderCodes = tenderCodesList;
        int size = tenderCodes == null ? 0 : tenderCodes.size();
        for (int i = 0; i < size; i++) {
            TenderCode tenderCode = (TenderCode) tenderCodes.get(i);
            if (tenderCode.code.equalsIgnoreCase(code)) {
                return tenderCode;
            }
        }
        return null;
    }

    @Override
    public synchronized POSDataContainer getTablesList() {
        if (tablesList == null) {
            try {
                tablesList = localData.getTables();
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return tablesList;
    }

    @Override
    public synchronized void setTablesList(POSDataContainer tables) {
        tablesList = tables;
    }

    @Override
    public POSDataContainer getAllTables() {
        try {
            // Always reads the data handler and leaves the tables cache as it is.
            return localData.getTables();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public synchronized POSDataContainer getPriceLevelList() {
        if (priceLevelList == null) {
            try {
                // Price levels with their times, loaded once like the other lists.
                priceLevelList = localData.getPriceLevelTimes();
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return priceLevelList;
    }

    @Override
    public synchronized void setPriceLevelList(POSDataContainer priceLevels) {
        priceLevelList = priceLevels;
    }

    @Override
    public synchronized POSDataContainer getOperatorMessagesList() {
        if (operatorMessagesList == null) {
            try {
                operatorMessagesList = localData.getAllOperatorMessages();
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return operatorMessagesList;
    }

    @Override
    public synchronized void setOperatorMessagesList(POSDataContainer messages) {
        operatorMessagesList = messages;
    }

    @Override
    public synchronized POSDataContainer getQualifyingQtyTypes() {
        if (qualifyingQtyTypes == null) {
            try {
                qualifyingQtyTypes = localData.getAllQualifyingQtyTypes();
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return qualifyingQtyTypes;
    }

    @Override
    public synchronized void setQualifyingQtyTypes(POSDataContainer types) {
        qualifyingQtyTypes = types;
    }

    @Override
    public synchronized POSDataContainer getAlternateTaxesList() {
        if (alternateTaxesList == null) {
            try {
                alternateTaxesList = localData.getAlternateTaxes();
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return alternateTaxesList;
    }

    @Override
    public synchronized void setAlternateTaxesList(POSDataContainer taxes) {
        alternateTaxesList = taxes;
    }

    /**
     * The flex groups by master item id.
     */
    @Override
    public synchronized Hashtable getFlexGroups() {
        if (flexGroups == null) {
            try {
                setFlexGroups(localData.getAllFlexGroups());
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return flexGroups;
    }

    @Override
    public synchronized void setFlexGroups(POSDataContainer groups) {
        Hashtable table = new Hashtable();
        int size = groups == null ? 0 : groups.size();
        for (int i = 0; i < size; i++) {
            FlexGroup group = (FlexGroup) groups.get(i);
            // A later group with the same master id replaces an earlier one; a null list gives an
            // empty table, which still counts as loaded.
            table.put(group.masterItemId, group);
        }
        flexGroups = table;
    }

    /**
     * The flex group details by "master item id;detail item id", each a Vector of details.
     */
    @Override
    public synchronized Hashtable getFlexGroupDetail() {
        if (flexGroupDetail == null) {
            try {
                setFlexGroupDetail(localData.getAllFlexGroupDetail());
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return flexGroupDetail;
    }

    @Override
    public synchronized void setFlexGroupDetail(POSDataContainer detail) {
        Hashtable table = new Hashtable();
        int size = detail == null ? 0 : detail.size();
        for (int i = 0; i < size; i++) {
            FlexGroupDetail groupDetail = (FlexGroupDetail) detail.get(i);
            // Example: master 12 and detail 40 give the key "12;40"; every detail with that pair
            // joins the same Vector, in list order.
            String key = groupDetail.masterItemId + ";" + groupDetail.detailItemId;
            Vector details = (Vector) table.get(key);
            if (details == null) {
                details = new Vector();
                table.put(key, details);
            }
            details.add(groupDetail);
        }
        flexGroupDetail = table;
    }

    /**
     * The company as the receipts print it.
     */
    @Override
    public synchronized Company getCompany() {
        if (company == null) {
            try {
                // Only the name, two address lines, city, state, zip and phone are taken from the
                // receipt setup; a failed read leaves company null, so it is tried again.
                ReceiptPrintSetup setup = localData.getReceiptPrintSetup();
                Company loaded = new Company();
                loaded.name = setup.companyName;
                loaded.address1 = setup.companyAddress1;
                loaded.address2 = setup.companyAddress2;
                loaded.city = setup.companyCity;
                loaded.state = setup.companyState;
                loaded.zip = setup.companyZip;
                loaded.phone = setup.companyPhone;
                company = loaded;
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return company;
    }

    @Override
    public synchronized void setCompany(Company company) {
        this.company = company;
    }

    @Override
    public Hashtable getVatTable() {
        // Built fresh on each call, keyed by VAT code, with a later record of the same code
        // winning; empty on failure.
        Hashtable table = new Hashtable();
        try {
            POSDataContainer records = localData.getVatRecords();
            int size = records == null ? 0 : records.size();
            for (int i = 0; i < size; i++) {
                ValueAddedTax vat = (ValueAddedTax) records.get(i);
                table.put(vat.code, vat);
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return table;
    }

    /**
     * Objects of the named kind whose public fields answer every search field: =, !=, <, <=, >,
     * >= (as numbers when both sides are) and like (contains), ignoring case.
     */
    @Override
    public Vector getObjectList(SearchObject search) {
        Vector result = new Vector();
        Vector source = null;
        String name = search.name;
        // The kind is matched ignoring case; an unknown kind has no source and answers an empty
        // Vector.
        if (name.equalsIgnoreCase("Item")) {
            source = getItemList();
        } else if (name.equalsIgnoreCase("AdjustmentSession")) {
            source = getAdjustmentSessions();
        } else if (name.equalsIgnoreCase("ReceivingSession")) {
            source = getReceivingSessions();
        } else if (name.equalsIgnoreCase("PriceChangeSession")) {
            source = getPriceChangeSessions();
        } else if (name.equalsIgnoreCase("Customer")) {
            source = getCustomers();
        } else if (name.equalsIgnoreCase("User")) {
            source = getUserList();
        } else if (name.equalsIgnoreCase("Till")) {
            source = getTillsList();
        } else if (name.equalsIgnoreCase("TenderCode")) {
            // Tender codes come through getTenderCodesList, so a tips tender that is set is left
            // out.
            source = getTenderCodesList();
        }
        int size = source == null ? 0 : source.size();
        for (int i = 0; i < size; i++) {
            Object object = source.get(i);
            // Every object must pass every search field; with no search fields, every object of
            // the source is answered.
            if (matchesSearch(object, search.searchFields)) {
                result.add(object);
            }
        }
        return result;
    }

    private boolean matchesSearch(Object object, Vector searchFields) {
        int count = searchFields == null ? 0 : searchFields.size();
        for (int i = 0; i < count; i++) {
            SearchField searchField = (SearchField) searchFields.get(i);
            Field field = null;
            // Only public fields, inherited ones included, are seen; names match ignoring case,
            // and when two match the last one wins. A field that does not exist fails the object.
            Field[] fields = object.getClass().getFields();
            for (int f = 0; f < fields.length; f++) {
                if (fields[f].getName().equalsIgnoreCase(searchField.field)) {
                    field = fields[f];
                }
            }
            if (field == null) {
                return false;
            }
            String value;
            try {
                // The field's value as text; a null value becomes "null".
                value = String.valueOf(field.get(object));
            } catch (IllegalAccessException e) {
                return false;
            }
            String operator = searchField.operator.trim();
            if (operator.equalsIgnoreCase("like")) {
                // like is a contains test ignoring case. Example: description like "bur" matches
                // "Cheeseburger".
                if (!value.toUpperCase().contains(searchField.value.toUpperCase())) {
                    return false;
                }
                continue;
            }
            int compare;
            try {
                // When both sides parse, they compare as numbers, so "10" is above "9"; otherwise
                // they compare as text ignoring case, where "10" is below "9".
                compare = Double.compare(Double.parseDouble(value), Double.parseDouble(searchField.value));
            } catch (NumberFormatException e) {
                compare = value.compareToIgnoreCase(searchField.value);
            }
            boolean match;
            if (operator.equals("!=") || operator.equals("<>")) {
                match = compare != 0;
            } else if (operator.equals("<")) {
                match = compare < 0;
            } else if (operator.equals("<=")) {
                match = compare <= 0;
            } else if (operator.equals(">")) {
                match = compare > 0;
            } else if (operator.equals(">=")) {
                match = compare >= 0;
            } else {
                // Any other operator, "=" among them, tests equality.
                match = compare == 0;
            }
            if (!match) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- users, sessions and security

    @Override
    public synchronized POSDataContainer getUserList() {
        if (userList == null) {
            try {
                userList = localData.getAllUsers();
            } catch (Exception e) {
                raiseException(e);
            }
        }
        return userList;
    }

    @Override
    public synchronized void setUserList(POSDataContainer users) {
        userList = users;
    }

    @Override
    public User getUser(String userId) {
        POSDataContainer users = getUserList();
        int size = users == null ? 0 : users.size();
        for (int i = 0; i < size; i++) {
            User user = (User) users.get(i);
            // User ids match ignoring case; the first match wins.
            if (user.id.equalsIgnoreCase(userId)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The user whose employee id (the time clock's reference) this is.
     */
    @Override
    public User getUserFromReference(String reference) {
        POSDataContainer users = getUserList();
        int size = users == null ? 0 : users.size();
        for (int i = 0; i < size; i++) {
            User user = (User) users.get(i);
            // Users with no employee id never match, so an empty reference finds no one.
            if (user.employeeId != null && !user.employeeId.isEmpty() && user.employeeId.equalsIgnoreCase(reference)) {
                return user;
            }
        }
        return null;
    }

    /**
     * The user whose passcode this is. It never answers null: a user whose id is "SERVER LOADING
     * DATA" while logins are blocked, or "USER NOT VALID" when no user has the passcode.
     */
    @Override
    public User userLogin(String passcode) {
        if (blockLogin) {
            return new User("SERVER LOADING DATA", "", "", 0L, "");
        }
        // The match is User.equals between each user and one built with only the passcode set, so
        // which fields decide is up to that class.
        User attempt = new User("", passcode, "", 0L, "");
        POSDataContainer users = getUserList();
        int size = users == null ? 0 : users.size();
        for (int i = 0; i < size; i++) {
            User user = (User) users.get(i);
            if (attempt.equals(user)) {
                return user;
            }
        }
        return new User("USER NOT VALID", "", "", 0L, "");
    }

    /**
     * Logs the user in at the station. Without the security module the passcode is the user's
     * password; with it, the security module checks the secure passcode and opens a session whose
     * token the user carries (as text) in token. A refused login answers a user whose id tells why,
     * as userLogin does, or the security module's message.
     */
    @Override
    public User login(String userId, String password, String station, String deviceId) {
        if (blockLogin) {
            return new User("SERVER LOADING DATA", "", "", 0L, "");
        }
        User user = getUser(userId);
        if (user == null) {
            return new User("USER NOT VALID", "", "", 0L, "");
        }
        if (userSessionHandler == null) {
            // Without the session handler, the password is checked as userLogin checks a passcode,
            // through User.equals.
            if (!user.equals(new User("", password, "", 0L, ""))) {
                return new User("USER NOT VALID", "", "", 0L, "");
            }
        } else {
            // The handler answers bytes; they become the token only when getUserSession then finds
            // a session for the user and that session accepts them.
            byte[] reply = userSessionHandler.createUserSession(user, password);
            UserSession session = getUserSession(user.id);
            if (reply == null || session == null || !session.authenticateToken(reply)) {
                // Otherwise the bytes, read as text, come back as the user id when they begin
                // "SESSION " or "USER "; anything else becomes USER NOT VALID.
                String reason = reply == null ? "" : new String(reply);
                if (!reason.startsWith("SESSION ") && !reason.startsWith("USER ")) {
                    reason = "USER NOT VALID";
                }
                return new User(reason, "", "", 0L, "");
            }
            // The session stores the bytes of the Base64 text, and the same text goes on the user
            // as token.
            String token = Base64.encodeToString(reply, Base64.NO_WRAP);
            session.setToken(token.getBytes());
            user.token = token;
        }
        // Only successful logins reach the audit trail, with station and device id joined by a
        // space.
        logAuditTrail(user.id, "Login", station + " " + deviceId);
        return user;
    }

    @Override
    public void logout(String userId, String station) {
        // The session is dropped and the token cleared only for a known user; the logout is
        // audited even for an unknown id.
        User user = getUser(userId);
        if (user != null) {
            userSessions.remove(user.id);
            user.token = "";
        }
        logAuditTrail(userId, "Logout", station);
    }

    /**
     * The sessions are kept by user id.
     */
    @Override
    public void addUserSession(UserSession session) {
        // A second session for the same user id replaces the first.
        userSessions.put(session.userId, session);
    }

    @Override
    public UserSession getUserSession(String userId) {
        // A Hashtable rejects null keys, hence the early null answer.
        if (userId == null) {
            return null;
        }
        return (UserSession) userSessions.get(userId);
    }

    /**
     * Keeps the session of the user id, or of the session token, active.
     */
    @Override
    public void updateUserSessionLastActive(String sessionId) {
        if (sessionId == null) {
            return;
        }
        // Tried first as a user id; failing that, each session is asked whether the text's bytes
        // are its token. Example: passing the token text login gave finds the session login
        // stored.
        UserSession session = getUserSession(sessionId);
        if (session == null) {
            Enumeration sessions = userSessions.elements();
            while (sessions.hasMoreElements()) {
                UserSession s = (UserSession) sessions.nextElement();
                if (s.authenticateToken(sessionId.getBytes())) {
                    session = s;
                }
            }
        }
        if (session != null) {
            session.updateActive();
        }
    }

    /**
     * Without the security module every session is valid.
     */
    @Override
    public boolean userSessionIsValid(User user, String sessionId) {
        if (userSessionHandler == null) {
            return true;
        }
        // With the handler, a null session id is never valid.
        return sessionId != null && userSessionHandler.sessionIsValid(user, sessionId);
    }

    /**
     * Gives the user a new secure passcode, checked against the old one by the security module;
     * answers "OK" or the reason it was refused.
     */
    @Override
    public String createSecurePasscode(User user, User authorizer, String oldPasscode, String newPasscode) {
        if (userSessionHandler == null) {
            // Answers "Failed" without the session handler.
            return "Failed";
        }
        return userSessionHandler.createNewPasscodes(user, authorizer, oldPasscode, newPasscode);
    }

    @Override
    public boolean isBlockLogin() {
        return blockLogin;
    }

    @Override
    public void setBlockLogin(boolean block) {
        // While set, both login methods answer a user with the id SERVER LOADING DATA.
        blockLogin = block;
    }

    /**
     * The user's sales in the period (at the till when one is given), one Invoice element each.
     */
    @Override
    public String netUserDetailRequest(Timestamp start, Timestamp end, String user, String till) {
        // Two decimals with a leading minus. Example: 12.5 becomes "12.50" and -3 becomes "-3.00".
        DecimalFormat format = new DecimalFormat("####0.00;-####0.00");
        StringBuilder sb = new StringBuilder();
        POSDataContainer orders = getTransactionDetailData(start, end);
        int size = orders == null ? 0 : orders.size();
        for (int i = 0; i < size; i++) {
            Order order = (Order) orders.get(i);
            // The user is matched ignoring case; a null or empty till takes every till, else the
            // order's shift must match it.
            if (!user.equalsIgnoreCase(order.user) || (till != null && !till.isEmpty() && !till.equalsIgnoreCase(order.shift))) {
                continue;
            }
            // Each element's lines end with CR LF; with no matching orders the answer is empty
            // text.
            sb.append("<Invoice>\r\n");
            sb.append("<TransactionNumber>" + order.orderNumber + "</TransactionNumber>\r\n");
            sb.append("<InvoiceNumber>" + order.receiptNumber + "</InvoiceNumber>\r\n");
            sb.append("<Till>" + order.shift + "</Till>\r\n");
            sb.append("<Total>" + format.format(order.total) + "</Total>\r\n");
            sb.append("</Invoice>\r\n");
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- data calls under other names

    @Override
    public void addAuthorizedDevice(String deviceId) {
        try {
            // Errors are reported only through raiseException; the caller gets no result.
            localData.updateAuthorizedDevice(deviceId);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    @Override
    public boolean isAuthorizedDevice(String deviceId) {
        try {
            Hashtable devices = localData.getAuthorizedDevices();
            // True only when the data handler's table has the device id as a key; a null id
            // answers false.
            return devices != null && deviceId != null && devices.containsKey(deviceId);
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean compactRepairDatabase() {
        try {
            // Answers true once checkDatabase returns without throwing.
            localData.checkDatabase();
            return true;
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public boolean createBackupFile() {
        return localData.backupDatabase();
    }

    /**
     * The names of the files in the backup folder.
     */
    @Override
    public POSDataContainer getBackupFileNames() {
        POSDataContainer names = new POSDataContainer();
        String path = localData.getBackupPath();
        // A null path, or a folder that cannot be listed, gives an empty list.
        String[] files = path == null ? null : new File(path).list();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                names.add(files[i]);
            }
        }
        return names;
    }

    @Override
    public boolean restoreBackupFile(String fileName) {
        // The file name is resolved inside the backup folder before the restore.
        return localData.restoreDatabase(new File(localData.getBackupPath(), fileName).getPath());
    }

    /**
     * The cloud's locations when the store is linked to the cloud, else the regional servers.
     */
    @Override
    public POSDataContainer getAllLocations() {
        try {
            if (cloudDataHandler != null) {
                return cloudDataHandler.getAllLocations();
            }
            // Without the cloud handler, the same server locations that getRegionalServers
            // answers.
            return localData.getServerLocations();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getRegionalServers() {
        try {
            return localData.getServerLocations();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public String getDatabaseDriverName() {
        return localData.getDriverName();
    }

    @Override
    public POSDataContainer getInvoicedItemDetailData(Timestamp start, Timestamp end) {
        return localData.doItemSalesDetailData(start, end);
    }

    @Override
    public Hashtable getSalesReportData(Timestamp start, Timestamp end) {
        return localData.doSalesReport(start, end);
    }

    @Override
    public Hashtable getTenderReportData(Timestamp start, Timestamp end) {
        return localData.doTenderReport(start, end);
    }

    @Override
    public POSDataContainer getTransactionDetailData(Timestamp start, Timestamp end) {
        return localData.doTransactionDetailData(start, end);
    }

    @Override
    public POSDataContainer getXReportData() {
        return localData.doXReport();
    }

    /**
     * Whole days since the oldest open sale was started; 0 with none open.
     */
    @Override
    public int getOldestOpenSaleDays() {
        try {
            Timestamp oldest = localData.getOldestOpenSaleDate();
            if (oldest != null) {
                // Example: a sale started 50 hours ago gives 2 days, since the division truncates.
                return (int) ((System.currentTimeMillis() - oldest.getTime()) / (24L * 60 * 60 * 1000));
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return 0;
    }

    @Override
    public String getPOSStationName(String stationId) {
        try {
            return localData.getPOSStation(stationId);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * The ids of the POS stations.
     */
    @Override
    public POSDataContainer getPOSStations() {
        POSDataContainer ids = new POSDataContainer();
        try {
            Hashtable stations = localData.getPOSStations();
            if (stations != null) {
                // Only the keys of the stations table are answered, unsorted; empty on failure.
                ids.addAll(stations.keySet());
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return ids;
    }

    @Override
    public void removePOSStation(String stationId) {
        try {
            localData.deletePOSStation(stationId);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    @Override
    public POSDataContainer getTaxAuthoritiesList() {
        try {
            return localData.getTaxAuthorities();
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getTaxCodeTaxAuthorities(String taxCode) {
        try {
            return localData.getTaxAuthorities(taxCode);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public EConduitTerminal getEConduitTerminalById(String terminalId) {
        try {
            POSDataContainer terminals = localData.getEConduitTerminalById(terminalId);
            // The first terminal the data handler lists for the id, or null when none; the name
            // lookup works the same way.
            if (terminals != null && !terminals.isEmpty()) {
                return (EConduitTerminal) terminals.get(0);
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public EConduitTerminal getEConduitTerminalByName(String terminalName) {
        try {
            POSDataContainer terminals = localData.getEConduitTerminalByName(terminalName);
            if (terminals != null && !terminals.isEmpty()) {
                return (EConduitTerminal) terminals.get(0);
            }
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public String getZOutSummaryData(TransactionReportOptions options) {
        try {
            DataSummary summary = localData.getZOutSummaryData(options);
            // Empty text when the data handler has no summary or the call throws.
            return summary == null ? "" : summary.toXml();
        } catch (Exception e) {
            raiseException(e);
        }
        return "";
    }

    @Override
    public void updateSequenceSentToAccounting(String till, int sequence, boolean sent) {
        try {
            localData.updateSequenceSentToAccounting(till, sequence, sent);
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * The data handler keeps the blocked mark as text: "1" (or "true", "Y") when blocked.
     */
    @Override
    public boolean checkSerialNumberBlocked() {
        try {
            String blocked = localData.checkSerialNumberBlocked();
            // Surrounding spaces are ignored, so " Y " counts; "0", empty text and null do not.
            return blocked != null && (blocked.trim().equals("1") || blocked.trim().equalsIgnoreCase("true") || blocked.trim().equalsIgnoreCase("Y"));
        } catch (Exception e) {
            raiseException(e);
        }
        return false;
    }

    @Override
    public void updateSerialNumberBlocked(boolean blocked) {
        try {
            // Stored as "1" or "0", both of which checkSerialNumberBlocked reads back as meant.
            localData.updateSerialNumberBlocked(blocked ? "1" : "0");
        } catch (Exception e) {
            raiseException(e);
        }
    }

    /**
     * Marks every table for the next sync; a full sync, asked for by the host, also starts it now.
     */
    @Override
    public void forceHostSync(boolean fullSync) {
        // The mark is set at once on the caller's thread; the sync itself runs on a new thread so
        // the caller does not wait for it.
        localData.forceHostSync();
        if (fullSync && cloudDataHandler != null) {
            // The handler in the field at this moment is the one synced, even if the field changes
            // later.
            final CloudDataBase handler = cloudDataHandler;
            new Thread(new Runnable() {
                public void run() {
                    handler.syncData();
                }
            }).start();
        }
    }

    /**
     * The table was synced: it no longer waits for the next sync.
     */
    @Override
    public void updateHostSyncStatus(String tableName) {
        localData.updateHostSyncStatus(tableName, false);
    }

    @Override
    public POSDataContainer getAdjustmentSessionById(String sessionId) {
        try {
            // The id text is trimmed and parsed; text that is not a number is reported and answers
            // null.
            return localData.getAdjustmentSessionById(Integer.parseInt(sessionId.trim()));
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    @Override
    public POSDataContainer getAdjustmentSessions() {
        // The no-argument forms ask for open and closed sessions; adjustment and receiving also
        // set the third flag, while price changes leave it false.
        return getSessions("Adjustment", true, true, true);
    }

    @Override
    public POSDataContainer getAdjustmentSessions(boolean open, boolean closed) {
        return getSessions("Adjustment", open, closed, false);
    }

    @Override
    public POSDataContainer getPriceChangeSessions() {
        return getSessions("PriceChange", true, true, false);
    }

    @Override
    public POSDataContainer getPriceChangeSessions(boolean open) {
        // With open true only open price change sessions are asked for, with false only closed
        // ones.
        return getSessions("PriceChange", open, !open, false);
    }

    @Override
    public POSDataContainer getReceivingSessions() {
        return getSessions("Receiving", true, true, true);
    }

    @Override
    public POSDataContainer getReceivingSessionById(String sessionId) {
        try {
            return localData.getReceivingSessionById(Integer.parseInt(sessionId.trim()));
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }

    /**
     * Picks the data call by kind; any kind but Adjustment and PriceChange reads receiving
     * sessions, and the price change read takes no third flag.
     */
    private POSDataContainer getSessions(String kind, boolean open, boolean closed, boolean other) {
        try {
            if (kind.equals("Adjustment")) {
                return localData.getAdjustmentSessions(open, closed, other);
            }
            if (kind.equals("PriceChange")) {
                return localData.getPriceChangeSessions(open, closed);
            }
            return localData.getReceivingSessions(open, closed, other);
        } catch (Exception e) {
            raiseException(e);
        }
        return null;
    }
}
