/*
 * Carries one invoice line (item identity, description, quantity and prices, tax and vat fields,
 * account and stock flags) and converts it to and from a lineItem XML fragment. The string
 * constructor reads every field through Utility. toXml writes the fields back in a fixed order
 * with six-space indentation, so the block nests inside XmlInvoice's lineItems wrapper. Two fields
 * are conditional in the output: masterItem appears only when non-blank, and itemAccountingRef
 * only when the caller does not ask to omit accounting references.
 */
package ObroTro;

import MilaRa.Utility;

public class XmlLineItem {
    private String item = "";
    private String description = "";
    /**
     * Numeric fields start at 0.0 and boolean fields at false until a constructor or setter
     * assigns them.
     */
    private double quantity;
    private double price;
    private double listPrice;
    private boolean taxable;
    private String changedBy = "";
    private double lineTotal;
    private double original;
    private String user = "";
    private String taxCode = "";
    private String salesAccount = "";
    private String serialNumber = "";
    private boolean group;
    private double vat1;
    private double vat2;
    private String itemType = "";
    private String vatCode = "";
    private String sku = "";
    private String choiceGroup = "";
    private boolean stock;
    private String taxType = "";
    private String masterItem = "";

    public XmlLineItem() {
    }
    
    /**
     * The three boolean reads pass false as a third argument to Utility.getBooleanElement, unlike
     * XmlInvoice's creditMemo read. itemAccountingRef is read here too; its field initializer runs
     * before this body, so the empty-string default does not overwrite the parsed value.
     */
    public XmlLineItem(String xml) {
        item = Utility.getElement("item", xml);
        description = Utility.getElement("description", xml);
        quantity = Utility.getDoubleElement("quantity", xml);
        price = Utility.getDoubleElement("price", xml);
        listPrice = Utility.getDoubleElement("listPrice", xml);
        taxable = Utility.getBooleanElement("taxable", xml, false);
        changedBy = Utility.getElement("changedBy", xml);
        lineTotal = Utility.getDoubleElement("lineTotal", xml);
        original = Utility.getDoubleElement("original", xml);
        user = Utility.getElement("user", xml);
        taxCode = Utility.getElement("taxCode", xml);
        salesAccount = Utility.getElement("salesAccount", xml);
        serialNumber = Utility.getElement("serialNumber", xml);
        group = Utility.getBooleanElement("group", xml, false);
        vat1 = Utility.getDoubleElement("vat1", xml);
        vat2 = Utility.getDoubleElement("vat2", xml);
        itemType = Utility.getElement("itemType", xml);
        vatCode = Utility.getElement("vatCode", xml);
        sku = Utility.getElement("sku", xml);
        choiceGroup = Utility.getElement("choiceGroup", xml);
        stock = Utility.getBooleanElement("stock", xml, false);
        taxType = Utility.getElement("taxType", xml);
        masterItem = Utility.getElement("masterItem", xml);
        itemAccountingRef = Utility.getElement("itemAccountingRef", xml);
    }

    /**
     * Sets every field except itemAccountingRef, which stays an empty string unless
     * setItemAccountingRef is called; toXml(false) then writes an empty itemAccountingRef element.
     */
    public XmlLineItem(String item, String description, double quantity, double price, double listPrice, boolean taxable, String changedBy, double lineTotal, double original, String user, String taxCode, String salesAccount, String serialNumber, boolean group, double vat1, double vat2, String itemType, String vatCode, String sku, String choiceGroup, boolean stock, String taxType, String masterItem) {
        this.item = item;
        this.description = description;
        this.quantity = quantity;
        this.price = price;
        this.listPrice = listPrice;
        this.taxable = taxable;
        this.changedBy = changedBy;
        this.lineTotal = lineTotal;
        this.original = original;
        this.user = user;
        this.taxCode = taxCode;
        this.salesAccount = salesAccount;
        this.serialNumber = serialNumber;
        this.group = group;
        this.vat1 = vat1;
        this.vat2 = vat2;
        this.itemType = itemType;
        this.vatCode = vatCode;
        this.sku = sku;
        this.choiceGroup = choiceGroup;
        this.stock = stock;
        this.taxType = taxType;
        this.masterItem = masterItem;
    }
    
    /**
     * Defaults to omitting the accounting reference.
     */
    public String toXml() {
        return toXml(true);
    }
    
