/*
 * Serves one request for the form that creates or edits a product line, choosing among three
 * outcomes based on which request parameters are present. Every request must first pass the
 * password check. After that, a changeItemType request gets back a true/false answer about partial
 * quantities, and a saveProductLine request builds a ProductLine from the parameters and hands it
 * to the core. Any other request fills the HTML template with option lists and radio states, using
 * either defaults or the values of the stored line. The same request parameters table feeds all
 * three outcomes, and escapeHtml encodes every value that is written into markup.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;
import QuameNix.ItemChoiceGroupCompare;

import QuasaLix.ChoiceGroup;
import QuasaLix.ItemType;
import QuasaLix.NoPartialQuantity;
import QuasaLix.POSDataContainer;
import QuasaLix.ProductLine;
import QuasaLix.ValueAddedTax;

import java.net.Socket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Each instance is bound to a single socket and its parsed parameters, so it handles one request
 * only; handle() is the entry point and does all of the work.
 */
public class ProductLineDetails {
        
    ZenveRelWebServerNew webServer = null;
    ServerCore core = null;
    Socket socket = null;
    String path = "";
    /**
     * Holds the raw request values; every read casts the value to String, and a key that is
     * missing comes back as null.
     */
    Hashtable parameters = null;
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    DecimalFormat decimalFormat = new DecimalFormat("##0.000");
    DecimalFormat priceFormat = new DecimalFormat("#0.00##");
    
    /**
     * Only stores the collaborators; nothing is read or sent until handle() runs.
     */
    public ProductLineDetails(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        this.webServer = webServer;
        this.core = core;
        this.socket = socket;
        this.path = path;
        this.parameters = parameters;
    }
    
    /**
     * The branches run in a fixed order: password check, then item-type query, then save, then
     * page render. A request that carries both changeItemType and saveProductLine therefore only
     * answers the query and saves nothing.
     */
    public void handle() {
        String password = (String) parameters.get("password");
        // The password arrives encrypted and is validated in plain form; it is encrypted again
        // when it is written into the rendered page, so the next request can send it back.
        password = webServer.decryptData(password);
        if(webServer.validPassword(password)) {            
            String productLineId = (String) parameters.get("productLineId");
            ProductLine pl = null;
            // An absent or empty id leaves pl null, which makes the page render as a blank
            // new-line form. A non-numeric id makes Integer.valueOf throw NumberFormatException
            // before any response is sent. The lookup also runs on the query and save branches,
            // although only the render branch uses it.
            if(productLineId != null && !productLineId.isEmpty()) {
                pl = core.getProductLine(Integer.valueOf(productLineId));
            } 
            String changeItemType = (String) parameters.get("changeItemType");
            if(changeItemType != null && !changeItemType.isEmpty()) {
                String itemType = (String) parameters.get("itemType");
                boolean disableAllowQtyDecimal = false;
                POSDataContainer npartial = core.getNoPartialQuantityItems();
                if(npartial != null) {
                    // A linear scan over the no-partial-quantity rules; the first match settles
                    // the answer and ends the loop.
                    for(int i=0, size=npartial.size();i<size;i++) {
                        NoPartialQuantity ipc = (NoPartialQuantity) npartial.get(i);
                        // Entries with a blank type are skipped, so an empty itemType parameter
                        // never matches. The comparison ignores case: an entry "Produce" with the
                        // parameter "produce" yields true.
                        if(!ipc.itemType.isEmpty() && ipc.itemType.equalsIgnoreCase(itemType)) {
                            disableAllowQtyDecimal=true;
                            break;
                        }
                    }                    
                }
                // Concatenating with the empty string turns the boolean into the literal body
                // "true" or "false".
                webServer.sendResponse(socket, ""+disableAllowQtyDecimal);
                return;
            }
            String saveProductLine = (String) parameters.get("saveProductLine");
            if(saveProductLine != null && !saveProductLine.isEmpty()) {
                saveProductLine();
                // The save branch always answers with an empty body.
                webServer.sendResponse(socket,"");
                return;
            }
                
                
            String html = getProductLineHtml(pl);
            html = Utility.replaceDataTag(html, "Password", webServer.encryptData(password));
            // This path has no error to report, so the placeholder is cleared and no raw tag is
            // left in the page.
            html = Utility.replaceDataTag(html, "ErrorMessage", "");
            webServer.sendResponse(socket, html);
        } else {
            webServer.sendInvalidLoginPage(socket);
        }
    }
    
