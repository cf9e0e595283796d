/*
 * Serves a password-protected page for managing flex groups, each tied to a master item code and
 * carrying a date range, a minute-of-day window and seven weekday flags. A new handler is built
 * for each request with its socket and parsed parameters. handle() checks the password and then
 * acts on the submitAction parameter: it deletes a group, returns a paged fragment of filtered
 * items, returns a schedule editor fragment, or saves a posted schedule. HTML comes from a
 * template file found through the request path, and Utility fills that file's named blocks and
 * data tags. The groupItems, filteredItems and currentPageNumber fields carry state from handle()
 * into the rendering helpers, so handle() must run first.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.FlexGroup;
import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class FlexGroupList
{
    ZenveRelWebServerNew webServer = null;
    ServerCore          core = null;
    Socket              socket = null;
    String              path = "";
    /**
     * Request parameters by name; every value read from this table is cast to String, so a
     * non-String value would throw ClassCastException at the read.
     */
    Hashtable           parameters = null;
    /**
     * filteredItems holds the ItemFiltered rows for the paged search list, and groupItems holds
     * the FlexGroup entries; handle() reloads groupItems from core at the start of every request
     * and again after a delete.
     */
    POSDataContainer    filteredItems = new POSDataContainer(),
                        groupItems = new POSDataContainer();
    /**
     * Zero-based page index into filteredItems; each page shows up to 100 items, so page 0 covers
     * items 1 to 100.
     */
    int                 currentPageNumber = 0;
    /**
     * decimalFormat prints prices with two decimals, so 3.5 becomes "3.50"; numberFormat groups
     * thousands in item counts, so 1234 becomes "1,234".
     */
    DecimalFormat       decimalFormat = new DecimalFormat("#0.00"),
                        numberFormat = new DecimalFormat("#,###");
    /**
     * The two db patterns write a literal time, so any day formatted through them becomes
     * Timestamp text at 00:00:00.0 or 23:59:59.0 of that day, which Timestamp.valueOf accepts.
     * dateFormat and fullDateFormat are rebuilt from the server's date format before they are
     * used.
     */
    SimpleDateFormat    fullDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a"),
                        dbStartDateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00:00.0"),
                        dbEndDateFormat = new SimpleDateFormat("yyyy-MM-dd 23:59:59.0"),
                        dateFormat = new SimpleDateFormat("MMM dd, yyyy"),
                        timeFormat = new SimpleDateFormat("hh:mm a");
    
    /**
     * Only stores the request context; no work happens until handle() is called.
     */
    public FlexGroupList(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, 
                         String path, Hashtable parameters)
    {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }
    
    /**
     * Runs one request. It validates the password, loads the groups, then either sends a fragment
     * and returns early or falls through to render the full list page. Every path writes exactly
     * one response to the socket.
     */
    public void handle()
    {
        // The password arrives encrypted. It is decrypted and checked before any data is read or
        // changed; an invalid one gets the invalid-login page instead.
        String encryptedPassword = (String) parameters.get("password"),
               password = webServer.decryptData(encryptedPassword);

        if (webServer.validPassword(password))
        {
            // Loaded on every request so the lookups and the list render below see the current
            // groups.
            groupItems = core.getAllFlexGroups();
            String submitAction = (String) parameters.get("submitAction");
            
            String errorMessage = "";
            if (submitAction != null)
            {
                // After a delete, control falls through to the full page render below, which shows
                // the reloaded group list.
                if (submitAction.equalsIgnoreCase("deleteGroupItem"))
                {
                    errorMessage = deleteGroupItem();
                }
                else if (submitAction.equalsIgnoreCase("filterItems"))
                {
                    // When a page number is posted it replaces the default of 0; Integer.valueOf
                    // throws NumberFormatException on non-numeric text.
                    String pageNumberParam = (String) parameters.get("currentPageNumber");        
                    if (pageNumberParam != null)
                        currentPageNumber = Integer.valueOf(pageNumberParam);
                    
                    String searchFilter = (String) parameters.get("searchFilter");
                    // A fragment is returned only when searchFilter is present; without it this
                    // branch falls through to the full page render.
                    if (searchFilter != null)
                    {
                        filteredItems.clear();
                        if (searchFilter.equalsIgnoreCase("ALL"))
                            searchFilter = errorMessage;
                        filteredItems = webServer.getExcludedFilteredItems(searchFilter.trim());                        
                        // Only the DivItemBlock part of the template is sent back, with its
                        // ItemBlock rows filled, so the caller receives just the item list and its
                        // paging controls.
                        String dataBlock = Utility.getDataBlock("DivItemBlock",
                                webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path));
                        String longHtml = 
                            Utility.replaceBlock(dataBlock,
                                "DivItemBlock", getItemsListHtml(Utility.getDataBlockContents("DivItemBlock", dataBlock)));
                        webServer.sendResponse(socket, longHtml);
                        return;
                    }                    
                }
                else if (submitAction.equalsIgnoreCase("editSchedule"))
                {
                    String editGroupItemId = (String) parameters.get("editGroupItemId");
                    
                    boolean found = false;
                    FlexGroup group = null;
                    // Linear, case-insensitive match on masterItemId. A null id never matches,
                    // because equalsIgnoreCase(null) returns false, so it gets a default group.
                    if (groupItems != null && !groupItems.isEmpty())
                    {
                        int size = groupItems.size();
                        for (int i = 0; i < size; i++)
                        {
                            group = (FlexGroup) groupItems.get(i);
                            if (group.masterItemId.equalsIgnoreCase(editGroupItemId))
                            {
                                found = true;
                                break;
                            }                            
                        }
                    }

                    // On a miss, group still points at the last entry examined, so it must be
                    // replaced here. The default schedule is today, the whole day (0 to 23*60+59 =
                    // 1439 minutes) and all seven days. This branch does not save the group; only
                    // updateSchedule saves.
                    if (!found)
                    {
                        group = new FlexGroup();
                        group.masterItemId = editGroupItemId;
                        group.startDate = Timestamp.valueOf(dbStartDateFormat.format(new Date()));
                        group.fromMinutes = 0;
                        group.endDate = Timestamp.valueOf(dbEndDateFormat.format(new Date()));
                        group.thruMinutes = 23 * 60 + 59;
                        group.sunday = true;
                        group.monday = true;
                        group.tuesday = true;
                        group.wednesday = true;
                        group.thursday = true;
                        group.friday = true;
                        group.saturday = true;
                    }                                    
                    // Sends only the DivEditSchedule fragment, filled from the matched or default
                    // group.
                    String dataBlock = Utility.getDataBlock("DivEditSchedule", 
                            webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path));
                    String longHtml = 
                        Utility.replaceBlock(dataBlock,
                            "DivEditSchedule", 
                            getEditScheduleHtml(
                                Utility.getDataBlockContents("DivEditSchedule", dataBlock),
                                group));
                    webServer.sendResponse(socket, longHtml);
                    return;
                }
                else if (submitAction.equalsIgnoreCase("updateSchedule"))
                {
                    String editGroupItemId = (String) parameters.get("editGroupItemId");
                    
                    boolean found = false;
                    FlexGroup group = null;
                    // Same lookup as in editSchedule. An unmatched id gets a bare group holding
                    // only the id, and updateSchedule fills its other fields from the posted form.
                    if (groupItems != null && !groupItems.isEmpty())
                    {
                        int size = groupItems.size();
                        for (int i = 0; i < size; i++)
                        {
                            group = (FlexGroup) groupItems.get(i);
                            if (group.masterItemId.equalsIgnoreCase(editGroupItemId))
                            {
                                found = true;
                                break;
                            }                            
                        }
                    }

                    if (!found)
                    {
                        group = new FlexGroup();
                        group.masterItemId = editGroupItemId;
                    }

                    updateSchedule(group);
                    // The empty body is sent whether or not updateSchedule reached the save.
                    webServer.sendResponse(socket, "");
                    return;
                }
            }
            
            String longHtml = getGroupItemListHtml();
            // The password goes back into the page encrypted, so the next form post carries it and
            // passes the check in handle().
            longHtml = Utility.replaceDataTag(longHtml, "Password", webServer.encryptData(password));
            longHtml = Utility.replaceDataTag(longHtml, "ErrorMessage", errorMessage);            
            webServer.sendResponse(socket, longHtml);
        }
        else
            webServer.sendInvalidLoginPage(socket);
    }

    /**
     * Renders the full page. One copy of the GroupItemBlock contents is made per group, the joined
     * copies replace that block, and then the DivItemBlock section is filled through
     * getItemsListHtml from the current filteredItems.
     */
    private String getGroupItemListHtml()
    {
        String longHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + 
                path);

        StringBuilder stringBuilder = new StringBuilder();
        String dataBlock = Utility.getDataBlockContents("GroupItemBlock", longHtml);
        if (groupItems != null && !groupItems.isEmpty())
        {
            int size = groupItems.size();
            for (int i = 0; i < size; i++)
            {
                FlexGroup group = (FlexGroup) groupItems.get(i);
                // Null entries are skipped, but the index i still counts them, so row ids follow
                // container positions and can skip numbers: a null at position 1 gives groupItem0
                // and then groupItem2.
                if (group != null)
                {
                    String tempHtml = Utility.replaceDataTag(dataBlock, "groupItemId", "groupItem" + i);
                    tempHtml = Utility.replaceDataTag(tempHtml, "groupItem", group.masterItemId);
                    
                    String itemDescription = "";
                    double itemPrice = 0;
                    // The description and price come from the item whose code matches the group;
                    // when no item is found the row shows a blank description and 0.00.
                    Item item = core.findItemByCode(group.masterItemId);
                    if (item != null)
                    {
                        itemDescription = item.description;
                        itemPrice = item.price;
                    }                            
                    tempHtml = Utility.replaceDataTag(tempHtml, "groupItemDescId", "groupItemDesc" + i);
                    tempHtml = Utility.replaceDataTag(tempHtml, "groupItemDesc", itemDescription);
                    tempHtml = Utility.replaceDataTag(tempHtml, "groupItemPrice", decimalFormat.format(itemPrice));
                    stringBuilder.append(tempHtml);
                }
            }
        }
        longHtml = Utility.replaceBlock(longHtml, "GroupItemBlock", stringBuilder.toString());
        
        longHtml = Utility.replaceBlock(longHtml, "DivItemBlock", 
                        getItemsListHtml(
                Utility.getDataBlockContents("DivItemBlock", longHtml)));
        
        return longHtml;
    }
    
    /**
     * Deletes only when an id is posted and the group list is non-empty, then reloads groupItems
     * so the following page render no longer shows the removed group. The returned text fills the
     * ErrorMessage tag.
     */
    private String deleteGroupItem()
    {
        String groupItemId = (String) parameters.get("deleteGroupItemId");
        if (groupItemId != null && groupItems != null && !groupItems.isEmpty())
        {
            core.deleteFlexGroup(groupItemId);
            groupItems = core.getAllFlexGroups();
        }
        return "";
    }

    /**
     * Fills one page of filtered item rows into the given DivItemBlock contents, and sets the
     * range text and the previous/next visibility from currentPageNumber. It also echoes the
     * current page number and search filter so the next request can continue from them.
     */
    private String getItemsListHtml(String longHtml)
    {
        StringBuilder stringBuilder = new StringBuilder();
        String dataBlock = Utility.getDataBlockContents("ItemBlock", longHtml);
        
        if (filteredItems != null && !filteredItems.isEmpty())
        {
            // Item numbers are one-based and span 100 per page: page 0 covers items 1 to 100, and
            // page 2 covers items 201 to 300.
            int startingItemNumber = currentPageNumber * 100 + 1,
                endingItemNumber = (currentPageNumber + 1) * 100, 
                currentItemNumber = 0, 
                listCount = 0, 
                totalItems = filteredItems.size();

            for (int i = 0; i < totalItems; i++)
            {
                currentItemNumber++;
                // currentItemNumber always equals i + 1, so items before the page are counted and
                // skipped; on page 2 the loop passes items 1 to 200 and renders from 201 on.
                if (currentItemNumber >= startingItemNumber &&
                    currentItemNumber <= endingItemNumber)
                {
                    ItemFiltered item = (ItemFiltered) filteredItems.get(i);
                    // Row ids use listCount, so every page numbers its rows from item0 no matter
                    // which page it shows.
                    String tempHtml = Utility.replaceDataTag(dataBlock, "itemId", "item" + listCount);
                    tempHtml = Utility.replaceDataTag(tempHtml, "item", item.itemId);
                    tempHtml = Utility.replaceDataTag(tempHtml, "itemDescriptionId", "itemDescription" + listCount);                    
                    tempHtml = Utility.replaceDataTag(tempHtml, "itemDescription", item.description);
                    tempHtml = Utility.replaceDataTag(tempHtml, "itemPrice", decimalFormat.format(item.price));
                    stringBuilder.append(tempHtml);
                    listCount++;
                }

                // Stops scanning once 100 rows are rendered, so items after the page are never
                // visited.
                if (listCount >= 100)
                    break;
            }            
            
            longHtml = Utility.replaceDataTag(longHtml, "displayItemRange", "display: inline-block;");
            // The shown range is computed from the rows actually rendered: with 250 items on page
            // 2 it reads 201 to 201+50-1 = 250 of 250.
            longHtml = Utility.replaceDataTag(longHtml, "minItemNumber", 
                                                numberFormat.format(startingItemNumber));
            longHtml = Utility.replaceDataTag(longHtml, "maxItemNumber", 
                                                numberFormat.format(startingItemNumber + listCount - 1));
            longHtml = Utility.replaceDataTag(longHtml, "totalItemNumber", 
                                                numberFormat.format(totalItems));
            // Previous is hidden only on page 0. Next is hidden when the page end reaches the
            // total: with 250 items, page 2 ends at 300, 250 <= 300, so Next is hidden.
            if (currentPageNumber == 0)
                longHtml = Utility.replaceDataTag(longHtml, "displayPreviousPage", "display: none;");
            else
                longHtml = Utility.replaceDataTag(longHtml, "displayPreviousPage", "display: inline-block;");
            if (totalItems <= endingItemNumber)
                longHtml = Utility.replaceDataTag(longHtml, "displayNextPage", "display: none;");
            else
                longHtml = Utility.replaceDataTag(longHtml, "displayNextPage", "display: inline-block;");
        }
        else
            longHtml = Utility.replaceDataTag(longHtml, "displayItemRange", "display: none;");            

        longHtml = Utility.replaceDataTag(longHtml, "currentPageNumber", "" + currentPageNumber);
        
        longHtml = Utility.replaceBlock(longHtml, "ItemBlock", stringBuilder.toString());
        
        // The search text is written back HTML-escaped, so quotes or angle brackets typed into the
        // filter cannot break the markup around the field.
        String searchFilter = (String) parameters.get("searchFilter");
        if (searchFilter != null)
            longHtml = Utility.replaceDataTag(longHtml, "searchFilter", escapeHtml(searchFilter));
        else
            longHtml = Utility.replaceDataTag(longHtml, "searchFilter", "");
        
        return longHtml;
    }

    /**
     * Replaces each of the five HTML-special characters with its entity and copies every other
     * character unchanged; for example a<"b" becomes a&lt;&quot;b&quot;. A null argument throws
     * NullPointerException at text.length(), and the only caller here checks for null first.
     */
    private static String escapeHtml(String text)
    {
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&':  builder.append("&amp;");  break;
                case '<':  builder.append("&lt;");   break;
                case '>':  builder.append("&gt;");   break;
                case '"':  builder.append("&quot;"); break;
                case '\'': builder.append("&#39;");  break;
                default:   builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Fills the schedule editor template from a group, or from fixed defaults when group is null.
     * It sets the shown dates, the every-day versus certain-days panels, the weekday boxes and the
     * all-hours versus certain-hours panels with their hour, minute and AM/PM parts.
     */
    private String getEditScheduleHtml(String pageHtml, FlexGroup group)
    {
        // Rebuilt from the server's configured pattern on each call, so the dates shown match the
        // format that updateSchedule later parses back.
        dateFormat = new SimpleDateFormat(webServer.getDateFormat());
        
        // With no group, both dates are today, all days and all hours are selected, every discount
        // field is blank, and the discount option panels are hidden with display:none.
        if (group == null)
        {
            // Get today's date by default.
            Date todayDate = new Date();
                    
            pageHtml = Utility.replaceDataTag(pageHtml, "startingDate", dateFormat.format(todayDate));
            pageHtml = Utility.replaceDataTag(pageHtml, "endingDate", dateFormat.format(todayDate));
            pageHtml = Utility.replaceDataTag(pageHtml, "datePickerFormat", webServer.getDatePickerFormat());
            pageHtml = Utility.replaceDataTag(pageHtml, "discountByItem", "true");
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
            pageHtml = Utility.replaceDataTag(pageHtml, "percentDiscount", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "quantityDiscount", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "forPriceDiscount", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "quantityLevel", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "quantityPrice", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "initialQuantityPct", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "nextDiscountPct", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "initialQuantityPrice", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "nextDiscountPrice", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "editQuantityLevel", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "editQuantityPrice", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "QuantityPriceBlock", "");
            pageHtml = Utility.replaceDataTag(pageHtml, "percentDiscountChecked", "style=\"display:none\"");
            pageHtml = Utility.replaceDataTag(pageHtml, "itemQuantityChecked", "style=\"display:none\"");
            pageHtml = Utility.replaceDataTag(pageHtml, "quantityPriceChecked", "style=\"display:none\"");
            pageHtml = Utility.replaceDataTag(pageHtml, "priceByPercentChecked", "style=\"display:none\"");
            pageHtml = Utility.replaceDataTag(pageHtml, "priceByPriceChecked", "style=\"display:none\"");
        }
        else
        {
            pageHtml = Utility.replaceDataTag(pageHtml, "startingDate", dateFormat.format(group.startDate));
            pageHtml = Utility.replaceDataTag(pageHtml, "endingDate", dateFormat.format(group.endDate));
            pageHtml = Utility.replaceDataTag(pageHtml, "datePickerFormat", webServer.getDatePickerFormat());

            // When all seven flags are set, the every-day panel shows with every box checked.
            // Otherwise the certain-days panel shows and each box follows its own flag.
            if (group.monday && group.tuesday && group.wednesday && group.thursday &&
                group.friday && group.saturday && group.sunday)
            {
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
            else
            {
                pageHtml = Utility.replaceDataTag(pageHtml, "everyDayChecked", "style=\"display:none\"");
                pageHtml = Utility.replaceDataTag(pageHtml, "certainDaysChecked", "");
                if (group.monday)
                    pageHtml = Utility.replaceDataTag(pageHtml, "mondayChecked", "checked");
                else
                    pageHtml = Utility.replaceDataTag(pageHtml, "mondayChecked", "");
                if (group.tuesday)
                    pageHtml = Utility.replaceDataTag(pageHtml, "tuesdayChecked", "checked");
                else
                    pageHtml = Utility.replaceDataTag(pageHtml, "tuesdayChecked", "");
                if (group.wednesday)
                    pageHtml = Utility.replaceDataTag(pageHtml, "wednesdayChecked", "checked");
                else
                    pageHtml = Utility.replaceDataTag(pageHtml, "wednesdayChecked", "");
                if (group.thursday)
                    pageHtml = Utility.replaceDataTag(pageHtml, "thursdayChecked", "checked");
                else
                    pageHtml = Utility.replaceDataTag(pageHtml, "thursdayChecked", "");
                if (group.friday)
                    pageHtml = Utility.replaceDataTag(pageHtml, "fridayChecked", "checked");
                else
                    pageHtml = Utility.replaceDataTag(pageHtml, "fridayChecked", "");
                if (group.saturday)
                    pageHtml = Utility.replaceDataTag(pageHtml, "saturdayChecked", "checked");
                else
                    pageHtml = Utility.replaceDataTag(pageHtml, "saturdayChecked", "");
                if (group.sunday)
                    pageHtml = Utility.replaceDataTag(pageHtml, "sundayChecked", "checked");
                else
                    pageHtml = Utility.replaceDataTag(pageHtml, "sundayChecked", "");
            }

            // Each time of day is the offset in minutes added to startDate's milliseconds and
            // formatted as hh:mm a. When startDate is at midnight, as dates saved by
            // updateSchedule are, fromMinutes 0 gives "12:00 AM" and 1439 gives "11:59 PM".
            long startMinutes = group.startDate.getTime() + (group.fromMinutes  * 60000);
            String startDate = timeFormat.format(startMinutes);    
            long endMinutes = group.startDate.getTime() + (group.thruMinutes  * 60000);
            String endDate = timeFormat.format(endMinutes);  
            // Only the exact window of 12:00 AM to 11:59 PM counts as all hours and shows the
            // fixed all-day values; any other window opens the certain-hours panel.
            if (startDate.equalsIgnoreCase("12:00 AM") && endDate.equalsIgnoreCase("11:59 PM"))
            {
                pageHtml = Utility.replaceDataTag(pageHtml, "allHoursChecked", "");
                pageHtml = Utility.replaceDataTag(pageHtml, "certainHoursChecked", "style=\"display:none\"");
                pageHtml = Utility.replaceDataTag(pageHtml, "hourStartDisplay", "12");
                pageHtml = Utility.replaceDataTag(pageHtml, "minuteStartDisplay", "00");
                pageHtml = Utility.replaceDataTag(pageHtml, "ampmStartDisplay", "AM");
                pageHtml = Utility.replaceDataTag(pageHtml, "hourEndDisplay", "11");
                pageHtml = Utility.replaceDataTag(pageHtml, "minuteEndDisplay", "59");
                pageHtml = Utility.replaceDataTag(pageHtml, "ampmEndDisplay", "PM");
            }
            else
            {
                pageHtml = Utility.replaceDataTag(pageHtml, "allHoursChecked", "style=\"display:none\"");
                pageHtml = Utility.replaceDataTag(pageHtml, "certainHoursChecked", "");
                pageHtml = Utility.replaceDataTag(pageHtml, "startingTime", startDate);
                pageHtml = Utility.replaceDataTag(pageHtml, "endingTime", endDate);
                // The substrings split the fixed-width hh:mm a text, so "02:30 PM" gives "02",
                // "30" and "PM".
                pageHtml = Utility.replaceDataTag(pageHtml, "hourStartDisplay", startDate.substring(0, 2));
                pageHtml = Utility.replaceDataTag(pageHtml, "minuteStartDisplay", startDate.substring(3, 5));
                pageHtml = Utility.replaceDataTag(pageHtml, "ampmStartDisplay", startDate.substring(6, 8));
                pageHtml = Utility.replaceDataTag(pageHtml, "hourEndDisplay", endDate.substring(0, 2));
                pageHtml = Utility.replaceDataTag(pageHtml, "minuteEndDisplay", endDate.substring(3, 5));
                pageHtml = Utility.replaceDataTag(pageHtml, "ampmEndDisplay", endDate.substring(6, 8));
            }
        }
        
        return pageHtml;
    }

    /**
     * Copies the posted weekday boxes, dates and hours onto the group and saves it through core.
     * If either date fails to parse, it returns without saving, but the weekday flags have already
     * been changed on the group object in memory.
     */
    private void updateSchedule(FlexGroup group)
    {
        String 
            monday = (String) parameters.get("Monday"),
            tuesday = (String) parameters.get("Tuesday"),
            wednesday = (String) parameters.get("Wednesday"),
            thursday = (String) parameters.get("Thursday"),
            friday = (String) parameters.get("Friday"),
            saturday = (String) parameters.get("Saturday"),
            sunday = (String) parameters.get("Sunday");
        
        // Each flag is cleared first and set only when its parameter is "true" in any case, so an
        // absent parameter or any other value leaves that day off.
        group.monday = false;
        if (monday != null && monday.equalsIgnoreCase("true"))
            group.monday = true;
        group.tuesday = false;
        if (tuesday != null && tuesday.equalsIgnoreCase("true"))
            group.tuesday = true;
        group.wednesday = false;
        if (wednesday != null && wednesday.equalsIgnoreCase("true"))
            group.wednesday = true;
        group.thursday = false;
        if (thursday != null && thursday.equalsIgnoreCase("true"))
            group.thursday = true;
        group.friday = false;
        if (friday != null && friday.equalsIgnoreCase("true"))
            group.friday = true;
        group.saturday = false;
        if (saturday != null && saturday.equalsIgnoreCase("true"))
            group.saturday = true;
        group.sunday = false;
        if (sunday != null && sunday.equalsIgnoreCase("true"))
            group.sunday = true;
        
        // The date pattern plus " hh:mm a" matches the date text written by getEditScheduleHtml
        // combined with the posted hour, minute and AM/PM parts.
        fullDateFormat = new SimpleDateFormat(webServer.getDateFormat() + " hh:mm a");
        String startingDate = (String)parameters.get("startingDate"),
               endingDate = (String) parameters.get("endingDate"),
               hourStartDisplay = (String) parameters.get("hourStartDisplay"),
               minuteStartDisplay = (String) parameters.get("minuteStartDisplay"),
               ampmStartDisplay = (String) parameters.get("ampmStartDisplay"),
               hourEndDisplay = (String) parameters.get("hourEndDisplay"),
               minuteEndDisplay = (String) parameters.get("minuteEndDisplay"),
               ampmEndDisplay = (String) parameters.get("ampmEndDisplay");
        
        Date startingDateTime;
        Date endingDateTime;
        try
        {
            // The parsed text looks like the posted date followed by " 02:30 PM". Storing it
            // through dbStartDateFormat keeps only the day at midnight; the time of day is kept
            // separately in fromMinutes below.
            startingDateTime = fullDateFormat.parse(startingDate + " " + hourStartDisplay + 
                                                    ":" + minuteStartDisplay + " " + ampmStartDisplay);
            group.startDate = Timestamp.valueOf(dbStartDateFormat.format(startingDateTime));;
        }
        catch (Exception e)
        {
            return;
        }
        
        try
        {
            endingDateTime = fullDateFormat.parse(endingDate + " " + hourEndDisplay + 
                                                  ":" + minuteEndDisplay + " " + ampmEndDisplay);
            // The end date is stored at 23:59:59.0 of its day, so the range includes that whole
            // last day; the end time goes to thruMinutes.
            group.endDate = Timestamp.valueOf(dbEndDateFormat.format(endingDateTime));
        }
        catch (Exception e)
        {
            return;
        }

        // Convert the 12-hour clock to minutes after midnight; 12 PM is noon, 12 AM is midnight.
        int totalMinutes = (Integer.valueOf(hourStartDisplay) * 60) + Integer.valueOf(minuteStartDisplay);
        // Worked values: "12:30 AM" gives 750 - 720 = 30, "1:15 PM" gives 75 + 720 = 795, and
        // "12:05 PM" stays at 725.
        if (ampmStartDisplay.equalsIgnoreCase("PM"))
        {
            if (!hourStartDisplay.equalsIgnoreCase("12"))
                totalMinutes += 12 * 60;
        }
        else if (hourStartDisplay.equalsIgnoreCase("12"))
            totalMinutes -= 12 * 60;
        group.fromMinutes = totalMinutes;

        // The same conversion applies to the end time: "11:59 PM" gives 719 + 720 = 1439, the last
        // minute of the day.
        totalMinutes = (Integer.valueOf(hourEndDisplay) * 60) + Integer.valueOf(minuteEndDisplay);
        if (ampmEndDisplay.equalsIgnoreCase("PM"))
        {
            if (!hourEndDisplay.equalsIgnoreCase("12"))
                totalMinutes += 12 * 60;
        }
        else if (hourEndDisplay.equalsIgnoreCase("12"))
            totalMinutes -= 12 * 60;
        group.thruMinutes = totalMinutes;
                        
        // Reached only when both dates parsed; the same call saves both new and existing groups.
        core.updateFlexGroup(group);    
    }
}
