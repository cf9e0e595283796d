package VallaNor;

import QuasaRen.AdjustmentSession;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.UnitOfMeasure;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.net.ServerSocketFactory;

public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase
{
    private ServerCore core;

    private int port;

	/**
	 * Local date and time followed by a numeric zone offset such as -0500, with no colon. One
	 * instance serves every request object of this integrator.
	 */
	private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

    private class WebConnectorRequest
    {
        public WebConnectorRequest(String action)
        {
            this.action = action;
            this.id = UUID.randomUUID().toString();
        }
        public WebConnectorRequest(String action,boolean filterDateRange)
        {
            this.action = action;
            this.id = UUID.randomUUID().toString();
        }
        
		String getFromDate()
        {
            return dateTimeFormat.format(fromDate);
        }
        /**
         * Each call moves toDate a further 3600000 ms (one hour) and keeps the change, so two
         * calls shift the end by two hours. Like getFromDate, it needs the date set; see
         * filterDateRange().
         */
        String getToDate()
        {
            // moves the end date forward by one hour
            toDate.setTime(toDate.getTime() + 3600000);
            return dateTimeFormat.format(toDate);
        }

        /**
         * Integer percentage of items done. totalItemsCount must be above zero or the division
         * throws ArithmeticException. The result truncates: 200 total with 50 remaining gives 75,
         * and 3 total with 2 remaining gives 33.
         */
        void setCompletedPercent(int remainingCount)
        {
            this.completedPercent = ((this.totalItemsCount - remainingCount) * 100) / this.totalItemsCount;
        }

        /**
         * Values are joined as they are, with no XML escaping, and a null till prints as the text
         * null.
         */
        String toXML()
        {
            String result = "<WebConnectorRequest>\r\n";
            result += "    <Id>" + this.id + "</Id>\r\n";
            result += "    <Action>" + this.action + "</Action>\r\n";
            result += "    <Sequence>" + this.sequence + "</Sequence>\r\n";
            result += "    <Till>" + this.till + "</Till>\r\n";
            result += "    <IsResend>" + this.isResend + "</IsResend>\r\n";
            result += "</WebConnectorRequest>\r\n";
            return result;
        }

        private Timestamp fromDate;
        boolean isResend;
        private Timestamp toDate;
        int totalItemsCount;
        int completedPercent = 1;
        int sequence;
        int requestId = 1;
        String till;
        String action;
        String id;
        String iterator = "Start";
        String iteratorId = "";
        private String qbXML;
        boolean isAutoRun = false;
        boolean getDeleted = false;
        AdjustmentSession adjustmentSession;
        ResponseStatus responseStatus;
        LiveInvoiceInfo liveInvoiceInfo;
        Vector receivingSessions;

        /**
         * True only when both ends of the range are set. getFromDate and getToDate need this.
         */
        private boolean filterDateRange()
        {
            return this.fromDate != null && this.toDate != null;
        }

        /**
         * Sequence is left out when it is 0, and till when it is null or empty.
         */
        public String toString()
        {
            String result = "Action: " + this.action;
            if (this.sequence != 0)
            {
                result += ", sequence: " + sequence;
            }
            if (this.till != null  && !this.till.isEmpty())
            {
                result += ", till: " + till;
            }
            return result;
        }
    } //class WebConnectorRequest

    /**
     * The three gratuity and tip totals are only ever added to, by SalesSummary.add, so they keep
     * growing across every transaction passed in.
     */
    public class QBDesktopHandler
    {
        double autoGratuityTotal;
        double gratuityTotal;
        double cashTipsTotal;
        /**
         * Shadows the outer class's core. The ItemNode constructors and setUnitOfMesure read this
         * field, so it must be set before any ItemNode is built.
         */
        private ServerCore core;

        public class QbPaymentItem
        {
            String paymentItemName = "";
            String paymentMethodId = "";
            String paymentMethodName = "";

            public QbPaymentItem()
            {
            }

            public QbPaymentItem(String paymentItemName, String paymentMethodId, String paymentMethodName)
            {
                this.paymentItemName = paymentItemName;
                this.paymentMethodId = paymentMethodId;
                this.paymentMethodName = paymentMethodName;
            }

        }

        /**
         * New instances start marked as changed.
         */
        class ItemQb extends Item
        {
            String taxTypeStr = "";

            public ItemQb()
            {
                changed = true;
            }
        }

        /**
         * Collapses transactions into merged item, tender and tax nodes. items holds only
         * ItemNode, tender only TenderNode and taxes only TaxNode. The totals cast every entry and
         * throw ClassCastException on anything else.
         */
        public class SalesSummary
        {
            public ArrayList items = null;
            public ArrayList tender = null;
            public ArrayList taxes = null;
            public String taxCode = null;
            /**
             * Sums every tender whose status is not T, including A and G tenders.
             */
            public double cashSalesTenderTotal = 0;

            public SalesSummary()
            {
                items = new ArrayList();
                tender = new ArrayList();
                taxes = new ArrayList();
            }

            public void setTaxCode(String s)
            {
                taxCode = s;
            }

            public double getItemsTotal()
            {
                int nItems = items.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode oItem = (ItemNode) items.get(i);
                    total += oItem.total;
                }

                return total;
            }

            /**
             * The nontaxable and taxable totals split getItemsTotal by the taxable flag, so
             * together they add up to it.
             */
            public double getItemsNontaxableTotal()
            {
                int nItems = items.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode oItem = (ItemNode) items.get(i);
                    if (!oItem.taxable)
                    {
                        total += oItem.total;
                    }
                }

                return total;
            }

            public double getItemsTaxableTotal()
            {
                int nItems = items.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode oItem = (ItemNode) items.get(i);
                    if (oItem.taxable)
                    {
                        total += oItem.total;
                    }
                }

                return total;
            }

            public double getVat1Total()
            {
                int nItems = items.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode oItem = (ItemNode) items.get(i);
                    total += oItem.vat1;
                }

                return total;
            }

            public double getVat2Total()
            {
                int nItems = items.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode oItem = (ItemNode) items.get(i);
                    total += oItem.vat2;
                }

                return total;
            }

            public double getTenderTotal()
            {
                int nItems = tender.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    TenderNode oTender = (TenderNode) tender.get(i);
                    total += oTender.total;
                }

                return total;
            }

            public double getTaxTotal()
            {
                int nItems = taxes.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    TaxNode oTax = (TaxNode) taxes.get(i);
                    total += oTax.total;
                }

                return total;
            }

            public double getItemsQuantity()
            {
                int nItems = items.size();
                double total = 0.0;
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode oItem = (ItemNode) items.get(i);
                    total += oItem.quantity;
                }

                return total;
            }

            public int getItemCount()
            {
                return items.size();
            }

            public int getTenderCount()
            {
                return tender.size();
            }

            public int getTaxesCount()
            {
                return taxes.size();
            }

            public void removeZeroItems()
            {
                int itemCount = items.size();
                // Walks backward so a removal only shifts entries already visited.
                for (int i = itemCount - 1; i > -1; i--)
                {
                    ItemNode item = (ItemNode) items.get(i);
                    if (isZero(item.quantity) && isZero(item.total))
                    {
                        // ArrayList.remove(Object) calls equals(Object), which ItemNode does not
                        // override, so this removes this exact node and no look-alike.
                        items.remove(item);
                    }
                }
            }

            /**
             * A zero-quantity line with a nonzero total gets a quantity of 1, or -1 for a negative
             * total. A companion with the opposite quantity and a zero total is appended, so the
             * net quantity stays 0. Example: qty 0, total 5.00 becomes qty 1, total 5.00 plus qty
             * -1, total 0.00.
             */
            public void fixZeroQuantityItems()
            {
                int itemCount = items.size();
                // Counts down from the original size, so appended companions are not revisited.
                for (int i = itemCount - 1; i > -1; i--)
                {
                    ItemNode item = (ItemNode) items.get(i);
                    if (isZero(item.quantity) && item.total > 0.001)
                    {
                        // The companion goes through the String constructor, so unit-of-measure
                        // conversion can rewrite its code and scale its quantity.
                        ItemNode newItem = new ItemNode(item.date, item.code, item.description, -1.0, 0.0, item.salesAccount, item.taxable, item.serialNumber, item.vat1, item.vat2, item.itemType);
                        newItem.vatCode = item.vatCode;
                        item.quantity = 1.0;
                        items.set(i, item);
                        items.add(newItem);
                    }
                    if (isZero(item.quantity) && item.total < -0.001)
                    {
                        ItemNode newItem = new ItemNode(item.date, item.code, item.description, 1.0, 0.0, item.salesAccount, item.taxable, item.serialNumber, item.vat1, item.vat2, item.itemType);
                        newItem.vatCode = item.vatCode;
                        item.quantity = -1.0;
                        items.set(i, item);
                        items.add(newItem);
                    }
                }
            }

            public void removeZeroTaxes()
            {
                int itemCount = taxes.size();
                for (int i = itemCount - 1; i > -1; i--)
                {
                    TaxNode tax = (TaxNode) taxes.get(i);
                    if (isZero(tax.total))
                    {
                        // Removes this exact node by identity, as with items above.
                        taxes.remove(tax);
                    }
                }
            }

            public void addZeroTax()
            {
            }

            /**
             * Zero means strictly inside (-0.001, 0.001), so 0.001 itself is not zero.
             */
            public boolean isZero(double value)
            {
                return value < 0.001 && value > -0.001;
            }

            /**
             * True when both totals are negative. Otherwise true when the combined quantity and
             * combined total are not of opposite sign, and a zero product counts. Example: qty 2,
             * total 10 with qty -1, total -5 gives 1 * 5 = 5, so they merge. Qty 1, total 10 with
             * qty -3, total -5 gives -2 * 5 = -10, so they stay apart.
             */
            public boolean isSameSign (ItemNode item1, ItemNode item2 )
            {
                if (item1.total < -0.0001 && item2.total < -0.001) {
                    return true;
                } else {
                 double b = (item2.quantity + item1.quantity)*(item2.total + item1.total);  
                    return b >= 0.0;
                }
            }
            
            /**
             * Adds the node's values into the first matching node already held, or else appends
             * it. A match needs both equals and isSameSign, so lines that would flip a node's sign
             * stay separate.
             */
            public void addItemNode(ItemNode item)
            {
                int nItems = items.size();
                for (int i = 0; i < nItems; i++)
                {
                    ItemNode item2 = (ItemNode) items.get(i);
                    // The static type ItemNode selects the equals(ItemNode) overload, not
                    // Object.equals.
                    if (item2.equals(item) && isSameSign (item, item2) )
                    {
                        item2.add(item);
                        return;
                    }
                }

                items.add(item);
            }

            /**
             * Merges by code, description, GL account and calendar day. Status is not compared, so
             * tenders that differ only by status end up in one node.
             */
            public void addTenderNode(TenderNode tender)
            {
                int nTenders = this.tender.size();
                for (int i = 0; i < nTenders; i++)
                {
                    TenderNode tender2 = (TenderNode) this.tender.get(i);
                    if (tender2.equals(tender))
                    {
                        tender2.add(tender);
                        return;
                    }
                }

                this.tender.add(tender);
            }

            /**
             * Merges by code alone, ignoring case. Date and GL account are not compared, and the
             * first node's GL account is kept.
             */
            private void addTaxNode(TaxNode taxNode)
            {
                int nTaxes = taxes.size();
                for (int i = 0; i < nTaxes; i++)
                {
                    TaxNode oTax = (TaxNode) taxes.get(i);
                    if (oTax.equals(taxNode))
                    {
                        oTax.add(taxNode);
                        return;
                    }
                }

                taxes.add(taxNode);
            }

            public String fixNull(String value)
            {
                if (null != value)
                {
                    return value;
                }

                return "";
            }

            /**
             * Decodes the five predefined XML entities, then one decimal character reference.
             * &amp; goes last so that &amp;lt; becomes &lt; rather than <. Null gives an empty
             * string, so the result is never null.
             */
            public String translateSpecial(String input)
            {
                if (null != input)
                {
                    String output = input.replaceAll("&lt;", "<");
                    output = output.replaceAll("&gt;", ">");
                    output = output.replaceAll("&apos;", "'");
                    output = output.replaceAll("&quot;", "\"");
                    output = output.replaceAll("&amp;", "&");
                    // Only the first &# token is read, though every copy of that same token is
                    // replaced. A hex form like &#x41;, or any non-digit, throws
                    // NumberFormatException. Example: a&#65;b becomes aAb.
                    int tokenIdx = output.indexOf("&#");

                    if (tokenIdx > -1 && output.length() > 4 )
                    {
                        int tokenEndIdx = output.indexOf(';', tokenIdx);
                        if (tokenEndIdx > -1 && tokenEndIdx < output.length())
                        {
                            String sChar = output.substring(tokenIdx + 2, tokenEndIdx);                            
                            Character ch = (char) new Integer(sChar).intValue();
                            output = output.replaceAll("&#" + sChar + ";", ch + "");
                        }
                    }

                    return output;
                }

                return "";
            }

            public void add(Transaction t)
            {
                add(t, (String) null);
            }

            public void add(Transaction t, Hashtable items)
            {
                GregorianCalendar date = new GregorianCalendar();
                date.setTime(t.dateInvoiced);
                add(t, null, date, items);
            }

            public void add(Transaction t, String regSuffix)
            {
                GregorianCalendar date = new GregorianCalendar();
                date.setTime(t.dateInvoiced);
                add(t, regSuffix, date);
            }

            public void add(Transaction t, String regSuffix, GregorianCalendar date)
            {
                add(t, regSuffix, date, null);
            }

            /**
             * Adds one transaction's lines, tenders and taxes, each stamped with date for the
             * same-day merge rules. When items is given, it gets one Item per line code, and a
             * later line overwrites an earlier one with the same code.
             */
            public void add(Transaction t, String regSuffix, GregorianCalendar date, Hashtable items)
            {
                List lineItems = t.lineItems;
                int nItems = lineItems.size();
                for (int i = 0; i < nItems; i++)
                {
                    LineItem lineItem = (LineItem) lineItems.get(i);
                    // GRATUITY lines never become item nodes. Their total only feeds
                    // autoGratuityTotal.
                    if (lineItem.itemId.equals("GRATUITY"))
                    {
                        autoGratuityTotal += lineItem.total;
                        continue;
                    }

                    // Takes the tax code from the first line whose code, once decoded and trimmed,
                    // is not empty.
                    if (this.taxCode == null || this.taxCode.length() == 0)
                    {
                        this.taxCode = translateSpecial(lineItem.taxCode).trim();
                    }

                    String serialNumber = translateSpecial(lineItem.serialNumber);
                    if (serialNumber == null)
                    {
                        serialNumber = "";
                    }
                    boolean isGroup = lineItem.isGroup;
                    String salesAccount = lineItem.glSalesAccount;
                    // The suffix gives each register its own sales account and, through
                    // ItemNode.equals, its own item nodes.
                    if (regSuffix != null)
                    {
                        salesAccount += regSuffix;
                    }
                    ItemNode item;
                    // Group lines use the boolean constructor, so there is no item lookup and
                    // itemType is empty.
                    if (isGroup)
                    {
                        item = new ItemNode(date, translateSpecial(lineItem.itemId), translateSpecial(lineItem.itemDescription), lineItem.quantity, lineItem.total, translateSpecial(salesAccount), lineItem.taxable, serialNumber, lineItem.vatTax1, lineItem.vatTax2, isGroup);
                        item.vatCode = translateSpecial(lineItem.taxCode);
                    }
                    else
                    {
                        item = new ItemNode(date, translateSpecial(lineItem.itemId), translateSpecial(lineItem.itemDescription), lineItem.quantity, lineItem.total, translateSpecial(salesAccount), lineItem.taxable, serialNumber, lineItem.vatTax1, lineItem.vatTax2, translateSpecial(lineItem.itemType));
                        item.vatCode = translateSpecial(lineItem.taxCode);
                    }

                    double amount = item.total;                    
                    addItemNode(item);
                    if (items != null)
                    {
                        Item it = new Item();
                        // item.code may be the stocking item's code after unit-of-measure
                        // conversion, while price comes from the original line.
                        it.code = item.code;
                        it.description = item.description;
                        it.accountingCode = item.salesAccount;
                        it.price = lineItem.price;
                        it.vatCode = item.vatCode;
                        it.isStock = item.isStock;
                        it.type = lineItem.itemType;
                        it.choiceGroup = lineItem.choiceGroup;
                        items.put(it.code, it);
                    }
                    if (this.taxCode == null)
                    {
                        setTaxCode(lineItem.taxCode);
                    }
                }

                List tendering = t.tendering;
                int nTenders = tendering.size();
                for (int i = 0; i < nTenders; i++)
                {
                    Tender tender = (Tender) tendering.get(i);
                    // A tenders count with flipped sign in autoGratuityTotal, and G tenders count
                    // as they are in gratuityTotal. Both still become normal tender nodes below.
                    if (tender.status.equals("A"))
                    {
                        autoGratuityTotal += tender.amount*-1.0;
                    } else if (tender.status.equals("G")) {
                        gratuityTotal += tender.amount;
                    }
                    // Cash tips with status T are recorded with flipped sign. No T tender becomes
                    // a tender node or counts toward cashSalesTenderTotal.
                    if (tender.status.equals("T") && tender.code.equals("CS"))
                    {
                        cashTipsTotal += tender.amount*-1.0;
                    }
                    if (!tender.status.equals("T"))
                    {
                        TenderNode tenderNode = new TenderNode(date, tender.code, tender.amount, tender.glAccountNumber, translateSpecial(tender.description), tender.status);
                        double amount = tender.amount;
                        addTenderNode(tenderNode);
                        cashSalesTenderTotal += tender.amount;
                    }
                }

                List taxes = t.taxes;
                int nTaxes = taxes.size();
                for (int i = 0; i < nTaxes; i++)
                {
                    Taxes tax = (Taxes) taxes.get(i);
                    TaxNode taxNode;
                    // A null GL account is stored as an empty string.
                    taxNode = new TaxNode(date, translateSpecial(tax.authority), tax.amount, fixNull(tax.glAccountNumber));
                    addTaxNode(taxNode);
                    double amount = taxNode.total;
                }
            }

        }

        class PriceLevel
        {
            boolean isItemBased;
            double amount;
            ArrayList items;

            /**
             * The item list is kept only for item-based levels, otherwise a new empty list, so
             * items is never null. percent is stored in amount.
             */
            public PriceLevel(boolean baseOnItems, ArrayList itemList, double percent)
            {
                this.isItemBased = baseOnItems;
                this.amount = percent;
                if (baseOnItems)
                {
                    this.items = itemList;
                }
                else
                {
                    this.items = new ArrayList();
                }

            }

        }

        class ItemPriceLevel
        {
            String item;
            double amount;
            boolean isPercent;

            public ItemPriceLevel(String item, double amount, boolean isPercent)
            {
                this.item = item;
                this.amount = amount;
                this.isPercent = isPercent;
            }

            /**
             * Equal by item, ignoring case. List.contains and indexOf use this.
             */
            public boolean equals(Object o)
            {
                if (o.getClass() != this.getClass())
                {
                    return false;
                }

                return ((ItemPriceLevel) o).item.compareToIgnoreCase(this.item) == 0;
            }

        }

        class VatNode
        {
            String code;
            String gstItem;
            String pstItem;
            double amount1;
            double amount2;

            public VatNode(String code, String gstItem, String pstItem, double amount1, double amount2)
            {
                this.code = code;
                this.gstItem = gstItem;
                this.pstItem = pstItem;
                this.amount1 = amount1;
                this.amount2 = amount2;
            }

            public boolean equals(Object o)
            {
                if (o.getClass() != this.getClass())
                {
                    return false;
                }

                return ((VatNode) o).code.compareToIgnoreCase(this.code) == 0;
            }

        }

        public class ItemNode
        {
            /**
             * Looks the code up for name and stock flag, and falls back to the code as name.
             * setUnitOfMesure runs last, so its conversion wins over the values passed in.
             */
            public ItemNode(GregorianCalendar date, String code, String description, double quantity, double total, String salesAccount, boolean taxable, String serialNumber, double vat1, double vat2, String itemType)
            {
                this.code = code;
                this.name = code;
                Item item = core.getItemByCode(code);
                if (item != null)
                {
                    this.name = item.name;
                    this.isStock = item.isStock;
                }

                this.description = description;
                this.quantity = quantity;
                this.total = total;
                this.vat1 = vat1;
                this.vat2 = vat2;
                this.salesAccount = salesAccount;
                this.date = date;
                this.taxable = taxable;
                this.itemType = itemType;

                if (serialNumber != null)
                {
                    this.serialNumber = serialNumber;
                }
                else
                {
                    this.serialNumber = "";
                }

                this.isGroup = false;
                this.vatCode = "";
                setUnitOfMesure();

            }

            /**
             * No item lookup here, so name stays null and isStock false unless unit-of-measure
             * conversion applies.
             */
            public ItemNode(GregorianCalendar date, String code, String description, double quantity, double total, String salesAccount, boolean taxable, String serialNumber, double vat1, double vat2, boolean group)
            {
                this.code = code;
                this.description = description;
                this.quantity = quantity;
                this.total = total;
                this.salesAccount = salesAccount;
                this.date = date;
                this.taxable = taxable;
                if (serialNumber != null)
                {
                    this.serialNumber = serialNumber;
                }
                else
                {
                    this.serialNumber = "";
                }

                this.isGroup = group;
                this.itemType = "";
                this.vatCode = "";
                setUnitOfMesure();

            }

            /**
             * Same code, sales account, serial number and VAT code (all ignoring case), same
             * taxable and group flags, and same calendar day. Description, itemType and time of
             * day are not compared. The String fields must be non-null.
             */
            public boolean equals(ItemNode o)
            {
                return o.code.compareToIgnoreCase(this.code) == 0 && o.salesAccount.compareToIgnoreCase(this.salesAccount) == 0 && o.date.get(Calendar.YEAR) == this.date.get(Calendar.YEAR) && o.date.get(Calendar.DAY_OF_YEAR) == this.date.get(Calendar.DAY_OF_YEAR) && o.taxable == this.taxable && o.serialNumber.compareToIgnoreCase(this.serialNumber) == 0 && o.isGroup == this.isGroup && o.vatCode.compareToIgnoreCase(this.vatCode) == 0;
            }

            public void add(ItemNode o)
            {
                this.quantity += o.quantity;
                this.total += o.total;
                this.vat1 += o.vat1;
                this.vat2 += o.vat2;

            }

            /**
             * Applies only when a unit of measure exists with a non-empty code and a quantity
             * above 0.0001, and its stocking item is found. It then takes the stocking item's
             * code, name, stock flag, sales account (dropping any register suffix) and type.
             * Quantity is scaled: 2 of a unit with quantity 12 becomes 24. The total is unchanged.
             */
            private void setUnitOfMesure()
            {
                UnitOfMeasure uom = core.getUnitOfMeasure(this.code);
                if (uom != null && !uom.code.isEmpty() && uom.quantity > 0.0001)
                {
                    Item item = core.getItemByCode(uom.stockingItem);
                    if (item != null)
                    {
                        this.code = item.code;
                        if (item.name != null && !item.name.isEmpty())
                        {
                            this.name = item.name;
                        }
                        else
                        {
                            this.name = item.code;
                        }

                        this.quantity = roundDoubleToFourPlaces(this.quantity * uom.quantity);
                        this.isStock = item.isStock;
                        this.salesAccount = item.salesAccount;
                        this.itemType = item.type;
                    }

                }

            }

            public String code;
            public String name;
            public boolean isStock;
            public String description;
            public double quantity;
            public double total;
            public double vat1;
            public double vat2;
            public String salesAccount;
            public GregorianCalendar date;
            public boolean taxable;
            public String itemType;
            public String serialNumber;
            public boolean isGroup;
            public String vatCode;
        }

        class NewCustomer
        {
            String code;

            public NewCustomer(String code)
            {
                this.code = code;
            }

            public boolean equals(Object o)
            {
                if (o.getClass() != this.getClass())
                {
                    return false;
                }

                return ((NewCustomer) o).code.compareToIgnoreCase(this.code) == 0;
            }

        }

        public class TaxNode
        {
            public TaxNode(GregorianCalendar date, String code, double total, String glAccount)
            {
                this.code = code;
                this.total = total;
                this.glAccount = glAccount;
                this.date = date;
            }

            public boolean equals(TaxNode o)
            {
                // Taxes match by code only, ignoring case.
                return o.code.compareToIgnoreCase(this.code) == 0;
            }

            public void add(TaxNode o)
            {
                this.total += o.total;
            }

            public String code;
            public double total;
            public String glAccount;
            public GregorianCalendar date;
        }

        public class TenderNode
        {
            public TenderNode(GregorianCalendar date, String code, double total, String glAccount, String description, String tenderStatus)
            {
                this.code = code;
                this.total = total;
                this.glAccount = glAccount;
                this.date = date;
                this.description = description;
            }

            public boolean equals(TenderNode o)
            {
                // False when any code, GL account or date is null on either side.
                if (o != null && o.code != null && this.code != null && o.glAccount != null && this.glAccount != null && o.date != null && this.date != null && o.code.compareToIgnoreCase(this.code) == 0 && o.description.compareToIgnoreCase(this.description) == 0 && o.glAccount.compareToIgnoreCase(this.glAccount) == 0 && o.date.get(Calendar.YEAR) == this.date.get(Calendar.YEAR) && o.date.get(Calendar.DAY_OF_YEAR) == this.date.get(Calendar.DAY_OF_YEAR))
                {
                    return true;
                }

                return false;
            }

            public void add(TenderNode o)
            {
                this.total += o.total;
            }

            public String code;
            public double total;
            public String glAccount;
            public GregorianCalendar date;
            public String description;
        }

        /**
         * Sorts non-taxable entries before taxable ones and leaves the rest tied, so a stable sort
         * keeps the original order within each group. Both entries must be exactly ItemNode or
         * both LineItem. A mixed pair throws ClassCastException.
         */
        class LineItemSortOrder implements Comparator
        {
            public int compare(Object o1, Object o2)
            {
                boolean item1Tax = false;
                boolean item2Tax = false;
                if (o1.getClass() == ItemNode.class  && o2.getClass() == ItemNode.class)
                {
                    item1Tax = ((ItemNode) o1).taxable;
                    item2Tax = ((ItemNode) o2).taxable;
                } else {
                    item1Tax = ((LineItem) o1).taxable;
                    item2Tax = ((LineItem) o2).taxable;
                }

                if (item1Tax && !item2Tax)
                {
                    return 1;
                }

                if (!item1Tax && item2Tax)
                {
                    return -1;
                }

                return 0;
            }

        }

    }

    class WebConnectorThread extends Thread
    {
        public WebConnectorThread()
        {}

        public void run()
        {
            // Installs the JVM-wide default handler. Any thread without its own handler, each
            // RequestHandler included, is logged here, but the throwable itself is not logged.
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler()
            {
                public void uncaughtException(Thread t, Throwable e)
                {
                    output("WebConnectorThread", "Error", "", "uncaught exception");
                }

            });
            try
            {
                ServerSocketFactory factory = ServerSocketFactory.getDefault();
                // Port 0 lets the system pick a free port. A bind failure, such as a port already
                // in use, ends this thread through the catch below.
                ServerSocket listener = factory.createServerSocket(port);
                while (true)
                {
                    // Blocks until a connection arrives and hands it to its own thread, so a slow
                    // client does not hold up the loop.
                    Socket socket = listener.accept();
                    Thread th = new RequestHandler(socket);
                    th.start();
                }
            }
            catch (Exception ex)
            {
                output("WebConnectorThread", "", "Error", "More detailals can found in vallaNorLog.xml.", ex);
                return;
            }

        }

        protected class RequestHandler extends Thread
        {
            Socket socket = null;
            private String soapAction;
            String pathSeparator;
            boolean allowCompressed;

            public RequestHandler()
            {
                pathSeparator = System.getProperty("file.separator");
            }

            RequestHandler(Socket socket)
            {
                pathSeparator = System.getProperty("file.separator");
                this.socket = socket;
            }

        }

    }

  
}