    /**
     * Loads the lookup lists, filters and sorts some of them, fills the template for either new or
     * edit mode, and sets the accounting flag last. The containers it gets from core are changed
     * in place by the removals and sorts.
     */
    private String getProductLineHtml(ProductLine pl) {
        POSDataContainer itemTypes = core.getAllItemTypes();
        if(itemTypes != null) {
            // strip out entries with a blank name
            for(int i = itemTypes.size()-1;i>=0;i--) {
                ItemType it = (ItemType) itemTypes.get(i);
                if(it.itemType.trim().isEmpty()) {
                    itemTypes.remove(it);
                }
            }            
        }
        POSDataContainer itemModifier = core.getChoicesList();
        if(itemModifier != null) {
            // strip out entries with a blank name
            for(int i = itemModifier.size()-1;i>=0;i--) {
                ChoiceGroup it = (ChoiceGroup) itemModifier.get(i);
                if(it.name.trim().isEmpty()) {
                    itemModifier.remove(it);
                }
            }            
            // Choice groups are ordered by ItemChoiceGroupCompare, while sales accounts and
            // categories below use their natural ordering.
            Collections.sort(itemModifier, new ItemChoiceGroupCompare());
        }
        POSDataContainer salesAccounts = core.getSalesAccounts();
        if(salesAccounts != null) {
            Collections.sort(salesAccounts);
        }
        POSDataContainer categories = core.getItemCategories();
        if(categories != null) {
            Collections.sort(categories);
        }
        // Menu pages are neither filtered nor sorted, so they appear in the order the core returns
        // them.
        POSDataContainer menuList = core.getMenuPages();
        
        // The template path is the user directory, the path separator, the ZenveRelHtml folder and
        // the request path joined together.
        String html = webServer.getHtml(webServer.userDir+webServer.pathSeparator+"ZenveRelHtml"+path);
        if(pl == null) {
            // An id of -1 marks a new line. The form posts it back as productLineId, so
            // saveProductLine passes -1 to updateProductLine.
            html = Utility.replaceDataTag(html, "productLineId", "-1");
            html = Utility.replaceDataTag(html, "description", "");
            
            StringBuilder buffer = new StringBuilder();
            // In new mode the placeholder option is preselected; the "Create New" value is what
            // lets the page ask for a fresh type instead of an existing one.
            buffer.append("<option value=\"\" selected>Choose...</option>");
            buffer.append("<option value=\"Create New\">Create New Type</option>");
            if(itemTypes != null && !itemTypes.isEmpty()) {
                for(int i=0,size=itemTypes.size();i<size;i++) {
                    ItemType type = (ItemType) itemTypes.get(i);
                    buffer.append("<option value=\"");
                    buffer.append(escapeHtml(type.itemType));
                    buffer.append("\">");
                    buffer.append(escapeHtml(type.itemType));
                    buffer.append("</option>");
                }
            }
            html = Utility.replaceDataTag(html, "itemTypes", buffer.toString());
                                    
            buffer = new StringBuilder();
            buffer.append("<option value=\"\" selected></option>");
            if(categories != null && !categories.isEmpty()) {
                for(int i=0,size=categories.size();i<size;i++) {
                    String category = (String) categories.get(i);
                    // Single-quoted attribute; escapeHtml encodes both quote characters, so the
                    // value cannot close the attribute either way.
                    buffer.append("<option value='"); 
                    buffer.append(escapeHtml(category));
                    buffer.append("'>");
                    buffer.append(escapeHtml(category));
                    buffer.append("</option>");
                }
            }
            html = Utility.replaceDataTag(html, "itemCategories", buffer.toString());
            // The itemCategory tag is emptied in both modes; the category list above already
            // carries the selection.
            html = Utility.replaceDataTag(html, "itemCategory", "");
                        
            buffer = new StringBuilder();
            buffer.append("<option value=\"\" selected></option>");
            if(salesAccounts != null && !salesAccounts.isEmpty()) {
                for(int i=0,size=salesAccounts.size();i<size;i++) {
                    String salesAccount = (String) salesAccounts.get(i);
                    buffer.append("<option value=\"");
                    buffer.append(escapeHtml(salesAccount));
                    buffer.append("\">");
                    buffer.append(escapeHtml(salesAccount));
                    buffer.append("</option>");
                }
            }
            html = Utility.replaceDataTag(html, "salesAccounts", buffer.toString());
            // The salesAccount tag is set to one space in both modes.
            html = Utility.replaceDataTag(html, "salesAccount", " ");
            
            buffer = new StringBuilder();
            buffer.append("<option value=\"\" selected></option>");
            if(itemModifier != null && !itemModifier.isEmpty()) {
                for(int i=0,size=itemModifier.size();i<size;i++) {
                    ChoiceGroup group = (ChoiceGroup) itemModifier.get(i);
                    buffer.append("<option value=\"");
                    buffer.append(escapeHtml(group.name));
                    buffer.append("\">");
                    buffer.append(escapeHtml(group.name));
                    buffer.append("</option>");
                }
            }
            html = Utility.replaceDataTag(html, "choiceGroups", buffer.toString());
            
            buffer = new StringBuilder();
            buffer.append("<option value=\"\" selected></option>");
            if(menuList != null && !menuList.isEmpty()) {
                for(int m = 0, ms = menuList.size(); m < ms; m++) {
                    String menuPage = (String) menuList.get(m);
                    buffer.append("<option value=\"");
                    buffer.append(escapeHtml(menuPage));
                    buffer.append("\">");
                    buffer.append(escapeHtml(menuPage));
                    buffer.append("</option>");
                }
            }
            html = Utility.replaceDataTag(html, "menuKeyPages", buffer.toString());
            // New-line defaults: discount allowed, stocked and taxable on; scale, serialized and
            // no-partial-quantity off.
            html = Utility.replaceDataTag(html, "allowDiscountNoChecked", "");
            html = Utility.replaceDataTag(html, "allowDiscountYesChecked", "checked");
            
            html = Utility.replaceDataTag(html, "isStockNoChecked", "");
            html = Utility.replaceDataTag(html, "isStockYesChecked", "checked");
            
            html = Utility.replaceDataTag(html, "scaleNoChecked", "checked");
            html = Utility.replaceDataTag(html, "scaleYesChecked", "");
            
            html = Utility.replaceDataTag(html, "serializedNoChecked", "checked");
            html = Utility.replaceDataTag(html, "serializedYesChecked", "");
            
            html = Utility.replaceDataTag(html, "noPartialQtyNoChecked", "checked");
            html = Utility.replaceDataTag(html, "noPartialQtyYesChecked", "");
            
            // The country decides which tax control is shown: US gets a taxable yes/no choice, and
            // any other country gets a VAT code list.
            if(core.getCountry().equalsIgnoreCase("US")) {
                html = Utility.replaceDataTag(html, "divTaxable", "inline-block;");
                html = Utility.replaceDataTag(html, "divVatTax", "none;");
                // The block is taken out, filled separately and written back, so its tags are only
                // replaced inside that block.
                String block = Utility.getDataBlockContents("TaxableBlock", html);
                block = Utility.replaceDataTag(block, "taxableNoChecked", "");
                block = Utility.replaceDataTag(block, "taxableYesChecked", "checked");
                html = Utility.replaceBlock(html, "TaxableBlock", block);
                // The VAT block is removed from the page, not merely hidden through the display
                // style.
                html = Utility.replaceBlock(html, "VatTaxBlock","");        
            } else {
                html = Utility.replaceDataTag(html, "divTaxable", "none;");
                html = Utility.replaceDataTag(html, "divVatTax", "inline-block;");
                String block = Utility.getDataBlockContents("VatTaxBlock", html);
                // The VAT list has no blank first option, so when nothing is marked selected the
                // browser shows the first code.
                StringBuilder vatBuffer = new StringBuilder();
                POSDataContainer vatList = core.getVatRecords();
                if(vatList != null && !vatList.isEmpty()) {
                    for(int i=0, size=vatList.size();i<size;i++) {
                        ValueAddedTax vat = (ValueAddedTax) vatList.get(i);
                        vatBuffer.append("<option value='"); 
                        vatBuffer.append(escapeHtml(vat.code));
                        vatBuffer.append("'>");
                        vatBuffer.append(escapeHtml(vat.code));
                        vatBuffer.append("</option>");
                    }
                }
                block = Utility.replaceDataTag(block, "vatOptions", vatBuffer.toString());
                html = Utility.replaceBlock(html, "VatTaxBlock",block);        
                html = Utility.replaceBlock(html, "TaxableBlock", "");        
            }
        } else {
            // Edit mode: each list marks the option whose value matches the stored field, ignoring
            // case.
            html = Utility.replaceDataTag(html, "productLineId", ""+pl.id);
            html = Utility.replaceDataTag(html, "description", escapeHtml(pl.description));
            
            StringBuilder buffer = new StringBuilder();
            // The placeholder is not preselected here. If no type matches, the browser falls back
            // to the first option, which is "Choose...".
            buffer.append("<option value=\"\">Choose...</option>");
            buffer.append("<option value=\"Create New\">Create New Type</option>"); 
            
            if(itemTypes != null && !itemTypes.isEmpty()) {
                for(int i=0,size=itemTypes.size();i<size;i++) {
                    ItemType type = (ItemType) itemTypes.get(i);
                    buffer.append("<option value='");
                    buffer.append(escapeHtml(type.itemType));
                    if(pl.itemType.equalsIgnoreCase(type.itemType)) {
                        buffer.append("' selected>");
                    } else {
                        buffer.append("'>");
                    }
                    buffer.append(escapeHtml(type.itemType));
                    buffer.append("</option>");
                }
            }
            html = Utility.replaceDataTag(html, "itemTypes", buffer.toString());
            
            buffer = new StringBuilder();
            // The blank option leads every edit-mode list except VAT, so a stored value missing
            // from the list shows as blank.
            buffer.append("<option value=\"\"></option>");
            if(categories != null && !categories.isEmpty()) {
                for(int i=0,size=categories.size();i<size;i++) {
                    String category = (String) categories.get(i);
                    buffer.append("<option value=\""); 
                    buffer.append(escapeHtml(category));
                    if(pl.itemCategory.equalsIgnoreCase(category)) {
                        buffer.append("\" selected>");
                    } else {
                        buffer.append("\">");
                    }
                    buffer.append(escapeHtml(category));
                    buffer.append("</option>");
                }
            }
            html = Utility.replaceDataTag(html, "itemCategories", buffer.toString());
            html = Utility.replaceDataTag(html, "itemCategory", "");
                        
            buffer = new StringBuilder();
            buffer.append("<option value=\"\"></option>");
            if(salesAccounts != null && !salesAccounts.isEmpty()) {
                for(int i=0,size=salesAccounts.size();i<size;i++) {
                    String salesAccount = (String) salesAccounts.get(i);
                    buffer.append("<option value=\"");
                    buffer.append(escapeHtml(salesAccount));
                    if(pl.salesAccount.equalsIgnoreCase(salesAccount)) {
                        buffer.append("\" selected>");
                    } else {
                        buffer.append("\">");
                    }
                    buffer.append(escapeHtml(salesAccount));
                    buffer.append("</option>");
                }
            }
            html = Utility.replaceDataTag(html, "salesAccounts", buffer.toString());
            html = Utility.replaceDataTag(html, "salesAccount", " ");
            
            buffer = new StringBuilder();
            buffer.append("<option value=\"\"></option>");
            if(itemModifier != null && !itemModifier.isEmpty()) {
                for(int i=0,size=itemModifier.size();i<size;i++) {
                    ChoiceGroup group = (ChoiceGroup) itemModifier.get(i);
                    buffer.append("<option value=\"");
                    buffer.append(escapeHtml(group.name));
                    if(pl.choiceGroup.equalsIgnoreCase(group.name)) {
                        buffer.append("\" selected>"); 
                    } else {
                        buffer.append("\">"); 
                    }
                    buffer.append(escapeHtml(group.name));
                    buffer.append("</option>");
                }
            }
            html = Utility.replaceDataTag(html, "choiceGroups", buffer.toString());
            
            buffer = new StringBuilder();
            buffer.append("<option value=\"\"></option>");
            if(menuList != null && !menuList.isEmpty()) {
                for(int m = 0, ms = menuList.size(); m < ms; m++) {
                    String menuKey = (String) menuList.get(m);
                    // The key is escaped once and reused for both value and label, but the match
                    // at the next check compares the unescaped key.
                    String menuPage = escapeHtml(menuKey);
                    buffer.append("<option value=\""); 
                    buffer.append(menuPage);                                    
                    if(pl.menuKeyPage.equalsIgnoreCase(menuKey)) {
                        buffer.append("\" selected>");
                    } else {
                        buffer.append("\">");
                    }
                    buffer.append(menuPage);
                    buffer.append("</option>");
                }
            }
            html = Utility.replaceDataTag(html, "menuKeyPages", buffer.toString());
            
            // The stored flag is the inverse of the form question: noDiscount true checks the "No"
            // answer to allowing discounts.
            if(pl.noDiscount) {
                html = Utility.replaceDataTag(html, "allowDiscountNoChecked", "checked");
                html = Utility.replaceDataTag(html, "allowDiscountYesChecked", "");
            } else {
                html = Utility.replaceDataTag(html, "allowDiscountNoChecked", "");
                html = Utility.replaceDataTag(html, "allowDiscountYesChecked", "checked");
            }
            if(pl.isStock) {
                html = Utility.replaceDataTag(html, "isStockYesChecked", "checked");
                html = Utility.replaceDataTag(html, "isStockNoChecked", "");
            } else {
                html = Utility.replaceDataTag(html, "isStockYesChecked", "");
                html = Utility.replaceDataTag(html, "isStockNoChecked", "checked");
            }
            if(pl.scale) {
                html = Utility.replaceDataTag(html, "scaleYesChecked", "checked");
                html = Utility.replaceDataTag(html, "scaleNoChecked", "");
            } else {
                html = Utility.replaceDataTag(html, "scaleYesChecked", "");
                html = Utility.replaceDataTag(html, "scaleNoChecked", "checked");
            }
            if(pl.serialized) {
                html = Utility.replaceDataTag(html, "serializedYesChecked", "checked");
                html = Utility.replaceDataTag(html, "serializedNoChecked", "");
            } else {
                html = Utility.replaceDataTag(html, "serializedYesChecked", "");
                html = Utility.replaceDataTag(html, "serializedNoChecked", "checked");
            }
            
            if(pl.noPartialQuantity) {
                html = Utility.replaceDataTag(html, "noPartialQtyYesChecked", "checked");
                html = Utility.replaceDataTag(html, "noPartialQtyNoChecked", "");
            } else {
                html = Utility.replaceDataTag(html, "noPartialQtyYesChecked", "");
                html = Utility.replaceDataTag(html, "noPartialQtyNoChecked", "checked");
            }
            
            if(core.getCountry().equalsIgnoreCase("US")) {
                html = Utility.replaceDataTag(html, "divTaxable", "inline-block;");
                html = Utility.replaceDataTag(html, "divVatTax", "none;");
                String block = Utility.getDataBlockContents("TaxableBlock", html);
                // Only the taxable block's own tags are set, because the block was extracted
                // above.
                if(pl.taxable) {
                    block = Utility.replaceDataTag(block, "taxableYesChecked", "checked");
                    block = Utility.replaceDataTag(block, "taxableNoChecked","");
                } else {
                    block = Utility.replaceDataTag(block, "taxableYesChecked", "");
                    block = Utility.replaceDataTag(block, "taxableNoChecked", "checked");
                }
                html = Utility.replaceBlock(html, "TaxableBlock", block);
                html = Utility.replaceBlock(html, "VatTaxBlock","");        
            } else {
                html = Utility.replaceDataTag(html, "divTaxable", "none;");
                html = Utility.replaceDataTag(html, "divVatTax", "inline-block;");
                String block = Utility.getDataBlockContents("VatTaxBlock", html);
                StringBuilder vatBuffer = new StringBuilder();
                POSDataContainer vatList = core.getVatRecords();
                if(vatList != null && !vatList.isEmpty()) {
                    for(int i=0, size=vatList.size();i<size;i++) {
                        ValueAddedTax vat = (ValueAddedTax) vatList.get(i);
                        vatBuffer.append("<option value='"); 
                        vatBuffer.append(escapeHtml(vat.code));
                        // The stored VAT code selects its option; with no match, the first code
                        // shows as described for new mode.
                        if(pl.vatCode.equalsIgnoreCase(vat.code)) {
                            vatBuffer.append("' selected>");
                        } else {
                            vatBuffer.append("'>");
                        }
                        vatBuffer.append(escapeHtml(vat.code));
                        vatBuffer.append("</option>");
                    }
                }
                block = Utility.replaceDataTag(block, "vatOptions", vatBuffer.toString());
                html = Utility.replaceBlock(html, "VatTaxBlock",block);        
                html = Utility.replaceBlock(html, "TaxableBlock", "");        
            }
        }
        // The template receives the literal "true" or "false".
        html = Utility.replaceDataTag(html, "hasAccounting", ""+core.hasAccountingIntegration());
        
        return html;
    }
    /**
     * Builds a complete ProductLine from the form parameters and passes it to
     * core.updateProductLine; nothing is read back from it.
     */
    private void saveProductLine() {
        ProductLine pl = new ProductLine();
        // Must be numeric, otherwise NumberFormatException propagates and nothing is saved. A new
        // line carries the -1 written into the form.
        pl.id = Integer.valueOf((String) parameters.get("productLineId"));
        pl.description = (String) parameters.get("description");
        pl.itemType = (String) parameters.get("itemType");
        pl.itemCategory = (String) parameters.get("itemCategory");
        pl.salesAccount = (String) parameters.get("salesAccount");
        pl.menuKeyPage = (String) parameters.get("menuKeyPage");
        pl.choiceGroup = (String) parameters.get("choiceGroup");
        // The form answers "allow discount", so the value is negated: "1" gives noDiscount false,
        // and any other value gives true.
        pl.noDiscount = !((String) parameters.get("allowDiscount")).equalsIgnoreCase("1");
        // A flag is true only for "1" in any case. Each of these six flag parameters must be
        // present, because a missing one makes the call on null throw NullPointerException before
        // the update is reached.
        pl.isStock = ((String) parameters.get("isStock")).equalsIgnoreCase("1");
        pl.scale = ((String) parameters.get("scale")).equalsIgnoreCase("1");
        pl.serialized = ((String) parameters.get("serialized")).equalsIgnoreCase("1");
        pl.noPartialQuantity = ((String) parameters.get("noPartialQty")).equalsIgnoreCase("1");
        pl.taxable = ((String) parameters.get("taxable")).equalsIgnoreCase("1");
        pl.vatCode = (String) parameters.get("vatCode");
        // Runs only after every field is set, so a failure while parsing leaves the stored line
        // untouched.
        core.updateProductLine(pl);
    }
    
    /**
     * Encodes the five characters that can end an attribute or start markup, so the result is
     * usable inside both single- and double-quoted attributes and in element text. For example,
     * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null input returns null, not an empty
     * string.
     */
    private static String escapeHtml(String text) {
        if(text == null) {
            return null;
        }
        // The buffer starts at the input length and grows as entities lengthen the output; for
        // example, "&" alone becomes the five characters "&amp;".
        StringBuilder sb = new StringBuilder(text.length());
        for(int i = 0, len = text.length(); i < len; i++) {
            char c = text.charAt(i);
            // Characters that have no special meaning in markup are copied unchanged, so text
            // without these five characters comes back equal to the input.
            switch(c) {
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
}
