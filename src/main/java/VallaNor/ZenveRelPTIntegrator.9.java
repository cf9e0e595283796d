package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.POSDataContainer;
import QuasaLix.Reset;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.UnitOfMeasure;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

public class ZenveRelPTIntegrator implements ServerObject, VallaNorBase
{
    private ServerCore core;
    private String     companyPath = "";
    /**
     * The value is always true. Presence of the key alone marks the action as running, and it is
     * removed when the run ends.
     */
    private Hashtable  requestsInProgress           = new Hashtable();    // actions currently in progress
    private Hashtable  lastUpdatedTimestampsByAction = new Hashtable();   // action & last updated timestamp


    /**
     * Builds sales summaries from transactions. Nodes without their own account use
     * defaultItemSalesAccount.
     */
    public class PtHandler
    {
        public String defaultItemSalesAccount;

        /**
         * Per-day, per-account summary of cash sales. Nodes that compare equal are merged, so
         * repeated items, tenders and taxes add into one node each.
         */
        class SalesSummary
        {
            public  ArrayList items = null;
            public  ArrayList tender = null,
                              taxes = null;

            public  String  taxCode = null;
            public  double  cashSalesTenderTotal = 0.0;

            SalesSummary()
            {
                items = new ArrayList();
                tender = new ArrayList();
                taxes = new ArrayList();
            }

            public void setTaxCode(String code)
            {
                taxCode = code;
            }

            public double getItemsTotal()
            {
                int         i,
                            count = items.size();
                ItemNode    node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (ItemNode) items.get(i);

                    total += node.total;
                }

                return total;
            }

            /**
             * The nontaxable and taxable totals split the items by the taxable flag, so together
             * they equal getItemsTotal.
             */
            public double getItemsNontaxableTotal()
            {
                int         i,
                            count = items.size();
                ItemNode    node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (ItemNode) items.get(i);
                    if (!node.taxable)
                    {
                        total += node.total;
                    }
                }

                return total;
            }

            public double getItemsTaxableTotal()
            {
                int         i,
                            count = items.size();
                ItemNode    node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (ItemNode) items.get(i);

                    if (node.taxable)
                    {
                        total += node.total;
                    }
                }

