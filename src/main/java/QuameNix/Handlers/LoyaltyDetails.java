/*
 * Serves one request for the loyalty points program editor page: it checks the decrypted password,
 * optionally runs an item search, optionally reads the posted form back into a
 * LoyaltyPointsProgram, and answers on the socket with the HTML template from the ZenveRelHtml
 * folder filled in. handle drives the flow, calling updateLoyalty to build a program from the
 * parameters and possibly store it, then getLoyaltyDetailsHtml to fill the form from the program
 * picked by name, which in turn calls getFilteredItemsHtml for the paged search results. These
 * methods share state through fields: filteredItems and currentPageNumber feed the item list,
 * itemTypes feeds the category list, and loyaltyList, loaded by updateLoyalty or handle, is what
 * getLoyaltyDetailsHtml searches. Program hours are kept as minutes after midnight in fromMinutes
 * and thruMinutes, shown on the page as 12-hour hour, minute and AM/PM fields.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.ItemType;
import QuasaLix.LoyaltyPointsProgram;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Keeps the request inputs given to the constructor plus working state that handle fills in and
 * the private methods read.
 */
public class LoyaltyDetails
{
    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    /**
     * Appended to the ZenveRelHtml folder under the server's user directory to locate the page
     * template.
     */
    String path = "";
    /**
     * Request parameters by name, cast to String on every read; days arrive as Monday to Sunday
     * with the value on, and times as separate hour, minute and AM/PM fields.
     */
    Hashtable parameters = null;
    /**
     * Categories for the item type list, set in handle with blank names removed; on the
     * save-and-exit path it stays null, so the category block renders empty.
     */
    POSDataContainer itemTypes = null;
    /**
     * Programs searched by name when filling the form; loaded by updateLoyalty and loaded again by
     * handle when the page stays open.
     */
    POSDataContainer loyaltyList = null;
    /**
     * Starts as an empty container, so a request without searchFilter renders no item rows and
     * hides the item range bar; replaced by the core's search result when searchFilter is posted.
     */
    POSDataContainer filteredItems = new POSDataContainer();
    /**
     * Replaced in updateLoyalty by the server date format plus hh:mm a, to parse each posted date
     * and time as one string.
     */
    SimpleDateFormat fullDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
    /**
     * Replaced in getLoyaltyDetailsHtml by the server date format, so dates shown on the form have
     * the same layout that updateLoyalty parses back.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    /**
     * With the two formats below, splits a start or end time into the separate hour, minute and
     * AM/PM fields the form posts back, for example 05, 30 and PM.
     */
    SimpleDateFormat hourFormat = new SimpleDateFormat("hh");
    SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
    SimpleDateFormat ampmFormat = new SimpleDateFormat("a");
    /**
     * Produces the yyyy-MM-dd HH:mm:ss text that Timestamp.valueOf accepts, turning a parsed Date
     * into the stored Timestamp.
     */
    SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Formats the item range numbers of the navigation bar without decimals.
     */
    DecimalFormat numberFormat = new DecimalFormat("#0");
    DecimalFormat decimalFormat = new DecimalFormat("#0.00");
    /**
     * Zero-based page of the search results at 100 items per page; page 2 shows active items 201
     * to 300.
     */
    int currentPageNumber = 0;
    
    /**
     * Only stores its arguments; no work happens until handle is called.
     */
    public LoyaltyDetails(ZenveRelWebServerNew newWebServer, ServerCore newCore, Socket newSocket, String newPath, Hashtable newParameters)
    {
        webServer = newWebServer;
        core = newCore;
        socket = newSocket;
        path = newPath;
        parameters = newParameters;
    }

