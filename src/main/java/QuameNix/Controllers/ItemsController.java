/*
 * Serves the item catalogue over JSON. Each public method handles one request: it reads its inputs
 * from the request parameters, queries or changes the item, product-line, VAT, attribute and
 * menu-key data held by the core, and writes one JSON reply to the socket. Items sent back to the
 * client get VAT added through the web server's getPricesWithVatIncluded. Item saves remove VAT
 * from incoming prices when the core is set to VAT-included pricing, except for bundles. A
 * single-item save can go on to create attribute variation items and menu buttons. Buttons are
 * placed on a free grid cell found by setKeyRowColumn.
 */
package QuameNix.Controllers;

import MilaRa.Color;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.ChoiceGroup;
import QuasaLix.Item;
import QuasaLix.ItemAttribute;
import QuasaLix.ItemExtended;
import QuasaLix.JSONString;
import QuasaLix.MenuKey;
import QuasaLix.NoPartialQuantity;
import QuasaLix.POSDataContainer;
import QuasaLix.ProductLine;
import QuasaLix.ValueAddedTax;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles one request: the constructor stores the server, core, socket, path and
 * parameters for the base class, and the endpoint method then reads them.
 */
public class ItemsController extends AbstractController {
    public ItemsController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }

    /**
     * Replies with a results array that holds the one item whose code matches itemId, with
     * VAT-included prices. The array is empty when itemId is missing or blank, or when no item is
     * found.
     */
    public void getItemById() {
        if (!this.sessionTokenValid())
            return;

        String itemId = this.decodeJsonString(this.parameters.get("itemId"));

        JSONArray details = new JSONArray();

        if (itemId != null && !itemId.isEmpty()) {
            Item item = this.core.getItemByCode(itemId);
            item = this.webServer.getPricesWithVatIncluded(item);
            if (item != null)
                details.put(item.toJson());
        }

        // The array is wrapped by jsonObjectToResultsObject, the same results envelope that most
        // of the list endpoints in this class use.
        String result = jsonObjectToResultsObject(details).toString();
        this.webServer.sendJsonResponse(this.socket, result);
    }

    /**
     * Lists the distinct non-blank item types, first from the items in list order and then from
     * product lines, numbered with one running id across both passes.
     */
    public void getItemTypes() {
        if (!this.sessionTokenValid())
            return;

        ArrayList<Item> items = new ArrayList<Item>(this.core.getItemList());
        ArrayList<String> types = new ArrayList<String>();
        JSONArray typesJSON = new JSONArray();
        // The id counts only entries that were actually added. For example, items typed "Drink",
        // "", "Drink", "Food" followed by a product line of type "Snack" give Drink=0, Food=1,
        // Snack=2.
        int id = 0;
        for (Item item : items) {
            // The duplicate check uses List.contains, so it is case-sensitive: "Drink" and "drink"
            // both appear as separate types.
            if (item.type != null && !types.contains(item.type) && !item.type.trim().isEmpty()) {
                types.add(item.type);
                JSONObject temp = new JSONObject();
                try {
                    temp.put("id", id);
                    temp.put("name", item.type);
                    typesJSON.put(temp);
                } catch (JSONException ex) {
                }
                id++;
            }
        }

        // A product-line type already taken from the items is skipped, so each name is listed once
        // and keeps the id from the first pass.
        ArrayList<ProductLine> productLines = new ArrayList<ProductLine>(this.core.getProductLines());
        for (ProductLine productLine : productLines) {
            if (productLine.itemType != null && !types.contains(productLine.itemType) && !productLine.itemType.trim().isEmpty()) {
                types.add(productLine.itemType);
                JSONObject temp = new JSONObject();
                try {
                    temp.put("id", id);
                    temp.put("name", productLine.itemType);
                    typesJSON.put(temp);
                } catch (JSONException ex) {
                }
                id++;
            }
        }

        String result = jsonObjectToResultsObject(typesJSON).toString();
        this.webServer.sendJsonResponse(this.socket, result);
    }

    /**
     * Replies with one entry per choice group, using the group name as both id and name. When the
     * core returns no container, the reply holds an empty array.
     */
    public void getChoiceGroups() {
        if (!this.sessionTokenValid())
            return;

        ArrayList<ChoiceGroup> choiceGroups = new ArrayList<ChoiceGroup>();
        POSDataContainer container = this.core.getChoicesList();
        if (container != null)
            choiceGroups.addAll(container);


        JSONArray choiceGroupsJSON = new JSONArray();
        for (ChoiceGroup choiceGroup : choiceGroups) {
            JSONObject temp = new JSONObject();
            try {
                temp.put("id", choiceGroup.name);
                temp.put("name", choiceGroup.name);
                choiceGroupsJSON.put(temp);
            } catch (JSONException ex) {
            }
        }

        String result = jsonObjectToResultsObject(choiceGroupsJSON).toString();
        this.webServer.sendJsonResponse(this.socket, result);
    }

    /**
     * Replies with the item categories sorted alphabetically, followed by any extra categories
     * found on product lines, with ids counted over the entries written.
     */
    public void getCategories() {
        if (!this.sessionTokenValid())
            return;

        ArrayList<String> cats = new ArrayList<String>(this.core.getItemCategories());
        ArrayList<String> categories = new ArrayList<String>();

        // Only the categories from the core are sorted. Categories taken from product lines are
        // appended after them in product-line order.
        Collections.sort(cats);

        JSONArray categoriesJSON = new JSONArray();
        int id = 0;
        for (String category : cats) {
            // Blank categories are skipped without using up an id. The first pass does not check
            // for duplicates; the categories list is filled only so the product-line pass can skip
            // names already written.
            if (!category.trim().isEmpty()) {
                categories.add(category);
                JSONObject temp = new JSONObject();
                try {
                    temp.put("id", id);
                    temp.put("name", category);
                    categoriesJSON.put(temp);
                } catch (JSONException ex) {
                }
                id++;
            }
        }

        ArrayList<ProductLine> productLines = new ArrayList<ProductLine>(this.core.getProductLines());
        for (ProductLine productLine : productLines) {
            if (productLine.itemCategory != null && !categories.contains(productLine.itemCategory) && !productLine.itemCategory.trim().isEmpty()) {
                categories.add(productLine.itemCategory);
                JSONObject temp = new JSONObject();
                try {
                    temp.put("id", id);
                    temp.put("name", productLine.itemCategory);
                    categoriesJSON.put(temp);
                } catch (JSONException ex) {
                }
                id++;
            }
        }

        String result = jsonObjectToResultsObject(categoriesJSON).toString();
        this.webServer.sendJsonResponse(this.socket, result);
    }

    /**
     * Replies with the non-blank sales accounts sorted alphabetically, numbered from 0 in the
     * order they are written.
     */
    public void getSalesAccounts() {
        if (!this.sessionTokenValid())
            return;

        ArrayList<String> salesAccounts = new ArrayList<String>(this.core.getSalesAccounts());

        Collections.sort(salesAccounts);

        JSONArray accountsJson = new JSONArray();
        int id = 0;
        for (String account : salesAccounts) {
            if (!account.trim().isEmpty()) {
                JSONObject temp = new JSONObject();
                try {
                    temp.put("id", id);
                    temp.put("name", account);
                    accountsJson.put(temp);
                } catch (JSONException ex) {
                }
                id++;
            }
        }

        String result = jsonObjectToResultsObject(accountsJson).toString();
        this.webServer.sendJsonResponse(this.socket, result);
    }

    /**
     * Lists the non-blank VAT codes. Each entry's id is its index in the core's VAT container, not
     * a running count.
     */
    public void getVATCodes() {
        if (!this.sessionTokenValid())
            return;

        POSDataContainer vatCodes = this.core.getVatCodes();
        JSONArray vatCodeArray = new JSONArray();

        // A null or empty container gives a count of 0, so the loop is skipped and an empty array
        // is sent.
        int count = (vatCodes != null && vatCodes.size() > 0) ? vatCodes.size() : 0;

        for (int i = 0; i < count; i++) {
            ValueAddedTax vatCode = (ValueAddedTax) vatCodes.get(i);
            if (!vatCode.code.isEmpty()) {
                JSONObject temp = new JSONObject();
                try {
                    // Because the index is used, skipped blank codes leave gaps: a blank code at 0
                    // and "S" at 1 gives the single entry id 1, code "S".
                    temp.put("id", i);
                    temp.put("code", vatCode.code);
                    vatCodeArray.put(temp);
                } catch (JSONException ex) {
                }
            }
        }

        String result = jsonObjectToResultsObject(vatCodeArray).toString();
        this.webServer.sendJsonResponse(this.socket, result);
    }

    /**
     * Counts the distinct non-blank item types with the same case-sensitive rule as the first pass
     * of getItemTypes. Product-line types are not included.
     */
    public void getItemsTypeCount() {
        if (!this.sessionTokenValid())
            return;

        ArrayList<Item> items = new ArrayList<Item>(this.core.getItemList());
        ArrayList<String> types = new ArrayList<String>();

        int totalNonBlankTypes = 0;

        for (Item item : items) {
            if (item.type != null && !types.contains(item.type) && !item.type.trim().isEmpty()) {
                types.add(item.type);
                totalNonBlankTypes++;
            }
        }

        // The reply is a bare object whose results field holds the count, not the envelope from
        // jsonObjectToResultsObject.
        JSONObject temp = new JSONObject();
        try {
            temp.put("results", totalNonBlankTypes);
            String result = temp.toString();
            this.webServer.sendJsonResponse(this.socket, result);
        } catch (JSONException ex) {
        }
    }

    /**
     * Replies with the size of the whole item list, counting inactive items as well.
     */
    public void getItemsTotalCount() {
        if (!this.sessionTokenValid())
            return;

        try {
            JSONObject temp = new JSONObject();
            POSDataContainer items = this.core.getItemList();
            temp.put("results", items.size());
            String result = temp.toString();
            this.webServer.sendJsonResponse(this.socket, result);
        } catch (JSONException ex) {
        }
    }

    /**
     * Replies with a plain JSON array, not wrapped in the results envelope, of every item whose
     * type equals itemType ignoring case. The items have VAT-included prices.
     */
    public void getItemsByType() {
        if (!this.sessionTokenValid())
            return;


        try {
            String itemType = this.decodeJsonString(this.parameters.get("itemType"));

            POSDataContainer allItems = this.core.getItemList();

            int count = allItems.size();

            JSONArray items = new JSONArray();
            for (int i = 0; i < count; i++) {
                Item item = (Item) allItems.get(i);
                // Items with a null type are skipped. A type of "drink" matches a request for
                // "Drink".
                if (item.type != null && item.type.equalsIgnoreCase(itemType)) {
                    item = this.webServer.getPricesWithVatIncluded(item);
                    items.put(item.toJson());
                }
            }

            String result = items.toString();
            this.webServer.sendJsonResponse(this.socket, result);
        } catch (Exception e) {
            // Any failure, including a missing item list, is logged and answered with status 500
            // and an empty array.
            e.printStackTrace();
            this.webServer.sendJsonResponse(this.socket, new JSONArray().toString(), 500);
        }
    }

    /**
     * Parses the page size from the parameter named offset and the page number from pageNumber. A
     * missing or non-numeric value throws NumberFormatException before the session check runs.
     */
    public void getItems() {
        int pageSize = Integer.parseInt(this.parameters.get("offset"));
        int pageNumber = Integer.parseInt(this.parameters.get("pageNumber"));
        getItems(pageSize, pageNumber);
    }

    /**
     * Filters items by their inactive flag, cuts the filtered list to the requested page and sends
     * the page with VAT-included prices.
     */
    private void getItems(int pageSize, int pageNumber) {
        if (!this.sessionTokenValid())
            return;

        boolean showInactiveOnly = false;
        // The filter defaults to active items. Only a parameter whose decoded value is "true", in
        // any case, switches it to inactive items.
        if (this.parameters.containsKey("showInactiveOnly"))
            showInactiveOnly = this.decodeJsonString(this.parameters.get("showInactiveOnly")).equalsIgnoreCase("true");


        // The filter runs before pagination, so page size and page number count only items in the
        // chosen state.
        ArrayList itemList = new ArrayList();
        for (Object o : this.core.getItemList()) {
            if (((Item) o).inactive == showInactiveOnly)
                itemList.add(o);
        }
        // paginateVector returns the slice of the filtered list for this page.
        itemList = paginateVector(itemList, pageSize, pageNumber);

        JSONArray items = new JSONArray();
        for (Object o : itemList) {
            Item item = (Item) o;

            if (item.inactive != showInactiveOnly)
                continue;

            item = this.webServer.getPricesWithVatIncluded(item);
            items.put(item.toJson());
        }

        String result = jsonObjectToResultsObject(items).toString();
        this.webServer.sendJsonResponse(this.socket, result);
    }

    /**
     * Asks for page 1 with a page size of Integer.MAX_VALUE to request every item in one page. The
     * showInactiveOnly parameter is still honoured.
     */
    public void getItemsFull(){
        getItems(Integer.MAX_VALUE, 1);
    }

    /**
     * Creates or updates one item from a URL-encoded JSON payload. After saving, it updates
     * alternative codes, the no-partial-quantity list, the menu-key cache and buttons, and any
     * attribute variation items. The reply carries success and, when saving succeeded, the saved
     * item as lastSavedItem.
     */
    public void saveItem() {
        if (!this.sessionTokenValid() || !this.hasAccess())
            return;

        String itemData = this.parameters.get("item");
        String productLineName = this.decodeJsonString(this.parameters.get("productLine"));
        String attribs1 = this.decodeJsonString(this.parameters.get("attributes1"));
        String attribs2 = this.decodeJsonString(this.parameters.get("attributes2"));

        JSONObject returnobj = new JSONObject();
        Item lastSavedItem = null;

        try {
            // A missing or blank payload is turned into an exception so that it takes the same 500
            // reply path as any other failure.
            if (itemData == null || itemData.trim().isEmpty())
                throw new Exception();

            // Only the item payload is URL-decoded here; the other parameters go through
            // decodeJsonString.
            itemData = URLDecoder.decode(itemData, "UTF-8");

            JSONString jsonString = new JSONString(itemData);

            Item itemToSave = new Item(jsonString);
            Item item = this.core.getItemByCode(itemToSave.code);

            // When the code is new, a fresh Item is created with that code, and the incoming
            // accounting code is set equal to the code. It is then copied onto the item below.
            if (item == null) {
                item = new Item();
                item.code = itemToSave.code;
                itemToSave.accountingCode = itemToSave.code;
            }

            // Look up the product line chosen for the item, if any.
            ProductLine productLine = null;
            // A blank name or the word "None" in any case means no product line. Otherwise the
            // first product line whose description matches, ignoring case, is used, and its name
            // is stored on the item.
            if (productLineName != null && !productLineName.trim().isEmpty() && !productLineName.equalsIgnoreCase("None")) {
                POSDataContainer productLines = this.core.getProductLines();
                for (int i = 0; i < productLines.size(); i++) {
                    ProductLine candidate = (ProductLine) productLines.get(i);
                    if (candidate.description.equalsIgnoreCase(productLineName)) {
                        item.productLineName = productLineName;
                        productLine = candidate;
                        break;
                    }
                }
            }

            String menuPageToSave = itemToSave.menuPage;
            // The keyset name is read straight from the raw JSON because the menu buttons created
            // below need it.
            String keysetName = Utility.getJSONString(itemData, "menuKeySet");

            item.accountingCode = itemToSave.accountingCode;
            item.changed = true;
            item.noDiscount = itemToSave.noDiscount;
            item.alternateDescription = itemToSave.alternateDescription;
            item.onHand = itemToSave.onHand;
            // Either branch leaves item.menuPage equal to the incoming page. menuPageToSave is
            // what later decides whether menu buttons are created.
            if (menuPageToSave.isEmpty() || !item.menuPage.equals(menuPageToSave)) {
                item.menuPage = itemToSave.menuPage;
                menuPageToSave = item.menuPage;
            } else
                item.menuPage = menuPageToSave;
            item.choiceGroup = itemToSave.choiceGroup;
            item.description = itemToSave.description;
            item.inactive = itemToSave.inactive;
            item.isStock = itemToSave.isStock;
            item.type = itemToSave.type;
            item.menuPage = menuPageToSave;
            // When the core works with VAT-included prices, the client sends prices that include
            // VAT. Each of the six prices is stored with VAT removed using the incoming VAT code,
            // while bundle prices are stored as sent. Reads add the VAT back through
            // getPricesWithVatIncluded.
            item.price = (this.core.isVatIncluded() && !itemToSave.isBundle) ? this.core.getPriceWithVatRemoved(itemToSave.price, itemToSave.vatCode) : itemToSave.price;
            item.price1 = (this.core.isVatIncluded() && !itemToSave.isBundle) ? this.core.getPriceWithVatRemoved(itemToSave.price1, itemToSave.vatCode) : itemToSave.price1;
            item.price2 = (this.core.isVatIncluded() && !itemToSave.isBundle) ? this.core.getPriceWithVatRemoved(itemToSave.price2, itemToSave.vatCode) : itemToSave.price2;
            item.price3 = (this.core.isVatIncluded() && !itemToSave.isBundle) ? this.core.getPriceWithVatRemoved(itemToSave.price3, itemToSave.vatCode) : itemToSave.price3;
            item.price4 = (this.core.isVatIncluded() && !itemToSave.isBundle) ? this.core.getPriceWithVatRemoved(itemToSave.price4, itemToSave.vatCode) : itemToSave.price4;
            item.price5 = (this.core.isVatIncluded() && !itemToSave.isBundle) ? this.core.getPriceWithVatRemoved(itemToSave.price5, itemToSave.vatCode) : itemToSave.price5;
            item.cost = itemToSave.cost;
            item.warnAvailableNumber = itemToSave.warnAvailableNumber;
            item.trackAvailableOption = itemToSave.trackAvailableOption;
            item.available = itemToSave.available;
            item.salesAccount = itemToSave.salesAccount;
            item.scale = itemToSave.scale;
            item.useTare = itemToSave.useTare;
            item.serialized = itemToSave.serialized;
            item.taxable = itemToSave.taxable;
            item.vatCode = itemToSave.vatCode;
            item.itemCategory = itemToSave.itemCategory;
            item.courseName = itemToSave.courseName;

            // The change time is stamped only when regional servers are configured.
            if (this.core.hasRegionalServers())
                item.lastChanged = new Timestamp(System.currentTimeMillis());

            long now = new Date().getTime();
            Timestamp currentTime = new Timestamp(now);

            // Extended details are copied only when the payload has them; an item without an
            // extended record gets a new one first.
            if (itemToSave.itemExtended != null) {
                if (item.itemExtended == null)
                    item.itemExtended = new ItemExtended();

                item.itemExtended.detailedDescription = itemToSave.itemExtended.detailedDescription;
                item.itemExtended.caloriesPer100g = itemToSave.itemExtended.caloriesPer100g;
                item.itemExtended.caloriesPerServing = itemToSave.itemExtended.caloriesPerServing;
                // The image creation time is reset only when the image URL actually changes, so
                // saving with the same URL keeps the old time.
                if (!itemToSave.itemExtended.imageUrl.equals(item.itemExtended.imageUrl)) {
                    item.itemExtended.imageUrl = itemToSave.itemExtended.imageUrl;
                    item.itemExtended.imageCreated = currentTime;
                }
            }

            // The item is saved on its own through the batch save, and the cache is then refreshed
            // so that later lookups see the new values.
            POSDataContainer items = new POSDataContainer();
            items.add(item);

            this.core.saveAllItems(items, true);
            this.core.updateItemsCache(item, false);

            // With an empty code the saved item's code is taken from the last entry in the item
            // list. The alternative codes below are stored under item.code, so this must run
            // before them.
            if (item.code.isEmpty()) {
                POSDataContainer itemList = this.core.getItemList();
                int last = itemList.size() - 1;
                Thread.sleep(100); // Short wait before taking the last item in the list as the saved one
                lastSavedItem = (Item) itemList.get(last);
                item.code = lastSavedItem.code;
            } else
                lastSavedItem = item;

            // Every alternative code in the payload is passed to the core under this item's code,
            // and the alternative-code data is then refreshed.
            String[] altCodes = Utility.getJSONArray(itemData, "alternativeItemCodes");

            Vector vector = new Vector();
            for (int i = 0; i < altCodes.length; i++)
                vector.add(altCodes[i]);

            this.core.saveAlternateItemCodes(item.code, vector);
            this.core.refreshAlternateItemCodes();

            // lastSavedItem is placed in the reply now, before the no-partial-quantity and menu
            // steps. A later failure still replaces the reply with a 500 and success false.
            returnobj.put("lastSavedItem", lastSavedItem.toJson());

            //Adding or removing the item's no partial quantity entry.
            POSDataContainer oosList = this.core.getNoPartialQuantityItems();

            // The list is changed only when the incoming flag differs from the existing item's
            // flag. Saving an unchanged flag leaves the list alone.
            if (item.noPartialQuantity != itemToSave.noPartialQuantity) {
                if (itemToSave.noPartialQuantity) {
                    // A new entry holds the item code and an empty second value. Entries with a
                    // non-empty itemType match every item of that type in isNoPartialQuantity.
                    NoPartialQuantity noPartialQuantity = new NoPartialQuantity(itemToSave.code, "");

                    if (core.hasRegionalServers())
                        noPartialQuantity.lastChanged = new Timestamp(System.currentTimeMillis());

                    oosList.add(noPartialQuantity);
                    this.core.saveNoPartialQuantityItems(oosList, true);
                } else {
                    // Clearing the flag removes only the first entry whose item id matches the
                    // code, ignoring case, then saves the list and stops. Type-based entries are
                    // left in place.
                    if (oosList != null) {
                        int oosCount = oosList.size();
                        for (int i = 0; i < oosCount; i++) {
                            NoPartialQuantity oosItem = (NoPartialQuantity) oosList.get(i);
                            if (!oosItem.itemId.isEmpty()) {
                                if (oosItem.itemId.equalsIgnoreCase(itemToSave.code)) {
                                    oosList.remove(oosItem);
                                    this.core.saveNoPartialQuantityItems(oosList, true);
                                    break;
                                }
                            }
                        }

                    }
                }
            }

            // The menu-key cache is refreshed for the item before new buttons are added, so
            // existing keys show the saved description and prices.
            this.core.updateMenuKeyCacheForItem(item);

            // A button is added only when auto-creation is on and the page is not "none", in any
            // case.
            if (this.core.isAutoCreateMenuButtons() && !menuPageToSave.equalsIgnoreCase("none"))
                addMenuKey(item, menuPageToSave, keysetName, productLine);

            // Variation items are built last because they are copies of the item as it now stands,
            // with its final code.
            saveAttributeVariationItems(item, menuPageToSave, keysetName, productLine, attribs1, attribs2);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                returnobj.put("success", false);
                this.webServer.sendJsonResponse(this.socket, returnobj.toString(), 500);
            } catch (JSONException ex) {
            }
            return;
        }

        // The success reply is reached only when no step above threw.
        try {
            returnobj.put("success", true);
            this.webServer.sendJsonResponse(this.socket, returnobj.toString());
            return;
        } catch (JSONException ex) {
        }
    }

    /**
     * Returns the first attribute whose sku component equals the given text exactly, which is
     * case-sensitive, or null when none does.
     */
    ItemAttribute getItemAttributeBySkuComponent(POSDataContainer allAttributes, String skuComponent) {
        int count = allAttributes.size();
        for (int i = 0; i < count; i++) {
            ItemAttribute o = (ItemAttribute) allAttributes.get(i);
            if (o.skuComponent.equals(skuComponent))
                return o;
        }

        return null;
    }

    /**
     * Builds one copy of the base item for each attribute in the first list, crossed with each
     * attribute in the second list when that list is not empty. For base "TEE" with attributes
     * "S,M" and "RED", it creates TEE.S.RED and TEE.M.RED, and the descriptions get the
     * attributes' description parts appended after spaces.
     */
    void saveAttributeVariationItems(Item baseItem, String menuPage, String keysetName, ProductLine productLine, String attributeCodes1, String attributeCodes2) {

        POSDataContainer allInfo = new POSDataContainer();

        // No first-list attributes means no variations; the second list is not looked at.
        if (attributeCodes1 == null || attributeCodes1.isEmpty())
            return;

        // Both lists are comma-separated sku components as they arrive in the request, without
        // trimming, so " M" would not match "M".
        String[] attribute1List = attributeCodes1.split(",");
        String[] attribute2List = attributeCodes2.split(",");

        POSDataContainer allAttributes = this.core.getItemAttributes();
        for (int i = 0; i < attribute1List.length; i++) {
            String skuComponent1 = "";
            String descriptionComponent1 = "";

            ItemAttribute attribute1 = getItemAttributeBySkuComponent(allAttributes, attribute1List[i]);
            skuComponent1 = attribute1.skuComponent;
            descriptionComponent1 = attribute1.descriptionComponent;

            // An empty second list still splits into one empty element, so the length check
            // chooses the single-attribute branch instead of the inner loop.
            if (attributeCodes2.length() > 0) {
                for (int j = 0; j < attribute2List.length; j++) {
                    String skuComponent2 = "";
                    String descriptionComponent2 = "";

                    ItemAttribute attribute2 = getItemAttributeBySkuComponent(allAttributes, attribute2List[j]);
                    skuComponent2 = attribute2.skuComponent;
                    descriptionComponent2 = attribute2.descriptionComponent;

                    // The copy is made by rebuilding the item from its XML form, so changes to the
                    // copy do not touch the base item.
                    Item newItem = new Item(baseItem.toXml());
                    newItem.changed = true;
                    String itemId = newItem.code + "." + skuComponent1 + "." + skuComponent2;
                    newItem.code = itemId;

                    newItem.description = newItem.description + " " + descriptionComponent1 + " " + descriptionComponent2;
                    allInfo.add(newItem);
                }
            } else {
                Item newItem = new Item(baseItem.toXml());
                newItem.changed = true;
                newItem.code = baseItem.code + "." + skuComponent1;
                newItem.description = baseItem.description + " " + descriptionComponent1;
                allInfo.add(newItem);
            }
        }

        int count = allInfo.size();

        // All variations are saved in one batch and then pushed into the cache one by one. Buttons
        // are added per variation under the same page, keyset and product line as the base item.
        if (count > 0) {
            this.core.saveAllItems(allInfo, true);
            for (int i = 0; i < count; i++)
                this.core.updateItemsCache((Item) allInfo.get(i), false);

            if (this.core.isAutoCreateMenuButtons() && !menuPage.equalsIgnoreCase("none")) {
                for (int i = 0; i < count; i++) {
                    addMenuKey((Item) allInfo.get(i), menuPage, keysetName, productLine);
                }
            }
        }


    }

    /**
     * Builds an item button on the given page and keyset with black text and button colours,
     * labelled with the item code and description. It is saved only when setKeyRowColumn finds a
     * free cell, so on a full page no button is created and no error is raised.
     */
    void addMenuKey(Item item, String menuPage, String keysetName, ProductLine productLine) {
        //Figure out the menu key row / column we need.
        MenuKey menuKey = new MenuKey();
        menuKey.page = menuPage;
        menuKey.text = item.code;
        menuKey.name = item.description;
        // Without a product line, the button uses the default image name "posBtn01".
        String imageName = (productLine != null) ? productLine.buttonColor : "posBtn01";
        menuKey.imageName = imageName;
        menuKey.keysetName = keysetName;
        menuKey.textColor = new Color(0, 0, 0);
        menuKey.buttonColor = new Color(0, 0, 0);
        menuKey.type = "I";
        menuKey.cr = true;
        menuKey.lastChanged = new Timestamp(System.currentTimeMillis());
        // The button is two rows tall when the core's getRemoveFoodService flag is set, otherwise
        // one. Its width is left as MenuKey gives it.
        menuKey.height = (this.core.getRemoveFoodService()) ? 2 : 1;
        // A null cache makes setKeyRowColumn read all menu keys from the core.
        if (setKeyRowColumn(menuKey, null)) {
            this.core.saveNewMenuKey(menuKey);
        }
    }

    /**
     * Finds the first free cell in row-major order where the whole button fits, and writes it into
     * the key's row and column. It returns true on success and false when no cell fits. Keys taken
     * from the given cache, or from the core when the cache is null, block cells only when active
     * and on the same page and keyset.
     */
    public boolean setKeyRowColumn(MenuKey menuKey, POSDataContainer menuKeyCache) {
        // Get current data...
        POSDataContainer menuKeyList;
        if (menuKeyCache == null) menuKeyList = this.core.getAllMenuKeys();
        else menuKeyList = menuKeyCache;
        ArrayList<MenuKey> mkl = new ArrayList<MenuKey>(menuKeyList);
        ArrayList<MenuKey> list = new ArrayList<MenuKey>();
        for (MenuKey mk : mkl) {
            if (mk.isActive && mk.page.equals(menuKey.page) && mk.keysetName.equals(menuKey.keysetName))
                list.add(mk);
        }

        // Sort the list by position
        Collections.sort(list, new MenuKeyPositionCompare());

        int rows;

        // The TOP page has 3 rows and every other page has 10. All pages have 8 columns.
        if (menuKey.page.equals("TOP"))
            rows = 3;
        else
            rows = 10;

        // Construct the boolean array to store the cells taken (true means a button is already there)
        boolean cells[][] = new boolean[rows][8];
        MenuKey mk;

        // Fill the array with all existing keys
        for (int i = 0; i < list.size(); i++) {
            mk = list.get(i);
            // Each existing key marks all cells it covers. A 2-by-3 key at row 4, column 2 marks
            // rows 4 and 5, columns 2 to 4.
            for (int r = 0; r < mk.height; r++) {
                for (int c = 0; c < mk.width; c++) {
                    cells[mk.row + r][mk.column + c] = true;
                }
            }
        }

        // Now add the new key and see if we can fit it
        if (menuKey == null) return false;

        boolean ok;

        // The search starts at row 1 and column 1, so a new key is never placed in row 0 or column
        // 0.
        for (int r = 1; r < rows; r++) {
            for (int c = 1; c < 8; c++) {
                if (!cells[r][c]) {
                    // Make sure button will fit in this position
                    if ((r + menuKey.height <= rows) && (c + menuKey.width <= 8)) {
                        // See if the whole space we need is there
                        ok = true;
                        // For a height-2, width-1 key at row 8 on a 10-row page, cells (8,c) and
                        // (9,c) must both be free; row 9 is the last row that passes the fit
                        // check.
                        for (int rr = 0; rr < menuKey.height; rr++) {
                            for (int cc = 0; cc < menuKey.width; cc++) {
                                if (!ok || cells[r + rr][c + cc]) {
                                    ok = false;
                                }
                            }
                        }
                        if (ok) {
                            menuKey.row = r;
                            menuKey.column = c;
                            return true;
                        }
                    }
                }
            }
        }

        // Done.  If we get here we must not have found a slot
        return false;
    }

    //Compares two menu key objects by position, using the row and column digits joined into one number.
    public class MenuKeyPositionCompare implements Comparator {
        /**
         * Orders keys by the number formed from the row digits followed by the column digits. Row
         * 2, column 3 gives 23 and row 3, column 1 gives 31. Objects whose class is not exactly
         * MenuKey compare as equal.
         */
        public int compare(Object obj1, Object obj2) {
            if (obj1.getClass() != MenuKey.class) return 0;
            if (obj2.getClass() != MenuKey.class) return 0;

            MenuKey keyObj1 = (MenuKey) obj1;
            int k1 = Integer.valueOf(("" + keyObj1.row) + keyObj1.column);
            MenuKey keyObj2 = (MenuKey) obj2;
            int k2 = Integer.valueOf(("" + keyObj2.row) + keyObj2.column);

            if (k1 > k2)
                return 1;
            else if (k1 < k2)
                return -1;
            else
                return 0;
        }
    }

    /**
     * Replies with the bare text "true" or "false", not a JSON object, depending on whether an
     * item with the decoded id exists.
     */
    public void checkIfItemExists() {
        if (!this.sessionTokenValid())
            return;

        String id = this.decodeJsonString(this.parameters.get("id"));

        Item foundItem = this.core.getItemByCode(id);

        // String.valueOf of the boolean gives the lowercase words true and false.
        this.webServer.sendJsonResponse(this.socket, String.valueOf(foundItem != null));
    }

    /**
     * Filters items by their inactive flag and by a case-insensitive substring match on the field
     * chosen by searchBy. It then sends one page of matches, each with its alternative codes, plus
     * the total number of matches before paging.
     */
    public void searchItems() {
        if (!this.sessionTokenValid())
            return;

        String searchBy = this.decodeJsonString(this.parameters.get("searchBy"));
        String searchText = this.decodeJsonString(this.parameters.get("searchText"));
        // Unlike getItems, this method requires the showInactiveOnly parameter to be present.
        boolean showInactiveOnly = this.decodeJsonString(this.parameters.get("showInactiveOnly")).equalsIgnoreCase("true");
        int pageSize = Integer.parseInt(this.parameters.get("offset"));
        int pageNumber = Integer.parseInt(this.parameters.get("pageNumber"));

        POSDataContainer items = core.getItemList();
        ArrayList<Item> itemMatches = new ArrayList<Item>();
        boolean itemMatch = false;
        POSDataContainer oosList = this.core.getNoPartialQuantityItems();

        JSONArray resultsArray = new JSONArray();

        for (Object item : items) {
            Item nextItem = (Item) item;

            if (nextItem.inactive != showInactiveOnly)
                continue;

            searchText = searchText.toLowerCase();

            // searchBy is tested with contains in a fixed order, so the first mode name found in
            // it decides which field is searched. The accounting-id mode searches the item's name
            // field.
            if (searchBy.contains("byIdDescription")) {
                itemMatch = nextItem.code.toLowerCase().contains(searchText) || nextItem.description.toLowerCase().contains(searchText);
            } else if (searchBy.contains("byType")) {
                itemMatch = nextItem.type.toLowerCase().contains(searchText);
            } else if (searchBy.contains("byAltDescription")) {
                itemMatch = nextItem.alternateDescription.toLowerCase().contains(searchText);
            } else if (searchBy.contains("byCategory")) {
                itemMatch = nextItem.itemCategory.toLowerCase().contains(searchText);
            } else if (searchBy.contains("byAccountingId")) {
                itemMatch = nextItem.name.toLowerCase().contains(searchText);
            } else if (searchBy.contains("byManufacturerPartNumber")) {
                itemMatch = nextItem.manufacturerPartNumber.toLowerCase().contains(searchText);
            }

            // Matches get VAT-included prices and a noPartialQuantity flag computed from the
            // current list before they are collected.
            if (itemMatch) {
                nextItem = this.webServer.getPricesWithVatIncluded(nextItem);
                nextItem.noPartialQuantity = isNoPartialQuantity(nextItem, oosList);
                itemMatches.add(nextItem);
            }
        }


        // Paging runs after matching, so itemMatches.size() stays the full total for the client's
        // page count.
        ArrayList pageMatches = paginateVector(itemMatches, pageSize, pageNumber);

        items = new POSDataContainer();
        items.addAll(pageMatches);


        JSONArray itemArray = new JSONArray();

        for (Object o : items) {
            Item i = (Item) o;
            JSONObject jo = i.toJson();
            try {
                jo.put("alternativeItemCodes", getAlternativeItemCodes(i.code));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            itemArray.put(jo);
        }

        // A failure to add the total leaves jsonTotal empty, and it is still sent.
        JSONObject jsonTotal = new JSONObject();
        try {
            jsonTotal.put("searchItemsTotal", itemMatches.size());
        } catch (JSONException ex) {
        }

        // The results array holds two elements: the page of items at index 0 and the total object
        // at index 1.
        resultsArray.put(itemArray);
        resultsArray.put(jsonTotal);

        String result = jsonObjectToResultsObject(resultsArray).toString();
        this.webServer.sendJsonResponse(this.socket, result);
    }

    /**
     * Returns the item's alternative codes as a JSON array, or null when it has none. org.json's
     * put drops a key given a null value, so such items have no alternativeItemCodes field.
     */
    JSONArray getAlternativeItemCodes(String itemId) {
        Vector vecItems = this.core.getAlternateItemCodes(itemId);
        int numItems = vecItems.size();
        JSONArray jArray = null;
        if (numItems > 0)
            jArray = new JSONArray();

        for (int i = 0; i < numItems; i++)
            jArray.put((String) vecItems.get(i));
        return jArray;
    }

    /**
     * Saves an uploaded image under the images folder and replies with success true, or with
     * success false and status 500 when decoding or writing fails.
     */
    public void uploadItemImage() {
        if (!this.sessionTokenValid())
            return;

        // The file bytes arrive in the parameter table under "file" and are cast from it.
        byte[] fileData = (byte[]) (Object) this.parameters.get("file");
        String itemCode = this.parameters.get("itemCode");

        String filename = this.parameters.get("filename");

        // The helper returns true when it failed, so the flag is named error.
        boolean error = resizeAndSaveImage(fileData, filename);

        try {
            JSONObject response = new JSONObject();
            if (!error) {
                response.put("success", true);
                this.webServer.sendJsonResponse(this.socket, response.toString());
            } else {
                response.put("success", false);
                this.webServer.sendJsonResponse(this.socket, response.toString(), 500);
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Decodes the image bytes, scales the image to fit 200 by 200, writes it as PNG and returns
     * true on any failure. A 400x300 image becomes 200x150.
     */
    private boolean resizeAndSaveImage(byte[] fileData, String filename) {
        String userDir = this.webServer.getUserDir();
        String sep = System.getProperty("file.separator");
        // Keep only the last path element so the file stays inside the images folder
        String safeName = (filename != null) ? new File(filename).getName() : filename;
        // The file is written to userDir/images/name, replacing any file with that name.
        String fileName = userDir + sep + "images" + sep + safeName;

        Bitmap bitmap;

        try {
            bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);

            Matrix m = new Matrix();

            // ScaleToFit.CENTER keeps the aspect ratio, so the longer side becomes 200 and the
            // shorter side is scaled by the same factor.
            m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, 200, 200), Matrix.ScaleToFit.CENTER);

            Bitmap resized = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

            // The stream is closed in the finally block even if compression throws. The exception
            // still reaches the outer catch and is reported as an error.
            OutputStream o = new FileOutputStream(fileName);

            try {
                resized.compress(Bitmap.CompressFormat.PNG, 90, o);

                o.flush();
            } finally {
                o.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An undecodable image makes decodeByteArray return null, and the following getWidth
            // call throws into this catch.
            return true;
        }

        return false;
    }

    /**
     * Reports whether an entry in the list names this item by code, or names its type, both
     * ignoring case. Entries with an empty id or empty type skip that test. A null list means no
     * match.
     */
    private boolean isNoPartialQuantity(Item nextItem, POSDataContainer oosList) {
        if (oosList != null) {
            int count = oosList.size();
            for (int i = 0; i < count; i++) {
                NoPartialQuantity oosItem = (NoPartialQuantity) oosList.get(i);
                //Check to see if we find a match by itemid
                if (!oosItem.itemId.isEmpty()) {
                    if (oosItem.itemId.equalsIgnoreCase(nextItem.code)) {
                        return true;
                    }
                }
                //Check to see if we have a match by itemtype
                if (!oosItem.itemType.isEmpty()) {
                    // An entry with type "Drink" and an empty item id marks every item of type
                    // "drink", whatever its code.
                    if (oosItem.itemType.equalsIgnoreCase(nextItem.type))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Sets the same six prices on every selected existing item. The body carries an itemData
     * object with the template prices and VAT code, and a selectedItemCodes array.
     */
    public void bulkUpdateItems() {
        if (!this.sessionTokenValid() || !this.hasAccess())
            return;

        String updateDataJson = this.parameters.get("updateData");
        boolean success = false;

        try {
            if (updateDataJson == null || updateDataJson.trim().isEmpty())
                throw new Exception("No update data provided");

            POSDataContainer itemsToUpdate = new POSDataContainer();
            // The body is decoded with decodeJsonString and then parsed. A missing key or invalid
            // JSON throws and leads to a 500 reply.
            String jsonString = decodeJsonString(updateDataJson);
            JSONObject updateData = new JSONObject(jsonString);
            JSONObject basePricesData = updateData.getJSONObject("itemData");
            JSONArray items = updateData.getJSONArray("selectedItemCodes");
            // The template prices are read by building an Item from the itemData object. Only its
            // prices and VAT code are used.
            Item itemWithBasePrices = new Item(new JSONString(basePricesData.toString()));
            int itemCount = items.length();
            for (int i = 0; i < itemCount; i++) {
                String itemId = items.getString(i);
                Item item = this.core.getItemByCode(itemId);

                if (item != null) {
                    // VAT is removed using the template's VAT code, but whether to remove it
                    // depends on the target item's bundle flag. Codes that match no item are
                    // skipped silently.
                    item.price = (this.core.isVatIncluded() && !item.isBundle) ? this.core.getPriceWithVatRemoved(itemWithBasePrices.price, itemWithBasePrices.vatCode) : itemWithBasePrices.price;
                    item.price1 = (this.core.isVatIncluded() && !item.isBundle) ? this.core.getPriceWithVatRemoved(itemWithBasePrices.price1, itemWithBasePrices.vatCode) : itemWithBasePrices.price1;
                    item.price2 = (this.core.isVatIncluded() && !item.isBundle) ? this.core.getPriceWithVatRemoved(itemWithBasePrices.price2, itemWithBasePrices.vatCode) : itemWithBasePrices.price2;
                    item.price3 = (this.core.isVatIncluded() && !item.isBundle) ? this.core.getPriceWithVatRemoved(itemWithBasePrices.price3, itemWithBasePrices.vatCode) : itemWithBasePrices.price3;
                    item.price4 = (this.core.isVatIncluded() && !item.isBundle) ? this.core.getPriceWithVatRemoved(itemWithBasePrices.price4, itemWithBasePrices.vatCode) : itemWithBasePrices.price4;
                    item.price5 = (this.core.isVatIncluded() && !item.isBundle) ? this.core.getPriceWithVatRemoved(itemWithBasePrices.price5, itemWithBasePrices.vatCode) : itemWithBasePrices.price5;
                    item.changed = true;
                    itemsToUpdate.add(item);
                    // The cache is updated per item as it changes. The batch is saved after the
                    // loop and only when at least one item matched.
                    this.core.updateItemsCache(item, false);
                }
            }


            // An empty selection still counts as success and saves nothing.
            if (itemsToUpdate.size() > 0)
                this.core.saveAllItems(itemsToUpdate, true);

            success = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The reply sends success true with the default status, or success false with status 500.
        try {
            JSONObject obj = new JSONObject();
            if (success) {
                obj.put("success", true);
                this.webServer.sendJsonResponse(this.socket, obj.toString());
            } else {
                obj.put("success", false);
                this.webServer.sendJsonResponse(this.socket, obj.toString(), 500);
            }
        } catch (JSONException ex) {
        }
    }

    /**
     * Orders items by type ignoring case. Objects whose class is not exactly Item compare as
     * equal.
     */
    public class ItemsByTypeCompare implements Comparator {
        public int compare(Object obj1, Object obj2) {
            if (obj1.getClass() != Item.class) return 0;
            if (obj2.getClass() != Item.class) return 0;

            String type1 = ((Item) obj1).type;
            String type2 = ((Item) obj2).type;

            // compareToIgnoreCase throws when the second type is null, and calling it on the first
            // item's type throws when that type is null.
            return type1.compareToIgnoreCase(type2);
        }
    }


}
