/*
 * Serves the tender types admin page over a socket. It checks an encrypted password, then may edit
 * a tender, delete a tender, or check whether a tender can be deleted, before it renders the page
 * from an HTML template. handle() loads the tender list from the core into the shared tenderCodes
 * field before any action runs. The edit and delete actions change that list, save single entries
 * through the core, and pass the whole list back with setTenderCodesList. The delete check replies
 * with plain text and skips rendering; every other request ends in a page built by
 * getTenderCodeHtml.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.SecurityName;
import QuasaLix.TenderCode;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Hashtable;

/**
 *
 * Handles requests for the tender types page
 * 
 */
public class TenderTypes {
    
    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    /**
     * Request parameters by name. Every value read from it is cast to String, and a missing key
     * gives null.
     */
    Hashtable parameters = null;
    /**
     * Stays null until handle() has accepted the password and loaded the list. All private actions
     * read and change this one list.
     */
    POSDataContainer tenderCodes = null;
    /**
     * Shows at least two and at most five decimals, for example 5 becomes "5.00", 0.125 becomes
     * "0.125" and 1.234567 becomes "1.23457". The minus sign is explicit for negatives.
     */
    DecimalFormat decimal = new DecimalFormat("####0.00###;-####0.00###");
    
    /**
     * Only stores the request context; no work is done until handle() is called.
     */
    public TenderTypes(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }
    
    /**
     * Handle the request
     */
    public void handle() {   
        
        // An empty error message renders an empty ErrorMessage tag, so the page shows no error
        // unless an action returns text.
        String errorMessage = "";
        String displayString = "";
        String password = (String)parameters.get("password");
        
        // The password parameter arrives encrypted. It is decrypted for checking here and
        // encrypted again below so the rendered page can carry it into the next request.
        password = webServer.decryptData(password);
        
        if (webServer.validPassword(password) ) {
           
            // Loaded before dispatch so that edit, delete and the delete check all work on the
            // core's current list.
            tenderCodes = core.getTenderCodesList();  
            
            String submit = (String)parameters.get("submitAction");
            // Action names are matched case-insensitively. A missing or unknown submitAction skips
            // all actions and only renders the page.
            if (submit != null && submit.equalsIgnoreCase("editTender")) {
                // The returned string is either empty on success or a localized error, which is
                // shown through the ErrorMessage tag.
                errorMessage = editTender();
            }
            // Delete the tender
            else if (submit != null && submit.equalsIgnoreCase("deleteTender")) {
                errorMessage = deleteTender();
            }
            // Check if this tender item can be deleted
            else if (submit != null && submit.equalsIgnoreCase("checkTenderDelete")) {
                // The delete check answers with the bare result text ("Success" or an error)
                // instead of a page, so it returns before any template work.
                displayString = checkTenderDelete();
                webServer.sendResponse(socket, displayString);
                return;
            }
            
            // Rendered after the action so the table reflects any edit or delete just made.
            displayString = getTenderCodeHtml();
            
            // Passed to the page as the text "true" or "false" in the hasChangeRateAccess tag.
            boolean hasChangeConversionRateAccess = hasChangeConversionRateAccess(password);
            String access = "" + hasChangeConversionRateAccess;

            // Replace the data tag fields
            String encPwd = webServer.encryptData(password);
            // The Password tag receives the re-encrypted value, never the decrypted one.
            displayString = Utility.replaceDataTag(displayString, "hasChangeRateAccess", access );
            displayString = Utility.replaceDataTag(displayString, "Password", encPwd );
            displayString = Utility.replaceDataTag(displayString, "ErrorMessage", errorMessage);
            
            webServer.sendResponse(socket, displayString);
        }
        // User not logged in
        else {
            // With a bad password no action runs and the tender list is never loaded.
            webServer.sendInvalidLoginPage(socket);
        }
    }
    
