/*
 * Takes orders from the core and sends them to kitchen monitors and remote or label printers, each
 * on its own background thread. initialize reads the settings and loads the display list and
 * course names, so it must run before any order arrives. createDisplayOrder may first merge plain
 * repeated lines. A ProcessDisplayOrder thread then splits the lines by ticket, routes each line
 * to displays by item type, till, user group and label rules, and hands one DisplayOrder to a
 * RemotePrinter per display. fireOrder starts a ProcessFireOrder thread that sends a FIRE item to
 * every display whose types include FIRE. Both threads share the settings flags, the
 * remoteDisplays list and the remotePrinters cache.
 */
package Outputs;

import MilaRa.RemoteDisplayBase;
import MilaRa.ServerCore;

import AlleLix.RemoteDisplaySocketConnector;

import QuasaLix.CompanySetupInfo;
import QuasaLix.DisplayItem;
import QuasaLix.DisplayOrder;
import QuasaLix.DisplayPrinter;
import QuasaLix.DisplayRecipeItem;
import QuasaLix.Item;
import QuasaLix.ItemChoice;
import QuasaLix.ItemGroup;
import QuasaLix.LineItem;
import QuasaLix.Order;
import QuasaLix.POSDataContainer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class RemoteDisplayHandler implements RemoteDisplayBase{

    /**
     * Set only in initialize; every other method dereferences it, so calling anything before
     * initialize throws a NullPointerException.
     */
    ServerCore core = null;

    /**
     * Only output() reads this flag; the logging done through core.logText in the threads ignores
     * it.
     */
    boolean silentMode = false;
    boolean remoteMode = false;
    /**
     * Read from the "Summarize" setting. When false, createDisplayOrder passes the order through
     * unchanged and both summarizing methods return their input vector as it is.
     */
    boolean summarizeItems = false;
    /**
     * When true, display lines show altDescription, and fall back to itemDescription when that
     * text is empty or reads "null" in any case. The fire thread always uses itemDescription.
     */
    boolean printAltDescription = true;
    /**
     * Stays null unless the "Log" setting equals "True" in any case. When it is set, each
     * DisplayOrder is logged as XML once for every printer it is sent to.
     */
    RemoteDisplayLogger logger = null;

    /**
     * The DisplayPrinter configurations from the core. loadRemoteDisplays gives label printers
     * that have no item types a catch-all type before any order is routed.
     */
    POSDataContainer remoteDisplays = null;
    /**
     * Caches one RemotePrinter per display name. Both kinds of thread create entries on first use
     * and reuse them for later orders, so a printer's delay and flags carry over between orders.
     */
    Hashtable remotePrinters = null;

    /**
     * Passed to every printOrder call. The default of 30 is also used when the PurgeMinutes
     * setting does not parse as an integer.
     */
    int purgeMinutes = 30;
    /**
     * True when any configured display is a monitor. ProcessDisplayOrder then builds one ticket
     * per voided ticket and one for the new lines, instead of a single pass.
     */
    boolean hasDisplayDevices = false;
    /**
     * Set by loadRemoteDisplays and never reset. While true, lines hidden from remote displays
     * still reach the routing step.
     */
    boolean hasLabelPrinters = false;
    /**
     * Filled from the core by loadCourseNames and read only there to set usingCustomCourseNames.
     */
    Hashtable courseNamesHashtable = null;
    /**
     * Only ever set to true. A later reload with an empty table leaves it on. Every RemotePrinter
     * gets this value before it prints.
     */
    boolean usingCustomCourseNames = false;
    /**
     * When true, a fire ticket also lists the order's lines after the FIRE item.
     */
    boolean sendFiredLineItems = false;

    /**
     * These three flags start false and are switched on only from the company setup. A label
     * printer is skipped for an order whose kind (carry-out, delivery or dine-in) has its flag
     * off.
     */
    boolean printCarryOutLabels = false;
    boolean printDeliveryLabels = false;
    boolean printDineInLabels = false;

    /**
     * Parses each optional setting, registers this handler with the core, then loads the displays,
     * course names and label flags. A missing or empty setting keeps the field's default.
     */
    public void initialize(ServerCore sCoreIn, Hashtable integrationParams){
        this.core = sCoreIn;

        // Load settings:
        String strPurge = (String)integrationParams.get("PurgeMinutes");
        if (strPurge != null && !strPurge.isEmpty()){
            try{
                // A value that is not an integer, such as "abc", makes parseInt throw, and
                // purgeMinutes falls back to 30.
                purgeMinutes = Integer.parseInt(strPurge);
            }catch (Exception pe){
                purgeMinutes = 30;
            }
        }
        
        strPurge = (String)integrationParams.get("Summarize");
        if (strPurge != null && !strPurge.isEmpty()){
            try{
                // Boolean.parseBoolean does not throw. It returns true only for "true" in any
                // case, so a value like "yes" or "1" gives false.
                summarizeItems = Boolean.parseBoolean(strPurge);
            }catch (Exception pe){
                summarizeItems = false;
            }
        }
        
        strPurge = (String)integrationParams.get("PrintAltDescription");
        // Any non-empty value other than "true" turns alternate descriptions off. For example
        // "True " with a trailing space yields false.
        if (strPurge != null && !strPurge.isEmpty()){
            try{
                printAltDescription = Boolean.parseBoolean(strPurge);
            }catch (Exception pe){
                printAltDescription = true;
            }
        }
        
        strPurge = (String)integrationParams.get("SendFiredLineItems");
        if (strPurge != null && !strPurge.isEmpty()){
            try{
                sendFiredLineItems = Boolean.parseBoolean(strPurge);
            }catch (Exception pe){
                sendFiredLineItems = false;
            }
        }

        // Register this handler with the core system:
        core.setRemoteDisplayHandler(this);
        core.input("\nRemoteDisplayHandler started...\n");

        // Logging is enabled only for an exact case-insensitive "True". Unlike the other boolean
        // settings, this one is not parsed with parseBoolean.
        String logData = (String)integrationParams.get("Log");
        if (logData != null && logData.equalsIgnoreCase("True"))
             logger = new RemoteDisplayLogger(core);

        // The display list must be loaded before an order arrives, because both threads read
        // remoteDisplays, hasDisplayDevices and hasLabelPrinters without reloading them.
        loadRemoteDisplays();

        loadCourseNames();

        // A null company setup leaves all three label flags false. The label checks in
        // ProcessDisplayOrder then skip label printers for every order, because each order is
        // carry-out, delivery or neither.
        CompanySetupInfo companyInfo = core.getCompanySetup();

        if (companyInfo != null){
            if (companyInfo.deliveryLabels)
                this.printDeliveryLabels = true;
            if (companyInfo.carryOutLabels)
                this.printCarryOutLabels = true;
            if (companyInfo.dineInLabels)
                this.printDineInLabels = true;
        }
    }

    /**
     * Text goes to the core's input only while silentMode is off.
     */
    public void output(String txt){
        if (silentMode == false){
            core.input(txt);
        }
    }

    @Override
    public int getType(){
        return REMOTE_DISPLAY;
    }

    @Override
    public boolean isIntegratedRemoteDisplay(){
        return true;
    }

    public void setSilent(boolean silent){
        silentMode = silent;
    }

    public void setRemote(boolean remote){
        remoteMode = remote;
    }

    /**
     * Expects the core to return a non-null table; a null would throw on isEmpty. One entry is
     * enough to switch custom course names on.
     */
    public void loadCourseNames(){
        courseNamesHashtable = core.getCourseNamesHashtable();

        if (courseNamesHashtable.isEmpty() == false)
            usingCustomCourseNames = true;
    }

    /**
     * Scans the display list twice. The first pass stops at the first monitor. The second pass
     * sets hasLabelPrinters and gives each label printer without item types the list ["All"] plus
     * printLabelsForAllTypes, so routing treats it as accepting every item type. Neither flag is
     * cleared when the method runs again.
     */
    public void loadRemoteDisplays(){
        remoteDisplays = core.getRemoteDisplays();
        remotePrinters = new Hashtable();

        int sz = remoteDisplays != null?remoteDisplays.size():0;
        for (int i = 0; i < sz; i++){
            DisplayPrinter display = (DisplayPrinter)remoteDisplays.get(i);
            if (display.isMonitor){
                hasDisplayDevices = true;
                break;
            }
        }

        for (int i = 0; i < sz; i++){
            DisplayPrinter printer = (DisplayPrinter)remoteDisplays.get(i);
            if (printer.isLabelPrinter){
                hasLabelPrinters = true;
                
                // Both a null list and an empty list count as having no types. For example, a
                // label printer configured with [] ends up with ["All"].
                if (printer.itemTypes == null || (printer.itemTypes != null && printer.itemTypes.isEmpty())){
                    printer.itemTypes = new ArrayList();
                    printer.itemTypes.add("All");
                    printer.printLabelsForAllTypes = true;
                }
                
                // Writes back the same DisplayPrinter object that was changed in place above.
                remoteDisplays.set(i, printer);
            }
        }
    }

    public void createDisplayOrder(Order order){
        // Orders that are neither marked for remote display nor asked to reprint are ignored.
        // Nothing is queued for them.
        if (order.displayOnRemote == false && order.reprintRemoteTicket == false) return;
        
        // Summarizing works on a new Order rebuilt from XML. The display thread then receives
        // either that order or the caller's own order.
        Order summarizedOrder = summarizeItems?summarizeOrderLineItems(order):order;

        // start() returns at once. Routing and printing run on the new thread, and the caller does
        // not wait for them.
        ProcessDisplayOrder handler = new ProcessDisplayOrder(summarizedOrder);
        handler.start();
    }
    
    /**
     * An order already marked fired is ignored. Otherwise the fire ticket is built and sent on a
     * new ProcessFireOrder thread.
     */
    @Override
    public void fireOrder(Order order){
        if (order.orderFired == true) return;

        ProcessFireOrder handler = new ProcessFireOrder(order);
        handler.start();
    }
    
    /**
     * Returns null for null input. When the core has a VAT-included or VAT2 tax calculator, the
     * VAT variant is used, which also recomputes vatGross on merged lines.
     */
    private Order summarizeOrderLineItems(Order order){
        if (order == null)
            return order;

        // The summarized lines replace lineItems on this rebuilt order.
        Order sumOrder = new Order(order.toXml(), true);
        if (core.hasWithVatIncludedTaxCalculator() || core.hasWithVat2TaxCalculator()){
            Vector lineItems = getSummarizedLineItemsVat(sumOrder.lineItems);
            sumOrder.lineItems = lineItems;
            return sumOrder;
        }
        
        Vector lineItems = getSummarizedLineItems(sumOrder.lineItems);
        sumOrder.lineItems = lineItems;
        return sumOrder;
    }
    
    /**
     * Lines with displayOnRemote false are dropped from the result. A plain line (not voided, no
     * choice group, no choices) is keyed by itemId so later plain lines with the same itemId and
     * ticket number merge into it. Any other line is kept apart under "id-itemId". The result is
     * sorted by line id, and a merged line keeps the id of the first line.
     */
    private Vector getSummarizedLineItems(Vector lineItems){
        
        // With summarizing off, nothing is filtered either, so lines with displayOnRemote false
        // are kept.
        if (summarizeItems == false)
            return lineItems;
        
        Hashtable sumItems = new Hashtable();
        int itemCount = lineItems.size();
        
        for (int i = 0; i < itemCount; i++){
            // Each line is rebuilt from its XML. Merged quantities and totals therefore change
            // these new LineItem objects, not the objects in the input vector.
            LineItem item = new LineItem(((LineItem)lineItems.get(i)).toXml());
            
            if (item.displayOnRemote == false)
                continue;
            
            // Only the plain itemId key is looked up here. A line stored under "id-itemId" never
            // becomes a merge target.
            LineItem sumItem = (LineItem)sumItems.get(item.itemId);
            
            if (sumItem == null){
                if (item.status.contains("V") == false && (item.choiceGroup == null || item.choiceGroup.length() == 0) && (item.choices == null || item.choices.size() == 0)){
                    sumItems.put(item.itemId, item);
                } else {
                    sumItems.put(item.id + "-" + item.itemId, item);
                }
            } else {
                if (((item.status.contains("V") == false && (item.choiceGroup == null || item.choiceGroup.length() == 0) && (item.choices == null || item.choices.size() == 0)))){
                    // Merging needs a different line id, the same itemId, ignoring case, and the
                    // same ticket number. A line whose id equals the stored line's id is kept as
                    // its own entry.
                    if (!((item.id > sumItem.id || item.id < sumItem.id) && item.itemId.equalsIgnoreCase(sumItem.itemId) && item.ticketNumber == sumItem.ticketNumber)){
                        // A plain line on a different ticket is kept under "id-itemId". The entry
                        // under the bare itemId is still the first line, so a later line on the
                        // first line's ticket still merges into it.
                        sumItems.put(item.id + "-" + item.itemId, item);
                    } else {
                        sumItem.quantity += item.quantity;
                        sumItem.vatTax1 += item.vatTax1;
                        sumItem.vatTax2 += item.vatTax2;
                        // The total is rebuilt from the price rounded to cents times the summed
                        // quantity, and the lines' old totals are dropped. For example, price
                        // 2.499 rounds to 2.5, and quantity 3 gives a total of 7.5.
                        sumItem.total = (Math.round((sumItem.price * 100.0)) / 100.0) * sumItem.quantity;
                        sumItems.put(sumItem.itemId, sumItem);
                    }
                } else {                
                    sumItems.put(item.id + "-" + item.itemId, item);
                }
            }
        }

        // A Hashtable's values come back in no fixed order, so sorting by line id puts the lines
        // back in entry order.
        Vector result = new Vector(sumItems.values());
        Collections.sort(result, new LineItemIdSort());

        return result;
    }

    /**
     * Same merging as getSummarizedLineItems, except that a merge also sets vatGross to the
     * rounded price times the summed quantity, the same value as total.
     */
    private Vector getSummarizedLineItemsVat(Vector lineItems){

        if (summarizeItems == false)
            return lineItems;

        Hashtable sumItems = new Hashtable();
        int itemCount = lineItems.size();

        for (int i = 0; i < itemCount; i++){
            LineItem item = new LineItem(((LineItem)lineItems.get(i)).toXml());

            if (item.displayOnRemote == false)
                continue;

            LineItem sumItem = (LineItem)sumItems.get(item.itemId);

            if (sumItem == null){
                if (item.status.contains("V") == false && (item.choiceGroup == null || item.choiceGroup.length() == 0) && (item.choices == null || item.choices.size() == 0)){
                    sumItems.put(item.itemId, item);
                } else {
                    sumItems.put(item.id + "-" + item.itemId, item);
                }
            } else {
                if ((item.status.contains("V") == false && (item.choiceGroup == null || item.choiceGroup.length() == 0) && (item.choices == null || item.choices.size() == 0))){
                    if (!((item.id > sumItem.id || item.id < sumItem.id) && item.itemId.equalsIgnoreCase(sumItem.itemId) && item.ticketNumber == sumItem.ticketNumber)){
                        sumItems.put(item.id + "-" + item.itemId, item);
                    } else {
                        sumItem.quantity += item.quantity;
                        sumItem.vatTax1 += item.vatTax1;
                        sumItem.vatTax2 += item.vatTax2;
                        sumItem.total = (Math.round((sumItem.price * 100.0)) / 100.0) * sumItem.quantity;
                        // vatGross ends equal to total. The two vatTax sums above are added as
                        // they are, without rounding.
                        sumItem.vatGross = (Math.round((sumItem.price * 100.0)) / 100.0) * sumItem.quantity;
                        sumItems.put(sumItem.itemId, sumItem);
                    }
                } else {
                    sumItems.put(item.id + "-" + item.itemId, item);
                }
            }
        }

        Vector result = new Vector(sumItems.values());
        Collections.sort(result, new LineItemIdSort());

        return result;
    }

    /**
     * Returns one more than the highest ticketNumber among the non-null lines. A null or empty
     * vector gives 0. For example, tickets 0, 2 and 1 give 3.
     */
    public int getTicketNumber(Vector items){
        int itemsCount = items != null?items.size():0;
        int ticketNum = -1;

        for(int i = 0; i < itemsCount; i++){
            LineItem item = (LineItem)items.get(i);

            if (item != null && item.ticketNumber > ticketNum)
                ticketNum = item.ticketNumber;
        }

        return ++ticketNum;
    }

    /**
     * Returns the latest created time among lines with a non-null status on ticketNum or on ticket
     * 0. With no such line it returns the epoch. For example, for ticket 3, lines on tickets 0 and
     * 3 count and lines on ticket 2 do not.
     */
    public Timestamp getTicketCreatedTime(Vector items, int ticketNum){

        Timestamp time = new Timestamp(0);
        int itemsCount = items != null?items.size():0;

        for(int i = 0; i < itemsCount; i++){
            LineItem item = (LineItem)items.get(i);

            if (item != null && item.status != null && (item.ticketNumber == 0 || item.ticketNumber == ticketNum)){
                if (item.created > time.getTime())
                    time = new Timestamp(item.created);
            }
        }

        return time;
    }
    
    public void setConnector(RemoteDisplaySocketConnector connector){
        // Not used for integrated print link
    }

    /**
     * Builds and sends the display tickets for one order. Each ticket key becomes its own
     * DisplayOrder, and each display gets only the lines routed to it. Any exception ends the run
     * and is passed to the core.
     */
    class ProcessDisplayOrder extends Thread{
        Order order;
        
        public ProcessDisplayOrder(Order orderIn){
            order = orderIn;
        }

        public void run(){
            try{

                int orderEntries = order.lineItems.size();
                Hashtable tickets = new Hashtable();

                // With monitors, a voided line on a ticket above 0 adds that ticket so the void
                // reaches it. A non-voided line on ticket 0 adds ticket 0 for the new lines.
                // Non-voided lines already on a ticket add nothing.
                if (hasDisplayDevices == true){
                    for (int i = 0; i < orderEntries ;i++){
                        LineItem entry = (LineItem)order.lineItems.get(i);
                        if (entry.status.contains("V") && entry.ticketNumber != 0)
                            tickets.put(entry.ticketNumber, entry.ticketNumber);
                        else if (entry.status.contains("V") == false && entry.ticketNumber == 0)
                            tickets.put(0, 0);
                    }
                }

                // Guarantees at least one pass, which is ticket 0. This is always the case when
                // there are no monitors.
                if (tickets.size() == 0)
                    tickets.put(0, 0);

                // Hashtable keys are iterated in no fixed order, so when several tickets are
                // collected they may be sent in any order.
                Iterator it = tickets.entrySet().iterator();
                boolean isNew = false;
                String till = "";

                while(it.hasNext()){
                    Map.Entry pair = (Map.Entry)it.next();

                    int ticketNum = (Integer)pair.getKey();
                    ArrayList<DisplayItem> newItems = new ArrayList();
                    isNew = false;

                    for (int i = 0; i < orderEntries ;i++){

                        LineItem entry = (LineItem)order.lineItems.get(i);

                        // With monitors, a numbered ticket takes only its own lines. Ticket 0
                        // takes only lines not yet on a ticket, unless the order is a reprint. For
                        // example, when ticket 2 is voided, only lines on ticket 2 are rebuilt.
                        if (hasDisplayDevices == true && ticketNum > 0){
                            if(entry.ticketNumber != ticketNum)
                                continue;
                        }else if (hasDisplayDevices == true && ticketNum == 0 && entry.ticketNumber > 0 && !order.reprintRemoteTicket)
                            continue;
                        
                        // A line hidden from remote displays is dropped here only when there are
                        // neither monitors nor label printers. Otherwise it travels on and each
                        // display filters it in the routing loop.
                        if(entry.displayOnRemote == false && !hasDisplayDevices && !hasLabelPrinters)
                            continue;

                        String desc;

                        if (printAltDescription){
                            desc = entry.altDescription;
                            
                            if (desc.isEmpty() || desc.compareToIgnoreCase("null") == 0)
                                desc = entry.itemDescription;
                        } else
                            desc = entry.itemDescription;
                        
                        float num = (float)entry.quantity;
                        DisplayItem displayItem = new DisplayItem(entry.itemId, desc, num, entry.itemType);
                        displayItem.key = entry.id;
                        displayItem.displayOnRemote = entry.displayOnRemote;
                        displayItem.carryOut = entry.carryOut;
                        displayItem.isAppetizer = entry.isAppetizer;
                        // The seat shown on the display is taken from the line's sort value.
                        displayItem.seat = String.valueOf(entry.sort);
                        displayItem.processStatus = entry.processStatus;
                        displayItem.doNotPrint = entry.doNotPrint;
                        displayItem.lineStatus = entry.status;
                        displayItem.courseName = entry.courseName;
                        // Overwritten for every accepted line, so the till matching below uses the
                        // till of the last line in this ticket.
                        till = entry.till;
                        
                        if (entry.choices != null){
                            int choiceCount = entry.choices.size();

                            for (int j = 0; j < choiceCount; j++){
                                ItemChoice choice = (ItemChoice)entry.choices.get(j);
                                String cText = choice.text;
                                // A blank choice still adds a single space, so the display gets
                                // one entry for every choice on the line.
                                if (cText.trim().length() > 0)
                                    displayItem.addChoice(cText);
                                else
                                    displayItem.addChoice(" ");
                            }
                        }
                        
                        // A userId that is missing, empty, or contains the text "null" is logged,
                        // and the order's user is used to find the group instead.
                        if (entry.userId == null || entry.userId.isEmpty() || entry.userId != null && entry.userId.contains("null")){
                            core.logText("User in Line Item " + order.orderNumber + " - " + entry.id + " is missing or is null. Setting to current user");
                            displayItem.userGroup = core.getUsersGroup(order.user);
                        }else
                            displayItem.userGroup = core.getUsersGroup(entry.userId);
                        
                        // isNew is reset for each ticket, so it marks only tickets with new lines.
                        if (displayItem.processStatus != null && displayItem.processStatus.isEmpty())
                            isNew = true;
                        
                        displayItem.isChoice = entry.isChoice;
                        displayItem.courseName = entry.courseName;
                        newItems.add(displayItem);
                    }

                    if (newItems.size() == 0)
                        return;

                    // Maps a display name to the RemotePrinter chosen for this ticket, so each
                    // display is sent the ticket only once.
                    Hashtable printers = new Hashtable();
                    DisplayOrder displayOrder = new DisplayOrder(order.orderNumber, newItems, order.orderId, "", order.carryOut, order.guestCount);
                    displayOrder.table = order.table;
                    displayOrder.setServer(order.user);
                    displayOrder.setUserGroup(core.getUsersGroup(order.user));
                    displayOrder.number = order.orderNumber;
                    displayOrder.guestCount = order.guestCount;
                    displayOrder.delivery = order.delivery;
                    displayOrder.request = order.requested;
                    displayOrder.fireOrder = order.orderFired;
                    
                    if (order.reprintRemoteTicket == true)
                        displayOrder.reprint = true;

                    // Ticket 0 receives the next free number, one above the highest ticket on the
                    // order's lines.
                    if (ticketNum == 0)
                        displayOrder.ticketNumber = getTicketNumber(order.lineItems);
                    else
                        displayOrder.ticketNumber = ticketNum;

                    displayOrder.created = getTicketCreatedTime(order.lineItems, displayOrder.ticketNumber);
                    boolean isRush = order.processStatus.contains("RUSH");
                    // A RUSH order marks new tickets as "NewRUSH" instead of "New".
                    String ticketStatus = isRush ? "New" + "RUSH" : "New";

                    // Tickets with at least one line that has an empty process status are marked
                    // new. All other tickets keep the order's own status.
                    if (isNew == true)
                        displayOrder.processStatus = ticketStatus;
                    else
                        displayOrder.processStatus = order.processStatus;
                    
                    displayOrder.currentCourse = order.currentCourse;
                    displayOrder.dateCompleted = order.dateCompleted;
                    displayOrder.dateRequested = order.dateRequested;
                    
                    if (order.customer != null && order.customer.phone != null && !order.customer.phone.isEmpty())
                        displayOrder.customerPhone = order.customer.phone;
                    else
                        displayOrder.customerPhone = "";

                    int newItemCount = newItems.size();
                    // Groups the routed items by display name, or by address when the name is
                    // empty. The send loop uses the same key when it looks them up.
                    Hashtable seperatedItems = new Hashtable();
                    // Counts PAX printers to stagger their printing delays
                    int labelPrinters = 0;

                    for (int i = 0;i < newItemCount; i++){
                        DisplayItem currentItem = newItems.get(i);

                        for (int j = 0; j < remoteDisplays.size(); j++){
                            DisplayPrinter remoteDisplay = (DisplayPrinter)remoteDisplays.get(j);

                            // Displays with no item types are skipped. A line hidden from remote
                            // displays goes only to monitors and label printers.
                            if (remoteDisplay.itemTypes == null ||
                                remoteDisplay.itemTypes.size() == 0 ||
                                (currentItem.displayOnRemote == false &&
                                remoteDisplay.isMonitor == false &&
                                remoteDisplay.isLabelPrinter == false))
                                    continue;
                            
                            // Dine-in means the order is neither carry-out nor delivery. Each
                            // label printer is skipped for any order kind whose label flag is off.
                            if (remoteDisplay.isLabelPrinter && printDineInLabels == false && displayOrder.carryOutOrder == false && !displayOrder.delivery)
                                continue;
                            if (remoteDisplay.isLabelPrinter && printCarryOutLabels == false && displayOrder.carryOutOrder == true)
                                continue;
                            if (remoteDisplay.isLabelPrinter && printDeliveryLabels == false && displayOrder.delivery)
                                continue;

                            int typeCount = remoteDisplay.itemTypes.size();
                            int tillCount = remoteDisplay.tills.size();
                            String key = remoteDisplay.name;

                            if (key.isEmpty())
                                key = remoteDisplay.address;

                            ArrayList glowingItems = (ArrayList)seperatedItems.get(key);

                            if (glowingItems == null)
                                glowingItems = new ArrayList();

                            boolean addToOneDisplay = false;
                            boolean foundType = false;

                            // addToOneDisplay becomes true when the item's type equals one of the
                            // display's types and this ticket's till equals a non-empty till
                            // listed for the display.
                            for (int k = 0; k < typeCount && addToOneDisplay == false; k++){
                                String currentType = (String)remoteDisplay.itemTypes.get(k);

                                for(int l = 0; l < tillCount; l++){
                                    String currentTill = (String)remoteDisplay.tills.get(l);
                                    String currentItemType = currentItem.itemType;
                                    
                                    if (currentItemType.compareToIgnoreCase(currentType) == 0 && currentTill != null && !currentTill.isEmpty()){
                                        if (till.equalsIgnoreCase(currentTill)){
                                            addToOneDisplay = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            
                            // foundType is true when any type on the display contains "All", or
                            // when the display is flagged to print labels for all types.
                            for (int k = 0; k < typeCount;k++){
                                String itemTypes = (String)remoteDisplay.itemTypes.get(k);

                                if (itemTypes.contains("All") || remoteDisplay.printLabelsForAllTypes == true){
                                    foundType = true;
                                    break;
                                }
                            }

                            for (int k = 0; k < typeCount; k++){

                                String currentType = (String)remoteDisplay.itemTypes.get(k);

                                // The item is skipped when its type is null. It is also skipped
                                // unless, without a till match, the display is catch-all or this
                                // type equals the item's type. An item whose type and till both
                                // match is therefore skipped on this display.
                                if (currentItem.itemType == null || (addToOneDisplay == false && foundType == true) == false &&
                                    (currentItem.itemType.compareToIgnoreCase(currentType) == 0 && addToOneDisplay == false) == false)
                                    continue;
                                
                                // The exclusion list is tested with a substring check. A group
                                // name that appears anywhere inside excludeGroup keeps the item
                                // off this display.
                                if (remoteDisplay.excludeGroup != null && remoteDisplay.excludeGroup.trim().length() != 0 && remoteDisplay.excludeGroup.contains(currentItem.userGroup))
                                    continue;

                                boolean addRecipeItems = remoteDisplay.includeRecipeItems;

                                // Recipe components come from the core's item groups for the
                                // item's code. Components whose detail item is not found are left
                                // out.
                                if (addRecipeItems){
                                    ArrayList recipeItems = new ArrayList();
                                    String itemCode = currentItem.itemCode;
                                    POSDataContainer container = core.getItemGroup(itemCode);

                                    for (int l = 0; l < container.size(); l++){
                                        ItemGroup group = (ItemGroup)container.get(l);
                                        Item baseItem = core.getItemByCode(group.detailItem);

                                        if (baseItem != null){
                                            DisplayRecipeItem recipeItem = new DisplayRecipeItem(baseItem.code, baseItem.description, (float)group.quantity);
                                            recipeItems.add(recipeItem);
                                        }
                                    }

                                    // This DisplayItem object is shared by every display it is
                                    // routed to, so recipe items set here show on all of them.
                                    currentItem.recipeItems = recipeItems;
                                }
                                glowingItems.add(currentItem);
                                seperatedItems.put(key, glowingItems);

                                // A display used for the first time in this ticket gets its cached
                                // RemotePrinter, or a new one is created and cached under its
                                // name.
                                if (printers.containsKey(remoteDisplay.name) == false){
                                    RemotePrinter printer = (RemotePrinter)remotePrinters.get(remoteDisplay.name);
                                    int printDelay = 0;

                                    // ++labelPrinters runs only for PAX addresses. The first gives
                                    // no delay, the second 2 × 1500 = 3000 ms, and the third 4500
                                    // ms.
                                    if (remoteDisplay.address.contains("PAX") == true && ++labelPrinters > 1){
                                        final int delayModifier = 1500;
                                        printDelay = labelPrinters * delayModifier;
                                    }

                                    if (printer == null){
                                        printer = new RemotePrinter(core, remoteDisplay);
                                        remotePrinters.put(remoteDisplay.name, printer);
                                    }

                                    // The delay is assigned on every pick, so a cached printer's
                                    // earlier delay is replaced, including with 0.
                                    printer.printingDelay = printDelay;
                                    printers.put(remoteDisplay.name, printer);
                                }
                                // Stops after the first matching type, so an item is added to each
                                // display at most once.
                                break;
                            }
                        }
                    }

                    // A single DisplayOrder is reused for all printers, with its items swapped for
                    // each display's list before printOrder is called.
                    if (printers.isEmpty() == false){
                        Enumeration en = printers.keys();

                        while(en.hasMoreElements()){
                            String key = (String)en.nextElement();
                            RemotePrinter printer = (RemotePrinter)printers.get(key);
                            ArrayList currentlySeperatedItems = (ArrayList)seperatedItems.get(printer.thisPrinter.name.isEmpty() ? printer.thisPrinter.address : printer.thisPrinter.name);

                            if (currentlySeperatedItems != null)
                                displayOrder.items = currentlySeperatedItems;

                            if (logger != null){
                                String displayOrderXml = displayOrder.toXml();
                                logger.log(displayOrderXml);
                            }
                            if (printer.thisPrinter.isMonitor == false)
                                core.logText("Remote Printing - Order " + displayOrder.number + " has been sent to Printer " + printer.thisPrinter.name + " / " + printer.thisPrinter.address);
                            
                            // Monitors are logged but not sent reprints. Printers do receive
                            // reprints.
                            if (printer.thisPrinter.isMonitor == true && displayOrder.reprint == true)
                                continue;
                            
                            printer.setUsingCustomCourseNames(usingCustomCourseNames);
                            printer.printOrder(displayOrder, purgeMinutes);
                            
                            // After printing to a monitor, the core's process status is updated
                            // when the ticket is new or has no status. The ticket argument is the
                            // new number only for ticket 0, and 0 otherwise.
                            if (printer.thisPrinter.isMonitor == true && (displayOrder.processStatus == null || displayOrder.processStatus.isEmpty() || isNew == true)){
                                int ticket = (ticketNum == 0)?displayOrder.ticketNumber:0;
                                if (order.processStatus.contains("RUSH"))
                                    isRush = true;
                                String newStatus = isRush ? "New" + "RUSH" : "New";

                                if (isNew == false)
                                    newStatus = order.processStatus;
                                
                                core.updateOrderProcessStatus((int)displayOrder.number, ticket, newStatus);
                            }
                        }

                        // The order is marked as sent to remote displays only when at least one
                        // printer was chosen for this ticket.
                        core.updateOrderRemoteDisplay(order.orderNumber);
                    }
                }
            }catch(Exception e){
                // Any exception ends the whole run, including tickets not yet sent, and is passed
                // to the core.
                core.raiseException(e);
            }
        }
    }

    /**
     * Builds one fire ticket for the order and sends it to every display that lists the FIRE type.
     * Unlike the display thread, it does not catch exceptions.
     */
    class ProcessFireOrder extends Thread{

        Order order;

        public ProcessFireOrder(Order orderIn){
            order = orderIn;
        }

        public void run(){
            Hashtable printers = new Hashtable();
            DisplayOrder fireOrder = new DisplayOrder(order.orderNumber, null, order.orderId, "", order.carryOut, order.guestCount);
            fireOrder.table = order.table;
            fireOrder.setServer(order.user);
            fireOrder.setUserGroup(core.getUsersGroup(order.user));
            fireOrder.number = order.orderNumber;
            fireOrder.guestCount = order.guestCount;
            fireOrder.delivery = order.delivery;
            fireOrder.request = order.requested;
            fireOrder.created = order.created;
            fireOrder.fireOrder = true;

            // The fire item is looked up under "FIRE" and then "Fire". If neither exists, nothing
            // is sent and the order is not marked fired.
            Item fireItem = core.getItemByCode("FIRE");

            if (fireItem == null)
                fireItem = core.getItemByCode("Fire");

            if (fireItem != null){
                fireOrder.dateCompleted = order.dateCompleted;
                fireOrder.dateRequested = order.dateRequested;

                ArrayList fireItems = new ArrayList();
                DisplayItem fireDisplayItem = new DisplayItem();
                fireDisplayItem.itemCode = fireItem.code;
                fireDisplayItem.description = fireItem.description;
                fireItems.add(fireDisplayItem);
                
                fireOrder.items = fireItems;
                
                // The FIRE item always comes first. With sendFiredLineItems on, the order's lines
                // follow it, except that lines already fired are skipped when custom course names
                // are in use.
                if (sendFiredLineItems){
                    int orderEntries = order.lineItems.size();

                    for(int i = 0; i < orderEntries;i++){
                        LineItem entry = (LineItem)order.lineItems.get(i);
                        
                        if (usingCustomCourseNames == true && entry.lineFired == true)
                            continue;
                        
                        // The line is built with itemCategory as its type, then itemType replaces
                        // it below.
                        DisplayItem displayItem = new DisplayItem(entry.itemId, entry.itemDescription, (float)entry.quantity, entry.itemCategory);
                        displayItem.key = entry.id;
                        displayItem.displayOnRemote = entry.displayOnRemote;
                        displayItem.carryOut = entry.carryOut;
                        displayItem.isAppetizer = entry.isAppetizer;
                        displayItem.seat = String.valueOf(entry.sort);
                        displayItem.processStatus = entry.processStatus;
                        displayItem.doNotPrint = entry.doNotPrint;
                        displayItem.lineStatus = entry.status;

                        if (entry.choices != null){
                            int choiceCount = entry.choices.size();

                            for (int j = 0; j < choiceCount; j++){
                                ItemChoice choice = (ItemChoice)entry.choices.get(j);
                                String cText = choice.text;
                                if (cText.trim().length() > 0)
                                    displayItem.addChoice(cText);
                                else
                                    displayItem.addChoice(" ");
                            }
                        }

                        // Unlike the display thread, a userId containing the text "null" is passed
                        // to the core as it is.
                        if (entry.userId != null && !entry.userId.isEmpty())
                            displayItem.userGroup = core.getUsersGroup(entry.userId);
                        else
                            displayItem.userGroup = core.getUsersGroup(order.user);

                        displayItem.isChoice = entry.isChoice;
                        displayItem.itemType = entry.itemType;
                        displayItem.courseName = entry.courseName;
                        fireItems.add(displayItem);
                    }
                }
                fireOrder.currentCourse = order.currentCourse;

                // Only displays with a type equal to "FIRE", in any case, receive the fire ticket.
                // A catch-all "All" display does not qualify here.
                for (int j = 0; j < remoteDisplays.size(); j++){
                    DisplayPrinter remoteDisplay = (DisplayPrinter)remoteDisplays.get(j);

                    if (remoteDisplay.itemTypes == null || remoteDisplay.itemTypes.size() == 0)
                         continue;

                    int typeCount = remoteDisplay.itemTypes.size();
                    boolean fireTypeFound = false;

                    for (int k = 0; k < typeCount; k++){
                        String currentType = (String)remoteDisplay.itemTypes.get(k);

                        if (currentType.compareToIgnoreCase("FIRE") == 0){
                            fireTypeFound = true;
                            break;
                        }
                    }

                    if (fireTypeFound){
                        RemotePrinter printer = (RemotePrinter)remotePrinters.get(remoteDisplay.name);

                        // A newly created printer is configured here. A cached printer gets the
                        // same settings just before it prints.
                        if (printer == null){
                            printer = new RemotePrinter(core, remoteDisplay);
                            printer.setSendFiredLineItems(sendFiredLineItems);
                            printer.setUsingCustomCourseNames(usingCustomCourseNames);
                            remotePrinters.put(remoteDisplay.name, printer);
                        }

                        printers.put(remoteDisplay.name, printer);
                    }
                }

                if (printers.isEmpty() == false){
                    Enumeration en = printers.keys();

                    while(en.hasMoreElements()){
                        String key = (String)en.nextElement();
                        RemotePrinter printer = (RemotePrinter)printers.get(key);

                        if (logger != null){
                            String fireOrderXml = fireOrder.toXml();
                            logger.log(fireOrderXml);
                        }

                        printer.setUsingCustomCourseNames(usingCustomCourseNames);
                        printer.setSendFiredLineItems(sendFiredLineItems);
                        printer.printOrder(fireOrder, purgeMinutes);
                    }

                    // The order is marked fired only when some display took the ticket. The
                    // current course's lines are also marked fired when a course is set.
                    core.updateOrderRemoteFired(order.orderNumber);
                    
                    if (fireOrder.currentCourse != null && fireOrder.currentCourse.isEmpty() == false)
                        core.setCourseLinesFired(order.orderNumber, fireOrder.currentCourse);
                }
            }
        }
    }

    /**
     * Orders LineItems by ascending id. Any object whose class is not exactly LineItem, subclasses
     * included, compares as equal.
     */
    class LineItemIdSort implements Comparator{
        public int compare(Object obj1, Object obj2){

            if (obj1.getClass() != LineItem.class)
                return 0;

            if (obj2.getClass() != LineItem.class)
                return 0;

            LineItem li1 = (LineItem)obj1;
            LineItem li2 = (LineItem)obj2;

            int id1 = li1.id;
            int id2 = li2.id;

            int result = 0;

            result = (id1 > id2) ? 1:0;
            result = (id1 < id2) ? -1:result;
            result = (id1 == id2) ? 0:result;

            return result;
        }
    }
}