                return total;
            }

            public double getVat1Total()
            {
                int         i,
                            count = items.size();
                ItemNode    node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (ItemNode) items.get(i);
                    total += node.vat1;
                }

                return total;
            }

            public double getVat2Total()
            {
                int         i,
                            count = items.size();
                ItemNode    node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (ItemNode) items.get(i);
                    total += node.vat2;
                }

                return total;
            }

            public double getTenderTotal()
            {
                int         i,
                            count = tender.size();
                TenderNode  node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (TenderNode) tender.get(i);
                    total += node.total;
                }

                return total;
            }

            public double getTaxTotal()
            {
                int         i,
                            count = taxes.size();
                TaxNode     node;
                double      total = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (TaxNode) taxes.get(i);
                    total += node.total;
                }

                return total;
            }

            public double getItemsQuantity()
            {
                int         i,
                            count = items.size();
                ItemNode    node;
                double      quantity = 0.0;

                for (i = 0; i < count; i++)
                {
                    node = (ItemNode) items.get(i);
                    quantity += node.quantity;
                }

                return quantity;
            }

            /**
             * Counts the transaction's lines that add a node, plus the nodes already held. A null
             * serial number is matched as "".
             */
            public int getIncludedItemCount(Transaction transaction)
            {   // return number of items to be included in item count for this transaction
                GregorianCalendar   date;
                int                 i,
                                    result = 0,
                                    count;
                LineItem            lineItem;
                Item                item;
                ItemNode            node;
                Timestamp           dateInvoiced;
                String              typMark = "";
                ArrayList           lineItems;

                date = new GregorianCalendar();
                dateInvoiced = transaction.dateInvoiced;
                date.setTime(dateInvoiced);
                lineItems = transaction.lineItems;
                count = lineItems.size();

                for (i = 0; i < count; i++)
                {
                    lineItem = (LineItem) lineItems.get(i);
                    item = core.getItemByCode(lineItem.itemId);
                    typMark = translateSpecial(lineItem.serialNumber);
                    if (typMark == null) typMark = ""; 

                    node = new ItemNode(date,
                            translateSpecial(lineItem.itemId),
                            translateSpecial(item.description),
                            lineItem.quantity,
                            lineItem.total,
                            fixNull(lineItem.glSalesAccount),
                            lineItem.taxable,
                            typMark,
                            0.0,
                            0.0,
                            translateSpecial(lineItem.itemType));
                    if (items.indexOf(node) < 0)
                    {
                        result++;
                    }
                }

                result += getItemCount();
                return result;
            }

            /**
             * Counts distinct sales accounts across the transaction's lines and the nodes already
             * summarized. An empty or non-numeric account counts as 0, and accounts that parse to
             * the same integer are counted once. For example, "4000", "04000" and "" on the lines
             * plus "4010" in the summary give 3.
             */
            public int getIncludedAccountCount(Transaction transaction)
            {   // return number of distinct sales accounts in this transaction and the summarized items
                Timestamp           dateInvoiced;
                int                 i,
                                    count;
                LineItem            lineItem;
                ItemNode        itemNode;
                Hashtable           accounts = new Hashtable();
                Integer             itemSalesAccount;
                ArrayList           lineItems;

                dateInvoiced = transaction.dateInvoiced;

                lineItems = transaction.lineItems;
                count = lineItems.size();

                for (i = 0; i < count; i++)
                {
                    lineItem = (LineItem) lineItems.get(i);
                    try
                    {
                        itemSalesAccount = new Integer(fixNull(lineItem.glSalesAccount));
                    }
                    catch (NumberFormatException e)
                    {
                        itemSalesAccount = new Integer(0);
                    }
                    accounts.put(itemSalesAccount, itemSalesAccount);
                }

                count = items.size();
                for (i = 0; i < count; i++)
                {
                    itemNode = (ItemNode) items.get(i);
                    try
                    {
                        itemSalesAccount = new Integer(fixNull(itemNode.salesAccount));
                    }
                    catch (NumberFormatException e)
                    {
                        itemSalesAccount = new Integer(0);
                    }
                    accounts.put(itemSalesAccount, itemSalesAccount);
                }

                return accounts.size();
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

            /**
             * Drops nodes whose quantity and total are both within ±0.001. The loop runs backwards
             * so removals do not shift unvisited indexes.
             */
            public void removeZeroItems()
            {
                ItemNode    node;
                for (int i = items.size()-1; i > -1 ; i--)
                {
                    node = (ItemNode) items.get(i);
                    if ((isZero(node.quantity)) && (isZero(node.total)))
                    {
                        items.remove(node);
                    }
                }
            }

            /**
             * Handles a node whose quantity nets to zero but whose total does not. Its quantity
             * becomes ±1 and a new ±1 node with a 0.0 total is appended to offset it. Net quantity
             * stays zero and the money stays on the first node. For example, qty 0/total 5 becomes
             * qty 1/total 5 plus qty -1/total 0.
             */
            public void fixZeroQuantityItems()
            {   // adds +1 and -1 item to create positive item quantities

                ItemNode    node,
                            node2;
                // The loop walks backwards from the old last index, so appended offset nodes are
                // never revisited. Once the first branch sets quantity to 1.0, the second test
                // fails, so a node is never split twice.
                for (int i = items.size()-1; i > -1 ; i--)
                {
                    node = (ItemNode) items.get(i);
                    // Totals within ±0.001 are treated as zero and left alone here;
                    // removeZeroItems drops them when the quantity is also zero.
                    if ((isZero(node.quantity)) && (node.total > 0.001))
                    {
                        node2 = new ItemNode(node.date, node.name, node.description, -1.0, 0.0, node.salesAccount, node.taxable, node.serialNumber, node.vat1, node.vat2, node.itemType);
                        node2.vatCode = node.vatCode;
                        node.quantity = 1.0;
                        items.set(i, node);
                        items.add(node2);
                    }
                    if ((isZero(node.quantity)) && (node.total < -0.001))
                    {
                        node2 = new ItemNode(node.date, node.name, node.description, 1.0, 0.0, node.salesAccount, node.taxable, node.serialNumber, node.vat1, node.vat2, node.itemType);
                        node2.vatCode = node.vatCode;
                        node.quantity = -1.0;
                        items.set(i, node);
                        items.add(node2);
                    }
                }
            }

            /**
             * Drops taxes whose total is within ±0.001, walking backwards for the same reason.
             */
            public void removeZeroTaxes()
            {
                TaxNode    node;
                for (int i = taxes.size()-1; i > -1 ; i--)
                {
                    node = (TaxNode) taxes.get(i);
                    if ((isZero(node.total)))
                {
                        taxes.remove(node);
                    }
                }
            }
            
            /**
             * Decides whether two equal nodes may be merged. Two negative totals always merge.
             * Otherwise they merge only if the combined quantity and combined total do not point
             * in opposite directions. For example, qty 2/total 10 plus qty -1/total -5 gives 1 × 5
             * ≥ 0, so they merge. Qty 1/total 10 plus qty -3/total -5 gives -2 × 5 < 0, so they
             * stay separate.
             */
            public boolean isSameSign(ItemNode item1, ItemNode item2)
            {
                boolean  result = false;

                if (item1.total < -0.0001 && item2.total < -0.001)
                {
                    result = true;
                }
                else if ((item2.quantity + item1.quantity) * (item2.total + item1.total) >= 0.0)
                {
                    result = true;
                }

                return result;
            }
            
            /**
             * Folds the node into the first equal node with a compatible sign, and appends it
             * otherwise. Merged nodes keep the first node's description, itemType and isStock.
             */
            public void addItemNode(ItemNode itemNode)
            {
                ItemNode    item;
                int         i,
                            count = items.size();
                boolean     merged = false;

                for (i = 0; i < count; i++)
                {
                    item = (ItemNode) items.get(i);
                    if (item.equals(itemNode) && isSameSign(itemNode, item))
                    {
                        item.add(itemNode);
                        merged = true;
                        break;
                    }
                }

                if (!merged)
                {
                    items.add(itemNode);
                }
            }

            public void addTenderNode(TenderNode tenderNode)
            {
                TenderNode  node;
                int         i,
                            count = tender.size();
                boolean     merged = false;

                for (i = 0; i < count; i++)
                {
                    node = (TenderNode) tender.get(i);
                    if (node.equals(tenderNode))
                    {
                        node.add(tenderNode);
                        merged = true;
                        break;
                    }
                }

                if (!merged)
                {
                    tender.add(tenderNode);
                }
            }

            private void addTaxNode(TaxNode taxNode)
            {
                TaxNode    tax;
                int         i,
                            count = taxes.size();
                boolean     merged = false;

                for (i = 0; i < count; i++)
                {
                    tax = (TaxNode) taxes.get(i);
                    if (tax.equals(taxNode))
                    {
                        tax.add(taxNode);
                        merged = true;
                        break;
                    }
                }

                if (!merged)
                {
                    taxes.add(taxNode);
                }
            }

            public String fixNull(String in)
            {
                if (in == null)
                {
                    return "";
                }

                return in;
            }

            /**
             * Decodes the five named XML entities, then at most one distinct numeric entity. Null
             * becomes "".
             */
            public String translateSpecial(String in)
            {   
				String  entity,
                        result;
				int     startIdx,
                        endIdx;

				if (in == null)
                {
                    return "";
                }
                result = in.replaceAll("&lt;", "<");
				result = result.replaceAll("&gt;", ">");
				result = result.replaceAll("&apos;", "'");
				result = result.replaceAll("&quot;", "\"");
				// &amp; must be decoded last. Otherwise text such as "&amp;lt;" would decode twice
				// into "<" instead of "&lt;".
				result = result.replaceAll("&amp;", "&");
			
				// Only the first "&#" is examined, although replaceAll then replaces every
				// occurrence of that same entity. The text between "&#" and the semicolon must be
				// a decimal number, or new Integer throws NumberFormatException.
				startIdx = result.indexOf("&#");
				if ((startIdx > -1) && (result.length() > 4))
				{
						endIdx = result.indexOf(59, startIdx);
						if ((endIdx > -1) && (endIdx < result.length()))
						{
								entity = result.substring(startIdx+2, endIdx);
								result = result.replaceAll("&#"+entity+";", "" + ((char) new Integer(entity).intValue()));
						}
				}

				return result;
			}

            public void add(Transaction transaction)
            {
                add(transaction, (String)null);
            }

            public void add(Transaction transaction, Hashtable itemDefinitions)
            {
                add(transaction, null, transaction.dateInvoiced, itemDefinitions);
            }

            public void add(Transaction transaction, String suffix)
            {
                add(transaction, suffix, transaction.dateInvoiced);
            }

            public void add(Transaction transaction, String suffix, Date date)
            {
                add(transaction, suffix, date, null);
            }

            /**
             * Only transactions that isCashSale accepts are summarized; all others are ignored.
             * Lines, tenders and taxes are all stamped with the given date, so merging groups them
             * by that day.
             */
            public void add(Transaction transaction, String suffix, Date date, Hashtable itemDefinitions)
            {
                ItemNode    itemNode;
                Tender      tender;
                TenderNode  tenderNode;
                Taxes       taxes;
                TaxNode     taxNode;
                int         i,
                            count = 0;
                ArrayList   tendering;
                ArrayList   taxes1;
                ArrayList   lineItems;
                LineItem    lineItem;
                Item        item;
                Item        itemDefForList;
                String      itemDescription = "";
                GregorianCalendar    fDate;
                String              typMark = "";

                fDate = new GregorianCalendar();
                fDate.setTime(date);
                tendering = transaction.tendering;
                if (isCashSale(tendering))  // no charge sale...
                {
                    lineItems = transaction.lineItems;
                    count = lineItems.size();
                    for (i = 0; i < count; i++)
                    {
                        lineItem = (LineItem) lineItems.get(i);
                        // The first line with a non-empty tax code sets the summary's code,
                        // trimmed, and later lines do not change it.
                        if (taxCode == null || taxCode.length() == 0)
                        {   // get tax code from 1st line item
                            setTaxCode(translateSpecial(lineItem.taxCode).trim());
                        }

                        item = core.getItemByCode(lineItem.itemId);
                        if (item != null)
                        {
                            itemDescription = item.description;
                        }
                        else
                        {
                            itemDescription = "";
                        }

                    typMark = translateSpecial(lineItem.serialNumber);
                    if (typMark == null) typMark = ""; 
                        
                        boolean isGroupLocal = lineItem.isGroup;
                        String itemSalesAccountLocal = lineItem.glSalesAccount;
                        // The suffix is appended to the raw account before decoding, which keeps
                        // suffixed accounts in separate nodes.
                        if (suffix != null) 
                            itemSalesAccountLocal = itemSalesAccountLocal + suffix;
                        
                        if (isGroupLocal) {
                            itemNode = new ItemNode(fDate, 
                                translateSpecial(lineItem.itemId),
                                translateSpecial(itemDescription),
                                lineItem.quantity,
                                lineItem.total,
                                translateSpecial(itemSalesAccountLocal),
                                lineItem.taxable,
                                typMark,
                                lineItem.vatTax1,
                                lineItem.vatTax2,
                                isGroupLocal);
                            itemNode.vatCode = translateSpecial(lineItem.taxCode);
                        } else {
                        // pass the item type to the item node
                            itemNode = new ItemNode(fDate, 
                                translateSpecial(lineItem.itemId),
                                translateSpecial(itemDescription),
                                lineItem.quantity,
                                lineItem.total,
                                translateSpecial(itemSalesAccountLocal),
                                lineItem.taxable,
                                typMark,
                                lineItem.vatTax1,
                                lineItem.vatTax2,
                                    translateSpecial(lineItem.itemType));
                            // vatCode is set before addItemNode because equals compares it; lines
                            // with different VAT codes stay in separate nodes.
                            itemNode.vatCode = translateSpecial(lineItem.taxCode);
                        }
                        double getItemTotal = itemNode.total;
                        // Assigned after construction, so the line's flag replaces any value taken
                        // from the unit of measure item.
                        itemNode.isStock = lineItem.isStock;
                        addItemNode(itemNode);
                        
                        // Keyed by the node's name, so a later line with the same name replaces
                        // the earlier definition. Price comes from the last line added.
                        if (itemDefinitions != null)
                        {   // add item definition(s) to list so they can be uploaded also
                            itemDefForList = new Item();
                            itemDefForList.code = itemNode.name;
                            itemDefForList.description = itemNode.description;
                            itemDefForList.accountingCode = itemNode.salesAccount;
                            itemDefForList.price = lineItem.price;
                            itemDefForList.vatCode = itemNode.vatCode;
                            itemDefForList.isStock = itemNode.isStock;
                            itemDefForList.type = lineItem.itemType;
                            itemDefForList.choiceGroup = lineItem.choiceGroup;
                            itemDefinitions.put(itemDefForList.code, itemDefForList);
                        }

                        if (taxCode == null)
                        {   // get tax code from line items
                            setTaxCode(lineItem.taxCode);
                        }
                    }
                    

                    count = tendering.size();
                    for (i = 0; i < count; i++)
                    {
                        tender = (Tender) tendering.get(i);
                        tenderNode = new TenderNode(fDate,
                            tender.code,
                            tender.amount,
                            tender.glAccountNumber,
                            translateSpecial(tender.description));

                        double getTotal = tenderNode.total;
                        addTenderNode(tenderNode);
                        
                        // Accumulates every tender amount of the cash sales added, alongside the
                        // merged tender nodes.
                        cashSalesTenderTotal += tenderNode.total;
                    }

                    taxes1 = transaction.taxes;
                    count = taxes1.size();

                    for (i = 0; i < count; i++)
                    {

                        taxes = (Taxes) taxes1.get(i);

                        taxNode = new TaxNode(fDate,
                            translateSpecial(taxes.authority),
                            taxes.amount,
                            fixNull(taxes.glAccountNumber));
                        addTaxNode(taxNode);
                        double getTotal = taxNode.total;
                    }
                }
            }

            public void addZeroTax()
            {
            }
            
            /**
             * Zero means strictly inside ±0.001, so 0.001 itself is not zero.
             */
            public boolean isZero(double value)
            {
                if ((value < 0.001) && (value > -0.001))
                            {
                    return true;
                }
                return false;
            }


        }

        // -----------------LINE ITEM----------------------------------

        public class ItemNode
        {
            public String   name;
            public String   code;
            public String   description;
            public double   quantity;       
            public double   total;
            public double   vat1;
            public double   vat2;
            public String   salesAccount;
            public GregorianCalendar    date;
            public boolean  taxable;
            public String   itemType;
            public String   serialNumber;
            public boolean  isGroup;
            public String   vatCode;        
            public boolean  isStock;        

            /**
             * The item must exist in core, because name is read from getItemByCode(code) without a
             * null check. An empty or null salesAccount falls back to defaultItemSalesAccount.
             * vatCode starts empty, and callers assign it after construction.
             */
            public ItemNode(GregorianCalendar date,
                            String code,
                            String description,
                            double quantity,
                            double total,
                            String salesAccount,
                            boolean taxable,
                            String serialNumber,
                            double vat1,
                            double vat2,
                            String itemType)
            {
                this.name = ZenveRelPTIntegrator.this.core.getItemByCode(code).name;
                this.code = code;
                this.description = description;
                this.quantity = quantity;
                this.total = total;
                this.vat1 = vat1;
                this.vat2 = vat2;
                if (salesAccount == null || salesAccount.isEmpty())
                    this.salesAccount = defaultItemSalesAccount;
                else 
                    this.salesAccount = salesAccount;
                this.date = date;
                this.taxable = taxable;
                this.itemType = itemType;               
                if(serialNumber != null)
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
             * Group variant. itemType is set to "" and isGroup comes from the caller; the other
             * constructor always sets isGroup false.
             */
            public ItemNode(GregorianCalendar date,
                            String code,
                            String description,
                            double quantity,
                            double total,
                            String salesAccount,
                            boolean taxable,
                            String serialNumber,
                            double vat1,
                            double vat2,
                            boolean isGroup)
            {
                this.name = ZenveRelPTIntegrator.this.core.getItemByCode(code).name;
                this.description = description;
                this.quantity = quantity;
                this.total = total;
                if (salesAccount == null || salesAccount.isEmpty())
                    this.salesAccount = defaultItemSalesAccount;
                else 
                    this.salesAccount = salesAccount;
                this.date = date;
                this.taxable = taxable;
                
                if(serialNumber != null)
                {
                    this.serialNumber = serialNumber;
                }
                else
                {
                    this.serialNumber = "";
                }
                this.isGroup = isGroup;
                this.itemType = "";
                this.vatCode = "";
                setUnitOfMesure();         
            }

            /**
             * Decides which nodes merge. Name, account, serial number and VAT code are compared
             * case-insensitively, and the date is compared by calendar day only. Quantity and
             * total are not compared. This overloads rather than overrides Object.equals, so it
             * applies only where it is called directly.
             */
            public boolean equals(ItemNode item)
            {
                return ((item.name.compareToIgnoreCase(name) == 0) &&
                       (item.salesAccount.compareToIgnoreCase(salesAccount) == 0) &&
                       (item.date.get(Calendar.YEAR) == date.get(Calendar.YEAR)) &&
                       (item.date.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) &&
                       (item.taxable == taxable) &&
                       (item.serialNumber.compareToIgnoreCase(serialNumber) == 0) && 
                       (item.isGroup == isGroup) &&
                       (item.vatCode.compareToIgnoreCase(vatCode) == 0)
                       );
            }

            public void add(ItemNode item)
            {
                quantity += item.quantity;
                total += item.total;
                vat1 += item.vat1;
                vat2 += item.vat2;
            }
            
            /**
             * Runs last in both constructors and replaces code, name, quantity, isStock,
             * salesAccount and itemType with the stocking item's values. Any account passed to the
             * constructor is overwritten when a unit of measure applies.
             */
            private void setUnitOfMesure()
            {
                Item        unitOfMesureItem = null;
                UnitOfMeasure unitOfMesure = core.getUnitOfMeasure(code);

                // The node is left unchanged when there is no unit of measure, its code is empty,
                // or its quantity is not above 0.0001.
                if (unitOfMesure == null || unitOfMesure.code.isEmpty() || unitOfMesure.quantity <= 0.0001)
                    return;

                unitOfMesureItem = ZenveRelPTIntegrator.this.core.getItemByCode(unitOfMesure.stockingItem);
                
                if (unitOfMesureItem != null)
                {
                    code = unitOfMesureItem.code;
                    name = unitOfMesureItem.name;
                    // Converts to stocking units. For example, 2 of a unit whose quantity is 12
                    // becomes 24, rounded to four decimal places.
                    quantity *= unitOfMesure.quantity;
                    quantity = roundDoubleToFourPlaces(quantity);
                    isStock = unitOfMesureItem.isStock;
                    salesAccount = unitOfMesureItem.salesAccount;
                    itemType = unitOfMesureItem.type;
                }
            }

        }
        
        public class TaxNode
        {
            public String   code;
            public double   total;
            public String   glAccount;
            public GregorianCalendar    date;

            public TaxNode(GregorianCalendar date, String code, double total, String glAccount)
            {
                this.code = code;
                this.total = total;     
                this.glAccount = glAccount;
                this.date = date;
            }

            /**
             * Taxes merge on authority code alone. Date and GL account are ignored, so one
             * authority yields a single node.
             */
            public boolean equals(TaxNode item)
            {
                return (item.code.compareToIgnoreCase(code) == 0);
            }

            public void add(TaxNode item)
            {
                total += item.total;
            }
        }

        public class TenderNode
        {
            public String   code;

            public double   total;
            public String   glAccount;
            public GregorianCalendar    date;
            public String   description;

            public TenderNode(GregorianCalendar date,
                String code,
                double total,
                String glAccount,
                String description
                )
            {
                this.code = code;

                this.total = total;
                this.glAccount = glAccount;
                this.date = date;
                this.description = description;
            }

            /**
             * Tenders merge when code, description and GL account match case-insensitively and the
             * date falls on the same calendar day. A null code, account or date never matches.
             */
            public boolean equals(TenderNode item)
            {
                if((item != null) && (code != null) && (item.code != null) &&
                   (glAccount != null) && (item.glAccount != null) &&
                    (item.date != null) && (date != null) &&
                    (item.code.compareToIgnoreCase(code) == 0) &&
                    (item.description.compareToIgnoreCase(description) == 0) &&
                    (item.glAccount.compareToIgnoreCase(glAccount) == 0) &&
                    (item.date.get(Calendar.YEAR) == date.get(Calendar.YEAR)) &&
                    (item.date.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)))
                {
                    return true;
                }

                return false;
            }

            public void add(TenderNode item)
            {
                total += item.total;
            }
        }
            
        class PurchaseOrderLine
        {
            public PurchaseOrderLine(String itemCode, int line)
            {
                this.itemCode = itemCode;
                this.line = line;
            }

            public String itemCode;
            public int    line;

            /**
             * Matches on item code alone, ignoring case and line number.
             */
            public boolean equals(Object obj)
            {
                return (obj.getClass() == this.getClass()) &&
                       itemCode.compareToIgnoreCase(((PurchaseOrderLine)obj).itemCode) == 0;
            }
        }
    }
    
    /**
     * Periodic background sync. It imports inventory and customers changed since the last
     * successful run, then exports every reset not yet marked as sent to accounting.
     */
    private class AutoUpdateTimer extends TimerTask
    {
        public void run()
        {
            String  action;
            Timestamp lastTimestamp,
                      toDate;

            // Does nothing until a company path is set, or while logins are blocked.
            if ((companyPath.isEmpty()) || (core.isBlockLogin()))
            {   // no company path set or logins are blocked; return...
                return;
            }

            // load all inventory records updated since last import
            action = "IMPORT_INVENTORY";
            // Each action has a marker in requestsInProgress, so a run is skipped while an earlier
            // run of the same action has not finished.
            if (requestsInProgress.get(action) == null)
            {
                requestsInProgress.put(action, true);
                lastTimestamp = (Timestamp) lastUpdatedTimestampsByAction.get(action);
                // With no stored timestamp, the window starts now, so the first run does not
                // import earlier changes.
                if (lastTimestamp == null)
                {
                    lastTimestamp = new Timestamp(System.currentTimeMillis());
                }
                toDate = new Timestamp(System.currentTimeMillis());

                // The timestamp is stored only on success, so a failed window is fetched again on
                // the next run.
                if (getItems(lastTimestamp, toDate))
                {
                    lastUpdatedTimestampsByAction.put(action, new Timestamp(System.currentTimeMillis()));
                    saveLiveInvoicesInfo();
                }
                requestsInProgress.remove(action);
            }
            
             // Automatically import customers in background
             action = "IMPORT_CUSTOMERS";
             if (requestsInProgress.get(action) == null)
             {
                 requestsInProgress.put(action, true);

                 lastTimestamp = (Timestamp) lastUpdatedTimestampsByAction.get(action);
                 if (lastTimestamp == null)
                 {
                     lastTimestamp = new Timestamp(System.currentTimeMillis());
                 }
                 if (getCustomers(lastTimestamp, (Timestamp)new Timestamp(System.currentTimeMillis())))
                 {
                     lastUpdatedTimestampsByAction.put(action, new Timestamp(System.currentTimeMillis()));
                     saveLiveInvoicesInfo();
                 }
                 requestsInProgress.remove(action);
             }
           
                    // export resets not yet sent to accounting
                    POSDataContainer resets = core.getResets();
                    int count = resets.size();
                    Reset reset;
                    // A reset stays unsent, and is exported again on every run, until its
                    // sentToAccounting flag is set.
                    for (int i = 0; i < count; i++)
                    {
                        reset = (Reset) resets.get(i);
                        if (!reset.sentToAccounting)
                        {
                            exportSales(reset.sequence, reset.till, true);
                        }
                    }
        }
    }

    /**
     * Parses and stores xml response common elements and can also store raw xml data returned by method
     *
     */
    class Response
    {
        String action = "";
        String status = "";
        String statusCode = "";
        String message = "";
        String data = "";
        String requestXml = "";
        String additionalInfo = "";
        boolean ok;
        
        /**
         * Parses the common response elements. ok is true only when Status is exactly "OK", which
         * is case-sensitive. Newlines in Message become <br>.
         */
        Response (String response)
        {
            action = Utility.getElement("Action",response);
            status = Utility.getElement("Status",response);
            statusCode = Utility.getElement("StatusCode",response);
            message = Utility.getElement("Message",response);
            message = message.replaceAll("\n","<br>");
            data = Utility.getElement("Data",response);
            ok = status.equals("OK");
        }
        
        /**
         * This constructor does not set ok, so it stays false.
         */
        public Response(String action, String status, String statusCode, String message, String data)
        {
            this.action = action;
            this.status = status;
            this.statusCode = statusCode;
            this.message = message;
            this.data = data;
        }
    }

    class LiveInvoice
    {
        String invoiceRefNum,
               customerRef,
               note;
        Timestamp date;
        
        Vector liveLineItems = new Vector();
        
        private void addLineItem(LineItem lineItem)
        {
            LiveLineItem liveItem = new LiveLineItem(lineItem);
            liveLineItems.add(liveItem);
        }
        
        /**
         * Values are concatenated as they are. The date uses Timestamp.toString, and line items
         * appear in the order they were added.
         */
        String toXml()
        {
            String response ="";
            int count;
            
            response += "<LiveInvoice>";
            response += "<InvoiceRefNum>" + invoiceRefNum + "</InvoiceRefNum>";
            response += "<Date>" + date + "</Date>";
            response += "<Note>" + note + "</Note>";
            response += "<CustomerRef>" + customerRef + "</CustomerRef>";
            response += "<LineItemsList>";
            
            count = liveLineItems.size();
            for (int i = 0; i < count; i++)
            {
                response += ((LiveLineItem) liveLineItems.get(i)).toXml();
            }
            response += "</LineItemsList>";
            response += "</LiveInvoice>";
            
            return response;
        }        
    }

}