    /**
     * Writes one response per completed call: the invalid login page, the item block alone for a
     * filterItems action, or the full page. The order matters: the search runs before rendering,
     * and the save runs before loyaltyList is reloaded so the page lists what the core now holds.
     */
    public void handle()
    {
        String encryptedPassword = (String)parameters.get("password");
        // The password travels encrypted in the form and is re-encrypted into the page at the end,
        // so each later post carries it again.
        String password = webServer.decryptData(encryptedPassword);
        if(webServer.validPassword(password)) {
            String currentPageNumberText = (String)parameters.get("currentPageNumber");
            if(currentPageNumberText != null) {
                // A non-numeric value makes Integer.valueOf throw NumberFormatException, which
                // leaves handle before any response is written.
                currentPageNumber = Integer.valueOf(currentPageNumberText);
            }
            // Filter Items
            String searchFilter = (String)parameters.get("searchFilter");
            String errorMessage = "";
            String exitPage = "false";
            // A search runs only when searchFilter is posted; otherwise filteredItems keeps its
            // current container.
            if(searchFilter != null) {
                filteredItems.clear();
                if(searchFilter.equalsIgnoreCase("ALL")) {
                    // ALL is turned into an empty filter, which is passed to the core with the
                    // current time in milliseconds.
                    searchFilter = "";
                }
                // The filter is trimmed first, so leading or trailing spaces do not reach the
                // search.
                filteredItems = core.getFilteredItems(searchFilter.trim(), (new Date()).getTime(), null);
            }
            // Save and Exit
            String done = (String)parameters.get("done");
            // done means save and exit: when updateLoyalty returns an empty message, exitPage
            // becomes true and the stay-open steps below, including category loading, are skipped;
            // a date error keeps the page open with the message.
            if(done != null) {
                errorMessage = updateLoyalty(parameters);
                if(errorMessage.isEmpty()) {
                    exitPage = "true";
                }
            }
            // Page stays open
            if(exitPage.equalsIgnoreCase("false")) {
                // Get Categories
                itemTypes = core.getAllItemTypes();
                if(itemTypes != null) {
                    // Walks backward so that removing an entry does not shift an unvisited one
                    // into the index just checked.
                    for(int i = (itemTypes.size() - 1); i >= 0; i--) {
                        ItemType itemType = (ItemType)itemTypes.get(i);
                        // A category whose name is blank after trimming is dropped from the list
                        // shown in the form.
                        if(itemType.itemType.trim().isEmpty())
                            itemTypes.remove(itemType);
                    }
                }
                // Server side events
                String submitAction = (String)parameters.get("submitAction");
                // Any submitAction other than filterItems runs updateLoyalty, which then only
                // validates and fills the program, because updateLoyalty stores it only when
                // submitAction is empty.
                if(submitAction != null) {
                    // filterItems answers with just the rendered DivItemBlock, not the whole page,
                    // and returns before the password, error message and loyalty data are filled
                    // in.
                    if(submitAction.equalsIgnoreCase("filterItems")) {
                        String pageHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
                        String itemBlock = Utility.getDataBlock("DivItemBlock", pageHtml);
                        pageHtml = Utility.replaceBlock(itemBlock, "DivItemBlock", getFilteredItemsHtml(Utility.getDataBlockContents("DivItemBlock", itemBlock)));
                        webServer.sendResponse(socket, pageHtml);
                        return;
                    }
                    else
                        errorMessage = updateLoyalty(parameters);
                }                
                // Get Loyalty Points Programs
                loyaltyList = core.getAllLoyaltyPointsPrograms();
            }
            // Only echoed back, HTML-encoded, into the editItemId tag; nothing else here reads it.
            String editItemId = (String)parameters.get("editItemId");
            // Send Page Contents
            String selectedLoyalty = (String)parameters.get("selectedLoyalty");
            // The form is filled for the program named by selectedLoyalty, or with new-program
            // defaults when none is given; after a successful save-and-exit it is still rendered,
            // with exitPage set to true.
            String pageHtml = getLoyaltyDetailsHtml(selectedLoyalty);
            // These tags are filled after getLoyaltyDetailsHtml has built the page, so they are
            // replaced in its final HTML.
            pageHtml = Utility.replaceDataTag(pageHtml, "Password", webServer.encryptData(password));
            pageHtml = Utility.replaceDataTag(pageHtml, "ErrorMessage", errorMessage);
            pageHtml = Utility.replaceDataTag(pageHtml, "exitPage", exitPage);
            pageHtml = Utility.replaceDataTag(pageHtml, "editItemId", htmlEncode(editItemId));
            webServer.sendResponse(socket, pageHtml);
        }
        else
            webServer.sendInvalidLoginPage(socket);
    }        

    // **********************************************************************
    // Private Functions
    // **********************************************************************

