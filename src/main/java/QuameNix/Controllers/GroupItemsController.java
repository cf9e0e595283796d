/*
 * Serves session-checked JSON endpoints for item groups, where a master item code owns a list of
 * ItemGroup detail rows kept by the core. Listing reports two prices per master: one summed from
 * the rows' stored prices and one summed from the detail items' catalog prices. Saving merges
 * posted rows into the master's current group and marks the master Item as a group and bundle. It
 * then rescales the row prices so their total equals the posted master price. Deleting either
 * empties the whole group or removes one detail row, clearing the group flags once nothing
 * remains; the changing endpoints persist through core.updateItemGroup and core.saveNewItem and
 * answer with a success flag, 500 on failure.
 */
package QuameNix.Controllers;

import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.ItemGroup;
import QuasaLix.JSONString;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupItemsController extends AbstractController{

    public GroupItemsController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    public void getItemGroups(){
        if (!sessionTokenValid()) { return; }

        JSONObject result = new JSONObject();
        JSONArray itemGroups = new JSONArray();

        // The container holds master item codes as Strings.
        POSDataContainer masterItems = core.getItemGroupMasterIds(false);
        if( masterItems != null && !masterItems.isEmpty() ){
            try{
                int itemsSize = masterItems.size();
                for( int i = 0; i < itemsSize; i++){

                    String masterItem = (String) masterItems.get(i);

                    if ( masterItem != null ){

                        JSONObject item = new JSONObject();
                        item.put("masterItemId", masterItem);


                        // The price and description fields appear only when the master code
                        // resolves to an Item.
                        Item tmpItem = core.findItemByCode(masterItem);
                        if(tmpItem != null){
                            POSDataContainer tmpDetailItems = core.getItemGroup(masterItem);
                            // Sum of stored row price times quantity, e.g. rows 2.00x2 and 3.00x1
                            // give 7.0.
                            double priceAfterDiscount = 0;

                            for(int j = 0; j < tmpDetailItems.size(); j++)
                            {
                                ItemGroup tmpItemGroup = (ItemGroup) tmpDetailItems.get(j);
                                priceAfterDiscount += (tmpItemGroup.price * tmpItemGroup.quantity);
                            }

                            item.put("masterItemPrice", tmpItem.price);
                            item.put("masterItemDescription", tmpItem.description);
                            item.put("priceAfterDiscount", priceAfterDiscount);
                        }


                        JSONArray detailItems = new JSONArray();
                        // The group is fetched again here, apart from the lookup above, so detail
                        // rows are listed even when the master item is unknown.
                        POSDataContainer groupDetails = core.getItemGroup(masterItem);
                        int detailItemsCount = groupDetails.size();
                        //Price before discount
                        double beforePrice = 0;

                        for( int j = 0; j < detailItemsCount; j++){
                            ItemGroup itemGroup = (ItemGroup)groupDetails.get(j);

                            Item tmpDetailItem = core.findItemByCode(itemGroup.detailItem);
                            if(tmpDetailItem != null){
                                // beforeDiscountPrice uses each detail item's catalog price, not
                                // the row price; detail codes that do not resolve add nothing and
                                // get no description.
                                beforePrice += (tmpDetailItem.price * itemGroup.quantity);
                            }

                            JSONObject detailItem = itemGroup.toJson();
                            if(tmpDetailItem != null){
                                detailItem.put("description", tmpDetailItem.description);
                            }
                            detailItems.put(detailItem);
                        }

                        item.put("beforeDiscountPrice", beforePrice);
                        item.put("detailItems", detailItems);
                        itemGroups.put(item);
                    }
                }

                // An exception anywhere skips this put, so the reply is an empty object, the same
                // as having no groups.
                result.put("itemGroups", itemGroups);
            } catch(Exception ex){

            }
        }

        String response = result.toString();
        webServer.sendJsonResponse(socket, response);
    }

    public void saveGroupItem(){
        if (!sessionTokenValid()) { return; }

        // groupItem is URL-encoded JSON with masterItemId, masterItemDescription, masterItemPrice
        // and a detailItems array.
        String itemGroupParam = parameters.get("groupItem");

        try {
            itemGroupParam = URLDecoder.decode(itemGroupParam, "UTF-8");
        } catch (Exception e) {}

        boolean result = false;

        String masterItem = Utility.getJSONString(itemGroupParam, "masterItemId");
        String masterItemDescription = Utility.getJSONString(itemGroupParam, "masterItemDescription");
        // Kept as text so it can be parsed with RegionalDecimalFormat further down.
        String masterItemPrice = Double.toString(Utility.getJSONDouble(itemGroupParam, "masterItemPrice"));

        Vector<String> detailItems = Utility.getJSONElementList(itemGroupParam, "detailItems");

        // Without at least one detail row nothing changes and the reply is 500.
        if( detailItems != null && detailItems.size() > 0 ){
            try{
                POSDataContainer currentItemGroup = core.getItemGroup(masterItem);
                int currentItemGroupCount = currentItemGroup.size();

                int detailItemsCount = detailItems.size();
                for(int i = 0; i < detailItemsCount; i++){
                    String stringDetailItem = detailItems.get(i);
                    // isAdd lets a row be created when no existing row matches; without it,
                    // unmatched rows are ignored.
                    boolean isAdd = Utility.getJSONBoolean(stringDetailItem, "isAdd");
                    ItemGroup newItemGroup = new ItemGroup(new JSONString(stringDetailItem));
                    ItemGroup itemGroup = null;

                    for( int j = 0; j < currentItemGroupCount; j++){
                        ItemGroup copyItemGroup = (ItemGroup)currentItemGroup.get(j);

                        // A row matches on both master and detail code, case-insensitively, using
                        // the master code inside the posted row rather than masterItemId.
                        if( copyItemGroup.masterItem.equalsIgnoreCase(newItemGroup.masterItem)
                                && copyItemGroup.detailItem.equalsIgnoreCase(newItemGroup.detailItem) )
                        {
                            itemGroup = copyItemGroup;
                            break;
                        }
                    }

                    if(isAdd && itemGroup == null)
                    {
                        // The new row takes masterItemId as its master and 0 as its first
                        // constructor argument.
                        itemGroup = new ItemGroup(0, masterItem, newItemGroup.detailItem, newItemGroup.quantity, newItemGroup.print, newItemGroup.price);
                        currentItemGroup.add(itemGroup);
                    }

                    if(itemGroup != null)
                    {
                        // Price, quantity and print are overwritten from the posted row, for
                        // matched and newly added rows alike.
                        itemGroup.price = newItemGroup.price;
                        itemGroup.quantity = newItemGroup.quantity;
                        itemGroup.print = newItemGroup.print;

                        //Make changes in server
                        Item item = core.findItemByCode(masterItem);
                        if( item != null )
                        {
                            item.changed = true;
                            // lastChanged is stamped only when regional servers exist; changed is
                            // set in every case.
                            if(core.hasRegionalServers())
                            {
                                item.lastChanged = new Timestamp(System.currentTimeMillis());
                            }
                            // The master becomes a non-taxable bundle group with an empty VAT code
                            // and the posted description, and it is saved again for each processed
                            // row.
                            item.taxable = false;
                            item.vatCode = "";
                            item.description = masterItemDescription;
                            item.isBundle = true;
                            item.isGroup = true;
                            core.saveNewItem(item);
                        }

                        // The whole current group is written after each row, keyed by that row's
                        // master code.
                        core.updateItemGroup(itemGroup.masterItem, currentItemGroup);
                    }
                }

                if( !currentItemGroup.isEmpty()){

                    //CALCULATE DIFFERENCE
                    int count = currentItemGroup.size();

                    double tlStoreTotal = 0;
                    double tmpValue = 0;
                    for (int i = 0; i < count; i++){
                        ItemGroup copyItem = (ItemGroup) currentItemGroup.get(i);
                        tlStoreTotal += (copyItem.price * copyItem.quantity);
                    }

                    //Distribute the difference to the master item price across each item in the group
                    RegionalDecimalFormat dv = new RegionalDecimalFormat("#.##");

                    // The posted master price is the total the group rows are scaled to reach.
                    double newMasterItemPrice = dv.convertRegionalTextToDecimal(dv, masterItemPrice);

                    double diff = newMasterItemPrice - tlStoreTotal;
                    // Rescaling is skipped when the totals already agree within 0.0001 or when the
                    // rows sum to zero, which also avoids dividing by zero.
                    if((diff < -0.0001 || diff > 0.0001) && tlStoreTotal != 0)
                    {
                        double percent = newMasterItemPrice / tlStoreTotal;

                        double totalStoreTotal = 0;

                        for (int i = 0; i < count; i++){
                            ItemGroup copyItem = (ItemGroup) currentItemGroup.get(i);
                            tmpValue = copyItem.price * copyItem.quantity;

                            double tmpValue2 = Math.round(tmpValue * percent * 100.0) / 100.0;
                            // Zero-quantity rows keep their price and add a scaled line total of
                            // zero.
                            if(copyItem.quantity != 0)
                            {
                                copyItem.price = tmpValue2/ copyItem.quantity;
                            }
                            totalStoreTotal += tmpValue2;
                        }

                        //Put the remaining rounding difference on the last item
                        double correction = newMasterItemPrice - totalStoreTotal;

                        // Continuing the example, the correction of 0.01 goes onto the last row:
                        // (3.33x1 + 0.01)/1 rounds to 3.34, so the group sums to 10.00.
                        if(correction < -0.0001 || correction > 0.0001)
                        {
                            ItemGroup copyItem = (ItemGroup) currentItemGroup.get(count - 1);
                            if(copyItem.quantity != 0)
                            {
                                copyItem.price = Math.round((copyItem.price * copyItem.quantity + correction) / copyItem.quantity * 100.0) / 100.0;
                            }
                        }
                        // The group is saved a second time only when prices were rescaled.
                        core.updateItemGroup(masterItem, currentItemGroup);
                    }
                }
                result = true;
            } catch (Exception e){
                result = false;
            }
        }

        JSONObject response = new JSONObject();
        try {
            if(result) {
                response.put("success", true);
                webServer.sendJsonResponse(socket, response.toString());
            } else {
                response.put("success", false);
                webServer.sendJsonResponse(socket, response.toString(), 500);
            }
        } catch (JSONException e) {}
    }

    public void deleteGroupItem()
    {
        if (!sessionTokenValid()) { return; }

        boolean result=false;
        try
        {
            // A missing parameter makes URLDecoder.decode throw; the exception is caught and
            // answered with 500.
            String masterItemId =parameters.get("masterItemId");
            masterItemId = URLDecoder.decode(masterItemId, "UTF-8");

            // An empty code changes nothing but still counts as success.
            if( masterItemId != null && !masterItemId.isEmpty() )
            {
                POSDataContainer itemGroup = new POSDataContainer();
                // Saving an empty container under the master code removes all its rows; the master
                // item then loses its group and bundle flags.
                core.updateItemGroup(masterItemId, itemGroup);

                //Make changes in server
                Item item = core.findItemByCode(masterItemId);
                if( item != null )
                {
                    item.changed = true;
                    if(core.hasRegionalServers())
                    {
                        item.lastChanged = new Timestamp(System.currentTimeMillis());
                    }
                    item.isGroup = false;
                    item.isBundle = false;
                    core.saveNewItem(item);
                }
            }
            result = true;
        }

        catch (Exception e) {}

        JSONObject response = new JSONObject();
        try {
            if(result) {
                response.put("success", true);
                webServer.sendJsonResponse(socket, response.toString());
            } else {
                response.put("success", false);
                webServer.sendJsonResponse(socket, response.toString(), 500);
            }
        } catch (JSONException e) {}
    }

    public void deleteDetailItem(){
        if (!sessionTokenValid()) { return; }

        // These two parameters are used as received, without URL decoding.
        String masterItem = parameters.get("masterItemId");
        String detailItem = parameters.get("detailItemId");
        boolean result = false;
        POSDataContainer itemGroup = core.getItemGroup(masterItem);
        // A missing detail code or group is answered as success without changing anything.
        if(detailItem != null && itemGroup != null ){
            try{
                if( !itemGroup.isEmpty() ){
                    int count = itemGroup.size();
                    for(int i = 0; i < count; i++){
                        ItemGroup item = (ItemGroup)itemGroup.get(i);
                        // Only the first case-insensitive match is removed; the break also keeps
                        // the loop from reading past the end of the shrunken container.
                        if(item.detailItem.equalsIgnoreCase(detailItem)){
                            itemGroup.remove(item);
                            core.updateItemGroup(masterItem, itemGroup);
                            break;
                        }
                    }
                    //Make changes in server
                    Item item = core.findItemByCode(masterItem);
                    if( item != null )
                    {
                        // Removing the last row turns the master back into a plain item; otherwise
                        // only its change markers are updated before it is saved again.
                        if(itemGroup.isEmpty())
                        {
                            item.isGroup = false;
                            item.isBundle = false;
                        }
                        item.changed = true;
                        if(core.hasRegionalServers())
                        {
                            item.lastChanged = new Timestamp(System.currentTimeMillis());
                        }
                        core.saveNewItem(item);
                    }
                }
                result = true;
            } catch(Exception e){
                result = false;
            }
        }
        else
        {
            result = true;
        }

        JSONObject response = new JSONObject();

        try {
            if(result) {
                response.put("success", true);
                webServer.sendJsonResponse(socket, response.toString());
            } else {
                response.put("success", false);
                webServer.sendJsonResponse(socket, response.toString(), 500);
            }
        } catch (JSONException e) {}
    }
}
