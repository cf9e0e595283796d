/*
 * Maps one inventory item between XML text and a mutable object. The string constructor pulls each
 * field out of the fragment through the Utility element readers, and the setters and getters let
 * callers change or read those fields. toXml writes the fields back out in a fixed order wrapped
 * in an item element. Nested detail entries are held as XmlInventoryDetailItems objects: each is
 * built from its own sub-fragment on read and asked for its own XML on write. Instances share no
 * state, and toXml may be called on an object from either constructor.
 */
package ObroTro;

import MilaRa.Utility;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Vector;

/**
 * No field is validated: setters accept any value, including null, and store it as given.
 */
public class XmlInventoryItem {

    private String itemId;
    private String itemDescription;
    private String itemName;
    private String itemClass;
    private String itemSalesDescription;
    /**
     * The five prices, quantityOnHand and lastUnitCost are BigDecimal; when filled by the XML
     * constructor they carry the DECIMAL64 rounding applied there, and when filled through a
     * setter they keep whatever scale the caller gave.
     */
    private BigDecimal itemSalesPrice1;
    private BigDecimal itemSalesPrice2;
    private BigDecimal itemSalesPrice3;
    private BigDecimal itemSalesPrice4;
    private BigDecimal itemSalesPrice5;
    private BigDecimal quantityOnHand;
    private String unitOfMeasure;
    private String itemType;
    private String itemGLSalesAccount;
    private String itemGLInventoryAccount;
    private String itemGLCOGSAccount;
    private BigDecimal lastUnitCost;
    private String itemTaxType;
    private String location;
    private boolean scale;
    private String productCategory;
    private String choiceGroup;
    private String vendor;
    private String vendorName;
    private boolean active;
    private boolean discountable;
    private boolean isGroup;
    private boolean isStock;
    private boolean isPrintGroupItems;
    private String manufacturerPartNumber;
    private String accountingRef;
    /**
     * Raw list whose elements toXml casts to XmlInventoryDetailItems, so any other element type
     * put in through setInventoryDetailItems fails with ClassCastException only when the item is
     * serialized.
     */
    private ArrayList inventoryDetailItems;

    public XmlInventoryItem(String xml) {
        itemId = Utility.getElement("itemId", xml);
        itemDescription = Utility.getElement("ItemDescription", xml);
        itemName = Utility.getElement("itemName", xml);
        itemClass = Utility.getElement("itemClass", xml);
        itemSalesDescription = Utility.getElement("itemSalesDescription", xml);
        // DECIMAL64 rounds to 16 significant digits; if getDoubleElement yields a double, 0.1
        // becomes 0.1000000000000000 (its binary value rounded), and toXml later writes that text
        // with every trailing zero.
        itemSalesPrice1 = new BigDecimal(Utility.getDoubleElement("itemSalesPrice1", xml), MathContext.DECIMAL64);
        itemSalesPrice2 = new BigDecimal(Utility.getDoubleElement("itemSalesPrice2", xml), MathContext.DECIMAL64);
        itemSalesPrice3 = new BigDecimal(Utility.getDoubleElement("itemSalesPrice3", xml), MathContext.DECIMAL64);
        itemSalesPrice4 = new BigDecimal(Utility.getDoubleElement("itemSalesPrice4", xml), MathContext.DECIMAL64);
        itemSalesPrice5 = new BigDecimal(Utility.getDoubleElement("itemSalesPrice5", xml), MathContext.DECIMAL64);
        quantityOnHand = new BigDecimal(Utility.getDoubleElement("quantityOnHand", xml), MathContext.DECIMAL64);
        unitOfMeasure = Utility.getElement("unitOfMeasure", xml);
        itemType = Utility.getElement("itemType", xml);
        itemGLSalesAccount = Utility.getElement("itemGLSalesAccount", xml);
        itemGLInventoryAccount = Utility.getElement("itemGLInventoryAccount", xml);
        itemGLCOGSAccount = Utility.getElement("itemGLCOGSAccount", xml);
        lastUnitCost = new BigDecimal(Utility.getDoubleElement("lastUnitCost", xml), MathContext.DECIMAL64);
        itemTaxType = Utility.getElement("itemTaxType", xml);
        location = Utility.getElement("location", xml);
        scale = Utility.getBooleanElement("scale", xml);
        productCategory = Utility.getElement("productCategory", xml);
        choiceGroup = Utility.getElement("choiceGroup", xml);
        vendor = Utility.getElement("vendor", xml);
        vendorName = Utility.getElement("vendorName", xml);
        active = Utility.getBooleanElement("active", xml);
        discountable = Utility.getBooleanElement("discountable", xml);
        isGroup = Utility.getBooleanElement("isGroup", xml);
        isStock = Utility.getBooleanElement("isStock", xml);
        isPrintGroupItems = Utility.getBooleanElement("isPrintGroupItems", xml);
        manufacturerPartNumber = Utility.getElement("manufacturerPartNumber", xml);
        accountingRef = Utility.getElement("accountingRef", xml);
        // A null or empty detailItems list gives a count of zero, so the field ends up as an empty
        // list rather than null.
        Vector inventoryDetailItemsVector = Utility.getElementList("detailItems", xml);
        ArrayList<XmlInventoryDetailItems> invDetailItemsList = new ArrayList<>();
        int iNoInvDetItems = (inventoryDetailItemsVector != null && !inventoryDetailItemsVector.isEmpty()) ? inventoryDetailItemsVector.size() : 0;
        for (int i = 0; i < iNoInvDetItems; i++) {
            // Each list entry must be a String holding one detail fragment; it is handed whole to
            // XmlInventoryDetailItems to parse.
            String inventoryDetailItem = (String) inventoryDetailItemsVector.get(i);
            XmlInventoryDetailItems invDetItems = new XmlInventoryDetailItems(inventoryDetailItem);
            invDetailItemsList.add(invDetItems);
        }
        inventoryDetailItems = invDetailItemsList;
    }