    private String getLoyaltyDetailsHtml(String selectedLoyalty)
    {
        // Builds the full page from a fresh copy of the template: the loyalty form from the named
        // program or from defaults, then the item rows and the category list. If a name is given
        // but loyaltyList is null, empty or has no match, only selectedLoyalty is filled and the
        // other form tags stay as the template has them.
        String pageHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);
        // Uses the server date format so dates shown here match what updateLoyalty parses.
        dateFormat = new SimpleDateFormat(webServer.getDateFormat());
        // Loyalty Data
        if((selectedLoyalty != null) && (!selectedLoyalty.isEmpty())) {
            pageHtml = Utility.replaceDataTag(pageHtml, "selectedLoyalty", htmlEncode(selectedLoyalty));
            if((loyaltyList != null) && !loyaltyList.isEmpty()) {
                int size = loyaltyList.size();
                LoyaltyPointsProgram loyaltyPointsProgram = null;
                // If nothing matches, the loop ends holding the last program, so the name check
                // below resets the variable to null on a mismatch.
                for(int i = 0; i < size; i++) {
                    loyaltyPointsProgram = (LoyaltyPointsProgram)loyaltyList.get(i);
                    if(loyaltyPointsProgram.name.equalsIgnoreCase(selectedLoyalty))
                        break;
                }
                if((loyaltyPointsProgram != null) && !loyaltyPointsProgram.name.equalsIgnoreCase(selectedLoyalty))
                    loyaltyPointsProgram = null;
                if(loyaltyPointsProgram != null) {
                    pageHtml = Utility.replaceDataTag(pageHtml, "loyaltyName", htmlEncode(loyaltyPointsProgram.name));
                    // Item/Type
                    if(!loyaltyPointsProgram.item.isEmpty()) {
                        pageHtml = Utility.replaceDataTag(pageHtml, "itemCode", loyaltyPointsProgram.item);
                        // Description and category come from the core's item; a code with no
                        // matching item shows both blank.
                        Item item = core.findItemByCode(loyaltyPointsProgram.item);
                        pageHtml = Utility.replaceDataTag(pageHtml, "itemDesc", item != null ? item.description : "");
                        pageHtml = Utility.replaceDataTag(pageHtml, "itemType", item != null ? item.type : "");
                        pageHtml = Utility.replaceDataTag(pageHtml, "loyaltyByItem", "true");
                        pageHtml = Utility.replaceDataTag(pageHtml, "oneItemChecked", "");
                        // A style of display none hides the section not in use, while an empty
                        // value leaves it visible.
                        pageHtml = Utility.replaceDataTag(pageHtml, "itemTypeChecked", "style=\"display:none\"");
                    }
                    else if(!loyaltyPointsProgram.group.isEmpty()) {
                        pageHtml = Utility.replaceDataTag(pageHtml, "itemType", loyaltyPointsProgram.group);
                        pageHtml = Utility.replaceDataTag(pageHtml, "itemCode", "");
                        pageHtml = Utility.replaceDataTag(pageHtml, "itemDesc", "");
                        pageHtml = Utility.replaceDataTag(pageHtml, "oneItemChecked", "style=\"display:none\"");
                        pageHtml = Utility.replaceDataTag(pageHtml, "itemTypeChecked", "");
                        pageHtml = Utility.replaceDataTag(pageHtml, "loyaltyByItem", "false");
                    }
                    // Starting/Ending Date
                    pageHtml = Utility.replaceDataTag(pageHtml, "startingDate", dateFormat.format(loyaltyPointsProgram.start));
                    // The date picker format is passed along with the dates for the page's picker.
                    pageHtml = Utility.replaceDataTag(pageHtml, "endingDate", dateFormat.format(loyaltyPointsProgram.end));
                    pageHtml = Utility.replaceDataTag(pageHtml, "datePickerFormat", webServer.getDatePickerFormat());
                    // Days
                    if(loyaltyPointsProgram.monday && loyaltyPointsProgram.tuesday && loyaltyPointsProgram.wednesday &&
                       loyaltyPointsProgram.thursday && loyaltyPointsProgram.friday && loyaltyPointsProgram.saturday && loyaltyPointsProgram.sunday) {
                        // All seven days set selects the every-day choice, and each day box is
                        // still checked.
                        pageHtml = Utility.replaceDataTag(pageHtml, "everyDayChecked", "");
                        pageHtml = Utility.replaceDataTag(pageHtml, "certainDaysChecked", "style=\"display:none\"");
                        pageHtml = Utility.replaceDataTag(pageHtml, "mondayChecked", "checked");
                        pageHtml = Utility.replaceDataTag(pageHtml, "tuesdayChecked", "checked");
                        pageHtml = Utility.replaceDataTag(pageHtml, "wednesdayChecked", "checked");
                        pageHtml = Utility.replaceDataTag(pageHtml, "thursdayChecked", "checked");
                        pageHtml = Utility.replaceDataTag(pageHtml, "fridayChecked", "checked");
                        pageHtml = Utility.replaceDataTag(pageHtml, "saturdayChecked", "checked");
                        pageHtml = Utility.replaceDataTag(pageHtml, "sundayChecked", "checked");                        
                    }
                    else {
                        // Any day missing selects the certain-days choice and checks only the days
                        // that are set.
                        pageHtml = Utility.replaceDataTag(pageHtml, "everyDayChecked", "style=\"display:none\"");
                        pageHtml = Utility.replaceDataTag(pageHtml, "certainDaysChecked", "");
                        // Monday
                        if(loyaltyPointsProgram.monday)
                            pageHtml = Utility.replaceDataTag(pageHtml, "mondayChecked", "checked");
                        else
                            pageHtml = Utility.replaceDataTag(pageHtml, "mondayChecked", "");
                        // Tuesday
                        if(loyaltyPointsProgram.tuesday)
                            pageHtml = Utility.replaceDataTag(pageHtml, "tuesdayChecked", "checked");
                        else
                            pageHtml = Utility.replaceDataTag(pageHtml, "tuesdayChecked", "");
                        // Wednesday
                        if(loyaltyPointsProgram.wednesday)
                            pageHtml = Utility.replaceDataTag(pageHtml, "wednesdayChecked", "checked");
                        else
                            pageHtml = Utility.replaceDataTag(pageHtml, "wednesdayChecked", "");
                        // Thursday
                        if(loyaltyPointsProgram.thursday)
                            pageHtml = Utility.replaceDataTag(pageHtml, "thursdayChecked", "checked");
                        else
                            pageHtml = Utility.replaceDataTag(pageHtml, "thursdayChecked", "");
                        // Friday
                        if(loyaltyPointsProgram.friday)
                            pageHtml = Utility.replaceDataTag(pageHtml, "fridayChecked", "checked");
                        else
                            pageHtml = Utility.replaceDataTag(pageHtml, "fridayChecked", "");
                        // Saturday
                        if(loyaltyPointsProgram.saturday)
                            pageHtml = Utility.replaceDataTag(pageHtml, "saturdayChecked", "checked");
                        else
                            pageHtml = Utility.replaceDataTag(pageHtml, "saturdayChecked", "");
                        // Sunday
                        if(loyaltyPointsProgram.sunday)
                            pageHtml = Utility.replaceDataTag(pageHtml, "sundayChecked", "checked");
                        else
                            pageHtml = Utility.replaceDataTag(pageHtml, "sundayChecked", "");
                    }
                    // Times
                    if(loyaltyPointsProgram.fromMinutes > 0) {
                        // fromMinutes counts minutes after midnight, and the program's start
                        // Timestamp object is moved forward in place; 570 adds 570 × 60,000 ms, so
                        // a midnight start becomes 9:30 AM.
                        long millis = loyaltyPointsProgram.start.getTime();
                        millis += loyaltyPointsProgram.fromMinutes * 1000 * 60;
                        loyaltyPointsProgram.start.setTime(millis);
                    }
                    String startingTime = timeFormat.format(loyaltyPointsProgram.start);
                    // thruMinutes below 1440 moves the end object back by (1439 − thruMinutes)
                    // minutes; with end at 11:59 PM, 1020 subtracts 419 minutes and gives 5:00 PM.
                    // The 1440 that updateLoyalty stores for 11:59 PM leaves end as it is.
                    if(loyaltyPointsProgram.thruMinutes < (24*60)) {
                        long millis = loyaltyPointsProgram.end.getTime();
                        millis -= (((24*60-1) - loyaltyPointsProgram.thruMinutes) * 1000 * 60);
                        loyaltyPointsProgram.end.setTime(millis);
                    }
                    String endingTime = timeFormat.format(loyaltyPointsProgram.end);
                    // Only the text 12:00 AM to 11:59 PM counts as all hours and gets fixed
                    // display values; any other span also fills startingTime and endingTime and
                    // splits each into hour, minute and AM/PM.
                    if(startingTime.equalsIgnoreCase("12:00 AM") && endingTime.equalsIgnoreCase("11:59 PM")) {
                        pageHtml = Utility.replaceDataTag(pageHtml, "allHoursChecked", "");
                        pageHtml = Utility.replaceDataTag(pageHtml, "certainHoursChecked", "style=\"display:none\"");
                        pageHtml = Utility.replaceDataTag(pageHtml, "hourStartDisplay", "12");
                        pageHtml = Utility.replaceDataTag(pageHtml, "minuteStartDisplay", "00");
                        pageHtml = Utility.replaceDataTag(pageHtml, "ampmStartDisplay", "AM");
                        pageHtml = Utility.replaceDataTag(pageHtml, "hourEndDisplay", "11");
                        pageHtml = Utility.replaceDataTag(pageHtml, "minuteEndDisplay", "59");
                        pageHtml = Utility.replaceDataTag(pageHtml, "ampmEndDisplay", "PM");                        
                    }
                    else {
                        pageHtml = Utility.replaceDataTag(pageHtml, "allHoursChecked", "style=\"display:none\"");
                        pageHtml = Utility.replaceDataTag(pageHtml, "certainHoursChecked", "");
                        pageHtml = Utility.replaceDataTag(pageHtml, "startingTime", startingTime);
                        pageHtml = Utility.replaceDataTag(pageHtml, "endingTime", endingTime);
                        pageHtml = Utility.replaceDataTag(pageHtml, "hourStartDisplay", hourFormat.format(loyaltyPointsProgram.start));
                        pageHtml = Utility.replaceDataTag(pageHtml, "minuteStartDisplay", minuteFormat.format(loyaltyPointsProgram.start));
                        pageHtml = Utility.replaceDataTag(pageHtml, "ampmStartDisplay", ampmFormat.format(loyaltyPointsProgram.start));
                        pageHtml = Utility.replaceDataTag(pageHtml, "hourEndDisplay", hourFormat.format(loyaltyPointsProgram.end));
                        pageHtml = Utility.replaceDataTag(pageHtml, "minuteEndDisplay", minuteFormat.format(loyaltyPointsProgram.end));
                        pageHtml = Utility.replaceDataTag(pageHtml, "ampmEndDisplay", ampmFormat.format(loyaltyPointsProgram.end));
                    }
                    // Points
                    pageHtml = Utility.replaceDataTag(pageHtml, "loyaltyPoints", "" + loyaltyPointsProgram.points);
                    // onQuantity picks which points section is visible; the same points value
                    // fills loyaltyPoints in both cases.
                    if(loyaltyPointsProgram.onQuantity) {
                        pageHtml = Utility.replaceDataTag(pageHtml, "quantityPoints", "");
                        pageHtml = Utility.replaceDataTag(pageHtml, "monetaryPoints", "style=\"display:none\"");
                    }
                    else {
                        pageHtml = Utility.replaceDataTag(pageHtml, "quantityPoints", "style=\"display:none\"");
                        pageHtml = Utility.replaceDataTag(pageHtml, "monetaryPoints", "");
                    }
                }
            }
        }
        else { // New Loyalty
            // A new program defaults to one item, today as both dates, every day, all hours and
            // quantity-based points with an empty value.
            pageHtml = Utility.replaceDataTag(pageHtml, "selectedLoyalty", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "loyaltyName", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "itemCode", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "itemDesc", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "itemType", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "loyaltyByItem", "true");
            Date today = new Date();
            pageHtml = Utility.replaceDataTag(pageHtml, "startingDate", dateFormat.format(today));
            pageHtml = Utility.replaceDataTag(pageHtml, "endingDate", dateFormat.format(today));
            pageHtml = Utility.replaceDataTag(pageHtml, "datePickerFormat", webServer.getDatePickerFormat());
            pageHtml = Utility.replaceDataTag(pageHtml, "oneItemChecked", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "itemTypeChecked", "style=\"display:none\"");
            pageHtml = Utility.replaceDataTag(pageHtml, "everyDayChecked", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "certainDaysChecked", "style=\"display:none\"");
            pageHtml = Utility.replaceDataTag(pageHtml, "mondayChecked", "checked");
            pageHtml = Utility.replaceDataTag(pageHtml, "tuesdayChecked", "checked");
            pageHtml = Utility.replaceDataTag(pageHtml, "wednesdayChecked", "checked");
            pageHtml = Utility.replaceDataTag(pageHtml, "thursdayChecked", "checked");
            pageHtml = Utility.replaceDataTag(pageHtml, "fridayChecked", "checked");
            pageHtml = Utility.replaceDataTag(pageHtml, "saturdayChecked", "checked");
            pageHtml = Utility.replaceDataTag(pageHtml, "sundayChecked", "checked");
            pageHtml = Utility.replaceDataTag(pageHtml, "allHoursChecked", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "certainHoursChecked", "style=\"display:none\"");
            pageHtml = Utility.replaceDataTag(pageHtml, "hourStartDisplay", "12");
            pageHtml = Utility.replaceDataTag(pageHtml, "minuteStartDisplay", "00");
            pageHtml = Utility.replaceDataTag(pageHtml, "ampmStartDisplay", "AM");
            pageHtml = Utility.replaceDataTag(pageHtml, "hourEndDisplay", "11");
            pageHtml = Utility.replaceDataTag(pageHtml, "minuteEndDisplay", "59");
            pageHtml = Utility.replaceDataTag(pageHtml, "ampmEndDisplay", "PM");
            pageHtml = Utility.replaceDataTag(pageHtml, "loyaltyPoints", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "quantityPoints", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "monetaryPoints", "style=\"display:none\"");
        }
        // setup filtered items
        String pageHtml2 = getFilteredItemsHtml(Utility.getDataBlockContents("DivItemBlock", pageHtml));
        // The DivItemBlock contents serve as the row template for getFilteredItemsHtml, and its
        // result replaces the whole block.
        pageHtml = Utility.replaceBlock(pageHtml, "DivItemBlock", pageHtml2);
        // setup item types
        StringBuilder htmlBuilder = new StringBuilder();
        // The ItemTypeBlock contents are copied once per category with an id of itemTypeId plus
        // the list index, such as itemTypeId0 and itemTypeId1; with no categories the block is
        // replaced by an empty string.
        pageHtml2 = Utility.getDataBlockContents("ItemTypeBlock", pageHtml);
        if((itemTypes != null) && !itemTypes.isEmpty()) {
            int numberOfTypes = itemTypes.size();
            for(int i = 0; i < numberOfTypes; i++) {
                ItemType itemType = (ItemType)itemTypes.get(i);
                String itemRow = Utility.replaceDataTag(pageHtml2, "itemTypeId", "itemTypeId" + i);
                itemRow = Utility.replaceDataTag(itemRow, "itemTypeDesc", itemType.itemType);
                htmlBuilder.append(itemRow);
            }
        }
        pageHtml = Utility.replaceBlock(pageHtml, "ItemTypeBlock", htmlBuilder.toString());
        
