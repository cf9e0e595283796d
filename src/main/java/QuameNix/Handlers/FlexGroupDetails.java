/*
 * Serves the page for editing the detail items of one flex group item, named by editGroupItemId.
 * handle validates the password, reloads all group details from core, refreshes or sorts a
 * searched list of candidate items, applies an add, delete or update action, and renders the page.
 * The filterItems action instead returns only the candidate-list fragment. The candidate list, the
 * previous group id and the page number are instance fields, so they carry over only to later
 * calls on the same instance; switching to another group id clears the list. Candidates are shown
 * 100 per page.
 */
package QuameNix.Handlers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.ItemFilteredComparators;

import QuasaLix.FlexGroupDetail;
import QuasaLix.Item;
import QuasaLix.ItemFiltered;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Hashtable;

public class FlexGroupDetails
{
  ZenveRelWebServerNew webServer = null;
  ServerCore core = null;
  Socket socket = null;
  String path = "";
  Hashtable parameters = null;
  
  /**
   * Candidates from the last search. The list is kept until a new search or a group change clears
   * it, so paging and sorting reuse it without searching again.
   */
  POSDataContainer filteredItems = new POSDataContainer();
  POSDataContainer groupDetails = new POSDataContainer();
  String groupItemId = "";
  /**
   * Group id from the previous call, compared to detect a switch of group.
   */
  String previousItemId = "";
  DecimalFormat quantityFormat = new DecimalFormat("#0");
  DecimalFormat decimalFormat = new DecimalFormat("#0.00");
  DecimalFormat numberFormat = new DecimalFormat("#,###");  
  /**
   * Zero-based page of the candidate list; page n covers positions n*100+1 to (n+1)*100.
   */
  int currentPageNumber = 0;
  
  public FlexGroupDetails(ZenveRelWebServerNew webServer, ServerCore core,
          Socket socket, String path, Hashtable parameters)
  {
    this.webServer = webServer;
    this.core = core;
    this.socket = socket;
    this.path = path;
    this.parameters = parameters;
  }
  