    /**
     * Leaves every String and BigDecimal field null and every boolean false; only the detail list
     * is created, empty, so detail items can be added to the list returned by
     * getInventoryDetailItems before toXml.
     */
    public XmlInventoryItem() {
        this.inventoryDetailItems = new ArrayList<>();
    }

    /**
     * Builds the text by string concatenation, so a null field is written as the text null,
     * booleans as true or false, and BigDecimal values in their toString form; an object from the
     * no-argument constructor therefore gives tags holding null and false.
     */
    public String toXml() {
        StringBuilder xmlString = new StringBuilder();
        xmlString.append("<item>");
        {
            xmlString.append("<itemId>" + itemId + "</itemId>");
            xmlString.append("<ItemDescription>" + itemDescription + "</ItemDescription>");
            xmlString.append("<itemName>" + itemName + "</itemName>");
            xmlString.append("<itemClass>" + itemClass + "</itemClass>");
            xmlString.append("<itemSalesDescription>" + itemSalesDescription + "</itemSalesDescription>");
            xmlString.append("<itemSalesPrice1>" + itemSalesPrice1 + "</itemSalesPrice1>");
            xmlString.append("<itemSalesPrice2>" + itemSalesPrice2 + "</itemSalesPrice2>");
            xmlString.append("<itemSalesPrice3>" + itemSalesPrice3 + "</itemSalesPrice3>");
            xmlString.append("<itemSalesPrice4>" + itemSalesPrice4 + "</itemSalesPrice4>");
            xmlString.append("<itemSalesPrice5>" + itemSalesPrice5 + "</itemSalesPrice5>");
            xmlString.append("<quantityOnHand>" + quantityOnHand + "</quantityOnHand>");
            xmlString.append("<unitOfMeasure>" + unitOfMeasure + "</unitOfMeasure>");
            xmlString.append("<itemType>" + itemType + "</itemType>");
            xmlString.append("<itemGLSalesAccount>" + itemGLSalesAccount + "</itemGLSalesAccount>");
            xmlString.append("<itemGLInventoryAccount>" + itemGLInventoryAccount + "</itemGLInventoryAccount>");
            xmlString.append("<itemGLCOGSAccount>" + itemGLCOGSAccount + "</itemGLCOGSAccount>");
            xmlString.append("<lastUnitCost>" + lastUnitCost + "</lastUnitCost>");
            xmlString.append("<itemTaxType>" + itemTaxType + "</itemTaxType>");
            xmlString.append("<location>" + location + "</location>");
            xmlString.append("<scale>" + scale + "</scale>");
            xmlString.append("<productCategory>" + productCategory + "</productCategory>");
            xmlString.append("<choiceGroup>" + choiceGroup + "</choiceGroup>");
            xmlString.append("<vendor>" + vendor + "</vendor>");
            xmlString.append("<vendorName>" + vendorName + "</vendorName>");
            xmlString.append("<active>" + active + "</active>");
            xmlString.append("<discountable>" + discountable + "</discountable>");
            xmlString.append("<isGroup>" + isGroup + "</isGroup>");
            xmlString.append("<isStock>" + isStock + "</isStock>");
            xmlString.append("<isPrintGroupItems>" + isPrintGroupItems + "</isPrintGroupItems>");
            xmlString.append("<manufacturerPartNumber>" + manufacturerPartNumber + "</manufacturerPartNumber>");
            xmlString.append("<accountingRef>" + accountingRef + "</accountingRef>");

            // Detail items are appended one after another directly inside the item element, each
            // as its own toXml output, with no enclosing element added here; a null or empty list
            // writes nothing.
            if (inventoryDetailItems != null) {
                int iNoInvetoryDetItems = (inventoryDetailItems != null && !inventoryDetailItems.isEmpty()) ? inventoryDetailItems.size() : 0;
                for (int i = 0; i < iNoInvetoryDetItems; i++) {
                    XmlInventoryDetailItems inventoryDetailItem = (XmlInventoryDetailItems) inventoryDetailItems.get(i);
                    xmlString.append(inventoryDetailItem.toXml());
                }
            }
        }
        // The closing tag is written even when no detail items were added, so the result always
        // has one matching item element.
        xmlString.append("</item>");
        return xmlString.toString();
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemDescription(String itemDescription) {
        this.itemDescription = itemDescription;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public void setItemClass(String itemClass) {
        this.itemClass = itemClass;
    }

    public void setItemSalesDescription(String itemSalesDescription) {
        this.itemSalesDescription = itemSalesDescription;
    }

    /**
     * A value set here skips the rounding the XML constructor applies, so new BigDecimal("2.50")
     * is written by toXml as 2.50.
     */
    public void setItemSalesPrice1(BigDecimal itemSalesPrice1) {
        this.itemSalesPrice1 = itemSalesPrice1;
    }

    public void setItemSalesPrice2(BigDecimal itemSalesPrice2) {
        this.itemSalesPrice2 = itemSalesPrice2;
    }

    public void setItemSalesPrice3(BigDecimal itemSalesPrice3) {
        this.itemSalesPrice3 = itemSalesPrice3;
    }

    public void setItemSalesPrice4(BigDecimal itemSalesPrice4) {
        this.itemSalesPrice4 = itemSalesPrice4;
    }

    public void setItemSalesPrice5(BigDecimal itemSalesPrice5) {
        this.itemSalesPrice5 = itemSalesPrice5;
    }

    public void setQuantityOnHand(BigDecimal quantityOnHand) {
        this.quantityOnHand = quantityOnHand;
    }

    public void setUnitOfMeasure(String unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setItemGLSalesAccount(String itemGLSalesAccount) {
        this.itemGLSalesAccount = itemGLSalesAccount;
    }

    public void setItemGLInventoryAccount(String itemGLInventoryAccount) {
        this.itemGLInventoryAccount = itemGLInventoryAccount;
    }

    public void setItemGLCOGSAccount(String itemGLCOGSAccount) {
        this.itemGLCOGSAccount = itemGLCOGSAccount;
    }

    public void setLastUnitCost(BigDecimal lastUnitCost) {
        this.lastUnitCost = lastUnitCost;
    }

    public void setItemTaxType(String itemTaxType) {
        this.itemTaxType = itemTaxType;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setScale(boolean scale) {
        this.scale = scale;
    }

    public void setProductCategory(String productCategory) {
        this.productCategory = productCategory;
    }

    public void setChoiceGroup(String choiceGroup) {
        this.choiceGroup = choiceGroup;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDiscountable(boolean discountable) {
        this.discountable = discountable;
    }

    public void setIsGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

    public void setIsStock(boolean isStock) {
        this.isStock = isStock;
    }

    public void setIsPrintGroupItems(boolean isPrintGroupItems) {
        this.isPrintGroupItems = isPrintGroupItems;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in toXml; its
     * elements must be XmlInventoryDetailItems.
     */
    public void setInventoryDetailItems(ArrayList inventoryDetailItems) {
        this.inventoryDetailItems = inventoryDetailItems;
    }

    public void setmanufacturerPartNumber(String manufacturerPartNumber) {
        this.manufacturerPartNumber = manufacturerPartNumber;
    }

    public void setAccountingRef(String accountingRef) {
        this.accountingRef = accountingRef;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemDescription() {
        return itemDescription;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemClass() {
        return itemClass;
    }

    public String getItemSalesDescription() {
        return itemSalesDescription;
    }

    public BigDecimal getItemSalesPrice1() {
        return itemSalesPrice1;
    }

    public BigDecimal getItemSalesPrice2() {
        return itemSalesPrice2;
    }

    public BigDecimal getItemSalesPrice3() {
        return itemSalesPrice3;
    }

    public BigDecimal getItemSalesPrice4() {
        return itemSalesPrice4;
    }

    public BigDecimal getItemSalesPrice5() {
        return itemSalesPrice5;
    }

    public BigDecimal getQuantityOnHand() {
        return quantityOnHand;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public String getItemType() {
        return itemType;
    }

    public String getItemGLSalesAccount() {
        return itemGLSalesAccount;
    }

    public String getItemGLInventoryAccount() {
        return itemGLInventoryAccount;
    }

    public String getItemGLCOGSAccount() {
        return itemGLCOGSAccount;
    }

    public BigDecimal getLastUnitCost() {
        return lastUnitCost;
    }

    public String getItemTaxType() {
        return itemTaxType;
    }

    public String getLocation() {
        return location;
    }

    public boolean isScale() {
        return scale;
    }

    public String getProductCategory() {
        return productCategory;
    }

    public String getChoiceGroup() {
        return choiceGroup;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVendorName() {
        return vendorName;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isDiscountable() {
        return discountable;
    }

    /**
     * The boolean getters keep an is prefix on top of field names that already start with is, so
     * isGroup is read through isIsGroup.
     */
    public boolean isIsGroup() {
        return isGroup;
    }

    public boolean isIsStock() {
        return isStock;
    }

    public boolean isIsPrintGroupItems() {
        return isPrintGroupItems;
    }

    /**
     * Returns the stored list itself rather than a copy, so callers can add detail items in place;
     * being raw, its elements come back typed as Object.
     */
    public ArrayList getInventoryDetailItems() {
        return inventoryDetailItems;
    }

    public String getManufacturerPartNumber() {
        return manufacturerPartNumber;
    }

    public String getAccountingRef() {
        return accountingRef;
    }
}
