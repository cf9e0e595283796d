/*
 * Serves the product-line item page: it checks the decrypted password, then either answers one of
 * four AJAX-style actions with a plain text reply or renders the item form. The form is filled
 * with product line and item type options. Saving builds one Item whose defaults (tax, VAT code,
 * stock, scale, category, partial-quantity rule) are copied from the chosen product line. The menu
 * key action looks for the first free cell in a 9 by 7 key grid and saves a new key there. Every
 * reply goes through webServer.sendResponse on the request's socket.
 */
package QuameNix.Handlers;

import MilaRa.Color;
import MilaRa.RegionalDecimalFormat;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Item;
import QuasaLix.ItemType;
import QuasaLix.MenuKey;
import QuasaLix.NoPartialQuantity;
import QuasaLix.POSDataContainer;
import QuasaLix.ProductLine;

import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Hashtable;

public class ProductLineItem {
    /**
     * Per-request state set once by the constructor; each instance serves one socket and one
     * parsed parameter table.
     */
    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    Hashtable parameters = null;

    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    DecimalFormat decimalFormat = new DecimalFormat("##0.000");
    DecimalFormat priceFormat = new DecimalFormat("#0.00##");

    public ProductLineItem(ZenveRelWebServerNew ws, ServerCore sc, Socket sckt, String path, Hashtable params)
    {
        this.webServer = ws;
        this.core = sc;
        this.socket = sckt;
        this.path = path;
        this.parameters =  params;
    }
    
    public void handle()
    {
        // The password arrives encrypted, is decrypted for validation, and is encrypted again
        // before it goes back into the rendered page.
        String password = (String)this.parameters.get("password");
        password = webServer.decryptData(password);
        if (webServer.validPassword(password)) {
            String action = (String)this.parameters.get("submitAction");
            if (action != null && !action.isEmpty()) {

                // Replies with the product line's item type, or an empty string when no line has
                // that id. A missing or non-numeric productLineId makes Integer.valueOf throw
                // before any reply is sent.
                if (action.equalsIgnoreCase("changeProductLine")) {
                    String pl_id = (String)this.parameters.get("productLineId");
                    ProductLine prl = core.getProductLine(Integer.valueOf(pl_id));
                    String type = (prl != null) ? prl.itemType : "";
                    this.webServer.sendResponse(this.socket, type);
                    
                    return;
                } 
                if (action.equalsIgnoreCase("saveNewItem")) {
                    String result = this.saveItemDetail();
                    this.webServer.sendResponse(this.socket, result);

                    return;
                }
                // Only exactly one exact-code match produces the warning text; zero or several
                // matches both reply "Success".
                if (action.equalsIgnoreCase("checkItemCode"))  {
                    String result = "Success";
                    String itemCode = (String)this.parameters.get("itemCode");
                    POSDataContainer items = this.core.getFilteredItemsByField(itemCode, "Code", "exact", false);
                    if (items != null && items.size() == 1) {
                        result = this.core.getLiteral("Item Code already exists, please define a new item code or press Cancel.");
                    }
                    this.webServer.sendResponse(this.socket, result);

                    return;
                }
                // Replies "Success" also when the product line has no menu key page, because then
                // no key is attempted; "NoEmptySpace" comes only from a full grid.
                if (action.equalsIgnoreCase("addMenuKeyPage")) {
                    String result = "Success";
                    String pl_id = (String)this.parameters.get("productLineId");
                    ProductLine prl = core.getProductLine(Integer.valueOf(pl_id));
                    if (prl != null && !prl.menuKeyPage.isEmpty()) {
                        String itemCode = (String)this.parameters.get("itemCode");
                        boolean ok = this.addNewMenuKey(prl.menuKeyPage, itemCode);
                        if (!ok) {
                            result = "NoEmptySpace";
                        }
                    }
                    this.webServer.sendResponse(this.socket, result);

                    return;
                }
            }
            
            // Reached when no action is given or the action matches none of the four names above,
            // so unknown actions get the full page.
            String html = this.getItemDetailHtml();
            html = Utility.replaceDataTag(html, "Password", this.webServer.encryptData(password));
            this.webServer.sendResponse(this.socket, html);
            return;
        }
        // A failed password check gets the login page instead of any data.
        this.webServer.sendInvalidLoginPage(this.socket);
    }
    private String getItemDetailHtml()
    {
        // The template path is built from the user directory, the separator, the fixed folder and
        // the request path, which is appended without an added separator.
        String html = this.webServer.getHtml(this.webServer.userDir + this.webServer.pathSeparator + "ZenveRelHtml" + this.path);

        // blank item types are not offered in the list
        POSDataContainer itemTypes = this.core.getAllItemTypes();
        if (itemTypes != null) {
            // Walks backwards so that removing an entry does not shift the ones still to be
            // checked; types that are blank after trimming are dropped.
            for (int idx = itemTypes.size() - 1; idx >= 0; --idx) {
                ItemType it = ((ItemType) itemTypes.get(idx));
                if ( it.itemType.trim().isEmpty()) {
                    itemTypes.remove(it);
                }
            }
        }

        POSDataContainer pldc = this.core.getProductLines();
        // The first option has an empty value and is preselected, so the form posts nothing until
        // a line is picked; option values are numeric ids.
        StringBuilder productLines = new StringBuilder("<option value=\"\" selected>Choose...</option>");
        if (pldc != null && !pldc.isEmpty()) {
            int recordCount = pldc.size();
            for (int idx = 0; idx < recordCount; ++idx) {
                ProductLine prl = (ProductLine)pldc.get(idx);
                
                productLines.append("<option value=\"");
                productLines.append(prl.id);
                productLines.append("\">");
                productLines.append(escapeHtml(prl.description));
                productLines.append("</option>");
            }
        }
        html = Utility.replaceDataTag(html, "productLines", productLines.toString());

        // Apart from the two fixed options, the value and the label are both the type name itself.
        StringBuilder itemTypeBuff = new StringBuilder("<option value=\"\" selected>Choose...</option><option value=\"Create New\">Create New Type</option>");
        if (itemTypes != null && !itemTypes.isEmpty()) {
            int recordCount = itemTypes.size();
            for (int idx = 0; idx < recordCount; ++idx) {
                ItemType it = (ItemType)itemTypes.get(idx);

                // The value attribute is single-quoted, so escaping the apostrophe keeps a name
                // like O'Brien from ending the attribute early.
                itemTypeBuff.append("<option value='");
                itemTypeBuff.append(escapeHtml(it.itemType));
                itemTypeBuff.append("'>");
                itemTypeBuff.append(escapeHtml(it.itemType));
                itemTypeBuff.append("</option>");
            }
        }
        html = Utility.replaceDataTag(html, "itemTypes", itemTypeBuff.toString());

        return html;
    }