  public void handle()
  {
    String password = (String)parameters.get("password");
    String decryptedPassword = webServer.decryptData(password);

    if (webServer.validPassword(decryptedPassword) == false)
    {
      webServer.sendInvalidLoginPage(socket);

      return;
    }
    
    String responseHtml;
    
    String editGroupItemId = (String)parameters.get("editGroupItemId");
    // groupItemId takes the parameter even when it is null or empty, and that value drives
    // matching, the actions and the page tags.
    groupItemId = editGroupItemId;
    
    // The list is cleared only for a non-empty id that differs from the previous one, ignoring
    // case.
    if ((editGroupItemId != null) && (!editGroupItemId.isEmpty()) && (!groupItemId.equalsIgnoreCase(previousItemId)))
    {
      filteredItems.clear();
      previousItemId = groupItemId;
    }   
    
    groupDetails = core.getAllFlexGroupDetail();
    
    String pageNumber = (String) parameters.get("currentPageNumber"); 
  
    // When the parameter is absent, the page number from the previous call is kept.
    if (pageNumber != null)
      currentPageNumber = Integer.valueOf(pageNumber);
    
    String searchFilter = (String) parameters.get("searchFilter");
    String searchField = (String) parameters.get("searchIn");
    String errorMessage = "";
      
    // when a search filter is given, reset filtered items and retrieve again
    if ((searchField != null) && (searchFilter != null) && (!searchFilter.isEmpty()))
    {
      filteredItems.clear();
      
      // The word ALL, in any case, is replaced with an empty filter before the search.
      if (searchFilter.equalsIgnoreCase("ALL"))
        searchFilter = "";
      
      filteredItems = webServer.getExcludedFilteredItemsByField(searchFilter.trim(), searchField);
    }    
    
    String sortBy = (String) parameters.get("sortBy");

    // Sorting reorders the stored list in place, so the order persists for later page requests.
    // sortDescending equal to true picks the descending comparators, and anything else picks the
    // ascending ones. Any sortBy other than ItemId or Description leaves the order unchanged.
    if ((sortBy != null) && (!sortBy.isEmpty()) && (!filteredItems.isEmpty()))
    {
      ItemFilteredComparators itemComparators = new ItemFilteredComparators();
      String descendingOrder = (String) parameters.get("sortDescending");

      if (sortBy.equalsIgnoreCase("ItemId"))
      {
        if ((descendingOrder != null) && (descendingOrder.equalsIgnoreCase("true")))
          Collections.sort(filteredItems, itemComparators.new ItemFilteredIdCompare());
        else
          Collections.sort(filteredItems, itemComparators.new ItemFilteredIdAscendingCompare());
      }
      else
      if (sortBy.equalsIgnoreCase("Description"))
      {          
        if ((descendingOrder != null) && (descendingOrder.equalsIgnoreCase("true")))
          Collections.sort(filteredItems, itemComparators.new ItemFilteredDescriptionCompare());
        else
          Collections.sort(filteredItems, itemComparators.new ItemFilteredDescriptionAscendingCompare()); 
      }       
    }
        
    // Each edit action reloads groupDetails afterwards, so the rendered rows include the change.
    String action = (String) parameters.get("submitDetailsAction");

    if (action != null)
    {
      if (action.equalsIgnoreCase("addDetailItem"))
      {
        errorMessage = addDetailItem(parameters);
        groupDetails = core.getAllFlexGroupDetail();
      }  
      else
      if (action.equalsIgnoreCase("deleteItemDetail"))
      {
        errorMessage = deleteItemDetail(parameters);
        groupDetails = core.getAllFlexGroupDetail();
      }
      else
      if (action.equalsIgnoreCase("detailItemUpdated"))
      {
        errorMessage = detailItemUpdated(parameters);
        groupDetails = core.getAllFlexGroupDetail();
      }
      else
      if (action.equalsIgnoreCase("filterItems"))
      {
        // filterItems sends only the DivItemBlock fragment, refilled with the current candidate
        // page, without the rest of the page or the password and error tags.
        String pageHtml = webServer.getHtml(webServer.userDir +
                webServer.pathSeparator + "ZenveRelHtml" + path);        
        String filteredBlock = Utility.getDataBlock("DivItemBlock", pageHtml);
        String filteredItemBlock = Utility.getDataBlockContents("DivItemBlock", filteredBlock);

        filteredItemBlock = getFilteredItemsHtml(filteredItemBlock);

        filteredBlock = Utility.replaceBlock(filteredBlock, "DivItemBlock", filteredItemBlock);

        webServer.sendResponse(socket, filteredBlock);
        return;  
      }
    }    
    
    responseHtml = getGroupItemDetailsHtml();
    responseHtml = Utility.replaceDataTag(responseHtml,
            "Password", webServer.encryptData(decryptedPassword));
    responseHtml = Utility.replaceDataTag(responseHtml,
            "ErrorMessage", errorMessage);
    responseHtml = Utility.replaceDataTag(responseHtml,
            "editGroupItemId", groupItemId);
    
    webServer.sendResponse(socket,  responseHtml);
  }
  
  /**
   * Builds the full page: one GroupDetailBlock copy per detail whose master id matches
   * groupItemId, then the candidate list, the group's description and price, the echoed search
   * text and the selected search field.
   */
  private String getGroupItemDetailsHtml()
  {
    String  pageHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator +  "ZenveRelHtml" + path);  
    String groupDetailHtml, newGroupDetailHtml;
    StringBuilder groupBuilder = new StringBuilder();
    FlexGroupDetail groupDetail;
    // idNumber counts only rendered details, so ids run groupItem0, groupItem1 and so on without
    // gaps even when non-matching details are skipped.
    int idNumber = 0;
    
    groupDetailHtml = Utility.getDataBlockContents("GroupDetailBlock", pageHtml);
    
