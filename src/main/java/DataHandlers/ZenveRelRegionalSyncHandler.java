/*
 * Schedules one-shot sync jobs from the core's list of SyncControl records, and when each job
 * fires it gathers records from the core, turns them into XML fragments and sends them to that
 * control's server address and port. initialize stores the core, reads the Secure flag, registers
 * with the core and calls scheduleSyncCommands, which gives every control that has a scheduled
 * time its own Timer and ScheduledSyncTimer. A task's run calls processCommand, which picks a
 * per-type method by syncType. Four types (menu keys, items, price levels, customer terms) send
 * only records changed since the last completed sync of the same location and type, while remote
 * displays, comp reasons and user groups send the full list each time. The syncThreads vector is
 * the state shared by rescheduling and shutDown.
 */
package DataHandlers;

import MilaRa.ZenveRelRegionalSyncBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;

import AlleLix.ZenveRelRegionalSyncSocketConnector;

import QuasaLix.Choice;
import QuasaLix.ChoiceGroup;
import QuasaLix.ChoicesPage;
import QuasaLix.CustomerTerm;
import QuasaLix.DisplayPrinter;
import QuasaLix.FlexGroup;
import QuasaLix.FlexGroupDetail;
import QuasaLix.Item;
import QuasaLix.ItemGroup;
import QuasaLix.MenuKey;
import QuasaLix.NoPartialQuantity;
import QuasaLix.POSDataContainer;
import QuasaLix.PriceLevelTime;
import QuasaLix.SalePrice;
import QuasaLix.SyncControl;
import QuasaLix.UnitOfMeasure;
import QuasaLix.UserGroupInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Pushes local POS data (menu keys, items, price levels, customer terms, remote displays, comp
 * reasons, user groups) to remote locations. Each SyncControl record is run on its own timer and
 * sent over an ZenveRelRegionalSyncSocketConnector. Every sync writes its status back through
 * core.updateSyncControl twice: "Running" at the start, then "Completed" or the failure text at
 * the end.
 */
public class ZenveRelRegionalSyncHandler implements ServerObject, ZenveRelRegionalSyncBase {
    /**
     * Set in initialize and used by every method for data, logging and status writes, so
     * initialize must run before anything else here.
     */
    ServerCore core = null;
    String commandXml = "";
    String reply = null;
    boolean shutdown = false;
    /**
     * Connections are secure by default. Only a non-empty "Secure" parameter (the name the back office writes) can change this.
     */
    boolean secure = true;
    /**
     * Holds every ScheduledSyncTimer created, in creation order. It stays null until the first
     * non-empty schedule, which shutDown checks for. Entries are never removed, so cancelled and
     * finished tasks remain in it.
     */
    Vector syncThreads = null;

    /**
     * With null parameters, or a missing or empty Secure value, the default true is kept.
     */
    @Override
    public void initialize(ServerCore handler, Hashtable parameters) {
        core = handler;

        if (parameters != null) {
            String sb = (String) parameters.get("Secure");

            if (sb != null && sb.length() > 0) {
                // Boolean.parseBoolean returns true only for "true" in any letter case, so a value
                // such as "yes" or "1" sets secure to false.
                secure = Boolean.parseBoolean(sb);
            }
        }

        core.setRegionalSyncHandler(this);

        // This method is public, so later calls can replace the pending jobs built here.
        scheduleSyncCommands();
    }

