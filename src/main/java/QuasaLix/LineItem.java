/*
 * Holds one sale line with its prices, tax, choices and change history, and converts it to and
 * from a <LineItem> XML fragment. The XML constructor parses the fragment once into a tag table
 * and reads almost every field from it, then builds nested ItemChoice and DataChange objects from
 * the Choices and LineChanges sections. toXml writes the same tags back, so a line can be
 * serialized and rebuilt. equals treats two lines as the same when they share a nonzero database
 * id, or else when they share a nonzero creation time and item id.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

public class LineItem {
    public int id = 0;
    public String itemId = null;
    public String itemDescription = null;
    public String altDescription = null;
    public double quantity = 0;
    public double price = 0;
    public double originalPrice = 0;
    public double list = 0;
    public double total = 0;
    /**
     * Starts as an empty Tax, so toXml can call tax.toXml on a line built with the no-arg
     * constructor.
     */
    public Tax tax = new Tax();
    public String userId = null;
    /**
     * Stays null until a choice is added or parsed; toXml treats null as no choices.
     */
    public Vector choices = null;
    public boolean displayOnRemote = false;
    /**
     * Defaults to true for lines built in code; the XML constructor sets it false unless the
     * NewLine tag says TRUE.
     */
    public boolean newLine = true;
    public boolean doNotPrint = false;
    public boolean carryOut = false;
    public int sort = 1;
    public boolean noDiscount = false;
    /**
     * Holds the text of the PriceChangedBy tag.
     */
    public String changedPrice = "";
    public double cost = 0;
    public boolean taxable = true;
    public String till = "";
    public int sequence = 0;
    public String itemType = "";
    public double vatTax1 = 0;
    public double vatTax2 = 0;
    public double vatGross = 0;
    public String taxCode = "";
    public String serialNumber = "";
    public String compReason = "";
    public String discountReason = "";
    public double compAmount = 0;
    /**
     * Null means no invoice time; toXml writes null as 0, and the constructor turns 0 back into
     * null.
     */
    public Timestamp invoiced = null;
    public int transaction = 0;
    /**
     * Raw long values written as numbers; a nonzero created value is the fallback identity in
     * equals.
     */
    public long created = 0;
    public long changed = 0;
    public String itemName = "";
    public String choiceGroup = "";
    public boolean isStock = false;
    public String glSalesAccount = "";
    public boolean serialized = false;
    public String taxType = "";
    public boolean isGroup = false;
    public String manager = "";
    public boolean isAppetizer = false;
    public String status = "";
    public boolean isGiftCard = false;
    public boolean isScale = false;
    public boolean noPartialQuantity = false;
    public int masterItem = 0;
    public boolean loyaltyRedeemable = false;
    public String changedQuantity = "";
    public boolean changedDescription = false;
    public boolean isBundle = false;
    public boolean isSalePrice = false;
    public String itemCategory = "";
    public String locationCode = "";
    public String comoRedemptionCode = "";
    public double tare = 0;
    public int flexGroupMasterItem = 0;
    public String processStatus = "";
    public long completed = 0;
    public int ticketNumber = 0;
    public boolean isChoice = false;
    public String courseName = "";
    public boolean lineFired = false;
    public int movedFrom = 0;
    /**
     * Null after the no-arg constructor; the XML constructor always replaces it with a vector,
     * which may be empty.
     */
    public Vector lineChanges = null;

    public LineItem() {

    }

    /**
     * Accepts either a whole <LineItem> element or only its inner tags.
     */
    public LineItem(String lineXml) {
        boolean newLine = true;
        // When the wrapper is present, only the inner content of the LineItem element is kept for
        // the lookups below.
        if (lineXml.contains("<LineItem>")) {
            lineXml = Utility.getElement("LineItem",lineXml);
        }
        // The line's tags are parsed once into this table, and most lookups below read from it by
        // tag name.
        Hashtable xml = Utility.getElements(lineXml);

        this.id = Utility.getIntElement("Id", xml);
        this.itemId = Utility.getElement("ItemId", xml);
        this.itemDescription = Utility.getElement("ItemDescription", xml);
        this.altDescription = Utility.getElement("AltDescription", xml);
        this.quantity = Utility.getDoubleElement("Quantity",xml);
        this.price = Utility.getDoubleElement("Price",xml);
        this.originalPrice = Utility.getDoubleElement("OriginalPrice",xml);
        this.changedPrice = Utility.getElement("PriceChangedBy", xml);
        this.list = Utility.getDoubleElement("List",xml);
        this.total = Utility.getDoubleElement("Total",xml);
        this.userId = Utility.getElement("User", xml);
        String taxXml = Utility.getElement("Tax", xml);
        // The raw Tax section is handed to the Tax constructor to rebuild the nested tax object.
        this.tax = new Tax(taxXml);
        // doNotPrint is written in Java's lowercase form by toXml.
        doNotPrint = Utility.getBooleanElement("DoNotPrint", xml);
        this.displayOnRemote = Utility.getBooleanElement("DisplayOnRemote",xml);
        this.compReason = Utility.getElement("CompReason", xml);
        this.compAmount = Utility.getDoubleElement("CompAmount", xml);
        this.discountReason = Utility.getElement("DiscountReason", xml);
        this.sort = Utility.getIntElement("Sort", xml);
        String choicesXml = Utility.getElement("Choices", xml);
        String nl = Utility.getElement("NewLine", xml);
        // Only the text TRUE, in any letter case, keeps newLine true; any other value, including
        // an empty one, makes it false. toXml writes TRUE or FALSE, so the flag round-trips.
        if (nl.compareToIgnoreCase("TRUE") != 0) {
            newLine = false;
        }
        this.newLine = newLine;

        // Each Choice element becomes an ItemChoice; with no Choice elements the choices field is
        // left as it was, null for a new object.
        Vector choiceElements = Utility.getElementList("Choice", choicesXml);
        int c_size = choiceElements.size();
        if (c_size > 0) {
            if(choices == null) {
                choices = new Vector();
            }
            for(int i=0; i<c_size; ++i) {
                String s = (String)choiceElements.get(i);
                ItemChoice choice = new ItemChoice(s);
                choices.add(choice);
            }
        }
        itemType = Utility.getElement("ItemType", xml);
        itemCategory = Utility.getElement("ItemCategory",xml);
        // The parsed value replaces the field's default of true.
        taxable = Utility.getBooleanElement("LineItemTaxable", xml);
        vatTax1 = Utility.getDoubleElement("VatTax1", xml);
        vatTax2 = Utility.getDoubleElement("VatTax2", xml);
        vatGross = Utility.getDoubleElement("VatGross", xml);
        taxCode = Utility.getElement("TaxCode", xml);
        carryOut = Utility.getBooleanElement("CarryOut", xml);
        // Invoiced is epoch milliseconds; only a value above zero becomes a Timestamp, so the 0
        // that toXml writes for a null invoice comes back as null.
        long inv = Utility.getLongElement("Invoiced", xml);
        if (inv > 0) {
            this.invoiced = new Timestamp(inv);
        } else {
            this.invoiced = null;
        }
        this.noDiscount = Utility.getBooleanElement("NoDiscount", xml);
        this.manager = Utility.getElement("Manager", xml);
        this.isAppetizer = Utility.getBooleanElement("IsAppetizer", xml);
        this.status = Utility.getElement("LineStatus", xml);
        this.created = Utility.getLongElement("Created",xml);
        this.changed = Utility.getLongElement("Changed",xml);
        this.isGiftCard = Utility.getBooleanElement("IsGiftCard",xml);
        this.isScale = Utility.getBooleanElement("IsScale",xml);
        this.masterItem = Utility.getIntElement("MasterItem",xml);
        this.loyaltyRedeemable = Utility.getBooleanElement("LoyaltyRedeemable", xml);
        this.serialNumber = Utility.getElement("SerialNumber", xml);
        this.changedQuantity = Utility.getElement("QuantityChangedBy", xml);
        this.noPartialQuantity = Utility.getBooleanElement("NoPartialQuantity",xml);
        this.changedDescription = Utility.getBooleanElement("ChangedDescription",xml);
        this.isBundle = Utility.getBooleanElement("IsBundle", xml);
        this.isSalePrice = Utility.getBooleanElement("IsSalePrice", xml);
        // Unlike its neighbours, this value is read from the raw line string rather than from the
        // parsed tag table.
        this.comoRedemptionCode = Utility.getElement("ComoRedemptionCode", lineXml);
        this.flexGroupMasterItem = Utility.getIntElement("FlexGroupMasterItem", xml);
        this.tare = Utility.getDoubleElement("Tare",xml);
        this.processStatus = Utility.getElement("ProcessStatus", xml);
        this.isChoice = Utility.getBooleanElement("IsChoice", xml);
        this.courseName = Utility.getElement("CourseName", xml);
        this.lineFired = Utility.getBooleanElement("LineFired",xml);
        this.movedFrom = Utility.getIntElement("MovedFrom", xml);

        // A fresh vector replaces any earlier contents, so lineChanges is never null after this
        // constructor, even when the LineChanges section is absent or empty.
        lineChanges = new Vector();
        String lcs = Utility.getElement("LineChanges", lineXml);
        // Each DataChange element in the section is rebuilt by the DataChange constructor, in
        // document order.
        Vector v = Utility.getElementList("DataChange", lcs);
        int l_size = v.size();
        for (int i=0; i<l_size; i++) {
            String s = (String) v.get(i);
            DataChange dataChange = new DataChange(s);
            lineChanges.add(dataChange);
        }
    }

    /**
     * Description: Adds a Choice object to the line item.
     *
     * @param choice - The object to add to the line item.
     */
    public void addChoice(Choice choice) {
        // Created on first use, because a line with no parsed choices keeps this field null.
        if(choices == null) {
            choices = new Vector();
        }
        choices.add(choice);
    }

    /**
     * Two lines match when they are of the same class and share a nonzero id, or else share a
     * nonzero created time and item ids that are equal ignoring case; for example, ids 0 and 0
     * with created 5 and item ids abc and ABC are equal.
     */
    public boolean equals(Object o) {
        boolean flag = false;
        if(o != null && o.getClass() == getClass()) {
            // An id of 0 is not used as a match, so two lines that both have id 0 must fall
            // through to the created check.
            if(this.id != 0 && this.id == ((LineItem)o).id) {
                flag = true;
            }

            // The fallback runs only when the id test failed and this line has a creation time.
            if(!flag && this.created != 0 && this.created == ((LineItem)o).created ) {
                if(this.itemId.equalsIgnoreCase(((LineItem)o).itemId)) {
                    flag = true;
                }
            }
        }
        return(flag);
    }

    public String toXml() {
        //ItemChoice
        String choice = "<Choices>";
        if(choices != null) {
            int c_size = choices.size();
            for(int i=0; i<c_size; ++i){
                // Each entry is cast to ItemChoice to produce its XML.
                choice += ((ItemChoice)choices.get(i)).toXml();
            }
        }
        choice += "</Choices>";
        //Data changes
        StringBuilder lineChangeXml = new StringBuilder("<LineChanges>");
        if (lineChanges != null) {
            int size = lineChanges.size();
            for (int i=0;i<size;i++) {
                String s = ((DataChange)lineChanges.get(i)).toXml();
                lineChangeXml.append(s);
            }
        }
        lineChangeXml.append("</LineChanges>");
        //line item
        String printRemote = "TRUE";
        if (!displayOnRemote) {
            printRemote = "FALSE";
        }
        String newLine = "TRUE";
        if(!this.newLine) {
            newLine = "FALSE";
        }
        // This pattern gives at least two and at most four decimals with a plain minus for
        // negatives; for example 1.5 becomes 1.50, 2.123456 becomes 2.1235 and -3 becomes -3.00.
        DecimalFormat df = new DecimalFormat("####0.00##;-####0.00##");
        DecimalFormat df2 = new DecimalFormat("####0.00;-####0.00");
        StringBuffer xml = new StringBuffer("<LineItem>");
        xml.append("<Id>" + id + "</Id>");
        xml.append("<ItemId>" + itemId + "</ItemId>");
        xml.append("<ItemDescription>"+ itemDescription +"</ItemDescription>");
        xml.append("<AltDescription>"+ altDescription +"</AltDescription>");
        // Only Quantity, OriginalPrice, Price, List and Total go through the decimal format;
        // CompAmount, the VAT values and Tare below use Java's default double text, so 0 is
        // written as 0.0.
        xml.append("<Quantity>" + df.format(quantity) + "</Quantity>");
        xml.append("<OriginalPrice>" + df.format(originalPrice) + "</OriginalPrice>");
        xml.append("<PriceChangedBy>" + changedPrice + "</PriceChangedBy>");
        xml.append("<Price>" + df.format(price) + "</Price>");
        xml.append("<List>" + df.format(list) + "</List>");
        xml.append("<Total>" + df.format(total) + "</Total>");
        xml.append("<User>"+userId+"</User>");
        // The nested tax XML sits between User and DisplayOnRemote.
        xml.append(tax.toXml());
        xml.append("<DisplayOnRemote>" + printRemote + "</DisplayOnRemote>");
        xml.append("<DoNotPrint>" + doNotPrint + "</DoNotPrint>");
        xml.append("<NewLine>" + newLine + "</NewLine>");
        xml.append("<CompReason>" + compReason + "</CompReason>");
        xml.append("<CompAmount>" + compAmount + "</CompAmount>");
        xml.append("<DiscountReason>" + discountReason + "</DiscountReason>");
        xml.append(choice);
        xml.append("<ItemType>" + itemType + "</ItemType>");
        xml.append("<ItemCategory>" + itemCategory + "</ItemCategory>");
        xml.append("<LineItemTaxable>" + taxable + "</LineItemTaxable>");
        xml.append("<VatTax1>" + vatTax1 + "</VatTax1>");
        xml.append("<VatTax2>" + vatTax2 + "</VatTax2>");
        xml.append("<VatGross>" + vatGross + "</VatGross>");
        xml.append("<TaxCode>" + taxCode + "</TaxCode>");
        xml.append("<CarryOut>" + carryOut + "</CarryOut>");
        xml.append("<Sort>" + sort + "</Sort>");
        // A null invoice time is written as 0, which the constructor reads back as null.
        xml.append("<Invoiced>" + (invoiced == null ? 0 : invoiced.getTime()) + "</Invoiced>");
        xml.append("<NoDiscount>" + Boolean.toString(noDiscount) + "</NoDiscount>");
        xml.append("<Manager>" + manager + "</Manager>");
        xml.append("<IsAppetizer>" + isAppetizer + "</IsAppetizer>");
        xml.append("<LineStatus>" + status + "</LineStatus>");
        xml.append("<Created>" + created + "</Created>");
        xml.append("<Changed>" + changed + "</Changed>");
        xml.append("<IsGiftCard>" + isGiftCard + "</IsGiftCard>");
        xml.append("<IsScale>" + isScale + "</IsScale>");
        xml.append("<MasterItem>" + masterItem + "</MasterItem>");
        xml.append("<LoyaltyRedeemable>" + loyaltyRedeemable + "</LoyaltyRedeemable>");
        xml.append("<SerialNumber>" + serialNumber + "</SerialNumber>");
        xml.append("<QuantityChangedBy>" + changedQuantity + "</QuantityChangedBy>");
        xml.append("<NoPartialQuantity>" + noPartialQuantity + "</NoPartialQuantity>");
        xml.append("<ChangedDescription>" + changedDescription + "</ChangedDescription>");
        xml.append("<IsBundle>" + isBundle + "</IsBundle>");
        xml.append("<IsSalePrice>" + isSalePrice + "</IsSalePrice>");
        xml.append("<ComoRedemptionCode>" + comoRedemptionCode + "</ComoRedemptionCode>");
        xml.append("<FlexGroupMasterItem>" + flexGroupMasterItem + "</FlexGroupMasterItem>");
        xml.append("<Tare>" + tare + "</Tare>");
        // A CRLF pair follows the ProcessStatus tag inside the element.
        xml.append("<ProcessStatus>" + processStatus + "</ProcessStatus>\r\n");
        xml.append("<IsChoice>" + isChoice + "</IsChoice>");
        xml.append("<CourseName>" + courseName + "</CourseName>");
        xml.append("<LineFired>" + lineFired + "</LineFired>");
        xml.append("<MovedFrom>" + movedFrom + "</MovedFrom>");
        xml.append(lineChangeXml);
        // The closing tag is followed by CRLF, so lines joined together each end with one.
        xml.append("</LineItem>\r\n");
        return xml.toString();


    }
}