    if ((groupDetails != null) && (!groupDetails.isEmpty()))
    {
      for (int i = 0, size = groupDetails.size(); i < size; i++)
      {
        groupDetail = (FlexGroupDetail) groupDetails.get(i);
        
        // The match ignores case; with a null groupItemId, equalsIgnoreCase returns false and no
        // detail is shown.
        if ((groupDetail == null) || (!groupDetail.masterItemId.equalsIgnoreCase(groupItemId)))
          continue;
          
        newGroupDetailHtml = Utility.replaceDataTag(groupDetailHtml, "groupItemId", "groupItem" + idNumber);
        newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "groupItem", groupDetail.detailItemId);
        newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "groupSubGroupId", "groupSubGroup" + idNumber);
        newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "groupSubGroup", groupDetail.subGroup + "");
        
        Item item = core.findItemByCode(groupDetail.detailItemId);
        
        String groupItemDescription = "";
        
        if (item != null)
          groupItemDescription = item.description;
        
        newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "groupItemDescId", "groupItemDesc" + idNumber);
        newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "groupItemDesc", groupItemDescription);
        newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "groupItemPriceId", "groupItemPrice" + idNumber);
        newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "groupItemPrice", decimalFormat.format(groupDetail.flexDetailPrice));
        newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "groupItemAddedCost", "groupItemAddedCost" + idNumber);
        
        // A positive price shows the price field and ticks the added-cost box. A zero or negative
        // price hides the field and leaves the box clear.
        if (groupDetail.flexDetailPrice > 0)
        {
          newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "divPriceId", "divPrice" + idNumber);
          newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "displayPriceDiv", "display: inline-block;");
          newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "addedCostChecked", "checked");
        }
        else
        {
          newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "divPriceId", "divPrice" + idNumber);
          newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "displayPriceDiv", "display: none;");
          newGroupDetailHtml = Utility.replaceDataTag(newGroupDetailHtml, "addedCostChecked", "");
        }

        groupBuilder.append(newGroupDetailHtml);

        idNumber++;
      }
    }
    
    pageHtml = Utility.replaceBlock(pageHtml, "GroupDetailBlock", groupBuilder.toString());
    
    String filteredItemBlock = Utility.getDataBlockContents("DivItemBlock", pageHtml);

    filteredItemBlock = getFilteredItemsHtml(filteredItemBlock);
    
    pageHtml = Utility.replaceBlock(pageHtml, "DivItemBlock", filteredItemBlock);
    
    Item item = null;
    String description = "";
    double price = 0;
    
    if ((groupItemId != null) && (!groupItemId.isEmpty()))
      item = core.findItemByCode(groupItemId);
    
    // With no group id or an unknown item, the description is empty and the price shows as 0.00.
    if (item != null)
    {
      description = item.description;
      price = item.price;
    }    
    
    // Only the group id and the search filter are escaped here; descriptions are inserted as
    // found.
    pageHtml = Utility.replaceDataTag(pageHtml, "groupId", escapeHtml(groupItemId));
    pageHtml = Utility.replaceDataTag(pageHtml, "groupDescription", description);
    pageHtml = Utility.replaceDataTag(pageHtml, "groupPrice", decimalFormat.format(price));    
    
    // remember the last search filter inserted into the filter field
    String searchFilter = (String) parameters.get("searchFilter");

    if (searchFilter != null)
      pageHtml = Utility.replaceDataTag(pageHtml, "searchFilter", escapeHtml(searchFilter));
    else
      pageHtml = Utility.replaceDataTag(pageHtml, "searchFilter", "");
    
    String searchField = (String) parameters.get("searchIn");

    if ((searchField != null))
    {
      // The tag number is the array index; for example, searchIn Price1 fills selected7 and blanks
      // the other eleven. When searchIn is absent, no selectedN tag is touched.
      String[] searchIn = {"Code", "Description", "Type", "AccountingID", "AltDescription", "ChoiceGroup", "AllPrices", "Price1", "Price2", "Price3", "Price4", "Price5"};
      String selected = "";
      
      for (int i = 0; i < 12; i++)
      {
        selected = "selected" + i;
      
        if (searchField.equalsIgnoreCase(searchIn[i]))      
          pageHtml = Utility.replaceDataTag(pageHtml, selected, "selected");              
        else
          pageHtml = Utility.replaceDataTag(pageHtml, selected, "");              
      }      
    }
    
    return pageHtml;
  }
  
  /**
   * Uses the same five-character entity escaping as the email handler but returns null for null
   * input.
   */
  private String escapeHtml(String text)
  {
    if (text == null)
      return null;

    StringBuilder escaped = new StringBuilder(text.length());

    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);

      switch (c)
      {
        case '&': escaped.append("&amp;"); break;
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }

    return escaped.toString();
  }

  /**
   * Without selectedItemId nothing is added. The sub-group must parse as an integer, and the price
   * text is converted by RegionalDecimalFormat. Like the other two action methods, this one
   * returns only an empty message.
   */
  private String addDetailItem(Hashtable parameters)
  {
    String errorMessage = "";
    
    String selectedItemId = (String) parameters.get("selectedItemId");
    
    if (selectedItemId == null) 
      return errorMessage;
    
    String subGroup = (String) parameters.get("newDetailSubGroup");
    String newDetailPrice = (String) parameters.get("newDetailPrice");
    
    if ((groupItemId != null) && (selectedItemId != null))
    {
      FlexGroupDetail groupDetail = new FlexGroupDetail();

      groupDetail.masterItemId = groupItemId;
      groupDetail.detailItemId = selectedItemId;
      groupDetail.subGroup = Integer.valueOf(subGroup);

      RegionalDecimalFormat rdf = new RegionalDecimalFormat("#.##");
      groupDetail.flexDetailPrice = rdf.convertRegionalTextToDecimal(rdf, newDetailPrice);

      core.updateFlexGroupDetail(groupDetail);
    }
    
    return errorMessage;
  } 
  
  /**
   * The delete key is master id, detail id and sub-group; no price is set.
   */
  private String deleteItemDetail(Hashtable parameters)
  {
    String errorMessage = "";
    
    String selectedItemId = (String) parameters.get("deleteItemId");
    String subGroup = (String) parameters.get("deleteSubGroup");
    
    if ((groupItemId != null) && (selectedItemId != null))
    {
      FlexGroupDetail groupDetail = new FlexGroupDetail();

      groupDetail.masterItemId = groupItemId;
      groupDetail.detailItemId = selectedItemId;
      groupDetail.subGroup = Integer.valueOf(subGroup);
      
      core.deleteFlexGroupDetail(groupDetail);
    }
    
    return errorMessage;
  }
  
  /**
   * Rebuilds the detail from the edit fields and saves it through the same updateFlexGroupDetail
   * call used for adding.
   */
  private String detailItemUpdated(Hashtable parameters)
  {
    String errorMessage = "";
    
    String selectedItemId = (String) parameters.get("editDetailItemId");
    String subGroup = (String) parameters.get("editDetailSubGroup");
    String itemDetailPrice = (String) parameters.get("editDetailPrice");
    
    if ((groupItemId != null) && (selectedItemId != null))
    {
      FlexGroupDetail groupDetail = new FlexGroupDetail();

      groupDetail.masterItemId = groupItemId;
      groupDetail.detailItemId = selectedItemId;
      groupDetail.subGroup = Integer.valueOf(subGroup);
      
      RegionalDecimalFormat rdf = new RegionalDecimalFormat("#.##");
      groupDetail.flexDetailPrice = rdf.convertRegionalTextToDecimal(rdf, itemDetailPrice);

      core.updateFlexGroupDetail(groupDetail);
    }
    
    return errorMessage;
  }

  /**
   * Renders the current page of candidates into the fragment's ItemBlock, with counter as the
   * 1-based position. For example, page 2 covers 201 to 300; with 250 items it shows rows 201 to
   * 250, labels them 201 to 250 of 250, and hides the next-page link.
   */
  private String getFilteredItemsHtml(String filteredItemBlock)
  {
    String newFilteredItemHtml;
    StringBuilder filteredItemBuilder = new StringBuilder();
    String  filteredItemsHtml = Utility.getDataBlockContents("ItemBlock", filteredItemBlock);
    ItemFiltered itemFiltered;
    int i;  
    
    if ((filteredItems != null) && (!filteredItems.isEmpty()))
    {
      int filterRangeA = (currentPageNumber * 100) + 1;
      int filterRangeB = (currentPageNumber + 1) * 100;
      int counter = 0;
      int itemNumber = 0;
      
      int total = filteredItems.size();
      
      for (i = 0; i < total; i++)
      {
        counter++;
        
        if ((counter < filterRangeA) || (counter > filterRangeB))
        {
          // Positions before the range are simply skipped, because itemNumber is still 0 there.
          if (itemNumber >= 100)
            break;
          
          continue;
        }
        
        itemFiltered = (ItemFiltered) filteredItems.get(i);
        // Row ids use itemNumber, so every page's rows are numbered from itemCode0 upward.
        newFilteredItemHtml = Utility.replaceDataTag(filteredItemsHtml, "itemCodeId", "itemCode" + itemNumber);
        newFilteredItemHtml = Utility.replaceDataTag(newFilteredItemHtml, "itemListCode", itemFiltered.itemId);
        newFilteredItemHtml = Utility.replaceDataTag(newFilteredItemHtml, "itemDescriptionId", "itemDescription" + itemNumber);
        newFilteredItemHtml = Utility.replaceDataTag(newFilteredItemHtml, "itemDescription", itemFiltered.description);
        filteredItemBuilder.append(newFilteredItemHtml);   
        
        itemNumber++;
        
        if (itemNumber >= 100)
            break;
      }
      
      filteredItemBlock = Utility.replaceDataTag(filteredItemBlock, "displayItemRange", "display: inline-block;");
      
      filteredItemBlock = Utility.replaceDataTag(filteredItemBlock, "minItemNumber", numberFormat.format(filterRangeA));
      filteredItemBlock = Utility.replaceDataTag(filteredItemBlock, "maxItemNumber", numberFormat.format(filterRangeA + itemNumber - 1));
      filteredItemBlock = Utility.replaceDataTag(filteredItemBlock, "totalItemNumber", numberFormat.format(total));

      if (currentPageNumber == 0) // 100 items per page
        filteredItemBlock = Utility.replaceDataTag(filteredItemBlock, "displayPreviousPage", "display: none;");
      else
        filteredItemBlock = Utility.replaceDataTag(filteredItemBlock, "displayPreviousPage", "display: inline-block;");
      
      // The next-page link shows only when items remain beyond this page's upper bound.
      if (total <= filterRangeB)
        filteredItemBlock = Utility.replaceDataTag(filteredItemBlock, "displayNextPage", "display: none;");
      else
        filteredItemBlock = Utility.replaceDataTag(filteredItemBlock, "displayNextPage", "display: inline-block;");      
    }
    else
    {
       // With no candidates, the range line is hidden and the item block comes out empty.
       filteredItemBlock = Utility.replaceDataTag(filteredItemBlock, "displayItemRange", "display: none;");
    }
    
    filteredItemBlock = Utility.replaceDataTag(filteredItemBlock, "currentPageNumber", currentPageNumber + "");        
    filteredItemBlock = Utility.replaceBlock(filteredItemBlock, "ItemBlock", filteredItemBuilder.toString());
    
    String isDescending = (String) parameters.get("sortDescending");
    
    // The template gets the opposite of the current direction, so a request sending this value
    // back reverses the order.
    if ((isDescending != null) && (isDescending.equalsIgnoreCase("true")))
      filteredItemBlock = Utility.replaceDataTag(filteredItemBlock, "sortDescending", "false");
    else
      filteredItemBlock = Utility.replaceDataTag(filteredItemBlock, "sortDescending", "true");
    
    return  filteredItemBlock;
  }  
}
