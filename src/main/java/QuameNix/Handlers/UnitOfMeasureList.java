/*
 * Lists every unit-of-measure record as an HTML table and handles deleting one row. handle checks
 * the decrypted password and loads the records once. On "deleteMessage" it removes the selected
 * row from core and from the loaded list, then renders that same list, so the deleted row is
 * already gone from the page. The client's row index is a position in the list from
 * getAllUnitOfMeasures, the same order getUnitOfMeasureHtml uses to number row ids.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.POSDataContainer;
import QuasaLix.UnitOfMeasure;

import java.net.Socket;
import java.util.Hashtable;

public class UnitOfMeasureList {
    /**
     * Template file name, resolved under the ZenveRelHtml folder in userDir.
     */
    public static final String UOM_LIST_PAGE = "uom_list.html";
    ZenveRelWebServerNew webServer;
    ServerCore core;
    Socket socket;
    String path;
    Hashtable parameters;  
    
    public UnitOfMeasureList(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
    {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }
    
    public void handle()
    {  
        String password = (String) parameters.get("password");
        password = webServer.decryptData(password);
        if(!webServer.validPassword(password))
        {
            webServer.sendInvalidLoginPage(socket);
            return;
        }

        // Loaded once and shared by the delete and the render steps, so the reply reflects a
        // deletion without reloading.
        POSDataContainer uomList = core.getAllUnitOfMeasures();
        String data = "";
        String errorMessage = "";
        String submitAction = (String) parameters.get("submitAction");
        if(submitAction != null)
        {
            if(submitAction.equalsIgnoreCase("deleteMessage"))
                errorMessage = deleteMessage(parameters, uomList);  
        }
        data = getUnitOfMeasureHtml(uomList);
        data = Utility.replaceDataTag(data, "Password", webServer.encryptData(password));
        // deleteMessage returns an empty string on every path, so ErrorMessage is always blank
        // here.
        data = Utility.replaceDataTag(data, "ErrorMessage", errorMessage);
        webServer.sendResponse(socket, data);
    }    
    /**
     * selectedRow is a zero-based index into uomList; the record is deleted in core by its code,
     * then removed from the in-memory list. An empty or missing row value, or an empty list,
     * deletes nothing.
     */
    private String deleteMessage(Hashtable parameters, POSDataContainer uomList)
    {
        String selectedRow = (String) parameters.get("selectedRow");
        if(selectedRow != null && !selectedRow.isEmpty())
        {
            if(uomList != null && !uomList.isEmpty())
            {
                UnitOfMeasure uom = (UnitOfMeasure)uomList.get(Integer.valueOf(selectedRow));
                if(uom != null)
                {
                    core.deleteUnitOfMeasure(uom.code);
                    uomList.remove(uom);
                }
            }
        }
        return "";
    }
    public String getUnitOfMeasureHtml(POSDataContainer uomList)
    {
        String htmlPage = UOM_LIST_PAGE;
        String fileName = webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + webServer.pathSeparator + htmlPage;
        String data = webServer.getHtml(fileName);
        
        StringBuilder uomBuilder = new StringBuilder();
        String key = "UnitOfMeasureBlock";
        // The block's contents are one row template; a copy is filled for each record and the
        // copies replace the whole block, so an empty list leaves the block empty.
        String uomBlock = Utility.getDataBlockContents(key, data);
        if(uomList != null && !uomList.isEmpty())
        {
            UnitOfMeasure uom = null;
            String itemCodeId = "";
            String itemCode = "";
            String itemDescId = "";
            String itemDesc = "";
            String stockItemId = "";
            String stockItem = "";
            String quantityOfId = "";
            String quantityOf = "";
            int itemCount = uomList.size();
            for(int i = 0; i < itemCount; i++)
            {
                uom = (UnitOfMeasure) uomList.get(i);
                // Ids carry the list index as a suffix, for example itemCode3 for the fourth row,
                // which matches the index deleteMessage expects in selectedRow.
                itemCodeId = "itemCode" + i;
                itemCode = uom.code;
                String modifiedText = Utility.replaceDataTag(uomBlock, "itemCodeId", itemCodeId);
                modifiedText = Utility.replaceDataTag(modifiedText, "itemCode", itemCode);
                
                Item item = core.findItemByCode(uom.code);
                itemDesc = (item != null) ? item.description: "";
                itemDescId = "itemDesc" + i;
                modifiedText = Utility.replaceDataTag(modifiedText, "itemDescId", itemDescId);
                modifiedText = Utility.replaceDataTag(modifiedText, "itemDesc", itemDesc);
                quantityOfId = "quantityOf" + i;
                quantityOf = "" + uom.quantity;
                modifiedText = Utility.replaceDataTag(modifiedText, "quantityOfId", quantityOfId);
                modifiedText = Utility.replaceDataTag(modifiedText, "quantityOf", quantityOf);

                // The stockItem column shows the stocking item's description, not its code; it is
                // empty when there is no stocking item or none is found.
                String stockItemDesc = "";
                if(uom.stockingItem != null)
                {
                    Item stockItemObject = core.findItemByCode(uom.stockingItem);
                    if(stockItemObject != null)
                        stockItemDesc = stockItemObject.description;
                }
                stockItemId = "stockItem" + i;
                stockItem = stockItemDesc;

                modifiedText = Utility.replaceDataTag(modifiedText, "stockItemId", stockItemId);
                modifiedText = Utility.replaceDataTag(modifiedText, "stockItem", stockItem);
                uomBuilder.append(modifiedText);
            }
        }
        return Utility.replaceBlock(data, key, uomBuilder.toString());
    }   
}