    /**
     * Every field but masterItem and itemAccountingRef is always written, empty strings as empty
     * elements. A string field set to null through a setter is written as the text null.
     */
    public String toXml(boolean omitAccountingRef) {
        StringBuilder sb = new StringBuilder();
        sb.append("      <lineItem>\r\n");
        sb.append("        <item>" + item + "</item>\r\n");
        sb.append("        <description>" + description + "</description>\r\n");
        // Doubles go through Double.toString, so a quantity of 3 is written as 3.0 and a price of
        // 12345678.0 as 1.2345678E7.
        sb.append("        <quantity>" + quantity + "</quantity>\r\n");
        sb.append("        <price>" + price + "</price>\r\n");
        sb.append("        <listPrice>" + listPrice + "</listPrice>\r\n");
        sb.append("        <taxable>" + taxable + "</taxable>\r\n");
        sb.append("        <changedBy>" + changedBy + "</changedBy>\r\n");
        sb.append("        <lineTotal>" + lineTotal + "</lineTotal>\r\n");
        sb.append("        <original>" + original + "</original>\r\n");
        sb.append("        <user>" + user + "</user>\r\n");
        sb.append("        <taxCode>" + taxCode + "</taxCode>\r\n");
        sb.append("        <salesAccount>" + salesAccount + "</salesAccount>\r\n");
        sb.append("        <serialNumber>" + serialNumber + "</serialNumber>\r\n");
        sb.append("        <group>" + group + "</group>\r\n");
        sb.append("        <vat1>" + vat1 + "</vat1>\r\n");
        sb.append("        <vat2>" + vat2 + "</vat2>\r\n");
        sb.append("        <itemType>" + itemType + "</itemType>\r\n");
        sb.append("        <vatCode>" + vatCode + "</vatCode>\r\n");
        sb.append("        <sku>" + sku + "</sku>\r\n");
        sb.append("        <choiceGroup>" + choiceGroup + "</choiceGroup>\r\n");
        sb.append("        <stock>" + stock + "</stock>\r\n");
        sb.append("        <taxType>" + taxType + "</taxType>\r\n");
        // Null and empty values are left out, but a value of a single space is not empty and is
        // still written.
        if (masterItem != null && !masterItem.isEmpty())
            sb.append("        <masterItem>" + masterItem + "</masterItem>\r\n");
        // The flag is inverted: the reference is written only when omitAccountingRef is false.
        if (!omitAccountingRef)
            sb.append("        <itemAccountingRef>" + itemAccountingRef + "</itemAccountingRef>\r\n");
        sb.append("      </lineItem>\r\n");
        return sb.toString();
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setListPrice(double listPrice) {
        this.listPrice = listPrice;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public void setChangedBy(String changedBy) {
        this.changedBy = changedBy;
    }

    public void setLineTotal(double lineTotal) {
        this.lineTotal = lineTotal;
    }

    public void setOriginal(double original) {
        this.original = original;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public void setSalesAccount(String salesAccount) {
        this.salesAccount = salesAccount;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public void setVat1(double vat1) {
        this.vat1 = vat1;
    }

    public void setVat2(double vat2) {
        this.vat2 = vat2;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setVatCode(String vatCode) {
        this.vatCode = vatCode;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setChoiceGroup(String choiceGroup) {
        this.choiceGroup = choiceGroup;
    }

    public void setStock(boolean stock) {
        this.stock = stock;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public void setMasterItem(String masterItem) {
        this.masterItem = masterItem;
    }

    /**
     * After the full-argument constructor, this setter is the only way to give itemAccountingRef a
     * value.
     */
    public void setItemAccountingRef(String itemAccountingRef) {
        this.itemAccountingRef = itemAccountingRef;
    }

    public String getItem() {
        return item;
    }

    public String getDescription() {
        return description;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getPrice() {
        return price;
    }

    public double getListPrice() {
        return listPrice;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public String getChangedBy() {
        return changedBy;
    }

    public double getLineTotal() {
        return lineTotal;
    }

    public double getOriginal() {
        return original;
    }

    public String getUser() {
        return user;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public String getSalesAccount() {
        return salesAccount;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public boolean isGroup() {
        return group;
    }

    public double getVat1() {
        return vat1;
    }

    public double getVat2() {
        return vat2;
    }

    public String getItemType() {
        return itemType;
    }

    public String getVatCode() {
        return vatCode;
    }

    public String getSku() {
        return sku;
    }

    public String getChoiceGroup() {
        return choiceGroup;
    }

    public boolean isStock() {
        return stock;
    }

    public String getTaxType() {
        return taxType;
    }

    public String getMasterItem() {
        return masterItem;
    }

    public String getItemAccountingRef() {
        return itemAccountingRef;
    }    
 
    /**
     * Although declared after the methods, this is an ordinary instance field set to the empty
     * string before any constructor body runs; only the XML constructor and setItemAccountingRef
     * change it.
     */
    private String itemAccountingRef = "";
}