    /**
     * Reads the template from the HTML folder under the user directory, with the request path
     * appended. It repeats the TenderCodeBlock section once for each non-null tender, then fills
     * the payment type and card type option lists of the edit form.
     */
    private String getTenderCodeHtml() {
        String tenderCodeHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
        StringBuilder finalHtml = new StringBuilder();
        // The block template is taken once and copied for each row. The joined rows replace the
        // whole block at the end.
        String htmlBlock = Utility.getDataBlockContents("TenderCodeBlock", tenderCodeHtml);

        if (tenderCodes != null && !tenderCodes.isEmpty()) {
            int size = tenderCodes.size();

            for (int i = 0; i < size; i++) {
                TenderCode tenderCode = (TenderCode) tenderCodes.get(i);

                if (tenderCode != null) {
                    String blockHtml = htmlBlock;
                    // Each field gets an element id with the row index appended. For example, the
                    // third tender (index 2) gets ids such as "tenderCode2" and "maxChange2".
                    blockHtml = Utility.replaceDataTag(blockHtml, "tenderCodeId", "tenderCode" + i);
                    // Free-text fields pass through escapeHtml, which returns null unchanged.
                    blockHtml = Utility.replaceDataTag(blockHtml, "tenderCode", escapeHtml(tenderCode.code));
                    blockHtml = Utility.replaceDataTag(blockHtml, "buttonTextId", "buttonText" + i);
                    blockHtml = Utility.replaceDataTag(blockHtml, "buttonText", escapeHtml(tenderCode.displayText));
                    blockHtml = Utility.replaceDataTag(blockHtml, "tenderDescId", "tenderDesc" + i);
                    blockHtml = Utility.replaceDataTag(blockHtml, "tenderDesc", escapeHtml(tenderCode.description));
                    blockHtml = Utility.replaceDataTag(blockHtml, "glAccountId", "glAccount" + i);
                    blockHtml = Utility.replaceDataTag(blockHtml, "glAccount", escapeHtml(tenderCode.glAccount));
                    blockHtml = Utility.replaceDataTag(blockHtml, "maxChangeId", "maxChange" + i);
                    // Formatted with the field above, so a max change of 10 shows as "10.00".
                    blockHtml = Utility.replaceDataTag(blockHtml, "maxChange", decimal.format(tenderCode.maxChange));
                    blockHtml = Utility.replaceDataTag(blockHtml, "openCDId", "openCD" + i);
                    // The open drawer flag is shown as the localized Yes or No.
                    if (tenderCode.openCd) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "openCD", core.getLiteral("Yes"));
                    }
                    else {
                        blockHtml = Utility.replaceDataTag(blockHtml, "openCD", core.getLiteral("No"));
                    }
                    blockHtml = Utility.replaceDataTag(blockHtml, "paymentTypeId", "paymentType" + i);
                    blockHtml = Utility.replaceDataTag(blockHtml, "paymentTypeCodeId", "paymentTypeCode" + i);
                    // The raw type letter goes into paymentTypeCode. The chain below turns the
                    // same letter into a localized label, matching letters case-insensitively. A
                    // letter not in the chain leaves the paymentType tag unreplaced.
                    blockHtml = Utility.replaceDataTag(blockHtml, "paymentTypeCode", tenderCode.tenderType);
                    if (tenderCode.tenderType.equalsIgnoreCase("$")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Cash"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("P")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Primary Cash"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("C")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Credit card (without capture)"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("D")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Credit card (auto capture)"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("A")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Accounts Receivable"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("F")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Food Stamps"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("G")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Gift Cards"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("B")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Debit Card (auto capture)"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("O")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Other"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("Y")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Payment On Account"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("S")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Store Credit"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("M")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("EBT Food Stamps"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("E")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("EBT Cash"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("R")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Room Charge"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("X")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Cash Rounding"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("T")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Tenbis Card"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("U")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("CiBus Card"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("L")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Como Pay with Budget"));
                    }
                    else if (tenderCode.tenderType.equalsIgnoreCase("N")) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "paymentType", core.getLiteral("Foreign Currency"));
                    }

                    blockHtml = Utility.replaceDataTag(blockHtml, "cardTypeId", "cardType" + i);
                    
                    // A null card type renders as an empty string.
                    if (tenderCode.cardType == null) {
                        blockHtml = Utility.replaceDataTag(blockHtml, "cardType", "");
                    }
                    else {
                        blockHtml = Utility.replaceDataTag(blockHtml, "cardType", tenderCode.cardType);
                    }
                    
                    blockHtml = Utility.replaceDataTag(blockHtml, "conversionRateId", "conversionRate" + i);
                    // Uses the same format as max change, so a rate of 1 shows as "1.00".
                    blockHtml = Utility.replaceDataTag(blockHtml, "conversionRate", decimal.format(tenderCode.conversionRate));
                    
                    finalHtml.append(blockHtml);
                }
            }
        }

        // With no tenders, or a null list, the block is replaced by an empty string and the table
        // has no rows.
        tenderCodeHtml = Utility.replaceBlock(tenderCodeHtml, "TenderCodeBlock", finalHtml.toString());
        
        // Add the pick list of payment type
        String editPaymentType =
        "<option value=\"\" selected>"
        + core.getLiteral("Choose")
        + "..."
        + "</option>";
        
        // Payment type options for the edit form come after a selected blank "Choose..." option.
        // Each option value is the same letter that the table mapping uses, and editTender stores
        // it as the tender type.
        String cash = "<option value=\"$\">" + core.getLiteral("Cash") + "</option>";
        editPaymentType = editPaymentType + cash;
        
        String primaryCash = "<option value=\"P\">" + core.getLiteral("Primary Cash") + "</option>";
        editPaymentType = editPaymentType + primaryCash;
        
        String credit = "<option value=\"C\">" + core.getLiteral("Credit Card (without capture)") + "</option>";
        editPaymentType = editPaymentType + credit;
        
        String creditAuto = "<option value=\"D\">" + core.getLiteral("Credit Card (auto capture)") + "</option>";
        editPaymentType = editPaymentType + creditAuto;
        
        String ar = "<option value=\"A\">" + core.getLiteral("Accounts Receivable") + "</option>";
        editPaymentType = editPaymentType + ar;
        
        String foodStamps = "<option value=\"F\">" + core.getLiteral("Food Stamps") + "</option>";
        editPaymentType = editPaymentType + foodStamps;
        
        String giftCards = "<option value=\"G\">" + core.getLiteral("Gift Cards") + "</option>";
        editPaymentType = editPaymentType + giftCards;
        
        String debit = "<option value=\"B\">" + core.getLiteral("Debit Card (auto capture)") + "</option>";
        editPaymentType = editPaymentType + debit;
        
        String other = "<option value=\"O\">" + core.getLiteral("Other") + "</option>";
        editPaymentType = editPaymentType + other;
        
        String payOnAccount = "<option value=\"Y\">" + core.getLiteral("Payment On Account") + "</option>";
        editPaymentType = editPaymentType + payOnAccount;
        
        String storeCredit = "<option value=\"S\">" + core.getLiteral("Store Credit") + "</option>";
        editPaymentType = editPaymentType + storeCredit;
        
        String ebtFoodStamps = "<option value=\"M\">" + core.getLiteral("EBT Food Stamps") + "</option>";
        editPaymentType = editPaymentType + ebtFoodStamps;
        
        String ebtCash = "<option value=\"E\">" + core.getLiteral("EBT Cash") + "</option>";
        editPaymentType = editPaymentType + ebtCash;
        
        String roomCharge = "<option value=\"R\">" + core.getLiteral("Room Charge") + "</option>";
        editPaymentType = editPaymentType + roomCharge;
        
        String cashRounding = "<option value=\"X\">" + core.getLiteral("Cash Rounding") + "</option>";
        editPaymentType = editPaymentType + cashRounding;
        
        String tenbis = "<option value=\"T\">" + core.getLiteral("Tenbis Card") + "</option>";
        editPaymentType = editPaymentType + tenbis;
        
        String cibus = "<option value=\"U\">" + core.getLiteral("CiBus Card") + "</option>";
        editPaymentType = editPaymentType + cibus;
        
        String comoBudget = "<option value=\"L\">" + core.getLiteral("Como Pay with Budget") + "</option>";
        editPaymentType = editPaymentType + comoBudget;
        
        String currency = "<option value=\"N\">" + core.getLiteral("Foreign Currency") + "</option>";
        editPaymentType = editPaymentType + currency;
        
        // The finished option list fills the editPaymentTypeOptions tag.
        tenderCodeHtml = Utility.replaceDataTag(tenderCodeHtml, "editPaymentTypeOptions", editPaymentType);
    
        // Add the pick list of credit card types
        String editCardType =
        "<option value=\"\" selected>"
        + core.getLiteral("Choose")
        + "..."
        + "</option>";
        
        // The loop body runs exactly once because of the break at its end. It adds one option for
        // each card name.
        for (int i = 0; i < 1;) {
            String cardName = "";

            cardName = "American Express";
            String val = core.getLiteral(cardName);
            // Both the option value and its label are the localized card name, so the card type
            // that editTender stores is that localized text.
            String item = "<option value='" + val + "' >" + 
                val + 
                "</option>";
            
            editCardType = editCardType + item;
            
            cardName = "Diners Club";
            val = core.getLiteral(cardName);
            item = "<option value='" + val + "' >" + 
                val + 
                "</option>";
            
            editCardType = editCardType + item;
            
            cardName = "Discover";
            val = core.getLiteral(cardName);
            item = "<option value='" + val + "' >" + 
                val + 
                "</option>";
            
            editCardType = editCardType + item;
            
            cardName = "JCB";
            val = core.getLiteral(cardName);
            item = "<option value='" + val + "' >" + 
                val + 
                "</option>";
            
            editCardType = editCardType + item;
            
            cardName = "Master Card";
            val = core.getLiteral(cardName);
            item = "<option value='" + val + "' >" + 
                val + 
                "</option>";
            
            editCardType = editCardType + item;
            
            cardName = "Visa";
            val = core.getLiteral(cardName);
            item = "<option value='" + val + "' >" + 
                val + 
                    "</option>";
            
            editCardType = editCardType + item;

            break;
        }     
            
        // The card options fill the editCardTypeOptions tag.
        tenderCodeHtml = Utility.replaceDataTag(tenderCodeHtml, "editCardTypeOptions", editCardType);
 
        return tenderCodeHtml;
    }
    
    /**
     * Modify or add a tender code
     * 
     */
    private String editTender() {
        // Returns an empty string on success or a localized error. A non-empty editTenderCode that
        // matches a tender updates it in place. An empty or missing editTenderCode adds a new
        // tender. A non-empty code that matches nothing goes to the rename path, which uses
        // oldTenderCode.
        String errorString = "";
        String editTenderCode = (String)parameters.get("editTenderCode");
        String editTenderName = (String)parameters.get("editTenderName");
        String editButtonText = (String)parameters.get("editButtonText");
        String editTenderAcct = (String)parameters.get("editTenderAcct");
        String editPaymentType = (String)parameters.get("editPaymentType");
        String editMaxChange = (String)parameters.get("editMaxChange");
        String editOpenCD = (String)parameters.get("editOpenCD");
        String editCardType = (String)parameters.get("editCardType");
        String editConversionRate = (String)parameters.get("editConversionRate");
        
        RegionalDecimalFormat regDec = new RegionalDecimalFormat("#.##");
        
        // If the max change text does not parse, max change stays 0.0.
        double maxChange = 0.0d;
        try {
            maxChange = regDec.convertRegionalTextToDecimal(regDec, editMaxChange);
        }
        catch (NumberFormatException nfe) { }
        
        // If the conversion rate does not parse, it stays 1.0. It is applied only when the user
        // holds the rate permission.
        double conversionRate = 1.0d;
        try {
            conversionRate = regDec.convertRegionalTextToDecimal(regDec, editConversionRate);
        }
        catch (NumberFormatException nfe) { }
        
        // The permission is checked again from the request's own password. Without it, the
        // submitted conversion rate is ignored on update, add and rename alike.
        boolean canChangeConversionRate = hasChangeConversionRateAccess(webServer.decryptData((String)parameters.get("password")));
        
        // Records whether any tender already has type P. The checks below use it to allow only one
        // primary cash tender.
        boolean primaryCashExists = false;
        if (tenderCodes != null && !tenderCodes.isEmpty()) {
            int size = tenderCodes.size();
            
            for (int i = 0; i < size; i++) {
                TenderCode tenderCode = (TenderCode)tenderCodes.get(i);
                
                if (tenderCode != null) {
                    if (tenderCode.tenderType.equalsIgnoreCase("P")) {
                        primaryCashExists = true;
                        break;
                    }
                }
            }
        }
        
        boolean openCD = false;
        // The open drawer flag is true only for "Yes" in any case. A missing or other value gives
        // false.
        if (editOpenCD != null && editOpenCD.equalsIgnoreCase("Yes")) {
            openCD = true;
        }
        
        TenderCode newTenderCode = null;
        boolean addToList = false;   

        // Tender Name must be defined
        if (editTenderName == null || editTenderName.isEmpty()) {
            errorString = core.getLiteral("Tender Name must be defined");
        }
        // Get the tender
        else if (editTenderCode != null && !editTenderCode.isEmpty()) {
            // The in-place update changes the list's own object directly. Payment type and card
            // type are settled later, in the shared block below.
            if (tenderCodes != null) {
                int size = tenderCodes.size();

                for (int i = 0; i < size; i++) {
                    TenderCode tenderCode = (TenderCode) tenderCodes.get(i);
                    if (tenderCode.code.equalsIgnoreCase(editTenderCode)) {
                        // Set the tender code
                        tenderCode.description = editTenderName;
                        tenderCode.displayText = editButtonText;
                        tenderCode.glAccount = editTenderAcct;
                        tenderCode.openCd = openCD;
                        tenderCode.maxChange = maxChange;
                        if (canChangeConversionRate) {
                            tenderCode.conversionRate = conversionRate;
                        }
                        
                        newTenderCode = tenderCode;
                        break;
                    }
                }
            }
        }
        // Add to list
        else {
            // A new tender of type P is refused at once when a primary cash tender already exists.
            if (editPaymentType.equalsIgnoreCase("P") && primaryCashExists) {
                return core.getLiteral("Primary Cash tender type is already defined and cannot define another");
            }
            else {
                // addToList marks the new object for appending, which happens only after the
                // checks below pass.
                newTenderCode = new TenderCode(editTenderCode, editTenderName, "", editTenderAcct, editButtonText, openCD, maxChange, "", "", "", "");
                if (canChangeConversionRate) {
                    newTenderCode.conversionRate = conversionRate;
                }
                addToList = true;
            }
        }
        
        if (newTenderCode != null) {
            if (editPaymentType != null && !editPaymentType.isEmpty()) {
                // A switch to P is refused when another tender already has type P. A tender that
                // already has type P may keep it. For example, changing a "$" tender to "P" while
                // some tender is already "P" returns this error.
                if (editPaymentType.equalsIgnoreCase("P") && !newTenderCode.tenderType.equalsIgnoreCase("P") && primaryCashExists) {
                    return core.getLiteral("Primary Cash tender type is already defined and cannot define another");
                }
                newTenderCode.tenderType = editPaymentType;
            }
            else {
                // A missing payment type stops the save, so nothing is appended or written.
                errorString = core.getLiteral("Payment Type must be defined");
            }
            
            // Card Type must be defined for the Payment Type of
            if (errorString.isEmpty() && editPaymentType.equalsIgnoreCase("D")) {
                if (editCardType != null && !editCardType.isEmpty()) {
                    newTenderCode.cardType = editCardType;
                }
                else {
                    // Card Type must be defined for the Payment Type of
                    errorString = core.getLiteral("Credit Card Type must be defined for the Payment Type of")
                    + "<br>"
                    + "<br>"
                    + core.getLiteral("Credit card (auto capture)");
                }
            }
            
            // Only on success: a new tender is appended first, then the single entry is written
            // and the whole list is handed back to the core.
            if (errorString.isEmpty()) {
                if (addToList) {
                    tenderCodes.add(newTenderCode);
                }

                // Update the changes to database
                core.updateTenderCode(newTenderCode);
                core.setTenderCodesList(tenderCodes);            
            }
        }
        // This is an edited tender code that changed the tender code
        else if (errorString.isEmpty()) {
            // Rename path: the tender is found by its old code, removed from the list and deleted
            // from storage, then re-added and saved under the new code. For example, oldTenderCode
            // "CK" with editTenderCode "CHK" deletes "CK" and saves "CHK".
            String oldTenderCode = (String)parameters.get("oldTenderCode");
            
            // A missing oldTenderCode, or one equal to the new code ignoring case, is reported as
            // "Tender Code not found".
            if (oldTenderCode != null && !oldTenderCode.equalsIgnoreCase(editTenderCode)) {
                TenderCode tempTenderCode = null;
                
                if (tenderCodes != null) {
                    int size = tenderCodes.size();

                    for (int i = 0; i < size; i++) {
                        TenderCode tenderCode = (TenderCode) tenderCodes.get(i);

                        if (tenderCode != null && tenderCode.code.equalsIgnoreCase(oldTenderCode)) {
                            tenderCodes.remove(tenderCode);
                            core.deleteTenderCode(tenderCode.code);
                            
                            tempTenderCode = tenderCode;
                            break;
                        }
                    }
                }
                
                if (tempTenderCode != null) {
                    // Set the new code and add it to list
                    tempTenderCode.code = editTenderCode;
                    tempTenderCode.description = editTenderName;
                    tempTenderCode.displayText = editButtonText;
                    tempTenderCode.glAccount = editTenderAcct;
                    tempTenderCode.openCd = openCD;
                    tempTenderCode.maxChange = maxChange;
                    if (canChangeConversionRate) {
                        tempTenderCode.conversionRate = conversionRate;
                    }
                    // Here a P conflict keeps the old type without an error. A D type without a
                    // card type keeps the old card type.
                    if (editPaymentType != null && !editPaymentType.isEmpty()
                            && !(editPaymentType.equalsIgnoreCase("P") && !tempTenderCode.tenderType.equalsIgnoreCase("P") && primaryCashExists)) {
                        tempTenderCode.tenderType = editPaymentType;
                    }
                    if (editPaymentType != null && editPaymentType.equalsIgnoreCase("D") && editCardType != null && !editCardType.isEmpty()) {
                        tempTenderCode.cardType = editCardType;
                    }
                    // The renamed tender goes back at the end of the list, so its row moves to the
                    // bottom of the table.
                    tenderCodes.add(tempTenderCode);

                    // Add the tender code
                    core.updateTenderCode(tempTenderCode);
                    core.setTenderCodesList(tenderCodes);                
                }
                else {
                    // improper input sent
                    return core.getLiteral("Tender Code not found");
                }
            }
            else {
                return core.getLiteral("Tender Code not found");
            }
        }
        
        return errorString;
    }
    
    /**
     * Answers "Success" or a localized reason. A missing deleteTenderCode, or a code that matches
     * nothing, also gives "Success". Only the first tender that matches ignoring case is checked.
     */
    private String checkTenderDelete() {       	
        String error = "";
        
        String deleteTenderCode = (String)parameters.get("deleteTenderCode");
        
        if (deleteTenderCode != null && tenderCodes != null) {
            int size = tenderCodes.size();

            // Find the tender code to delete
            for (int i = 0; i < size; i++) {
                TenderCode tenderCode = (TenderCode)tenderCodes.get(i);

                if (tenderCode != null && tenderCode.code.equalsIgnoreCase(deleteTenderCode)) {
                    // A primary cash tender can never be deleted.
                    if (tenderCode.tenderType.equalsIgnoreCase("P")) {
                        error = core.getLiteral("Cannot delete the Primary Cash Tender type");
                    }
                    
                    // Pending orders are looked up only when accounting integration is on and no
                    // earlier error was found.
                    if (error.isEmpty() && core.hasAccountingIntegration() && core.tenderHasOrders(tenderCode.code)) {
                        error = core.getLiteral("This Tender has orders not sent to Accounting and cannot be deleted.");
                    }
                    break;
                }
            }
        }
        
        if (error.isEmpty()) {
            return "Success";
        }
        
        return error;
    }
    
    /**
     * Delete the tender code
     * 
     */
    private String deleteTender() {       	        
        // Always returns an empty string and does not repeat the checks of checkTenderDelete. It
        // removes the first tender that matches ignoring case, deletes it from storage and hands
        // the list back to the core.
        String error = "";
        
        String deleteTenderCode = (String)parameters.get("deleteTenderCode");
        
        if (deleteTenderCode != null && tenderCodes != null) {
            int size = tenderCodes.size();

            // Find the tender code to delete
            for (int i = 0; i < size; i++) {
                TenderCode tenderCode = (TenderCode)tenderCodes.get(i);

                if (tenderCode != null && tenderCode.code.equalsIgnoreCase(deleteTenderCode)) {
                    tenderCodes.remove(tenderCode);
                    core.deleteTenderCode(tenderCode.code);
                    
                    core.setTenderCodesList(tenderCodes);                
                    // Stops right after the removal, because the loop bound was taken before the
                    // list shrank.
                    break;
                }
            }
        }
        
        return error;
    }
    
    /**
     * Turns the five HTML-special characters into entities. "&" is replaced first so that the
     * entities added by later replacements are not escaped again. For example, A<B becomes A&lt;B.
     */
    private String escapeHtml(String value) {
        if (value == null) {
            return value;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
    
    /**
     * If the current password has the security right to change the conversion rate on the tender codes
     */
    private boolean hasChangeConversionRateAccess(String password) {
        // Check access for this password
        boolean hasAccess = false;
        
        // Stays 0 when the permission name is not found; in that case the result is whatever
        // webServer.hasAccess returns for 0.
        long accessToCheck = 0l;
        
        // Names and access values are parallel arrays: the index of the permission name picks its
        // access value.
        String securityNames[] = SecurityName.securityNames;
        long securityAccess[] = SecurityName.securityAccessValue;
        // Two country codes switch to other name arrays, while the access value array stays the
        // same. Country matching ignores case.
        if (core.getCountry().equalsIgnoreCase("CF")) {
            securityNames = SecurityName.securityNames_CF;
        }        
        if (core.getCountry().equalsIgnoreCase("FR")) {
            securityNames = SecurityName.securityNames_FR;
        }
        
        // The lookup ignores case and stops at the first match.
        for (int i = 0; i < securityNames.length; i++) {
            if (securityNames[i].equalsIgnoreCase("Change Currency Conversion Rate")) {
                accessToCheck = securityAccess[i];
                break;
            }
        }
        
        // The final decision is left to the web server's check of that access value against the
        // decrypted password.
        hasAccess = webServer.hasAccess(accessToCheck, password);
       
        return hasAccess;
    }
}