    /**
     * Encodes the five HTML-special characters one at a time, so an existing entity is encoded
     * again, and null stays null. Example: Tom's <A&B> becomes Tom&#39;s &lt;A&amp;B&gt;.
     */
    private static String escapeHtml(String text)
    {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds and saves one new Item from the request and its product line, returning "Success" or
     * the localized "Item code not Defined" text. Nothing is saved unless both itemCode and a
     * known product line are present.
     */
    private String saveItemDetail()
    {
        String result = "Success";
        this.core.getCountry().equalsIgnoreCase("US");
        String pl_id = (String)this.parameters.get("productLineId");
        // An absent or empty productLineId leaves prl null, which sends the method to the error
        // branch.
        ProductLine prl = (pl_id != null && !pl_id.isEmpty()) ? core.getProductLine(Integer.valueOf(pl_id)) : null;
        String itemCode = (String)this.parameters.get("itemCode");
        if (itemCode != null && !itemCode.isEmpty() && prl != null) {
            Item header = new Item();
            header.code = itemCode;
            header.accountingCode = header.code;
            header.description = (String)this.parameters.get("description");
            // An empty description is stored as a single underscore, and the alternate description
            // copies whichever value results.
            if (header.description.isEmpty()) {
                header.description = "_";
            }
            header.alternateDescription = header.description;
            header.type = (String)this.parameters.get("itemType");
            header.taxable = prl.taxable;
            // A product line with a VAT code forces the item to be taxable, whatever the line's
            // taxable flag says.
            if (prl.vatCode != null && !prl.vatCode.isEmpty()) {
                header.taxable = true;
                header.vatCode = prl.vatCode;
            }
            String priceText = (String)this.parameters.get("itemPrice");
            double price = 0;
            // An empty price string leaves 0. Otherwise the text is parsed by the regional format,
            // and the VAT is stripped when the item has a VAT code and prices are set up as
            // VAT-inclusive.
            if (!priceText.isEmpty()) {
                RegionalDecimalFormat dfn = new RegionalDecimalFormat("#.##");
                price = dfn.convertRegionalTextToDecimal(dfn, priceText);
                if (header.vatCode != null && !header.vatCode.isEmpty() && this.core.isVatIncluded()) {
                    price = this.webServer.getPriceWithVatRemoved(price, header.vatCode);
                }
            }
            // All five price levels start at the same net price.
            header.price1 = price;
            header.price2 = price;
            header.price3 = price;
            header.price4 = price;
            header.price5 = price;
            header.choiceGroup = prl.choiceGroup;
            header.isStock = prl.isStock;
            header.noDiscount = prl.noDiscount;
            header.salesAccount = prl.salesAccount;
            header.scale = prl.scale;
            header.serialized = prl.serialized;
            header.itemCategory = prl.itemCategory;
            header.noPartialQuantity = prl.noPartialQuantity;
            // The partial-quantity flag starts from the product line and becomes true if any
            // stored rule names this item's type, ignoring case; rules with an empty type are
            // skipped.
            POSDataContainer partialItems = this.core.getNoPartialQuantityItems();
            if (partialItems != null) {
                int recordCount = partialItems.size();
                for (int idx = 0; idx < recordCount; ++idx){
                    NoPartialQuantity nopq = (NoPartialQuantity)partialItems.get(idx);
                    if (!nopq.itemType.isEmpty() && nopq.itemType.equalsIgnoreCase(header.type)) {
                        header.noPartialQuantity = true;
                        break;
                    }
                }
            }
            // When the product line itself forbids partial quantities, a rule keyed by the new
            // item code with an empty type is appended. The whole rule list is then saved,
            // creating the list when none existed.
            if (prl.noPartialQuantity) {
                NoPartialQuantity nopq = new NoPartialQuantity(header.code, "");
                if (this.core.hasRegionalServers()) {
                    nopq.lastChanged = new Timestamp(System.currentTimeMillis());
                }
                if (partialItems == null) {
                    partialItems = new POSDataContainer();
                }
                partialItems.add(nopq);
                this.core.saveNoPartialQuantityItems(partialItems);
            }
            // The item is saved alone in a new container, marked changed; the timestamp is set
            // only when regional servers exist.
            POSDataContainer items = new POSDataContainer();
            header.changed = true;
            if (this.core.hasRegionalServers()) {
                header.lastChanged = new Timestamp(System.currentTimeMillis());
            }
            items.add(header);
            this.core.saveAllItems(items, true);

        } else {
            result = this.core.getLiteral("Item code not Defined");
        }

        return result;
    }

    /**
     * Places the item on the first free key of the named page and returns whether a free cell was
     * found. The return value does not depend on whether findItemByCode finds the item, and
     * nothing is saved when it returns null.
     */
    private boolean addNewMenuKey(String pagename,String itemCode)
    {
        // a menu key page is a grid of 9 rows by 7 columns
        int[][] keyID = new int[9][7];
        int[][] keyNum = new int[9][7];
        boolean[][] keyEmpty = new boolean[9][7];
        // Every cell starts as empty with id and key number 0, so a cell that no key covers counts
        // as free.
        for (int row = 0; row < keyEmpty.length; ++row) {
            Arrays.fill(keyID[row], 0);
            Arrays.fill(keyNum[row], 0);
            Arrays.fill(keyEmpty[row], true);
        }
        boolean freeSpace = true;
        POSDataContainer keyDetail = this.core.getAllMenuKeys();
        if (keyDetail != null) {
            int recordCount = keyDetail.size();
            for (int idx = 0; idx < recordCount; ++idx) {
                MenuKey key = (MenuKey) keyDetail.get(idx);
                // Only keys with an empty keyset name that sit on this page, matched ignoring
                // case, fill the grid.
                if (key.keysetName.isEmpty() && key.page.equalsIgnoreCase(pagename)) {
                    // A key counts as an empty slot only when its name is blank after trimming,
                    // its text is empty and its type is "Item".
                    boolean isEmpty = key.name.trim().isEmpty() && key.text.isEmpty() && key.type.equalsIgnoreCase("Item");
                    // Key rows and columns are 1-based and a key covers height by width cells.
                    // Example: row 2, column 3, height 2, width 1 fills cells [1][2] and [2][2].
                    for (int row = 0; row < key.height; ++row) {
                        for (int col = 0; col < key.width; ++col) {
                            keyID[key.row - 1 + row][key.column - 1 + col] = key.id;
                            keyNum[key.row - 1 + row][key.column - 1 + col] = key.keyNumber;
                            keyEmpty[key.row - 1 + row][key.column - 1 + col] = isEmpty;
                        }
                    }
                }
            }
        }
        int column = 0;
        int row = 0;

        // find the first empty key, column by column; row and column end up 1-based
        for (column = 0; column < keyEmpty[0].length; ++column) {
            freeSpace = false;
            for (row = 0; row < keyEmpty.length; ++row) {
                // Example: if column 1 is full and the first free cell in column 2 is the fifth
                // row, the loops stop with row 5 and column 2. A full grid leaves freeSpace false
                // after the last column.
                if (keyEmpty[row][column]) {
                    freeSpace = true;
                    ++row;
                    break;
                }
            }
            if (freeSpace) {
                ++column;
                break;
            }
        }
        if (freeSpace) {
            Item item = this.core.findItemByCode(itemCode);
            if (item != null) {
                MenuKey keyDtl = new MenuKey();
                // The new key takes the id and key number already held by that cell, or 0 when no
                // key covers it. The 1-based row and column are turned back into array indexes
                // here.
                keyDtl.id = keyID[row - 1][column - 1];
                keyDtl.keyNumber = keyNum[row - 1][column - 1];
                keyDtl.page = pagename;
                keyDtl.type = "I";
                keyDtl.cr = true;
                keyDtl.noRepeat = false;
                keyDtl.text = itemCode;
                keyDtl.name = item.description;
                keyDtl.buttonColor = Color.decode("#000000");
                keyDtl.height = 1;
                keyDtl.width = 1;
                keyDtl.row = row;
                keyDtl.column = column;
                keyDtl.textColor = Color.decode("#000000");
                keyDtl.imageName = "posBtn08";
                keyDtl.keysetName = "";
                this.core.saveNewMenuKey(keyDtl);
            }
        }
        // True means a free cell was found, not that a key was saved.
        return freeSpace;
    }
}
