package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.ItemType;
import QuasaLix.POSDataContainer;
import QuasaLix.SalePrice;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

// Handle the Discount Details page
public class DiscountDetails 
{
    // Local variables
    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    Hashtable parameters = null;
    
    // POS data variables
    POSDataContainer itemTypes = null;
    POSDataContainer discountList = new POSDataContainer();
    ArrayList discountRemoveList = null;
    
    POSDataContainer filteredItems = new POSDataContainer();
    SalePrice editDiscount = null;
    
    // Date and number formats
    SimpleDateFormat fullDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    SimpleDateFormat hourFormat = new SimpleDateFormat("hh");
    SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
    SimpleDateFormat ampmFormat = new SimpleDateFormat("a");
    SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    DecimalFormat quantityFormat = new DecimalFormat("#0");
    DecimalFormat decimalFormat = new DecimalFormat("#0.00");    
    DecimalFormat numberFormat = new DecimalFormat("#,###");
    
    int currentPageNumber = 0;

    // Constructor
    public DiscountDetails(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, 
                         String path, Hashtable parameters)
    {
        // Local variables
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }
    
    // Handle the HTML file
    public void handle()
    {
        // Check if the user is logged in
        String password = (String)parameters.get("password");
        String pw = webServer.decryptData(password);
        if(webServer.validPassword(pw))
        {
            // Get discounts
            discountList = core.getAllSalePrices();
            
            // Get the discount id parameter
            String editDiscountId = (String)parameters.get("editDiscountId");
            if(editDiscountId != null && !editDiscountId.isEmpty())
            {
                // Find the discount information for the selected id
                for(int i = 0, size = discountList.size(); i < size; i++)
                {
                    SalePrice discount = (SalePrice)discountList.get(i);
                    if(("" + discount.id).equalsIgnoreCase(editDiscountId))
                    {
                        editDiscount = discount;
                        break;
                    }
                }
            }
            else
            {
                // Check for an existing item code or item type
                String checkItem = (String)parameters.get("itemCode");
                String checkItemType = (String)parameters.get("itemType");
                if(checkItem != null || checkItemType != null)
                {
                    // Find any existing discounts that use this item or item group
                    for(int i = 0, size = discountList.size(); i < size; i++)
                    {
                        SalePrice discount = (SalePrice)discountList.get(i);
                        if((!discount.item.isEmpty() && discount.item.equals(checkItem))
                        || (!discount.group.isEmpty() && discount.group.equals(checkItemType)))
                        {
                            // Show information from this discount
                            editDiscount = discount;
                            break;
                        }
                    }
                }
            }
            
            // Get possible submit action parameter
            String submitAction = (String)parameters.get("submitAction");
            
            // Check for a current page number parameter
            String pageNumberString = (String)parameters.get("currentPageNumber");
            if(pageNumberString != null)
            {
                currentPageNumber = Integer.valueOf(pageNumberString);
            }           

            // Check for an item search filter parameter
            String searchFilter = (String)parameters.get("searchFilter");
            if(searchFilter != null)
            {
                // Clear the data for selecting items
                filteredItems.clear();

                // Get text that will filter the items
                if(searchFilter.equalsIgnoreCase("ALL"))
                    searchFilter = "";

                // Get the Items that matches the search filter
                filteredItems = core.getFilteredItems(searchFilter.trim(), 
                        (new Date()).getTime(), null);
            }

            // Get the item type information to display on the page
            itemTypes = core.getAllItemTypes();
            
            // Don't show the item type if it is blank
            if(itemTypes != null)
            {
                for(int i = itemTypes.size() - 1; i >= 0; i--)
                {
                    ItemType itemType = (ItemType)itemTypes.get(i);
                    if(itemType.itemType.trim().isEmpty())
                        itemTypes.remove(itemType);
                }
            }
            
            // Default to staying on this page
            String exitPage = "false";
            
            // Default to no error message
            String errorMessage = "";
                    
            // Check if we need to just show the item list for an item type
            if(submitAction != null)
            {
                if (submitAction.equalsIgnoreCase("filterItems"))
                {
                    // Read the html file from the server
                    String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator 
                            + "ZenveRelHtml" + path);

                    // Get the item list from the HTML file
                    String itemBlock = "DivItemBlock";
                    String divItemBlock = Utility.getDataBlock(itemBlock, html);

                    // Get the data block contents
                    String tagData = Utility.getDataBlockContents(itemBlock, divItemBlock);

                    // Get the filtered items
                    String itemList = getFilteredItemsHtml(tagData);

                    // Add the item list to the item block
                    String updatedBlock = Utility.replaceBlock(divItemBlock, itemBlock, itemList);

                    // Send only the updated item list block
                    webServer.sendResponse(socket, updatedBlock);
                    
                    // Return to wait for the next response
                    return;
                }
                else
                {
                    // Update or add the discount
                    errorMessage = updateDiscount(parameters);
                    
                    // Check if done with the discounts
                    if(errorMessage.isEmpty() && submitAction.equalsIgnoreCase("done"))
                        exitPage = "true";
                    
                    // Check if we need to redraw the quantity price block html only
                    if (submitAction.equalsIgnoreCase("addQuantityPrice")
                    || submitAction.equalsIgnoreCase("deleteQuantityPrice"))
                    {
                        // Check if the editDiscount needs to be set again
                        if(editDiscount == null)
                        {
                            // Check for an existing item code or item type
                            String checkItem = (String)parameters.get("itemCode");
                            String checkItemType = (String)parameters.get("itemType");
                            if(checkItem != null || checkItemType != null)
                            {
                                // Find any existing discounts that use this item or item group
                                for(int i = 0, size = discountList.size(); i < size; i++)
                                {
                                    SalePrice discount = (SalePrice)discountList.get(i);
                                    if((!discount.item.isEmpty() && discount.item.equals(checkItem))
                                    || (!discount.group.isEmpty() && discount.group.equals(checkItemType)))
                                    {
                                        // Show information from this discount
                                        editDiscount = discount;
                                        break;
                                    }
                                }
                            }
                        }
                        
                        // Read the html file from the server
                        String html = webServer.getHtml(webServer.userDir + webServer.pathSeparator 
                                + "ZenveRelHtml" + path);

                        // Get the quantity price block contents from the HTML file
                        String qpBlock = "QuantityPriceBlock";
                        String tagData = Utility.getDataBlockContents(qpBlock, html);

                        // Get the replaced data block
                        String updatedBlock = getQuantityPriceBlockHtml(tagData);

                        // Send only the quantity price block to the customer's machine
                        webServer.sendResponse(socket, updatedBlock);

                        // Return to wait for the next response
                        return;
                    }
                }
            }
            
            // Check for a selected edit item id
            String editItemId = (String)parameters.get("editItemId");
            
            // Replace information on the HTML page
            String html = getDiscountDetailsHtml();
            html = Utility.replaceDataTag(html, "Password", 
                    webServer.encryptData(pw));
            html = Utility.replaceDataTag(html, "ErrorMessage", errorMessage);
            html = Utility.replaceDataTag(html, "exitPage", exitPage);
            html = Utility.replaceDataTag(html, "editItemId", escapeHtml(editItemId));
        
            // Send this replaced html to the customer's machine
            webServer.sendResponse(socket, html);
        }
        else
            webServer.sendInvalidLoginPage(socket);
    }

    // Get the updated html for this page update
    private String getDiscountDetailsHtml()
    {
        // Local variables
        String html;
        
        // Read the html file from the server
        html = webServer.getHtml(webServer.userDir + webServer.pathSeparator 
                + "ZenveRelHtml" + path);
        
        // Update the date format to use
        dateFormat = new SimpleDateFormat(webServer.getDateFormat());

        // Check if this is to make a new discount
        if(editDiscount == null)
        {
            // Set default information on the page
            html = Utility.replaceDataTag(html, "discountId", "");
            html = Utility.replaceDataTag(html, "discountName", "");
            html = Utility.replaceDataTag(html, "itemCode", "");
            html = Utility.replaceDataTag(html, "itemDesc", "");
            html = Utility.replaceDataTag(html, "itemType", "");
            Date currentDate = new Date();
            html = Utility.replaceDataTag(html, "startingDate", dateFormat.format(currentDate));
            html = Utility.replaceDataTag(html, "endingDate", dateFormat.format(currentDate));
            html = Utility.replaceDataTag(html, "datePickerFormat", webServer.getDatePickerFormat());
            
            // New discounts start out for one item
            html = Utility.replaceDataTag(html, "discountByItem", "true");
            html = Utility.replaceDataTag(html, "oneItemChecked", "");
            html = Utility.replaceDataTag(html, "itemTypeChecked", "style=\"display:none\"");
            
            // Default to allowing discounts all days
            html = Utility.replaceDataTag(html, "everyDayChecked", "");
            html = Utility.replaceDataTag(html, "certainDaysChecked", "style=\"display:none\"");
            html = Utility.replaceDataTag(html, "mondayChecked", "checked");
            html = Utility.replaceDataTag(html, "tuesdayChecked", "checked");
            html = Utility.replaceDataTag(html, "wednesdayChecked", "checked");
            html = Utility.replaceDataTag(html, "thursdayChecked", "checked");
            html = Utility.replaceDataTag(html, "fridayChecked", "checked");
            html = Utility.replaceDataTag(html, "saturdayChecked", "checked");
            html = Utility.replaceDataTag(html, "sundayChecked", "checked");
            
            // Default to allowing discounts for all hours
            html = Utility.replaceDataTag(html, "allHoursChecked", "");
            html = Utility.replaceDataTag(html, "certainHoursChecked", "style=\"display:none\"");
            html = Utility.replaceDataTag(html, "hourStartDisplay", "12");
            html = Utility.replaceDataTag(html, "minuteStartDisplay", "00");
            html = Utility.replaceDataTag(html, "ampmStartDisplay", "AM");
            html = Utility.replaceDataTag(html, "hourEndDisplay", "11");
            html = Utility.replaceDataTag(html, "minuteEndDisplay", "59");
            html = Utility.replaceDataTag(html, "ampmEndDisplay", "PM");
            
            // Clear the discount amounts
            html = Utility.replaceDataTag(html, "percentDiscount", "");
            html = Utility.replaceDataTag(html, "quantityDiscount", "");
            html = Utility.replaceDataTag(html, "forPriceDiscount", "");
            html = Utility.replaceDataTag(html, "quantityLevel", "");
            html = Utility.replaceDataTag(html, "quantityPrice", "");
            html = Utility.replaceDataTag(html, "initialQuantityPct", "");
            html = Utility.replaceDataTag(html, "nextDiscountPct", "");
            html = Utility.replaceDataTag(html, "initialQuantityPrice", "");
            html = Utility.replaceDataTag(html, "nextDiscountPrice", "");
            html = Utility.replaceDataTag(html, "editQuantityLevel", "");
            html = Utility.replaceDataTag(html, "editQuantityPrice", "");
            html = Utility.replaceBlock(html, "QuantityPriceBlock", "");
            
            // Hide all of the discount type options
            html = Utility.replaceDataTag(html, "percentDiscountChecked", "style=\"display:none\"");
            html = Utility.replaceDataTag(html, "itemQuantityChecked", "style=\"display:none\"");
            html = Utility.replaceDataTag(html, "quantityPriceChecked", "style=\"display:none\"");
            html = Utility.replaceDataTag(html, "priceByPercentChecked", "style=\"display:none\"");
            html = Utility.replaceDataTag(html, "priceByPriceChecked", "style=\"display:none\"");
        }
        else
        {
            // Show information from the selected discount
            html = Utility.replaceDataTag(html, "discountId", "" + editDiscount.id);
            
            // Check if this is for an item or an item type
            String discountName;
            if(!editDiscount.item.isEmpty())
            {
                // Show information from this item
                html = Utility.replaceDataTag(html, "itemCode", escapeHtml(editDiscount.item));
                Item item = core.findItemByCode(editDiscount.item);
                
                // Check if the item valid
                if(item != null)
                {
                    // Show the item information for this item
                    discountName = item.description;
                }
                else
                {
                    // Show that it is not a valid item
                    discountName = "";
                }
                html = Utility.replaceDataTag(html, "itemDesc", discountName);
                html = Utility.replaceDataTag(html, "itemType", item != null ? item.type : "");
                
                // This discount is by item
                html = Utility.replaceDataTag(html, "discountByItem", "true");
                html = Utility.replaceDataTag(html, "oneItemChecked", "");
                html = Utility.replaceDataTag(html, "itemTypeChecked", "style=\"display:none\"");
            }
            else if(!editDiscount.group.isEmpty())
            {
                // Show the item group name
                discountName = editDiscount.group;
                
                // Show the item type information
                html = Utility.replaceDataTag(html, "itemType", discountName);
                html = Utility.replaceDataTag(html, "itemCode", "");
                html = Utility.replaceDataTag(html, "itemDesc", "");
                
                // This discount is by item type
                html = Utility.replaceDataTag(html, "oneItemChecked", "style=\"display:none\"");
                html = Utility.replaceDataTag(html, "itemTypeChecked", "");
                html = Utility.replaceDataTag(html, "discountByItem", "false");
            }
            else
                discountName = "";
            html = Utility.replaceDataTag(html, "discountName", discountName);
            html = Utility.replaceDataTag(html, "startingDate", 
                    dateFormat.format(editDiscount.start));
            html = Utility.replaceDataTag(html, "endingDate", 
                    dateFormat.format(editDiscount.end));
            html = Utility.replaceDataTag(html, "datePickerFormat", webServer.getDatePickerFormat());
            
            // Check if this is for every day
            if(editDiscount.monday && editDiscount.tuesday && editDiscount.wednesday
            && editDiscount.thursday && editDiscount.friday && editDiscount.saturday
            && editDiscount.sunday)
            {
                // Specify that this discount is for every day
                html = Utility.replaceDataTag(html, "everyDayChecked", "");
                html = Utility.replaceDataTag(html, "certainDaysChecked", "style=\"display:none\"");
                html = Utility.replaceDataTag(html, "mondayChecked", "checked");
                html = Utility.replaceDataTag(html, "tuesdayChecked", "checked");
                html = Utility.replaceDataTag(html, "wednesdayChecked", "checked");
                html = Utility.replaceDataTag(html, "thursdayChecked", "checked");
                html = Utility.replaceDataTag(html, "fridayChecked", "checked");
                html = Utility.replaceDataTag(html, "saturdayChecked", "checked");
                html = Utility.replaceDataTag(html, "sundayChecked", "checked");
            }
            else
            {
                // Specify that this discount is for certain days
                html = Utility.replaceDataTag(html, "everyDayChecked", "style=\"display:none\"");
                html = Utility.replaceDataTag(html, "certainDaysChecked", "");
                
                // Check if discount is allowed on this day of the week
                if(editDiscount.monday)
                    html = Utility.replaceDataTag(html, "mondayChecked", "checked");
                else
                    html = Utility.replaceDataTag(html, "mondayChecked", "");
                if(editDiscount.tuesday)
                    html = Utility.replaceDataTag(html, "tuesdayChecked", "checked");
                else
                    html = Utility.replaceDataTag(html, "tuesdayChecked", "");
                if(editDiscount.wednesday)
                    html = Utility.replaceDataTag(html, "wednesdayChecked", "checked");
                else
                    html = Utility.replaceDataTag(html, "wednesdayChecked", "");
                if(editDiscount.thursday)
                    html = Utility.replaceDataTag(html, "thursdayChecked", "checked");
                else
                    html = Utility.replaceDataTag(html, "thursdayChecked", "");
                if(editDiscount.friday)
                    html = Utility.replaceDataTag(html, "fridayChecked", "checked");
                else
                    html = Utility.replaceDataTag(html, "fridayChecked", "");
                if(editDiscount.saturday)
                    html = Utility.replaceDataTag(html, "saturdayChecked", "checked");
                else
                    html = Utility.replaceDataTag(html, "saturdayChecked", "");
                if(editDiscount.sunday)
                    html = Utility.replaceDataTag(html, "sundayChecked", "checked");
                else
                    html = Utility.replaceDataTag(html, "sundayChecked", "");
            }
            
            // Check if this discount is for any hours
            String startingTime = timeFormat.format(editDiscount.start);
            String endingTime = timeFormat.format(editDiscount.end);
            if(startingTime.equalsIgnoreCase("12:00 AM")
            && endingTime.equalsIgnoreCase("11:59 PM"))
            {
                html = Utility.replaceDataTag(html, "allHoursChecked", "");
                html = Utility.replaceDataTag(html, "certainHoursChecked", "style=\"display:none\"");
                html = Utility.replaceDataTag(html, "hourStartDisplay", "12");
                html = Utility.replaceDataTag(html, "minuteStartDisplay", "00");
                html = Utility.replaceDataTag(html, "ampmStartDisplay", "AM");
                html = Utility.replaceDataTag(html, "hourEndDisplay", "11");
                html = Utility.replaceDataTag(html, "minuteEndDisplay", "59");
                html = Utility.replaceDataTag(html, "ampmEndDisplay", "PM");
            }
            else
            {
                html = Utility.replaceDataTag(html, "allHoursChecked", "style=\"display:none\"");
                html = Utility.replaceDataTag(html, "certainHoursChecked", "");
                html = Utility.replaceDataTag(html, "startingTime", startingTime);
                html = Utility.replaceDataTag(html, "endingTime", endingTime);
                
                // Show each part of the starting time
                html = Utility.replaceDataTag(html, "hourStartDisplay", 
                        hourFormat.format(editDiscount.start));
                html = Utility.replaceDataTag(html, "minuteStartDisplay", 
                        minuteFormat.format(editDiscount.start));
                html = Utility.replaceDataTag(html, "ampmStartDisplay", 
                        ampmFormat.format(editDiscount.start));
                
                // Show each part of the ending time
                html = Utility.replaceDataTag(html, "hourEndDisplay", 
                        hourFormat.format(editDiscount.end));
                html = Utility.replaceDataTag(html, "minuteEndDisplay", 
                        minuteFormat.format(editDiscount.end));
                html = Utility.replaceDataTag(html, "ampmEndDisplay", 
                        ampmFormat.format(editDiscount.end));
            }
            
            // Check the amount of the discount to show
            if(editDiscount.discount > 0.0)
            {
                // Display the information for a percent type discount
                html = Utility.replaceDataTag(html, "typeOfDiscount", "Percent");
                html = Utility.replaceDataTag(html, "percentDiscountChecked", "style=\"display:inline-block\"");
                html = Utility.replaceDataTag(html, "percentDiscount", "" +
                        quantityFormat.format(editDiscount.discount * 100.0));
            }
            else
            {
                // Hide the percent discount option
                html = Utility.replaceDataTag(html, "percentDiscountChecked", "style=\"display:none\"");
                html = Utility.replaceDataTag(html, "percentDiscount", "");
            }
            if(editDiscount.quantity > 0.0 && editDiscount.forPrice > 0.0)
            {
                // Display the information for a "qty for price" type discount
                html = Utility.replaceDataTag(html, "typeOfDiscount", "ItemQuantity");
                html = Utility.replaceDataTag(html, "itemQuantityChecked", "style=\"display:inline-block\"");
                html = Utility.replaceDataTag(html, "quantityDiscount", 
                        quantityFormat.format(editDiscount.quantity));
                html = Utility.replaceDataTag(html, "forPriceDiscount", 
                        decimalFormat.format(editDiscount.forPrice));
            }
            else
            {
                // Hide the "qty for price" discount option
                html = Utility.replaceDataTag(html, "itemQuantityChecked", "style=\"display:none\"");
                html = Utility.replaceDataTag(html, "quantityDiscount", "");
                html = Utility.replaceDataTag(html, "forPriceDiscount", "");
            }
            if(editDiscount.quantityLevel > 0.0 && editDiscount.quantityPrice > 0.0)
            {
                // Display the information for a "Quantity Table" type discount
                html = Utility.replaceDataTag(html, "typeOfDiscount", "QuantityPrice");
                html = Utility.replaceDataTag(html, "quantityPriceChecked", "style=\"display:inline-block\"");
                html = Utility.replaceDataTag(html, "quantityLevel", 
                        quantityFormat.format(editDiscount.quantityLevel));
                html = Utility.replaceDataTag(html, "quantityPrice", 
                        decimalFormat.format(editDiscount.quantityPrice));
                
                // Fill the quantity price table
                String qpBlock = "QuantityPriceBlock";
                String qpDataBlock = Utility.getDataBlockContents(qpBlock, html);
                String updatedBlock = getQuantityPriceBlockHtml(qpDataBlock);

                // Update the html file with the added information
                html = Utility.replaceBlock(html, qpBlock, updatedBlock);
            }
            else
            {
                // Hide the quantity table discount option
                html = Utility.replaceDataTag(html, "quantityPriceChecked", "style=\"display:none\"");
                html = Utility.replaceDataTag(html, "quantityLevel", "");
                html = Utility.replaceDataTag(html, "quantityPrice", "");
                html = Utility.replaceDataTag(html, "editQuantityLevel", "");
                html = Utility.replaceDataTag(html, "editQuantityPrice", "");
                html = Utility.replaceBlock(html, "QuantityPriceBlock", "");
            }
            if(editDiscount.initialQuantity > 0 && editDiscount.nextDiscountPct > 0.0)
            {
                // Display the information for a "Price By Percent" type discount
                html = Utility.replaceDataTag(html, "typeOfDiscount", "QuantityPriceByPercent");
                html = Utility.replaceDataTag(html, "priceByPercentChecked", "style=\"display:inline-block\"");
                html = Utility.replaceDataTag(html, "initialQuantityPct", 
                        quantityFormat.format(editDiscount.initialQuantity));
                html = Utility.replaceDataTag(html, "nextDiscountPct", 
                        quantityFormat.format(editDiscount.nextDiscountPct));
            }
            else
            {
                // Hide the "Price By Percent" discount option
                html = Utility.replaceDataTag(html, "priceByPercentChecked", "style=\"display:none\"");
                html = Utility.replaceDataTag(html, "initialQuantityPct", "");
                html = Utility.replaceDataTag(html, "nextDiscountPct", "");
            }
            if(editDiscount.initialQuantity > 0 && editDiscount.nextDiscountPrice > 0.0)
            {
                // Display the information for a "Price By Price" type discount
                html = Utility.replaceDataTag(html, "typeOfDiscount", "QuantityPriceByPrice");
                html = Utility.replaceDataTag(html, "priceByPriceChecked", "style=\"display:inline-block\"");
                html = Utility.replaceDataTag(html, "initialQuantityPrice", 
                        quantityFormat.format(editDiscount.initialQuantity));
                html = Utility.replaceDataTag(html, "nextDiscountPrice", 
                        decimalFormat.format(editDiscount.nextDiscountPrice));
            }
            else
            {
                // Hide the "Price By Price" discount option
                html = Utility.replaceDataTag(html, "priceByPriceChecked", "style=\"display:none\"");
                html = Utility.replaceDataTag(html, "initialQuantityPrice", "");
                html = Utility.replaceDataTag(html, "nextDiscountPrice", "");
            }
        }
        
        // Get the item list contents from the HTML file
        String itemBlock = "DivItemBlock";
        String itemTagData = Utility.getDataBlockContents(itemBlock, html);
        
        // Get the filtered items
        String itemList = getFilteredItemsHtml(itemTagData);
        
        // Update the html file with the added information
        html = Utility.replaceBlock(html, itemBlock, itemList);
        
        // Get the item type list from the HTML file
        String itemTypeBlock = "ItemTypeBlock";
        StringBuilder itemData = new StringBuilder();            
        String tagData = Utility.getDataBlockContents(itemTypeBlock, html);
        if(itemTypes != null && !itemTypes.isEmpty())
        {
            for(int i = 0, size = itemTypes.size(); i < size; i++)
            {
                // Specify this item type
                ItemType itemType = (ItemType)itemTypes.get(i);
                String updatedData = Utility.replaceDataTag(tagData, "itemTypeId", "itemTypeId" + i);
                updatedData = Utility.replaceDataTag(updatedData, "itemTypeDesc", itemType.itemType);
                itemData.append(updatedData);
            }
        }
        
        // Add this item type list to the HTML file
        html = Utility.replaceBlock(html, itemTypeBlock, itemData.toString());
        
        // Return the updated HTML page
        return html;
    }

    private String updateDiscount(Hashtable parameters) 
    {
        // Get the button that was selected
        String submitAction = (String)parameters.get("submitAction");
        
        // Details to save
        String discountId = (String)parameters.get("discountId");
        SalePrice discount = null;
        
        // Check for an existing discount id
        if(discountList.isEmpty() || discountId == null || discountId.isEmpty())
        {
            // Add a new discount
            discount = new SalePrice("", "", null, null, 0.0, 0.0, 0.0);
            discountList.add(discount);
        }
        else
        {
            // Find the discount information for the selected id
            for(int i = 0, size = discountList.size(); i < size; i++)
            {
                SalePrice salePrice = (SalePrice)discountList.get(i);
                if(("" + salePrice.id).equalsIgnoreCase(discountId))
                {
                    discount = salePrice;
                    break;
                }
            }
        }
        
        // Update the discount
        if(discount != null)
        {
            // Check if the user pressed the button
            if(submitAction != null)
            {
                // Check if the quantity price information is added or deleted
                // from a previous discount that supported a quantity pricing table
                if(submitAction.equalsIgnoreCase("deleteQuantityPrice"))
                {
                    // Do not change the discount record yet
                }
                else
                {
                    // Update the discount date time information
                    discount.item = "";
                    discount.group = "";

                    // Check if this discount is for an item or an item type
                    String itemDiscountString = (String)parameters.get("discountByItem");
                    if(itemDiscountString != null && itemDiscountString.equalsIgnoreCase("true"))
                    {
                        // Save the selected item code
                        String itemCode = (String)parameters.get("itemCode");
                        if(itemCode != null && !itemCode.isEmpty())
                                discount.item = itemCode;
                    }
                    else
                    {
                        // Save the selected item type
                        String itemType = (String)parameters.get("itemType");
                        if(itemType != null && !itemType.isEmpty())
                                discount.group = itemType;
                    }

                    // Check for the days of the week
                    String mondayString = (String)parameters.get("Monday");
                    String tuesdayString = (String)parameters.get("Tuesday");
                    String wednesdayString = (String)parameters.get("Wednesday");
                    String thursdayString = (String)parameters.get("Thursday");
                    String fridayString = (String)parameters.get("Friday");
                    String saturdayString = (String)parameters.get("Saturday");
                    String sundayString = (String)parameters.get("Sunday");

                    // Check each of the days
                    discount.monday = false;
                    if(mondayString != null && mondayString.equalsIgnoreCase("on"))
                        discount.monday = true;
                    discount.tuesday = false;
                    if(tuesdayString != null && tuesdayString.equalsIgnoreCase("on"))
                        discount.tuesday = true;
                    discount.wednesday = false;
                    if(wednesdayString != null && wednesdayString.equalsIgnoreCase("on"))
                        discount.wednesday = true;
                    discount.thursday = false;
                    if(thursdayString != null && thursdayString.equalsIgnoreCase("on"))
                        discount.thursday = true;
                    discount.friday = false;
                    if(fridayString != null && fridayString.equalsIgnoreCase("on"))
                        discount.friday = true;
                    discount.saturday = false;
                    if(saturdayString != null && saturdayString.equalsIgnoreCase("on"))
                        discount.saturday = true;
                    discount.sunday = false;
                    if(sundayString != null && sundayString.equalsIgnoreCase("on"))
                        discount.sunday = true;

                    // Specify the format of the date and time text information
                    fullDateFormat = new SimpleDateFormat(webServer.getDateFormat() + " hh:mm a");

                    // Get the starting and ending dates
                    String startingDateString = (String)parameters.get("startingDate");
                    String endingDateString = (String)parameters.get("endingDate");

                    // Get the starting time information
                    String startingHourString = (String)parameters.get("hourStartDisplay");
                    String startingMinuteString = (String)parameters.get("minuteStartDisplay");
                    String startingAmPmString = (String)parameters.get("ampmStartDisplay");

                    // Get the ending time information
                    String endingHourString = (String)parameters.get("hourEndDisplay");
                    String endingMinuteString = (String)parameters.get("minuteEndDisplay");
                    String endingAmPmString = (String)parameters.get("ampmEndDisplay");
                    
                    // Get the starting date and time
                    try
                    {
                        // Create the full date information for the starting date and time
                        String fullDateString = startingDateString + " " + startingHourString 
                            + ":" + startingMinuteString + " " + startingAmPmString;
                        Date startingDate = fullDateFormat.parse(fullDateString);

                        // Save the starting date and time
                        discount.start = Timestamp.valueOf(dbDateFormat.format(startingDate));
                    }
                    catch(Exception ex)
                    {
                        // Specify the current date and time for the starting date and time
                        discount.start = Timestamp.valueOf(dbDateFormat.format(new Date()));
                    }
                    
                    // Get the ending date and time
                    try
                    {
                        // Create the full date information for the ending date and time
                        String fullDateString = endingDateString + " " + endingHourString 
                            + ":" + endingMinuteString + " " + endingAmPmString;
                        Date endingDate = fullDateFormat.parse(fullDateString);

                        // Save the ending date and time
                        discount.end = Timestamp.valueOf(dbDateFormat.format(endingDate));
                    }
                    catch(Exception ex)
                    {
                        // Specify the current date and time for the ending date and time
                        discount.end = Timestamp.valueOf(dbDateFormat.format(new Date()));
                    }

                    // Get the count of minutes from midnight for the starting hour and minute
                    int fromMinutes = Integer.valueOf(startingHourString)*60 + Integer.valueOf(startingMinuteString);
                    if(startingAmPmString.equalsIgnoreCase("PM"))
                        fromMinutes += startingHourString.equalsIgnoreCase("12") ? 0 : (12*60);
                    else if(startingHourString.equalsIgnoreCase("12"))
                        fromMinutes -= (12*60);
                    discount.fromMinutes = fromMinutes;

                    // Get the count of minutes from midnight for the ending hour and minute
                    int thruMinutes = Integer.valueOf(endingHourString)*60 + Integer.valueOf(endingMinuteString);
                    if(endingAmPmString.equalsIgnoreCase("PM"))
                        thruMinutes += endingHourString.equalsIgnoreCase("12") ? 0 : 12*60;
                    else if(endingHourString.equalsIgnoreCase("12"))
                        thruMinutes -= (12*60);
                    discount.thruMinutes = thruMinutes;

                    // Clear any other types of discounts
                    discount.discount = 0.0;
                    discount.quantity = 0.0;
                    discount.forPrice = 0.0;
                    discount.initialQuantity = 0;
                    discount.nextDiscountPct = 0.0;
                    discount.nextDiscountPrice = 0.0;
                }
            }
            
            // Update the discount amounts for the selected type of discount
            String typeOfDiscount = (String)parameters.get("typeOfDiscount");
            if(typeOfDiscount.equalsIgnoreCase("Percent"))
            {
                // Get the edit item window information
                String percentDiscount = (String)parameters.get("editPercentDiscount");

                // Update the discount with the percent discount amount
                discount.discount = getDoubleValue(percentDiscount) / 100.0;

                // Clear any other type of discount
                discount.quantityLevel = 0.0;
                discount.quantityPrice = 0.0;
                removeOtherQuantityPrice(discount);
            }
            else if(typeOfDiscount.equalsIgnoreCase("ItemQuantity"))
            {
                // Get the edit item window information
                String quantityDiscount = (String)parameters.get("editQuantityDiscount");
                String forPriceDiscount = (String)parameters.get("editForPriceDiscount");

                // Save the quantity and price information
                discount.quantity = getDoubleValue(quantityDiscount);
                discount.forPrice = getDoubleValue(forPriceDiscount);

                // Clear any other type of discount
                discount.quantityLevel = 0.0;
                discount.quantityPrice = 0.0;
                removeOtherQuantityPrice(discount);
            }
            else if(typeOfDiscount.equalsIgnoreCase("QuantityPrice"))
            {
                // Check if adding or deleting the quantity price row
                if(submitAction != null && !submitAction.isEmpty())
                {
                    // Get the edit item window information
                    String quantityLevel = (String)parameters.get("editQuantityLevel");
                    String quantityPrice = (String)parameters.get("editQuantityPrice");

                    // Update the discounts based on the quantity price table
                    if(quantityLevel != null && quantityPrice != null)
                    {
                        // Check if this is to add a quantity price row
                        if(submitAction.equalsIgnoreCase("addQuantityPrice"))
                        {
                            // Check if the discount that had the "Add New Price Level" button 
                            // has the quantity and price levels
                            if(discount.quantityLevel == 0.0 && discount.quantityPrice == 0.0)
                            {
                                // Use the values that were just entered
                                discount.quantityLevel = getDoubleValue(quantityLevel);
                                discount.quantityPrice = getDoubleValue(quantityPrice);
                            }
                            else
                            {
                                // Create a copy of the current discount
                                String discountXml = discount.toXml();
                                SalePrice newDiscount = new SalePrice(discountXml);
                                
                                // Save this discount to be added
                                newDiscount.id = 0;
                                
                                // Save the new quantity and price information for this new discount
                                newDiscount.quantityLevel = getDoubleValue(quantityLevel);
                                newDiscount.quantityPrice = getDoubleValue(quantityPrice);
                                
                                core.updateSalePrice(newDiscount);
                                
                                // Save this new discount
                                discountList.add(newDiscount);
                            }
                        }
                        else if(submitAction.equalsIgnoreCase("deleteQuantityPrice"))
                        {
                            // Values for the current discount being looked at
                            double quantity = getDoubleValue(quantityLevel);
                            double price = getDoubleValue(quantityPrice);
                            
                            // Remove the quantity pricing record
                            for(int i = discountList.size() - 1; i >= 0; i--)
                            {
                                // Compare other discounts for this item or item group
                                SalePrice otherDiscount = (SalePrice)discountList.get(i);
                                if(((!discount.item.isEmpty() && discount.item.equals(otherDiscount.item))
                                || (!discount.group.isEmpty() && discount.group.equals(otherDiscount.group)))
                                && quantity == otherDiscount.quantityLevel
                                && price == otherDiscount.quantityPrice)
                                {
                                    // Save this discount to be removed
                                    if(otherDiscount.id > 0)
                                    {
                                        if(discountRemoveList == null)
                                            discountRemoveList = new ArrayList();
                                        discountRemoveList.add(otherDiscount);
                                    }
                                    
                                    // Remove this discount
                                    discountList.remove(otherDiscount);
                                    break;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Save the discount on all other days and hours for this same item or group
                    for(int i = 0, size = discountList.size(); i < size; i++)
                    {
                        // Compare other discounts for this item or item group
                        SalePrice otherDiscount = (SalePrice)discountList.get(i);
                        if((!discount.item.isEmpty() && discount.item.equals(otherDiscount.item))
                        || (!discount.group.isEmpty() && discount.group.equals(otherDiscount.group)))
                        {
                            // Update the other discount
                            otherDiscount.monday = discount.monday;
                            otherDiscount.tuesday = discount.tuesday;
                            otherDiscount.wednesday = discount.wednesday;
                            otherDiscount.thursday = discount.thursday;
                            otherDiscount.friday = discount.friday;
                            otherDiscount.saturday = discount.saturday;
                            otherDiscount.sunday = discount.sunday;
                            
                            otherDiscount.start = discount.start;
                            otherDiscount.end = discount.end;
                            core.updateSalePrice(otherDiscount);
                        }
                    }
                }
            }
            else if(typeOfDiscount.equalsIgnoreCase("QuantityPriceByPercent"))
            {
                // Get the edit item window information
                String initialQuantity = (String)parameters.get("editInitialQuantityPct");
                String nextDiscountPct = (String)parameters.get("editNextDiscountPct");
                
                // Update the discount with the quantity price amounts
                discount.initialQuantity = getIntegerValue(initialQuantity);
                discount.nextDiscountPct = getDoubleValue(nextDiscountPct);

                // Clear any other type of discount
                discount.quantityLevel = 0.0;
                discount.quantityPrice = 0.0;
                removeOtherQuantityPrice(discount);
            }
            else if(typeOfDiscount.equalsIgnoreCase("QuantityPriceByPrice"))
            {
                // Get the edit item window information
                String initialQuantity = (String)parameters.get("editInitialQuantityPrice");
                String nextDiscountPrice = (String)parameters.get("editNextDiscountPrice");
                
                // Update the discount with the quantity price amounts
                discount.initialQuantity = getIntegerValue(initialQuantity);
                discount.nextDiscountPrice = getDoubleValue(nextDiscountPrice);

                // Clear any other type of discount
                discount.quantityLevel = 0.0;
                discount.quantityPrice = 0.0;
                removeOtherQuantityPrice(discount);
            }
            
            // Save the discount information first
            core.updateSalePrice(discount);
            
            // Check if there is the quantity price table and need to delete
            // the price levels
            if(discountRemoveList != null && !discountRemoveList.isEmpty())
            {
                // Delete each discount in this quantity price table
                for(int i = 0, size = discountRemoveList.size(); i < size; i++)
                {
                    SalePrice otherDiscount = (SalePrice)discountRemoveList.get(i);
                    core.deleteSalePrice(otherDiscount.id);
                }
                
                // There is nothing left to delete for the quantity price table
                discountRemoveList.clear();
            }
        }
        
        // Return no error message
        return "";
    }
    
    private void removeOtherQuantityPrice(SalePrice discount)
    {
        // Find any other discount levels for this group or item
        for(int i = 0, size = discountList.size(); i < size; i++)
        {
            // Compare other discounts for this item or item group
            SalePrice otherDiscount = (SalePrice)discountList.get(i);
            if(((!discount.item.isEmpty() && discount.item.equals(otherDiscount.item))
            || (!discount.group.isEmpty() && discount.group.equals(otherDiscount.group)))
            && (otherDiscount.id > 0 && discount.id != otherDiscount.id))
            {
                // Remove this discount
                if(discountRemoveList == null)
                    discountRemoveList = new ArrayList();
                discountRemoveList.add(otherDiscount);
            }
        }
    }
    
    // Get a double value from information entered in the edit item window
    private double getDoubleValue(String textValue)
    {
        // Local variables
        double doubleValue;
        
        try
        {
            // Get the correct decimal value to use
            RegionalDecimalFormat decimalFormat = new RegionalDecimalFormat("#.##");
            doubleValue = decimalFormat.convertRegionalTextToDecimal(decimalFormat, textValue);
        }
        catch(Exception ex)
        {
            doubleValue = 0.0;
        }

        // Return the desired double value
        return doubleValue;
    }
    
    // Get a integer value from information entered in the edit item window
    private int getIntegerValue(String textValue)
    {
        // Local variables
        int intValue;
        
        try
        {
            // Get the correct integer value to use
            intValue = Integer.valueOf(textValue);
        }
        catch(Exception ex)
        {
            intValue = 1;
        }

        // Return the desired integer value
        return intValue;
    }
    
    private String getFilteredItemsHtml(String dataBlock)
    {
        int itemNumber = 0;
        int itemOnPage = 0;
        int firstItemNumber;
        int lastItemNumber;

        // Get the data block contents
        StringBuilder itemData = new StringBuilder();            
        String tagData = Utility.getDataBlockContents("ItemBlock", dataBlock);

        // Show the items on this page					
        if(filteredItems != null && !filteredItems.isEmpty())
        {
            // Specify the min and max items to show for this page
            firstItemNumber = currentPageNumber * 100 + 1;
            lastItemNumber = (currentPageNumber + 1) * 100;

            // Get the filtered item items
            int size = filteredItems.size();
            for(int i = 0; i < size; i++)
            {
                // Check this item 
                ItemFiltered item = (ItemFiltered)filteredItems.get(i);

                // Show this item if this is for this page
                if(++itemNumber >= firstItemNumber && itemNumber <= lastItemNumber)
                {
                    // Fill the data block with information for this item
                    String updatedData = Utility.replaceDataTag(tagData, "itemCodeId", "itemCode" + itemOnPage);
                    updatedData = Utility.replaceDataTag(updatedData, "itemListCode", item.itemId);
                    updatedData = Utility.replaceDataTag(updatedData, "itemDescriptionId", "itemDescription" + itemOnPage);
                    updatedData = Utility.replaceDataTag(updatedData, "itemDescription", item.description);
                    itemData.append(updatedData);
                    itemOnPage++;
                }

                // Stop after the max number for this page
                if(itemOnPage >= 100)
                    break;
            }

            // Indicate which items are being displayed
            dataBlock = Utility.replaceDataTag(dataBlock, "displayItemRange", "display: inline-block;");
            dataBlock = Utility.replaceDataTag(dataBlock, "minItemNumber", "" + 
                    numberFormat.format(firstItemNumber));
            dataBlock = Utility.replaceDataTag(dataBlock, "maxItemNumber", "" + 
                    numberFormat.format(firstItemNumber + itemOnPage - 1));
            dataBlock = Utility.replaceDataTag(dataBlock, "totalItemNumber", "" + 
                    numberFormat.format(size));

            // Check if more than one page
            if(currentPageNumber == 0)
                dataBlock = Utility.replaceDataTag(dataBlock, "displayPreviousPage", "display: none;");
            else
                dataBlock = Utility.replaceDataTag(dataBlock, "displayPreviousPage", "display: inline-block;");

            if(size <= lastItemNumber)
                dataBlock = Utility.replaceDataTag(dataBlock, "displayNextPage", "display: none;");
            else
                dataBlock = Utility.replaceDataTag(dataBlock, "displayNextPage", "display: inline-block;");
        }
        else
            dataBlock = Utility.replaceDataTag(dataBlock, "displayItemRange", "display: none;");

        // Show the current page number and the item list
        dataBlock = Utility.replaceDataTag(dataBlock, "currentPageNumber", 
                "" + currentPageNumber);
        dataBlock = Utility.replaceBlock(dataBlock, "ItemBlock", itemData.toString());

        // Check for a search filter parameter
        String searchFilter = (String)parameters.get("searchFilter");
        if(searchFilter != null)
            dataBlock = Utility.replaceDataTag(dataBlock, "searchFilter", escapeHtml(searchFilter));
        else
            dataBlock = Utility.replaceDataTag(dataBlock, "searchFilter", "");

        // Return the updated block
        return dataBlock;
    }

    // Encode text for placement in the HTML page
    private String escapeHtml(String text)
    {
        if(text == null)
            return null;
        StringBuilder encoded = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch(c)
            {
                case '&': encoded.append("&amp;"); break;
                case '<': encoded.append("&lt;"); break;
                case '>': encoded.append("&gt;"); break;
                case '"': encoded.append("&quot;"); break;
                case '\'': encoded.append("&#39;"); break;
                default: encoded.append(c);
            }
        }
        return encoded.toString();
    }

    private String getQuantityPriceBlockHtml(String dataBlock)
    {
        // Get the data block contents
        ArrayList discountLevels = new ArrayList();
        StringBuilder levelData = new StringBuilder();            
        if (editDiscount != null && discountList != null)
        {
            // Look for other quantity and price level records
            for(int i = 0, size = discountList.size(); i < size; i++)
            {
                // Get the next discount record
                SalePrice discount = (SalePrice)discountList.get(i);
                
                // Check if this discount is for the same item or item group
                if(!editDiscount.item.isEmpty() && editDiscount.item.equals(discount.item)
                || !editDiscount.group.isEmpty() && editDiscount.group.equals(discount.group))
                {
                    // Save this discount record
                    discountLevels.add(discount);
                }
            }
        }

        // Get the template for one quantity price line
        String tagData = Utility.getDataBlockContents("QuantityPriceLine", dataBlock);

        // Show any discounts with quantity levels and prices
        for(int i = 0, size = discountLevels.size(); i < size; i++)
        {
            // Fill the data block with information for this discount
            SalePrice discount = (SalePrice)discountLevels.get(i);
            String updatedData = Utility.replaceDataTag(tagData, "quantityPriceId", "quantityPrice" + i);
            updatedData = Utility.replaceDataTag(updatedData, "quantityPriceIdValue", "" + discount.id);
            updatedData = Utility.replaceDataTag(updatedData, "tableLevelId", "tableLevel" + i);
            updatedData = Utility.replaceDataTag(updatedData, "tableLevel", "" + 
                    quantityFormat.format(discount.quantityLevel));
            updatedData = Utility.replaceDataTag(updatedData, "tablePriceId", "tablePrice" + i);
            updatedData = Utility.replaceDataTag(updatedData, "tablePrice", "" + 
                    decimalFormat.format(discount.quantityPrice));
            levelData.append(updatedData);
        }

        // Return the updated block
        return Utility.replaceBlock(dataBlock, "QuantityPriceLine", levelData.toString());
    }

}
