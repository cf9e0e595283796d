/*
 * Handles one message from the host on its own thread. The constructor only stores the core, this
 * client's serial number and machine id, and the raw message. run then reads the Request element
 * and tests it against many names. Most branches give the whole message, or one element of it, to
 * core.setHostReply under a name key. A few build a reply that carries the serial number and send
 * it through core.sendToHost. The tests are separate if statements, not an else-if chain, so every
 * matching branch runs, and only the three connection-status and two ping branches return early.
 */
package AlleLix;

import MilaRa.ServerCore;
import MilaRa.Utility;

public class HostRequestHandler extends Thread{

    ServerCore core = null;
    /**
     * Raw text from the host, read element by element through Utility.getElement; many branches
     * also pass it on whole, so the Request element stays inside what they store.
     */
    String message = "";
    String serialNumber = "";
    String machineId = "";

    /**
     * Only stores its arguments; nothing is parsed until start() makes the thread call run.
     */
    public HostRequestHandler(ServerCore core, String serialNumber, String machineId, String message){
        this.core = core;
        this.message = message;
        this.serialNumber = serialNumber;
        this.machineId = machineId;
    }

    /**
     * Works only through the core given to the constructor, plus static Utility helpers and
     * console output; it keeps no state of its own between messages.
     */
    @Override
    public void run(){

        String request = "";

        // This value is the dispatch key for every test below. Most tests use equalsIgnoreCase,
        // but the SyncedItems, SyncedImage, GiftCardTransaction and ZenveRelLog tests use
        // contains, which is case-sensitive and matches any request value that includes that text.
        request = Utility.getElement("Request", message);

        System.out.println("Action " + request);

        // Answers with an UpdateClientInfo request. There is no return here, so the later tests
        // still run against the same request value.
        if (request.equalsIgnoreCase("GetClientInfo")) {
            String cloudInfo = core.getCloudInfo();
            // The core's cloud info string is appended straight after the MachineId element. For
            // serial S1 and machine M1 the string starts with
            // <Request>UpdateClientInfo</Request><SerialNumber>S1</SerialNumber><MachineId>M1</MachineId>.
            String requestString = "<Request>UpdateClientInfo</Request><SerialNumber>" + serialNumber + "</SerialNumber><MachineId>" + machineId + "</MachineId>" + cloudInfo;
            core.sendToHost(requestString);
        }

        // Each connection-status branch writes one text to the log and to core.input, stores a
        // fixed status under a fixed key, and returns so that no later test is checked.
        if (request.equalsIgnoreCase("Refused")) {
            core.addToLog("ZenveRel Host Connection Exception: sync.example connection refused");
            core.input("ZenveRel Host Connection Exception: sync.example connection refused");
            core.setHostReply("Refused", "HostConnectionRefused");
            return;
        }

        if (request.equalsIgnoreCase("Disabled")) {
            core.addToLog("ZenveRel Host Connection Exception: sync.example connection disabled");
            core.input("ZenveRel Host Connection Exception: sync.example connection disabled");
            core.setHostReply("Disabled", "HostConnectionDisabled");
            return;
        }

        if (request.equalsIgnoreCase("HostDelay")) {
            core.addToLog("ZenveRel Host Connection Exception: sync.example connection delayed");
            core.input("ZenveRel Host Connection Exception: sync.example connection delayed");
            // The request is HostDelay but both values stored are different strings (Delay and
            // HostConnectionDelay), so readers must look up the key Delay.
            core.setHostReply("Delay", "HostConnectionDelay");
            return;
        }

        // Ping replies store the request name as the value, not the message body, so only the
        // arrival of the reply is recorded.
        if (request.equalsIgnoreCase("PingResponse")) {
            core.setHostReply("PingResponse", "PingResponse");
            return;
        }

        if (request.equalsIgnoreCase("PingDisable")) {
            core.setHostReply("PingDisable", "PingDisable");
            return;
        }

        // Gets the whole message and has no return, unlike the status branches above.
        if(request.equalsIgnoreCase("WoltOrderNotice")){
            core.woltOrderNotice(message);
        }

        //get AllLocations
        if (request.equalsIgnoreCase("AllLocations")) {
            // The reply branches from here on store the entire message under a key equal to the
            // request name, so a reader looks it up by that same name.
            core.setHostReply("AllLocations", message);
        }

        //get Transactions
        if (request.equalsIgnoreCase("Transactions")) {
            core.setHostReply("Transactions", message);
        }

        //get ItemTypeSummary
        if (request.equalsIgnoreCase("ItemTypeSummary")) {
            core.setHostReply("ItemTypeSummary", message);
        }

        //get ItemTypes
        if (request.equalsIgnoreCase("ItemTypes")) {
            core.setHostReply("ItemTypes", message);
        }

        //get ItemCategories
        if (request.equalsIgnoreCase("ItemCategories")) {
            core.setHostReply("ItemCategories", message);
        }

        //get TenderSummary
        if (request.equalsIgnoreCase("TenderSummary")) {
            core.setHostReply("TenderSummary", message);
        }

        //sync active
        if (request.equalsIgnoreCase("SetSyncActive")) {
            // Sync-active state goes to its own core setter instead of setHostReply, and gets the
            // whole message rather than one extracted element.
            core.setHostSyncActive(message);
        }


        //request Synced orders
        if (request.equalsIgnoreCase("SyncedOrders")) {
                core.setHostReply("SyncedOrders", message);
        }
        //request Synced customers
        if (request.equalsIgnoreCase("SyncedCustomers")) {
            core.setHostReply("SyncedCustomers", message);
        }
        //request Synced employees
        if (request.equalsIgnoreCase("SyncedEmployees")) {
            core.setHostReply("SyncedEmployees", message);
        }
        //request SyncedCompanyInfo
        if (request.equalsIgnoreCase("SyncedCompanyInfo")) {
            core.setHostReply("SyncedCompanyInfo", message);
        }
        //request SyncedFollowOnItems
        if (request.equalsIgnoreCase("SyncedFollowOnItems")) {
            core.setHostReply("SyncedFollowOnItems", message);
        }
        //request SyncedUnitOfMeasures
        if (request.equalsIgnoreCase("SyncedUnitOfMeasures")) {
            core.setHostReply("SyncedUnitOfMeasures", message);
        }
        //request SyncedItemGroups
        if (request.equalsIgnoreCase("SyncedItemGroups")) {
            core.setHostReply("SyncedItemGroups", message);
        }
        //request SyncedSalePrices
        if (request.equalsIgnoreCase("SyncedSalePrices")) {
            core.setHostReply("SyncedSalePrices", message);
        }
        //request SyncedFlexGroups
        if (request.equalsIgnoreCase("SyncedFlexGroups")) {
            core.setHostReply("SyncedFlexGroups", message);
        }
        //request SyncedFlexGroupDetails
        if (request.equalsIgnoreCase("SyncedFlexGroupDetails")) {
            core.setHostReply("SyncedFlexGroupDetails", message);
        }
        //request SyncedNoPartialQtys
        if (request.equalsIgnoreCase("SyncedNoPartialQtys")) {
            core.setHostReply("SyncedNoPartialQtys", message);
        }
        //request SyncedItems
        if (request.contains("SyncedItems")) {
            // Item sync comes in segments, so the key carries the segment number. A
            // SyncedItemsSegment of 3 gives the key SyncedItems-3, which keeps each segment's
            // reply apart from the others.
            int syncedItemsSegment = Utility.getIntElement("SyncedItemsSegment", message);
            core.setHostReply("SyncedItems-" + syncedItemsSegment, message);
        }
        //request SyncedFollowons
        if (request.equalsIgnoreCase("SyncedFollowOns")) {
            core.setHostReply("SyncedFollowOns", message);
        }
        //request SyncedUOMs
        if (request.equalsIgnoreCase("SyncedUOMs")) {
            core.setHostReply("SyncedUOMs", message);
        }
        //request SyncedItemGroups
        if (request.equalsIgnoreCase("SyncedItemGroups")) {
            core.setHostReply("SyncedItemGroups", message);
        }
        //request SyncedSalePrices
        if (request.equalsIgnoreCase("SyncedSalePrices")) {
            core.setHostReply("SyncedSalePrices", message);
        }
        //request SyncedFlexGroups
        if (request.equalsIgnoreCase("SyncedFlexGroups")) {
            core.setHostReply("SyncedFlexGroups", message);
        }
        //request SyncedFlexGroupDetails
        if (request.equalsIgnoreCase("SyncedFlexGroupDetails")) {
            core.setHostReply("SyncedFlexGroupDetails", message);
        }
        //request SyncedNoPartialQtys
        if (request.equalsIgnoreCase("SyncedNoPartialQtys")) {
            core.setHostReply("SyncedNoPartialQtys", message);
        }
        //request SyncedUserGroups
        if (request.equalsIgnoreCase("SyncedUserGroups")) {
            core.setHostReply("SyncedUserGroups", message);
        }
        //request SyncedUsers
        if (request.equalsIgnoreCase("SyncedUsers")) {
            core.setHostReply("SyncedUsers", message);
        }
        //request SyncedTaxCodes
        if (request.equalsIgnoreCase("SyncedTaxCodes")) {
            core.setHostReply("SyncedTaxCodes", message);
        }
        //request SyncedTaxAuthorities
        if (request.equalsIgnoreCase("SyncedTaxAuthorities")) {
            core.setHostReply("SyncedTaxAuthorities", message);
        }
        //request SyncedTenderCodes
        if (request.equalsIgnoreCase("SyncedTenderCodes")) {
            core.setHostReply("SyncedTenderCodes", message);
        }
        //request SyncedTills
        if (request.equalsIgnoreCase("SyncedTills")) {
            core.setHostReply("SyncedTills", message);
        }
        //request SyncedMenuKeys
        if (request.equalsIgnoreCase("SyncedMenuKeys")) {
            core.setHostReply("SyncedMenuKeys", message);
        }
        //request SyncedVendors
        if (request.equalsIgnoreCase("SyncedVendors")) {
            core.setHostReply("SyncedVendors", message);
        }
        //request SyncedVatCodes
        if (request.equalsIgnoreCase("SyncedVatCodes")) {
            core.setHostReply("SyncedVatCodes", message);
        }
        //request SyncedAdjustmentSessions
        if (request.equalsIgnoreCase("SyncedAdjustmentSessions")) {
            core.setHostReply("SyncedAdjustmentSessions", message);
        }
        //request SyncedReceivingSessions
        if (request.equalsIgnoreCase("SyncedReceivingSessions")) {
            core.setHostReply("SyncedReceivingSessions", message);
        }
        //request SyncedPriceChangeSessions
        if (request.equalsIgnoreCase("SyncedPriceChangeSessions")) {
            core.setHostReply("SyncedPriceChangeSessions", message);
        }
        //request SyncedPriceChangeSessions
        if (request.equalsIgnoreCase("SyncedPriceChangeSessions")) {
            core.setHostReply("SyncedPriceChangeSessions", message);
        }
        //request SyncedAlternateTaxes
        if (request.equalsIgnoreCase("SyncedAlternateTaxes")) {
            core.setHostReply("SyncedAlternateTaxes", message);
        }
        //request SyncedCompReasons
        if (request.equalsIgnoreCase("SyncedCompReasons")) {
            core.setHostReply("SyncedCompReasons", message);
        }
        //request SyncedFoodStampTypes
        if (request.equalsIgnoreCase("SyncedFoodStampTypes")) {
            core.setHostReply("SyncedFoodStampTypes", message);
        }
        //request SyncedItemCategories
        if (request.equalsIgnoreCase("SyncedItemCategories")) {
            core.setHostReply("SyncedItemCategories", message);
        }
        //request SyncedOperatorMessages
        if (request.equalsIgnoreCase("SyncedOperatorMessages")) {
            core.setHostReply("SyncedOperatorMessages", message);
        }
        //request SyncedServerLocations
        if (request.equalsIgnoreCase("SyncedServerLocations")) {
            core.setHostReply("SyncedServerLocations", message);
        }
        //request SyncedBreaks
        if (request.equalsIgnoreCase("SyncedBreaks")) {
            core.setHostReply("SyncedBreaks", message);
        }
        //request SyncedChoiceKeys
        if (request.equalsIgnoreCase("SyncedChoiceKeys")) {
            core.setHostReply("SyncedChoiceKeys", message);
        }
        //request SyncedEConduitTerminals
        if (request.equalsIgnoreCase("SyncedEConduitTerminals")) {
            core.setHostReply("SyncedEConduitTerminals", message);
        }
        //request SyncedProductLines
        if (request.equalsIgnoreCase("SyncedProductLines")) {
            core.setHostReply("SyncedProductLines", message);
        }
        //request SyncedPriceLevelTimes
        if (request.equalsIgnoreCase("SyncedPriceLevelTimes")) {
            core.setHostReply("SyncedPriceLevelTimes", message);
        }
        //request SyncedRemoteDisplays
        if (request.equalsIgnoreCase("SyncedRemoteDisplays")) {
            core.setHostReply("SyncedRemoteDisplays", message);
        }
        //request SyncedResets
        if (request.equalsIgnoreCase("SyncedResets")) {
            core.setHostReply("SyncedResets", message);
        }
        //request SyncedTables
        if (request.equalsIgnoreCase("SyncedTables")) {
            core.setHostReply("SyncedTables", message);
        }
        //request SyncedTerms
        if (request.equalsIgnoreCase("SyncedTerms")) {
            core.setHostReply("SyncedTerms", message);
        }
        //request SyncedTCControl
        if (request.equalsIgnoreCase("SyncedTCControl")) {
            core.setHostReply("SyncedTCControl", message);
        }
        //request SyncedDiscountReasons
        if (request.equalsIgnoreCase("SyncedDiscountReasons")) {
            core.setHostReply("SyncedDiscountReasons", message);
        }
        //request SyncedQualifyingQtyTypes
        if (request.equalsIgnoreCase("SyncedQualifyingQtyTypes")) {
            core.setHostReply("SyncedQualifyingQtyTypes", message);
        }
        //request SyncedPOSStations
        if (request.equalsIgnoreCase("SyncedPOSStations")) {
            core.setHostReply("SyncedPOSStations", message);
        }
        //request SyncedCourseNames
        if (request.equalsIgnoreCase("SyncedCourseNames")) {
            core.setHostReply("SyncedCourseNames", message);
        }
        //request SyncedItemAttributes
        if (request.equalsIgnoreCase("SyncedItemAttributes")) {
            core.setHostReply("SyncedItemAttributes", message);
        }
        //request Logo
        if (request.equalsIgnoreCase("SyncedLogo")) {
            core.setHostReply("SyncedLogo", message);
        }
        //request SyncedImage, reply keyed by the full request name
        if (request.contains("SyncedImage")) {
            // For example, a request value of SyncedImage5 is stored under the key SyncedImage5,
            // so replies for different images keep separate keys.
            core.setHostReply(request, message);
        }
        //get client connect code
        if (request.equalsIgnoreCase("RequestClientConnectCode")) {
            // The core makes the code, and it goes back under the same RequestClientConnectCode
            // name, tagged with this client's serial number so the host can tell which client
            // answered.
            String code = core.generateClientConnectCode();

            String requestString = "<Request>RequestClientConnectCode</Request><SerialNumber>" + serialNumber + "</SerialNumber>" +
                    "<ConnectCode>" + code + "</ConnectCode>";

            core.sendToHost(requestString);
        }
        //validate client connect code
        if (request.equalsIgnoreCase("ValidateClientConnectCode")) {
            // Starts as false, so a null or empty EnteredCode is reported as invalid without
            // asking the core.
            boolean isValid = false;

            String enteredCode = Utility.getElement("EnteredCode", message);

            if (enteredCode != null && !enteredCode.isEmpty())
                isValid = core.validateClientConnectCode(enteredCode);

            // The boolean is written as the text true or false inside IsValid.
            String requestString = "<Request>ValidateClientConnectCode</Request><SerialNumber>" + serialNumber + "</SerialNumber>" +
                    "<IsValid>" + isValid + "</IsValid>";

            core.sendToHost(requestString);
        }

        //process host accounting request
        if (request.equalsIgnoreCase("QbWebRequest")) {
            // Both elements are taken out of the message and passed on unchanged; the accounting
            // work itself happens in the core.
            String action = Utility.getElement("SoapActionLine", message);
            String adapterXml = Utility.getElement("QbRequestXml", message);
            core.processHostAccountingRequest(action, adapterXml);
        }

        //process host accounting response
        if (request.equalsIgnoreCase("AdapterResponse")) {
            String adapterXml = Utility.getElement("AdapterData", message);
            // Only the AdapterData element is passed on, always under the fixed name
            // AdapterResponse.
            core.processHostAccountingResponse("AdapterResponse", adapterXml);
        }

        //gets client receipt link
        if (request.equalsIgnoreCase("GeneratedClientReceiptLink")) {
            String clientLink = Utility.getElement("ClientReceiptLink", message);
            // Unlike most reply branches, this stores just the ClientReceiptLink element and not
            // the whole message.
            core.setHostReply("GeneratedClientReceiptLink", clientLink);
        }

        //request sync again
        if (request.equalsIgnoreCase("ForceHostSync")) {
            // Nothing from the message is used; the core is simply told, with true, to sync again.
            core.forceHostSync(true);
        }

        //request or response with card number transactions
        if (request.contains("GiftCardTransaction")) {
            // The key uses the invoice when there is one. Invoice 1001 gives
            // GiftCardTransaction1001, while an empty Invoice with Account 42 gives
            // GiftCardTransaction42. In both cases only the GiftCardResponse element is stored.
            String updateId = Utility.getElement("Invoice", message);
            String account = Utility.getElement("Account", message);
            String giftCardResponse = Utility.getElement("GiftCardResponse", message);

            if (!updateId.isEmpty())
                core.setHostReply("GiftCardTransaction" + updateId, giftCardResponse);
            else
                core.setHostReply("GiftCardTransaction" + account, giftCardResponse);
        }

        //if host wants log file
        if(request.contains("ZenveRelLog")){
           // LogType chooses which log the core returns. Its text is placed as it is inside
           // LogResponse and sent back under ZenveRelLogResponse together with the serial number.
           String logType= Utility.getElement("LogType", message);
            String getLogFile = core.getLogFile(logType);
            String requestString = "<Request>ZenveRelLogResponse</Request><SerialNumber>" + serialNumber + "</SerialNumber><LogResponse>" + getLogFile + "</LogResponse>";
            core.sendToHost(requestString);
        }
    }
}