    /**
     * If the core returns null or an empty list, nothing changes and existing tasks keep their
     * schedule. Otherwise pending tasks are cancelled, and one new task is made for each control
     * whose scheduledSync is non-null; controls without a time are skipped. Any exception goes to
     * core.raiseException and stops scheduling at that control.
     */
    @Override
    public void scheduleSyncCommands() {
        POSDataContainer data = null;
        Timer timer = null;
        ScheduledSyncTimer timerTask = null;
        int count = 0;
        SyncControl control = null;
        Timestamp currentTimeStamp = null;
        long currentTime = 0;
        long syncTime = 0;

        try {
            data = core.getScheduledSyncCommands();

            if(data != null && data.size() > 0) {
                //If we have existing sync threads--they should be cancelled
                if(syncThreads != null && syncThreads.size() > 0) {
                    count = syncThreads.size();

                    for(int i = 0; i < count; i++) {
                        timerTask = (ScheduledSyncTimer) syncThreads.get(i);

                        //Cancel any sync threads that haven't started running.
                        if(timerTask != null && !timerTask.isRunning && !timerTask.cancelled) {
                            if(timerTask.cancel()) {
                                timerTask.cancelled = true;
                                // Each task owns its own Timer, so cancelling that Timer ends the
                                // Timer's background thread as well.
                                timerTask.timer.cancel();
                            }
                        }
                    }
                }

                if(syncThreads == null) {
                    syncThreads = new Vector();
                }

                count = data.size();

                for(int i = 0; i < count; i++) {
                    control = (SyncControl) data.get(i);

                    if (control.scheduledSync != null) {
                        currentTime = System.currentTimeMillis();

                        currentTimeStamp = new Timestamp((new Date()).getTime());

                        //Scheduled time still ahead: wait until then, otherwise run right away
                        if (currentTime <= control.scheduledSync.getTime()) {
                            core.input(core.getLiteral("Starting Sync for Location ") + control.locationName + " " + core.getLiteral("at") + " " + control.scheduledSync.toString());

                            // The delay is the time left until the scheduled moment. For example,
                            // scheduled 14:00:30.000 with now 14:00:00.000 gives 30000 ms. The
                            // equal case gives 0.
                            syncTime = control.scheduledSync.getTime() - currentTime;

                            // Each control gets a new Timer and so its own background thread, so
                            // syncs for different controls can run at the same time.
                            timer = new Timer();

                            timerTask = new ScheduledSyncTimer(control);
                            syncThreads.add(timerTask);
                            // The timer is stored before schedule is called, so run always finds
                            // it and can cancel it when done.
                            timerTask.timer = timer;
                            timer.schedule(timerTask, syncTime);
                        }
                        else {
                            // A time already in the past would give a negative delay, which
                            // Timer.schedule rejects with IllegalArgumentException, so overdue
                            // controls are started at once with delay 0.
                            core.input(core.getLiteral("Starting Sync for Location ") + control.locationName + " " + core.getLiteral("at") + " " + currentTimeStamp.toString());
                            timer = new Timer();
                            timerTask = new ScheduledSyncTimer(control);
                            syncThreads.add(timerTask);
                            timerTask.timer = timer;
                            timer.schedule(timerTask, 0);
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
            // Controls after the failing one are not scheduled in this pass.
            core.raiseException(ex);
        }
    }

    /**
     * Matches syncType ignoring case against seven names; for example "itemssync" goes to
     * processItemsSync. A type that matches none does nothing, so that control's status is never
     * updated. syncType must be non-null.
     */
    public void processCommand(SyncControl syncRequest) {

        if(syncRequest.syncType.compareToIgnoreCase("MenuKeys") == 0) {
            processMenuKeysSync(syncRequest);
        }
        else if(syncRequest.syncType.compareToIgnoreCase("ItemsSync") == 0) {
            processItemsSync(syncRequest);
        }
        else if(syncRequest.syncType.compareToIgnoreCase("PriceLevels") == 0) {
            processPriceLevelsSync(syncRequest);
        }
        else if(syncRequest.syncType.compareToIgnoreCase("CustomerTerms") == 0) {
            processCustomerTermsSync(syncRequest);
        }
        else if(syncRequest.syncType.compareToIgnoreCase("RemoteDisplays") == 0) {
            processRemoteDisplaysSync(syncRequest);
        }
        else if(syncRequest.syncType.compareToIgnoreCase("CompReasons") == 0) {
            processCompReasonsSync(syncRequest);
        }
        else if(syncRequest.syncType.compareToIgnoreCase("UserGroups") == 0) {
            processUserGroupsSync(syncRequest);
        }
    }

    /**
     * Builds three payloads in one pass: the menu keys, the choice groups with their pages, and
     * the items those keys and choices point to. All three are sent in a single menuKeysSync call,
     * and the result decides the status written back.
     */
    public void processMenuKeysSync(SyncControl syncRequest) {
        Timestamp scheduledSync = null;

        ZenveRelRegionalSyncSocketConnector menuKeysSocketConnector = null;

        //Tracking the menu keys being synced
        MenuKey tempKey = null;
        POSDataContainer menuKeysData = null;
        StringBuilder menuKeysSyncXml = new StringBuilder();

        //Tracking the choice groups being synced
        ChoiceGroup choiceGroup = null;
        ChoicesPage choicesPage = null;
        Choice tempChoice = null;
        int pageCount = 0;
        int choiceCount = 0;
        POSDataContainer choiceGroupsData = null;
        StringBuilder choicesSyncXml = new StringBuilder();

        //Tracking the items being referenced (for Menu Keys and Choices)
        Item tempItem = null;
        Hashtable tempItems = new Hashtable();
        StringBuilder itemsXml = new StringBuilder();

        POSDataContainer historyData = null;

        int count = 0;
        String statusMessage = "";

        syncRequest.syncStatus = "Running";

        core.updateSyncControl(syncRequest);

        core.input(core.getLiteral("Menu Keys Sync started for") + " " + syncRequest.locationName);

        // The cutoff is the scheduledSync of the first history entry returned for this location
        // and type. With no history it is Timestamp(0), the epoch start, so the query gets the
        // earliest possible cutoff.
        historyData = core.getCompletedSyncHistory(syncRequest.locationName, syncRequest.syncType);

        //If we have non data--we know it's the first time it's being ran.
        if (historyData != null && historyData.size() != 0) {
            scheduledSync = ((SyncControl)historyData.get(0)).scheduledSync;
        }
        else {
            scheduledSync = new Timestamp(0);
        }

        //Get the menu keys data
        menuKeysData = core.getMenuKeysSync(scheduledSync);

        if(menuKeysData != null && menuKeysData.size() > 0) {
            int menuKeyCount = menuKeysData.size();

            for(int i = 0; i < menuKeyCount; i++) {
                tempKey = (MenuKey) menuKeysData.get(i);

                // The key's text is looked up as an item code.
                tempItem = core.findItemByCode(tempKey.text);

                // Keying by item code sends an item once, even when several keys or choices point
                // to it. Hashtable rejects null values, so a key text that does not resolve to an
                // item is not added.
                if(tempItem != null) {
                    tempItems.put(tempKey.text, tempItem);
                }
                // Every key is appended, whether or not its item was found.
                menuKeysSyncXml.append(tempKey.toXml());
            }
        }

        //Get the Choices data
        choiceGroupsData = core.getChoicesSync(scheduledSync);

        if(choiceGroupsData != null && choiceGroupsData.size() > 0) {
            int choiceGroupCount = choiceGroupsData.size();

            for(int i = 0; i < choiceGroupCount; i++) {
                choiceGroup = (ChoiceGroup) choiceGroupsData.get(i);

                choicesSyncXml.append("<ChoiceGroup>");

                choicesSyncXml.append("<Name>" + choiceGroup.name + "</Name>");

                // pages must be non-null; its length counts null slots too.
                pageCount = choiceGroup.pages.length;

                for(int j = 0; j < pageCount; j++) {
                    choicesPage = choiceGroup.pages[j];

                    choicesSyncXml.append("<Page>");

                    // A null page still writes an empty Page element, so later pages keep their
                    // positions: pages [A, null, B] give three Page elements with the middle one
                    // empty.
                    if(choicesPage == null) {
                        choicesSyncXml.append("</Page>");
                        continue;
                    }

                    // The choices list of a non-null page must be non-null.
                    choiceCount = choicesPage.choices.size();

                    for(int k = 0; k < choiceCount; k++) {
                        tempChoice = (Choice) choicesPage.choices.get(k);

                        tempItem = core.findItemByCode(tempChoice.itemCode);
                        if(tempItem != null) {
                            tempItems.put(tempChoice.itemCode, tempItem);
                        }

                        choicesSyncXml.append(tempChoice.toXml());
                    }

                    choicesSyncXml.append("</Page>");
                }

                choicesSyncXml.append("</ChoiceGroup>");
            }
        }

        // values() follows the hash table's order, so the items XML may not follow the order of
        // the keys and choices that referred to them.
        if(tempItems.size() > 0) {
            POSDataContainer tempData = new POSDataContainer();

            // The values are copied into a POSDataContainer so they can be read by index.
            tempData.addAll(tempItems.values());

            count = tempData.size();

            for(int i = 0; i < count; i++) {
                tempItem = (Item) tempData.get(i);
                itemsXml.append(tempItem.toXml());
            }
        }

        try {
            // A new connector is made for each sync, using this control's port and address and the
            // handler-wide secure flag.
            menuKeysSocketConnector = new ZenveRelRegionalSyncSocketConnector(core, syncRequest.serverPort, syncRequest.serverAddress, secure);
            statusMessage = menuKeysSocketConnector.menuKeysSync(menuKeysSyncXml.toString(), choicesSyncXml.toString(), itemsXml.toString());

            // The raw reply is reduced to the text of its Status element.
            statusMessage = Utility.getElement("Status", statusMessage);
        }
        catch (Exception ex) {
            core.input(core.getLiteral("Menu Keys Sync was Not Completed Successfully for") + " " + syncRequest.locationName);

            // This status is replaced below by the same text, because "Error Sending Request"
            // contains no OK.
            syncRequest.syncStatus = "Error Sending Request";

            core.raiseException(ex);
            statusMessage = "Error Sending Request";
        }

        // This uses contains, not equals: any status text with OK anywhere counts as success, for
        // example "OK" or "OK - 12 records". On failure the status text itself is stored, so the
        // control shows the remote reason or the send error.
        if(statusMessage.contains("OK")) {
            core.input(core.getLiteral("Menu Keys Sync Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = "Completed";
        }
        else {
            core.input(core.getLiteral("Menu Keys Sync was Not Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = statusMessage;
        }

        // This is the second status write, ending the one made at the start.
        core.updateSyncControl(syncRequest);
    }

    /**
     * Builds eight XML fragments. Items, follow-ons, units of measure, item groups and sale prices
     * come from each changed item. Flex groups, flex group details and no-partial-quantity records
     * are only fetched when at least one item changed, and the two flex sets are fetched in full
     * with no cutoff. Empty fragments are still sent.
     */
    public void processItemsSync(SyncControl syncRequest) {
        Timestamp scheduledSync = null;

        //Items and Follow Ons
        Item item = null;
        POSDataContainer itemsData = null;
        StringBuilder itemsXml = new StringBuilder();
        StringBuilder followOnsXml = new StringBuilder();

        //Unit Of Measures
        UnitOfMeasure unitOfMeasure = null;
        StringBuilder UOMXml = new StringBuilder();

        //ItemGroups
        ItemGroup itemGroup = null;
        POSDataContainer itemGroupsData = null;
        StringBuilder itemGroupsXml = new StringBuilder();

        //SalePrices
        SalePrice salePrice = null;
        StringBuilder salePricesXml = new StringBuilder();

        //Flex Group
        FlexGroup flexGroup = null;
        POSDataContainer flexGroupData = null;
        StringBuilder flexGroupXml = new StringBuilder();

        //Flex Group Detail
        FlexGroupDetail flexGroupDetail = null;
        POSDataContainer flexGroupDetailData = null;
        StringBuilder flexGroupDetailXml = new StringBuilder();

        //NoPartialQuantity items
        NoPartialQuantity noPartialQuantityItem = null;
        POSDataContainer noPartialQuantityData = null;
        StringBuilder noPartialQuantityXml = new StringBuilder();

        //History data
        POSDataContainer historyData = null;

        ZenveRelRegionalSyncSocketConnector itemsSyncSocketConnector = null;

        int count = 0;
        String statusMessage = "";

        syncRequest.syncStatus = "Running";
        core.updateSyncControl(syncRequest);

        core.input(core.getLiteral("Items Sync started for") + " " + syncRequest.locationName);

        // The same cutoff rule as the menu keys sync applies: the first history entry's
        // scheduledSync, or the epoch start when there is no history.
        historyData = core.getCompletedSyncHistory(syncRequest.locationName, syncRequest.syncType);

        if (historyData != null && historyData.size() != 0) {
            scheduledSync = ((SyncControl)historyData.get(0)).scheduledSync;
        }
        else {
            scheduledSync = new Timestamp(0);
        }

        itemsData = core.getItemsSync(scheduledSync);

        if(itemsData != null && itemsData.size() > 0) {
            int itemCount = itemsData.size();

            for(int i = 0; i < itemCount; i++) {
                item = (Item) itemsData.get(i);

                //Capture all of the items that should be sent
                itemsXml.append(item.toXml());

                //If there are any follow on items -- send them.
                if(item.followOns != null) {
                    followOnsXml.append(item.followOns.toXml());
                }

                // UOM must be non-null here.
                if(!item.UOM.isEmpty()) {
                    // For example "12 - CASE" splits into "12" and "CASE", giving quantity 12.0
                    // and stockingItem "CASE" under the item's code. A value that does not split
                    // into exactly two parts, such as "CASE" or "1 - 2 - 3", produces no
                    // unit-of-measure record.
                    String[] uom = item.UOM.split(" - ");

                    if(uom.length == 2) {
                        unitOfMeasure = new UnitOfMeasure();
                        unitOfMeasure.code = item.code;

                        try {
                            if(uom[0] != null && !uom[0].isEmpty()) {
                                // A quantity that is not a number, such as "dozen", throws
                                // NumberFormatException, which is caught. The quantity keeps its
                                // initial value and the record is still sent.
                                unitOfMeasure.quantity = Double.parseDouble(uom[0]);
                            }
                        }
                        catch (Exception ex) {
                            //empty
                        }

                        try {
                            if(uom[1] != null && !uom[1].isEmpty()) {
                                unitOfMeasure.stockingItem = uom[1];
                            }
                        }
                        catch (Exception ex) {
                            //empty
                        }

                        UOMXml.append(unitOfMeasure.toXml());
                    }
                }

                //If there are any detail modifier items,
                //send those along as well.
                if ((item.isGroup || item.isBundle)
                        && item.detailItems != null && item.detailItems.size() > 0) {
                    // Item groups are fetched by item code, and only for group or bundle items
                    // that have detail items.
                    itemGroupsData = core.getItemGroup(item.code);

                    if (itemGroupsData != null && itemGroupsData.size() > 0) {
                        // count is shared with the sale-price and flex loops, and each loop sets
                        // it again before use.
                        count = itemGroupsData.size();

                        for (int j = 0; j < count; j++) {
                            itemGroup = (ItemGroup) itemGroupsData.get(j);

                            //Capture the item group
                            itemGroupsXml.append(itemGroup.toXml());
                        }
                    }
                }

                //Add all of the sale prices.
                if(item.salePrices != null && item.salePrices.size() > 0) {
                    count = item.salePrices.size();
                    for(int j = 0; j < count; j++) {
                        salePrice = (SalePrice) item.salePrices.get(j);
                        salePricesXml.append(salePrice.toXml());
                    }
                }
            }

            // Because there is no cutoff, every items sync with at least one changed item sends
            // all flex groups and details again.
            flexGroupData = core.getAllFlexGroups();

            if(flexGroupData != null && flexGroupData.size() > 0) {
                count = flexGroupData.size();

                for(int i = 0; i < count; i++) {
                    flexGroup = (FlexGroup) flexGroupData.get(i);

                    flexGroupXml.append(flexGroup.toXml());
                }
            }

            flexGroupDetailData = core.getAllFlexGroupDetail();

            if(flexGroupDetailData != null && flexGroupDetailData.size() > 0) {
                count = flexGroupDetailData.size();

                for(int i = 0; i < count; i++) {
                    flexGroupDetail = (FlexGroupDetail) flexGroupDetailData.get(i);

                    flexGroupDetailXml.append(flexGroupDetail.toXml());
                }
            }

            // Unlike the flex data, this set uses the same cutoff as the items.
            noPartialQuantityData = core.getNoPartialQuantityItemsSync(scheduledSync);

            if(noPartialQuantityData != null && noPartialQuantityData.size() > 0) {
                count = noPartialQuantityData.size();

                for(int i = 0; i < count; i++) {
                    noPartialQuantityItem = (NoPartialQuantity) noPartialQuantityData.get(i);

                    noPartialQuantityXml.append(noPartialQuantityItem.toXml());
                }
            }
        }

        try {
            itemsSyncSocketConnector = new ZenveRelRegionalSyncSocketConnector(core, syncRequest.serverPort, syncRequest.serverAddress, secure);
            // All eight fragments go in one request, so one reply status covers the whole items
            // sync.
            statusMessage = itemsSyncSocketConnector.itemsSync(itemsXml.toString(), followOnsXml.toString(), UOMXml.toString(), itemGroupsXml.toString(),
                    salePricesXml.toString(), flexGroupXml.toString(), flexGroupDetailXml.toString(), noPartialQuantityXml.toString());

            statusMessage = Utility.getElement("Status", statusMessage);
        }
        catch (Exception ex) {
            // In this path no separate failure log is written here; the not-completed message
            // below covers it.
            core.raiseException(ex);
            statusMessage = "Error Sending Request";
        }

        if(statusMessage.contains("OK")) {
            core.input(core.getLiteral("Items Sync Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = "Completed";
        }
        else {
            core.input(core.getLiteral("Items Sync was Not Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = statusMessage;
        }

        core.updateSyncControl(syncRequest);
    }

    /**
     * Sends price-level time records changed since the last completed price-levels sync for this
     * location, as a single fragment in one request.
     */
    public void processPriceLevelsSync(SyncControl syncRequest) {
        Timestamp scheduledSync = null;

        PriceLevelTime priceLevel = null;
        POSDataContainer priceLevelsData = null;
        POSDataContainer priceLeveldHistoryData = null;

        StringBuilder priceLevelXml = new StringBuilder();

        ZenveRelRegionalSyncSocketConnector priceLevelSyncSocketConnector = null;

        String statusMessage = "";

        syncRequest.syncStatus = "Running";
        core.updateSyncControl(syncRequest);

        core.input(core.getLiteral("Price Levels Sync started for") + " " + syncRequest.locationName);

        // With no completed history the cutoff is the epoch start.
        priceLeveldHistoryData = core.getCompletedSyncHistory(syncRequest.locationName, syncRequest.syncType);

        //If we have non data--we know it's the first time it's being ran.
        if (priceLeveldHistoryData != null && priceLeveldHistoryData.size() != 0) {
            scheduledSync = ((SyncControl)priceLeveldHistoryData.get(0)).scheduledSync;
        }
        else {
            scheduledSync = new Timestamp(0);
        }

        //Get price level data
        priceLevelsData = core.getPriceLevelTimesSync(scheduledSync);

        if(priceLevelsData != null && priceLevelsData.size() > 0) {
            int priceLevelCount = priceLevelsData.size();

            for(int i = 0; i < priceLevelCount; i++) {
                priceLevel = (PriceLevelTime) priceLevelsData.get(i);

                priceLevelXml.append(priceLevel.toXml());
            }
        }

        try {
            priceLevelSyncSocketConnector = new ZenveRelRegionalSyncSocketConnector(core, syncRequest.serverPort, syncRequest.serverAddress, secure);
            statusMessage = priceLevelSyncSocketConnector.priceLevelsSync(priceLevelXml.toString());

            statusMessage = Utility.getElement("Status", statusMessage);
        }
        catch (Exception ex) {
            core.raiseException(ex);
            statusMessage = "Error Sending Request";
        }

        if(statusMessage.contains("OK")) {
            core.input(core.getLiteral("Price Levels Sync Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = "Completed";
        }
        else {
            core.input(core.getLiteral("Price Levels Sync was Not Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = statusMessage;
        }

        core.updateSyncControl(syncRequest);
    }

    /**
     * Sends customer terms changed since the last completed customer-terms sync for this location,
     * as a single fragment in one request.
     */
    public void processCustomerTermsSync(SyncControl syncRequest) {
        Timestamp scheduledSync = null;

        CustomerTerm customerTerms = null;
        POSDataContainer customerTermsData = null;
        POSDataContainer customerTermsHistoryData = null;

        StringBuilder customerTermsXml = new StringBuilder();

        ZenveRelRegionalSyncSocketConnector customerTermsSyncSocketConnector = null;

        String statusMessage = "";

        syncRequest.syncStatus = "Running";
        core.updateSyncControl(syncRequest);

        core.input(core.getLiteral("Customer Terms Sync started for") + " " + syncRequest.locationName);

        // With no completed history the cutoff is the epoch start.
        customerTermsHistoryData = core.getCompletedSyncHistory(syncRequest.locationName, syncRequest.syncType);

        //If we have non data--we know it's the first time it's being ran.
        if (customerTermsHistoryData != null && customerTermsHistoryData.size() != 0) {
            scheduledSync = ((SyncControl)customerTermsHistoryData.get(0)).scheduledSync;
        }
        else {
            scheduledSync = new Timestamp(0);
        }

        //Get customer terms data
        customerTermsData = core.getCustomerTermsSync(scheduledSync);

        if(customerTermsData != null && customerTermsData.size() > 0) {
            int customerTermsCount = customerTermsData.size();

            for(int i = 0; i < customerTermsCount; i++) {
                customerTerms = (CustomerTerm) customerTermsData.get(i);

                customerTermsXml.append(customerTerms.toXml());
            }
        }

        try {
            customerTermsSyncSocketConnector = new ZenveRelRegionalSyncSocketConnector(core, syncRequest.serverPort, syncRequest.serverAddress, secure);
            statusMessage = customerTermsSyncSocketConnector.customerTermsSync(customerTermsXml.toString());

            statusMessage = Utility.getElement("Status", statusMessage);
        }
        catch (Exception ex) {
            core.raiseException(ex);
            statusMessage = "Error Sending Request";
        }

        if(statusMessage.contains("OK")) {
            core.input(core.getLiteral("Customer Terms Sync Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = "Completed";
        }
        else {
            core.input(core.getLiteral("Customer Terms Sync was Not Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = statusMessage;
        }

        core.updateSyncControl(syncRequest);
    }

    /**
     * There is no history lookup; the full list of remote displays is sent on every run.
     */
    public void processRemoteDisplaysSync(SyncControl syncRequest) {
        DisplayPrinter remoteDisplay = null;
        POSDataContainer remoteDisplaysData = null;

        StringBuilder remoteDisplaysXml = new StringBuilder();

        ZenveRelRegionalSyncSocketConnector remoteDisplaysSyncSocketConnector = null;

        String statusMessage = "";

        syncRequest.syncStatus = "Running";
        core.updateSyncControl(syncRequest);

        core.input(core.getLiteral("Remote Displays Sync started for") + " " + syncRequest.locationName);

        //Get Remote Displays data
        remoteDisplaysData = core.getRemoteDisplays();

        if(remoteDisplaysData != null && remoteDisplaysData.size() > 0) {
            int remoteDisplaysCount = remoteDisplaysData.size();

            for(int i = 0; i < remoteDisplaysCount; i++) {
                remoteDisplay = (DisplayPrinter) remoteDisplaysData.get(i);

                //Blank out address
                remoteDisplay.address = "";
                // toXml runs after the address is blanked, so each display is serialized with an
                // empty address. The change is made on the objects returned by
                // core.getRemoteDisplays.
                remoteDisplaysXml.append(remoteDisplay.toXml());
            }
        }

        try {
            remoteDisplaysSyncSocketConnector = new ZenveRelRegionalSyncSocketConnector(core, syncRequest.serverPort, syncRequest.serverAddress, secure);
            statusMessage = remoteDisplaysSyncSocketConnector.remoteDisplaysSync(remoteDisplaysXml.toString());

            statusMessage = Utility.getElement("Status", statusMessage);
        }
        catch (Exception ex) {
            core.raiseException(ex);
            statusMessage = "Error Sending Request";
        }

        if(statusMessage.contains("OK")) {
            core.input(core.getLiteral("Remote Displays Sync Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = "Completed";
        }
        else {
            core.input(core.getLiteral("Remote Displays Sync was Not Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = statusMessage;
        }

        core.updateSyncControl(syncRequest);
    }

    /**
     * Sends the full comp-reason table every time, with no history lookup.
     */
    public void processCompReasonsSync(SyncControl syncRequest) {
        Hashtable compReasons = null;
        ArrayList compReasonsOut = null;

        StringBuilder compReasonsXml = new StringBuilder();

        ZenveRelRegionalSyncSocketConnector compReasonsSyncSocketConnector = null;

        String statusMessage = "";

        syncRequest.syncStatus = "Running";
        core.updateSyncControl(syncRequest);

        core.input(core.getLiteral("Comp Reasons Sync started for") + " " + syncRequest.locationName);

        compReasons = core.getCompReasonsTable();

        if(compReasons != null && compReasons.size() > 0) {
            int compReasonsCount = compReasons.size();

            // The values are copied into a list so they can be read by index. Their order follows
            // the hash table, and each value is cast to String.
            compReasonsOut = new ArrayList(compReasons.values());

            for(int i = 0; i < compReasonsCount; i++) {
                // Each reason is written between CompReason tags as is.
                compReasonsXml.append("<CompReason>" + (String) compReasonsOut.get(i) + "</CompReason>");
            }
        }

        try {
            compReasonsSyncSocketConnector = new ZenveRelRegionalSyncSocketConnector(core, syncRequest.serverPort, syncRequest.serverAddress, secure);
            statusMessage = compReasonsSyncSocketConnector.compReasonsSync(compReasonsXml.toString());

            statusMessage = Utility.getElement("Status", statusMessage);
        }
        catch (Exception ex) {
            core.raiseException(ex);
            statusMessage = "Error Sending Request";
        }

        if(statusMessage.contains("OK")) {
            core.input(core.getLiteral("Comp Reasons Sync Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = "Completed";
        }
        else {
            core.input(core.getLiteral("Comp Reasons Sync was Not Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = statusMessage;
        }

        core.updateSyncControl(syncRequest);
    }

    /**
     * Sends every user group returned by the core, with no history lookup.
     */
    public void processUserGroupsSync(SyncControl syncRequest) {
        UserGroupInfo userGroup = null;
        POSDataContainer userGroupData = null;

        StringBuilder userGroupsXml = new StringBuilder();

        ZenveRelRegionalSyncSocketConnector userGroupsSyncSocketConnector = null;

        String statusMessage = "";

        syncRequest.syncStatus = "Running";
        core.updateSyncControl(syncRequest);

        core.input(core.getLiteral("User Groups Sync started for") + " " + syncRequest.locationName);

        userGroupData = core.getUserGroups();

        if(userGroupData != null && userGroupData.size() > 0) {
            int userGroupCount = userGroupData.size();

            for(int i = 0; i < userGroupCount; i++) {
                userGroup = (UserGroupInfo) userGroupData.get(i);

                userGroupsXml.append(userGroup.toXml());
            }
        }

        try {
            userGroupsSyncSocketConnector = new ZenveRelRegionalSyncSocketConnector(core, syncRequest.serverPort, syncRequest.serverAddress, secure);
            statusMessage = userGroupsSyncSocketConnector.userGroupsSync(userGroupsXml.toString());

            statusMessage = Utility.getElement("Status", statusMessage);
        }
        catch (Exception ex) {
            core.raiseException(ex);
            statusMessage = "Error Sending Request";
        }

        if(statusMessage.contains("OK")) {
            core.input(core.getLiteral("User Groups Sync Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = "Completed";
        }
        else {
            core.input(core.getLiteral("User Groups Sync was Not Completed Successfully for") + " " + syncRequest.locationName);
            syncRequest.syncStatus = statusMessage;
        }

        core.updateSyncControl(syncRequest);
    }

    /**
     * Messages passed to this handler are ignored.
     */
    @Override
    public void output(String message) {
    }

    /**
     * Sets the flag and cancels every stored task and its Timer, including tasks that already ran
     * or were cancelled, for which both calls have no effect. Timer.cancel does not stop a task
     * that is running, so a sync in progress finishes and writes its final status.
     */
    public void shutDown() {
        shutdown = true;

        if(syncThreads != null) {
            for(int i = 0; i < syncThreads.size(); i++) {
                ScheduledSyncTimer task = (ScheduledSyncTimer) syncThreads.get(i);
                task.cancel();
                task.timer.cancel();
            }
        }
    }

    /**
     * A one-shot TimerTask that carries one SyncControl and the Timer it was scheduled on.
     */
    class ScheduledSyncTimer extends TimerTask {
        /**
         * Set when run starts and never reset, so a finished task still reads true, and
         * scheduleSyncCommands never tries to cancel it.
         */
        boolean isRunning = false;
        /**
         * Set only by scheduleSyncCommands after a successful cancel; shutDown does not set it.
         */
        boolean cancelled = false;
        SyncControl syncControl = null;
        /**
         * A Timer used by this task alone, set by the scheduler after construction and before
         * scheduling.
         */
        Timer timer = null;

        public ScheduledSyncTimer(SyncControl syncRequest) {
            syncControl = syncRequest;
        }

        @Override
        public void run() {
            // Set before the sync starts, so a reschedule that happens during the sync skips this
            // task.
            isRunning = true;
            try {
                processCommand(syncControl);
            }
            finally {
                // Runs even if processCommand throws, so the Timer's thread always ends after this
                // single run.
                if(timer != null) {
                    timer.cancel();
                }
            }
        }

        /**
         * scheduleSyncCommands reads the field directly, not through this accessor.
         */
        public boolean isRunning() {
            return isRunning;
        }
    }
}