        return pageHtml;
    }
    
    /**
     * Builds a program from the posted form and returns an error message, or an empty string once
     * both dates parse. A program found by selectedLoyalty is edited in place; otherwise a new one
     * takes its name from loyaltyName. The core stores it only when submitAction is posted and
     * empty.
     */
    private String updateLoyalty(Hashtable parameters)
    {
        // get all loyalty programs
        loyaltyList = core.getAllLoyaltyPointsPrograms();
        // A null result becomes an empty container, so the name search below and later page
        // rendering can run on it.
        if(loyaltyList == null)
            loyaltyList = new POSDataContainer();
        // get loyalty from parameters
        String selectedLoyalty = (String)parameters.get("selectedLoyalty");
        LoyaltyPointsProgram loyaltyPointsProgram = null;
        if((selectedLoyalty != null) && !selectedLoyalty.isEmpty()) {
            int size = loyaltyList.size();
            for(int i = 0; i < size; i++) {
                loyaltyPointsProgram = (LoyaltyPointsProgram)loyaltyList.get(i);
                if(loyaltyPointsProgram.name.equalsIgnoreCase(selectedLoyalty))
                    break;
            }
            // Same recheck as in getLoyaltyDetailsHtml: a loop without a match leaves the last
            // program in the variable.
            if((loyaltyPointsProgram != null) && !loyaltyPointsProgram.name.equalsIgnoreCase(selectedLoyalty))
                loyaltyPointsProgram = null;
        }
        if(loyaltyPointsProgram == null) {
            loyaltyPointsProgram = new LoyaltyPointsProgram();
            loyaltyPointsProgram.name = (String)parameters.get("loyaltyName");
        }
        // fill in fields from parameters
        loyaltyPointsProgram.item = "";
        // Both are cleared first so only the chosen mode holds a value; an empty or missing code
        // or category leaves both empty.
        loyaltyPointsProgram.group = "";
        String loyaltyByItem = (String)parameters.get("loyaltyByItem");
        // loyaltyByItem equal to true, in any case, means item mode; anything else, including a
        // missing value, means category mode.
        if((loyaltyByItem != null) && loyaltyByItem.equalsIgnoreCase("true")) { // item
            String itemCode = (String)parameters.get("itemCode");
            if((itemCode != null) && !itemCode.isEmpty())
                loyaltyPointsProgram.item = itemCode;
        }
        else { // category
            String category = (String)parameters.get("itemType");
            if((category != null) && !category.isEmpty())
                loyaltyPointsProgram.group = category;
        }
        // days
        String monday = (String)parameters.get("Monday");
        String tuesday = (String)parameters.get("Tuesday");
        String wednesday = (String)parameters.get("Wednesday");
        String thursday = (String)parameters.get("Thursday");
        String friday = (String)parameters.get("Friday");
        String saturday = (String)parameters.get("Saturday");
        String sunday = (String)parameters.get("Sunday");
        // A day is true only when its parameter is on; a missing parameter clears it.
        loyaltyPointsProgram.monday = false;
        if((monday != null) && monday.equalsIgnoreCase("on"))
            loyaltyPointsProgram.monday = true;
        loyaltyPointsProgram.tuesday = false;
        if((tuesday != null) && tuesday.equalsIgnoreCase("on"))
            loyaltyPointsProgram.tuesday = true;
        loyaltyPointsProgram.wednesday = false;
        if((wednesday != null) && wednesday.equalsIgnoreCase("on"))
            loyaltyPointsProgram.wednesday = true;
        loyaltyPointsProgram.thursday = false;
        if((thursday != null) && thursday.equalsIgnoreCase("on"))
            loyaltyPointsProgram.thursday = true;
        loyaltyPointsProgram.friday = false;
        if((friday != null) && friday.equalsIgnoreCase("on"))
            loyaltyPointsProgram.friday = true;
        loyaltyPointsProgram.saturday = false;
        if((saturday != null) && saturday.equalsIgnoreCase("on"))
            loyaltyPointsProgram.saturday = true;
        loyaltyPointsProgram.sunday = false;
        if((sunday != null) && sunday.equalsIgnoreCase("on"))
            loyaltyPointsProgram.sunday = true;
        // dates & times
        fullDateFormat = new SimpleDateFormat(webServer.getDateFormat() + " hh:mm a");
        // Each date is joined with its time as date, space, hour:minute, space, AM/PM to fit the
        // pattern built above; a date with 05, 30 and PM becomes the date followed by 05:30 PM.
        String startingDate = (String)parameters.get("startingDate");
        String endingDate = (String)parameters.get("endingDate");
        String hourStartDisplay = (String)parameters.get("hourStartDisplay");
        String minuteStartDisplay = (String)parameters.get("minuteStartDisplay");
        String ampmStartDisplay = (String)parameters.get("ampmStartDisplay");
        String hourEndDisplay = (String)parameters.get("hourEndDisplay");
        String minuteEndDisplay = (String)parameters.get("minuteEndDisplay");
        String ampmEndDisplay = (String)parameters.get("ampmEndDisplay");
        try { // Starting Date
            String startingDateStr = startingDate + " " + hourStartDisplay + ":" + minuteStartDisplay + " " + ampmStartDisplay;
            // Any failure here returns the message at once, before times, points or the save; a
            // missing part joins as the text null and does not parse. Fields set above stay
            // changed on the program object.
            Date startingDt = fullDateFormat.parse(startingDateStr);
            // Formatting and reparsing through dbDateFormat gives a Timestamp in whole seconds.
            loyaltyPointsProgram.start = Timestamp.valueOf(dbDateFormat.format(startingDt));
        } catch(Exception e) {
            // report the unreadable date
            return "Invalid starting date";
        }
        try { // Ending Date
            String endingDateStr = endingDate + " " + hourEndDisplay + ":" + minuteEndDisplay + " " + ampmEndDisplay;
            Date endingDt = fullDateFormat.parse(endingDateStr);
            loyaltyPointsProgram.end = Timestamp.valueOf(dbDateFormat.format(endingDt));
        } catch(Exception e) {
            // report the unreadable date
            return "Invalid ending date";
        }
        // A start of 12:00 AM is stored as 0, which getLoyaltyDetailsHtml reads as no offset from
        // the start date.
        if(hourStartDisplay.equalsIgnoreCase("12") && minuteStartDisplay.equalsIgnoreCase("00") && ampmStartDisplay.equalsIgnoreCase("AM"))
            loyaltyPointsProgram.fromMinutes = 0;
        else {
            // Converts 12-hour fields to minutes after midnight: 3:15 PM gives 195 + 720 = 915,
            // 12:30 AM gives 750 − 720 = 30, and 12:30 PM stays 750.
            int minutes = (Integer.valueOf(hourStartDisplay) * 60) + (Integer.valueOf(minuteStartDisplay));
            if(ampmStartDisplay.equalsIgnoreCase("PM") && !hourStartDisplay.equalsIgnoreCase("12")) // 1 to 11:59 PM (12:00 is noon)
                minutes += (12 * 60);
            else if(ampmStartDisplay.equalsIgnoreCase("AM") && hourStartDisplay.equalsIgnoreCase("12")) // 12:01 to 12:59 AM
                minutes -= (12 * 60);
            loyaltyPointsProgram.fromMinutes = minutes;
        }
        // An end of 11:59 PM is stored as 1440 rather than 1439, so getLoyaltyDetailsHtml leaves
        // the end time unshifted.
        if(hourEndDisplay.equalsIgnoreCase("11") && minuteEndDisplay.equalsIgnoreCase("59") && ampmEndDisplay.equalsIgnoreCase("PM"))
            loyaltyPointsProgram.thruMinutes = (24 * 60);
        else {
            // Same conversion for the end time; 5:00 PM gives 300 + 720 = 1020.
            int minutes = (Integer.valueOf(hourEndDisplay) * 60) + (Integer.valueOf(minuteEndDisplay));
            if(ampmEndDisplay.equalsIgnoreCase("PM") && !hourEndDisplay.equalsIgnoreCase("12")) // 1 to 11:59 PM (12:00 is noon)
                minutes += (12 * 60);
            else if(ampmEndDisplay.equalsIgnoreCase("AM") && hourEndDisplay.equalsIgnoreCase("12")) // 12:01 to 12:59 AM
                minutes -= (12 * 60);
            loyaltyPointsProgram.thruMinutes = minutes;
        }
        // loyalty points
        String quantityPoints = (String)parameters.get("quantityPoints");
        // A non-empty quantity value sets quantity mode, and a non-empty monetary value, read
        // second, overrides it; with neither, onQuantity and points keep their current values.
        if((quantityPoints != null) && !quantityPoints.isEmpty()) {
            loyaltyPointsProgram.onQuantity = true;
            RegionalDecimalFormat df = new RegionalDecimalFormat("#.##");
            loyaltyPointsProgram.points = df.convertRegionalTextToDecimal(df, quantityPoints);        
        }        
        String monetaryPoints = (String)parameters.get("monetaryPoints");
        if((monetaryPoints != null) && !monetaryPoints.isEmpty()) {
            loyaltyPointsProgram.onQuantity = false;
            RegionalDecimalFormat df = new RegionalDecimalFormat("#.##");
            loyaltyPointsProgram.points = df.convertRegionalTextToDecimal(df, monetaryPoints);
        }
        // save loyalty points
        String submitAction = (String)parameters.get("submitAction");
        // Storing happens only for an empty submitAction; a missing or non-empty one returns the
        // empty message without calling the core.
        if(submitAction != null) {
            if(submitAction.isEmpty()) {
                if(loyaltyPointsProgram != null)
                    core.updateLoyaltyPointsProgram(loyaltyPointsProgram);
            }
        }
        return "";
    }
    
    /**
     * Renders one page of search results into the given template: each ItemFiltered is looked up
     * by itemId, missing or inactive items are skipped, and only active items numbered firstItem
     * to lastItem become rows. It also fills the range bar, the page number and the search text.
     */
    private String getFilteredItemsHtml(String pageHtml)
    {
        int curItem = 0;
        StringBuilder htmlBuilder = new StringBuilder();
        String itemBlock = Utility.getDataBlockContents("ItemBlock", pageHtml);
        // A null or empty result hides the range bar and leaves no rows; the previous and next
        // tags are then not filled here.
        if((filteredItems != null) && !filteredItems.isEmpty()) {
            // Numbering counts active items only and starts at 1, so page 1 covers active items
            // 101 to 200.
            int firstItem = (currentPageNumber * 100) + 1;
            int lastItem = (currentPageNumber + 1) * 100;
            int numberFound = 0; int numberOfItems = filteredItems.size();
            for(int i = 0; i < numberOfItems; i++) {
                ItemFiltered itemFiltered = (ItemFiltered)filteredItems.get(i);
                // Each entry needs a core lookup here and again in countActiveItems.
                Item newItem = core.findItemByCode(itemFiltered.itemId);
                if(newItem == null || newItem.inactive)
                    continue;
                numberFound++;
                if((numberFound < firstItem) || (numberFound > lastItem))
                    continue;
                // Row ids use the position within the page, itemCode0 to itemCode99, not the
                // position in the whole result.
                String itemText = Utility.replaceDataTag(itemBlock, "itemCodeId", "itemCode" + curItem);
                itemText = Utility.replaceDataTag(itemText, "itemListCode", newItem.code);
                itemText = Utility.replaceDataTag(itemText, "itemDescriptionId", "itemDescription" + curItem);
                itemText = Utility.replaceDataTag(itemText, "itemDescription", newItem.description);
                htmlBuilder.append(itemText);
                // look for limit
                curItem++;
                // Stops after 100 rows, the same page size used for firstItem and lastItem.
                if(curItem >= 100)
                    break;
            }
            // The total counts every active item; with 150 active items on page 1 the bar shows
            // 101 to 150 of 150 and hides next because 150 <= 200. A page past the end has no
            // rows, so maxItemNumber becomes firstItem − 1.
            numberOfItems = countActiveItems();
            // item navigation bar
            pageHtml = Utility.replaceDataTag(pageHtml, "displayItemRange", "display: inline-block;");
            pageHtml = Utility.replaceDataTag(pageHtml, "minItemNumber", numberFormat.format(firstItem));
            pageHtml = Utility.replaceDataTag(pageHtml, "maxItemNumber", numberFormat.format(firstItem + curItem - 1));
            pageHtml = Utility.replaceDataTag(pageHtml, "totalItemNumber", numberFormat.format(numberOfItems));
            // previous button
            if(currentPageNumber == 0)
                pageHtml = Utility.replaceDataTag(pageHtml, "displayPreviousPage", "display: none;");
            else
                pageHtml = Utility.replaceDataTag(pageHtml, "displayPreviousPage", "display: inline-block;");
            // next button
            if(numberOfItems <= lastItem)
                pageHtml = Utility.replaceDataTag(pageHtml, "displayNextPage", "display: none;");
            else
                pageHtml = Utility.replaceDataTag(pageHtml, "displayNextPage", "display: inline-block;");
        }
        else {
            // item navigation bar
            pageHtml = Utility.replaceDataTag(pageHtml, "displayItemRange", "display: none;");
        }
        // The page number and search text are written back so the next post carries the same page
        // and filter.
        pageHtml = Utility.replaceDataTag(pageHtml, "currentPageNumber", "" + currentPageNumber);
        pageHtml = Utility.replaceBlock(pageHtml, "ItemBlock", htmlBuilder.toString());
        // Search
        String searchFilter = (String)parameters.get("searchFilter");
        if(searchFilter != null)
            pageHtml = Utility.replaceDataTag(pageHtml, "searchFilter", htmlEncode(searchFilter));
        else
            pageHtml = Utility.replaceDataTag(pageHtml, "searchFilter", "");
        
        return pageHtml;
    }
    
    /**
     * Counts entries whose item exists and is not inactive, the same test used for rows; it is
     * called only after filteredItems has been checked for null.
     */
    private int countActiveItems()
    {
        int count = 0;
        for(int i = 0; i < filteredItems.size(); i++) {
            Item item = core.findItemByCode(((ItemFiltered)filteredItems.get(i)).itemId);
            if(item != null && !item.inactive)
                count++;
        }
        return count;
    }
    
    /**
     * Escapes &, <, >, double quote and single quote so a value can sit in markup or an attribute;
     * other characters pass through and null comes back as null, e.g. a'b <c&d> becomes a&#39;b
     * &lt;c&amp;d&gt;.
     */
    private static String htmlEncode(String text)
    {
        if(text == null)
            return null;
        StringBuilder encoded = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch(c) {
                case '&': encoded.append("&amp;"); break;
                case '<': encoded.append("&lt;"); break;
                case '>': encoded.append("&gt;"); break;
                case '"': encoded.append("&quot;"); break;
                case '\'': encoded.append("&#39;"); break;
                default: encoded.append(c); break;
            }
        }
        return encoded.toString();
    }
}
