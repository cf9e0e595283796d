package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import QuasaLix.Customer;
import QuasaLix.Item;
import QuasaLix.LineItem;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Transaction;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

public class ZenveRelPTIntegrator implements ServerObject, VallaNorBase {

    private ServerCore core;
    /**
     * This single SimpleDateFormat instance is shared by every call and is not thread-safe, so
     * formatting must not run concurrently on one integrator. Dates print as two-digit month, day
     * and year.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");

    public class PtHandler {

        /**
         * Reads PtCustomerTaxCodes.csv from the working directory. The key is the text before the
         * first comma, and the tax code is everything after it, so further commas stay in the
         * code. Lines without a comma are skipped, and a later duplicate key replaces the earlier
         * one.
         */
        public void loadCustomerTaxCodes(String file) {
            try {
                // each line is "customer,taxCode"
                File ptFile = new File("PtCustomerTaxCodes.csv");
                long length = ptFile.length();
                FileReader fr = new FileReader(ptFile);
                BufferedReader br = new BufferedReader(fr);
                String line = null;
                // The map is replaced only after the file has opened, so a missing file leaves the
                // previous map in place. A read failure part way through leaves a partial map.
                customerTaxCodes = new Hashtable();
                boolean isDone = false;

                while (!isDone) {
                    line = br.readLine();
                    if (line == null) {
                        isDone = true;
                    } else {
                        isDone = false;
                    }
                    if (!isDone) {
                        String commaStr = ",";
                        String key = "";
                        String taxCode = "";
                        int valueIndex = line.indexOf(commaStr);
                        if (valueIndex > -1) {
                            key = line.substring(0, valueIndex);
                            if (valueIndex < line.length() + 1) {
                                valueIndex += 1;
                            }
                            taxCode = line.substring(valueIndex);
                            System.out.println(key + "-" + taxCode);
                            // An empty code, as in "C100,", is stored as "BLANK".
                            if (taxCode == null || taxCode.length() == 0) {
                                taxCode = "BLANK";
                            }
                            customerTaxCodes.put(key, taxCode);
                        }
                    }
                }
                br.close();
            } catch (Exception e) {
                handleException(e);
                return;
            }
        }

        public class TaxNode {

            public String code;
            public double total;
            public String glAccount;
            public GregorianCalendar date;

            public TaxNode(GregorianCalendar date, String code, double total, String glAccount) {
                this.code = code;
                this.total = total;
                this.glAccount = glAccount;
                this.date = date;
            }

            /**
             * Nodes match on code alone, ignoring case, total, GL and date. This overloads rather
             * than overrides equals(Object), so List.indexOf and Hashtable lookups do not use it.
             */
            public boolean equals(TaxNode tempAdjustment) {
                return tempAdjustment.code.compareToIgnoreCase(this.code) == 0;
            }

            public void add(TaxNode tempAdjustment) {
                this.total += tempAdjustment.total;
            }
        }

        public class TenderNode {

            public String code;
            public double total;
            public String glAccount;
            public GregorianCalendar date;
            public String description;

            public TenderNode(GregorianCalendar date, String code, double total, String glAccount, String description) {
                this.code = code;
                this.total = total;
                this.glAccount = glAccount;
                this.date = date;
                this.description = description;
            }

            /**
             * Nodes are equal when code, description and GL match ignoring case and both dates
             * fall on the same calendar day; time of day is ignored. Any null code, GL or date
             * makes them unequal. This overloads rather than overrides equals(Object).
             */
            public boolean equals(TenderNode tempAdjustment) {
                boolean result = false;

                if (tempAdjustment != null
                        && tempAdjustment.code != null
                        && this.code != null
                        && tempAdjustment.glAccount != null
                        && this.glAccount != null
                        && tempAdjustment.date != null
                        && this.date != null
                        && tempAdjustment.code.compareToIgnoreCase(this.code) == 0
                        && tempAdjustment.description.compareToIgnoreCase(this.description) == 0
                        && tempAdjustment.glAccount.compareToIgnoreCase(this.glAccount) == 0
                        && tempAdjustment.date.get(Calendar.YEAR) == this.date.get(Calendar.YEAR)
                        && tempAdjustment.date.get(Calendar.DAY_OF_YEAR) == this.date.get(Calendar.DAY_OF_YEAR)) {
                    result = true;
                }
                return result;
            }

            public void add(TenderNode tempAdjustment) {
                this.total += tempAdjustment.total;
            }
        }

        /**
         * Null or empty input becomes a single space. Whitespace-only strings pass through
         * unchanged.
         */
        String fixString(String input) {
            String retval = input;
            if (retval == null) {
                retval = " ";
            } else {
                if (retval.length() == 0) {
                    retval = " ";
                }
            }
            return retval;
        }

        /**
         * Collects the text between each "[" and the next "]". For example "x[ab]y[]z[c]" gives
         * ["ab", "", "c"]. Brackets do not nest: "[a[b]]" gives "a[b". An unclosed "[" ends the
         * scan.
         */
        ArrayList getBracketList(String content) {
            ArrayList list = new ArrayList();
            int startIndex = 0;
            int endIndex = 0;
            boolean isDone = false;
            while (!isDone) {
                startIndex = content.indexOf("[", endIndex);
                endIndex = content.indexOf("]", startIndex);
                if (startIndex >= 0 && endIndex > startIndex) {
                    list.add(content.substring(startIndex + 1, endIndex));
                } else {
                    isDone = true;
                }
            }
            return list;
        }

        class CsvFileFilter implements FileFilter {

            public CsvFileFilter() {
            }

            /**
             * The match is case-sensitive, so names ending in ".CSV" are rejected.
             */
            public boolean accept(File file) {
                String name = file.getName();
                return name.endsWith(".csv");
            }
        }

        class PurchaseOrderLine {

            public String itemCode;
            public int line;

            public PurchaseOrderLine(String itemCode, int line) {
                this.itemCode = itemCode;
                this.line = line;
            }

            /**
             * Lines are equal by item code alone, ignoring case and line number. getLineNumber
             * depends on this.
             */
            public boolean equals(Object purchaseOrderLine) {
                return purchaseOrderLine.getClass() == PurchaseOrderLine.class
                        && itemCode.compareToIgnoreCase(((PurchaseOrderLine) purchaseOrderLine).itemCode) == 0;
            }
        }

        class PurchaseOrder {

            String poNumber;
            ArrayList lines = null;

            public PurchaseOrder(String poNumber) {
                this.poNumber = poNumber;
                lines = new ArrayList();
            }

            public void addLine(String itemCode, int line) {
                PurchaseOrderLine purchaseOrderLine = new PurchaseOrderLine(itemCode, line);
                lines.add(purchaseOrderLine);
            }

            /**
             * Returns the stored line number of the first line with a matching item code, or -1
             * when none matches. The probe's line value of 1 plays no part in the match.
             */
            public int getLineNumber(String itemCode) {
                int result = lines.indexOf(new PurchaseOrderLine(itemCode, 1));
                if (result > -1) {
                    PurchaseOrderLine pol = (PurchaseOrderLine) lines.get(result);
                    if (pol != null) {
                        result = pol.line;
                    }
                }
                return result;
            }

            /**
             * Orders are equal by PO number, ignoring case.
             */
            public boolean equals(Object purchaseOrder) {
                return purchaseOrder.getClass() == PurchaseOrder.class
                        && poNumber.compareToIgnoreCase(((PurchaseOrder) purchaseOrder).poNumber) == 0;
            }
        }

        class CSVFileParser {

            public ArrayList parse(String text) throws IOException {
                ArrayList lines = new ArrayList();
                String delims = "\n";
                String text2 = text;
                System.out.println("parsing csv...");
                // Rows are split on "\n" only, so a "\r" from CRLF input stays on the last field
                // of each row. Only a final unquoted field is trimmed. Blank lines are skipped,
                // and a quoted field never spans lines.
                String splitLines[] = text2.split(delims);
                for (int iLine = 0; iLine < splitLines.length; iLine++) {
                    String line = splitLines[iLine];
                    ArrayList items = new ArrayList();
                    if (line != null && line.trim().length() > 0) {
                        while (line != null) {
                            int indexComma = line.indexOf(",");
                            int indexQuote = line.indexOf("\"");
                            if (indexComma == -1 && indexQuote == -1) {
                                items.add(line.trim());
                                line = null;
                            } else if (indexQuote != -1 && (indexComma == -1 || indexComma > indexQuote)) {
                                indexQuote++;
                                indexComma = line.indexOf("\",", indexQuote);
                                if (indexComma != -1) {
                                    String data = line.substring(indexQuote, indexComma);
                                    indexComma += 2;
                                    line = line.substring(indexComma);
                                    items.add(data);
                                } else {
                                    int indexEndQuote = line.indexOf("\"", indexQuote);
                                    if (indexEndQuote != -1) {
                                        String data = line.substring(indexQuote, indexEndQuote);
                                        items.add(data);
                                    } else {
                                        String description = "";
                                        if (items.size() > 0) {
                                            String code = (String) items.get(0);
                                            description = code;

                                        }
                                        description = "Found a opening quote, but not ending quote, item code " + description;
                                        System.out.println(description);
                                        System.out.println(text);
                                        throw new IOException(description);
                                    }
                                    line = null;
                                }
                            } else {
                                // Unquoted fields followed by a comma are kept untrimmed.
                                String data = line.substring(0, indexComma);
                                line = line.substring(indexComma + 1);
                                items.add(data);
                            }
                        }
                        if (!items.isEmpty()) {
                            lines.add(items);
                        }
                    }
                }
                System.out.println("parse complete ");
                return lines;
            }
        }
        String till = null;
        long sequence = 0;
        Hashtable customerTaxCodes = null;
        boolean alwaysAddCustomer = true;

        public boolean createCustomerCashSaleLines(Transaction transaction, String cashLiabilityAccount, StringBuilder invoiceLines, StringBuilder orderLines, StringBuilder lineLines, SalesSummary salesSummary) {

            boolean retval = true;
            try {
                DecimalFormat df = new DecimalFormat("######0.00");

                String taxCode = null;
                String till = transaction.till;
                int tillSequence = transaction.sequence;
                Customer customer = core.getCustomerByCode(transaction.customerCode);
                long invoiceNumber = transaction.invoice;

                String customerCode = customer.code;
                customerCode = Utility.translateSpecial(customerCode);
                // While alwaysAddCustomer stays true, the isGoodCustomer branch is never reached.
                // Otherwise an unknown customer gets new-customer lines here, whereas the XML
                // variant marks the sale as failed instead.
                if (alwaysAddCustomer || transaction.addedByPOS || transaction.changedByPOS) {
                    createNewCustomerLines(customer, orderLines, lineLines, transaction);
                } else {
                    if (!isGoodCustomer(customerCode, " on invoice " + invoiceNumber)) {
                        createNewCustomerLines(customer, orderLines, lineLines, transaction);
                    }
                }

                GregorianCalendar date = new GregorianCalendar();
                date.setTime(transaction.dateInvoiced);

                ArrayList tendering = transaction.tendering;

                // A non-cash sale writes nothing and its tenders are not summarized. Customer
                // lines above may already have been added, though.
                if (isCashSale(tendering)) {
                    ArrayList taxes = transaction.taxes;
                    int taxesSize = taxes.size();


                    ArrayList lineItems = transaction.lineItems;
                    int lineItemSize = lineItems.size();

                    // Tenders are not distributions. For example, 3 line items and 1 tax give 4,
                    // and that count is repeated on every row of the invoice.
                    int numberDistributions = taxesSize + lineItemSize;

                    // check cash account
                    if (!isGoodGl(cashLiabilityAccount, "Cash account for cash sale for customer " + customerCode)) {
                        retval = false;
                    }
                    for (int i = 0; i < lineItemSize; i++) {
                        LineItem lineItem = (LineItem) lineItems.get(i);
                        Item item = core.getItemByCode(lineItem.itemId);
                        ItemNode node = new ItemNode(date, Utility.translateSpecial(lineItem.itemId), Utility.translateSpecial(item.description), lineItem.quantity, lineItem.total, Utility.translateSpecial(lineItem.glSalesAccount), lineItem.taxable, Utility.translateSpecial(lineItem.serialNumber), lineItem.vatTax1, lineItem.vatTax2, Utility.translateSpecial(lineItem.itemType));

                        // The tax type column is 1 for taxable items and 25 otherwise.
                        int nTax = (node.taxable) ? 1 : 25;

                        // The first non-null tax code is used on every tax row and is checked
                        // once. While items keep yielding null, each one is checked again.
                        if (taxCode == null) {
                            taxCode = lineItem.taxCode;
                            // check the tax code of the first line item
                            if (!isGoodTaxCode(taxCode, "Tax Code for customer cash sale " + customerCode)) {
                                retval = false;
                            }
                        }
                        // check GL account for item
                        if (!isGoodGl(node.salesAccount, "Sales account for item " + node.name)) {
                            retval = false;
                        }
                        String str = ",\"" + customerCode + "\",";
                        str += invoiceNumber + ",";
                        str += dateFormat.format(node.date.getTime()) + ",";
                        str += ",";
                        str += cashLiabilityAccount + ",";
                        str += ",";
                        str += numberDistributions + ",,";
                        str += node.quantity + ",";

                        str += "\"" + node.name + "\",";
                        str += "\"" + node.serialNumber + "\",";
                        str += "\"" + node.description + "\",";

                        str += node.salesAccount + ",";

                        str += nTax + ",";
                        // Sales are written as negative amounts. For example, a total of 1234.5
                        // becomes "-1234.50". The format always keeps two decimals and at least
                        // one integer digit.
                        str += df.format(node.total * -1) + ",";
                        str += ",";
                        str += invoiceNumber;
                        str += "\n";
                        // Each row is appended as soon as it is built, so an exception in a later
                        // item or tax leaves earlier rows in invoiceLines. Failed GL or tax checks
                        // never stop output; they only make the method return false.
                        invoiceLines.append(str);
                    }


                    // for each tax
                    List dtenders = tendering;
                    for (int i = 0; i < taxesSize; i++) {
                        Taxes tax = (Taxes) taxes.get(i);

                        TaxNode node = new TaxNode(date, tax.authority, tax.amount, tax.glAccountNumber);

                        if (!isGoodGl(node.glAccount, "On sales tax code " + node.code)) {
                            retval = false;
                        }

                        if (!isGoodTaxAuthCode(node.code, "Tax Authority for cash sale for customer " + customerCode)) {
                            retval = false;
                        }

                        String str = ",\"" + customerCode + "\",";
                        str += invoiceNumber + ",";
                        str += dateFormat.format(node.date.getTime()) + ",";
                        str += ",";
                        str += cashLiabilityAccount + ",";
                        // Tax rows carry the sales tax code in the column that item rows leave
                        // empty, and the tax authority just before the invoice number.
                        str += taxCode + ",";
                        str += numberDistributions + ",";
                        str += ",,,,,";
                        str += node.glAccount + ",";
                        str += "1,";
                        str += df.format(node.total * -1) + ",";
                        str += node.code + ",";
                        str += invoiceNumber;
                        str += "\n";

                        invoiceLines.append(str);
                    }
                    int dtenderingSize = dtenders.size();
                    for (int i = 0; i < dtenderingSize; i++) {
                        Tender tender = (Tender) dtenders.get(i);
                        TenderNode node = new TenderNode(date, Utility.translateSpecial(tender.code), tender.amount, Utility.translateSpecial(tender.glAccountNumber), Utility.translateSpecial(tender.description));
                        salesSummary.addTenderNode(node);

                    }

                }
            } catch (Exception e) {
                // Exceptions do not change retval, so the result reflects only the checks that ran
                // before the failure.
                handleException(e);
            }
            return retval;
        }

        public boolean createCustomerCashSaleLinesXML(Transaction transaction, String cashLiabilityAccount, StringBuilder invoiceLines, StringBuilder orderLines, StringBuilder lineLines, SalesSummary salesSummary) {
            boolean retval = true;
            try {
                DecimalFormat df = new DecimalFormat("######0.00");

                String taxCode = null;
                String till = transaction.till;
                int tillSequence = transaction.sequence;
                Customer customer = core.getCustomerByCode(transaction.customerCode);
                long invoiceNumber = transaction.invoice;

                String customerCode = customer.code;
                customerCode = Utility.translateSpecial(customerCode);
                if (alwaysAddCustomer || transaction.addedByPOS || transaction.changedByPOS) {
                    createNewCustomerLines(customer, orderLines, lineLines, transaction);
                } else {
                    // an unknown customer marks the sale as not good
                    if (!isGoodCustomer(customerCode, " on invoice  " + invoiceNumber)) {
                        retval = false;
                    }

                }


                GregorianCalendar date = new GregorianCalendar();
                date.setTime(transaction.dateInvoiced);


                ArrayList tendering = transaction.tendering;

                if (isCashSale(tendering)) {
                    ArrayList taxes = transaction.taxes;
                    int taxesSize = taxes.size();


                    ArrayList lineItems = transaction.lineItems;
                    int lineItemSize = lineItems.size();

                    int numberDistributions = taxesSize + lineItemSize;

                    // Only get the tax code if it has line items, otherwise is just a tender
                    if (lineItemSize > 0) {
                        LineItem i = (LineItem) lineItems.get(0);
                        taxCode = i.taxCode;
                    }

                    // receipt header
                    String formatAmount = "";
                    if (numberDistributions > 0) {
                        formatAmount += "<PAW_Receipt xsi:type=\"paw:receipt\">\r\n";

                        formatAmount += "<Deposit_Ticket_ID xsi:type=\"paw:id\"></Deposit_Ticket_ID>\r\n";

                        formatAmount += "<Customer_ID xsi:type=\"paw:id\">" + customerCode + "</Customer_ID>\r\n"; // this is the customer code

                        formatAmount += "<Reference>" + invoiceNumber + "</Reference>\r\n";
                        
                        formatAmount += "<Date xsi:type=\"paw:date\">" + dateFormat.format(date.getTime()) + "</Date>\r\n";

                        formatAmount += "<Payment_Method></Payment_Method>\r\n";

                        formatAmount += "<Cash_Account xsi:type=\"paw:id\">" + cashLiabilityAccount + "</Cash_Account>\r\n";

                        if (!isGoodGl(cashLiabilityAccount, "Cash account for cash sale for customer " + customerCode)) {
                            retval = false;
                        }
                        if (!isGoodTaxCode(taxCode, "Tax Code for customer cash sale " + customerCode)) {
                            retval = false;
                        }
                        
                        formatAmount += "<Sales_Tax_Code xsi:type=\"paw:id\">" + taxCode + "</Sales_Tax_Code>\r\n";
                        
                        formatAmount += "<Number_of_Distributions>" + numberDistributions + "</Number_of_Distributions>\r\n";

                        formatAmount += "<Distributions>\r\n";
                    }

                    for (int i = 0; i < lineItemSize; i++) {
                        LineItem lineItem = (LineItem) lineItems.get(i);
                        Item item = core.getItemByCode(lineItem.itemId);
                        ItemNode node = new ItemNode(date, Utility.translateSpecial(lineItem.itemId), Utility.translateSpecial(item.description), lineItem.quantity, lineItem.total, Utility.translateSpecial(lineItem.glSalesAccount), lineItem.taxable, Utility.translateSpecial(lineItem.serialNumber), lineItem.vatTax1, lineItem.vatTax2, Utility.translateSpecial(lineItem.itemType));

                        int nTax = (node.taxable) ? 1 : 25;

                        // The receipt header above is already built from the first line item's tax
                        // code. This assignment does not change the Sales_Tax_Code written there.
                        if (taxCode == null) {
                            taxCode = lineItem.taxCode;
                        }


                        formatAmount += "<Distribution>\r\n";


                        formatAmount += "<InvoicePaid></InvoicePaid>\r\n";

                        formatAmount += "<Quantity>" + node.quantity + "</Quantity>\r\n";

                        formatAmount += "<Item_ID xsi:type=\"paw:id\">" + node.name + "</Item_ID>\r\n";

                        if (node.serialNumber.length() > 0) {
                            formatAmount += "<Serial_Number>" + node.serialNumber + "</Serial_Number>\r\n";
                        }
                        formatAmount += "<Description>" + node.description + "</Description>\r\n";

                        formatAmount += "<GL_Account xsi:type=\"paw:id\">" + node.salesAccount + "</GL_Account>\r\n";
                        // check GL account for item
                        if (!isGoodGl(node.salesAccount, "Sales account for item " + node.name)) {
                            retval = false;
                        }

                        formatAmount += "<Amount>" + df.format(node.total * -1) + "</Amount>\r\n";

                        formatAmount += "</Distribution>\r\n";

                    }
                    // tenders go to the sales summary
                    List dtenders = tendering;
                    int dtenderingSize = dtenders.size();
                    for (int i = 0; i < dtenderingSize; i++) {
                        Tender tender = (Tender) dtenders.get(i);
                        String code = Utility.translateSpecial(tender.code);

                        double amount = tender.amount;
                        String glAccountNumber = Utility.translateSpecial(tender.glAccountNumber);
                        String description = Utility.translateSpecial(tender.description);
                        TenderNode node = new TenderNode(date, code,  amount, glAccountNumber, description);
                        salesSummary.addTenderNode(node);

                    }
                    // for each tax
                    for (int i = 0; i < taxesSize; i++) {
                        Taxes tax = (Taxes) taxes.get(i);
                        String taxAuthority = Utility.translateSpecial(tax.authority);
                        double taxAmount = tax.amount;
                        String taxGL = Utility.translateSpecial(tax.glAccountNumber);

                        TaxNode node = new TaxNode(date, taxAuthority, taxAmount, taxGL);

                        formatAmount += "<Distribution>\r\n";


                        formatAmount += "<InvoicePaid></InvoicePaid>\r\n";

                        formatAmount += "<Item_ID xsi:type=\"paw:id\">" + node.code + "</Item_ID>\r\n";

                        formatAmount += "<GL_Account xsi:type=\"paw:id\">" + node.glAccount + "</GL_Account>\r\n";
                        // check GL account for the tax
                        if (!isGoodGl(node.glAccount, "On sales tax code " + node.code)) {
                            retval = false;
                        }

                        formatAmount += "<Amount>" + df.format(node.total * -1) + "</Amount>\r\n";

                        if (!isGoodTaxAuthCode(node.code, "Tax Authority for cash sale for customer " + customerCode)) {
                            retval = false;
                        }
                        formatAmount += "<Sales_Tax_Authority>" + node.code + "</Sales_Tax_Authority>\r\n";

                        formatAmount += "</Distribution>\r\n";
                    }

                    if (numberDistributions > 0) {
                        formatAmount += "</Distributions>\r\n";
                        formatAmount += "</PAW_Receipt>\r\n";
                        // The receipt is built in a local string and appended only here. An
                        // exception part way through therefore leaves invoiceLines untouched. With
                        // no line items and no taxes nothing is written, but tenders still reach
                        // the sales summary.
                        invoiceLines.append(formatAmount);
                    }
                }
            } catch (Exception e) {
                handleException(e);
            }
            return retval;
        }

        /**
         * An empty tender list is not a cash sale.
         */
        private boolean isCashSale(ArrayList tendering) {
            boolean result = false;
            // true only when there is at least one tender and every tender is a cash sale
            int size = tendering.size();
            for (int i = 0; i < size; i++) {

                Tender tender = (Tender) tendering.get(i);
                if (tender.cashSale == false) {
                    return false;
                }
                result = true;
            }
            return result;
        }

        public ArrayList getElementListOpen(String key, String content) {
            ArrayList list = new ArrayList();
            int startIndexElement = 0;
            int lastIndexElement = 0;
            boolean isDone = false;
            String elementTag = "<" + key;
            String elementCloseTag = "</" + key + ">";
            while (!isDone) {
                startIndexElement = content.indexOf(elementTag, lastIndexElement);
                lastIndexElement = content.indexOf(elementCloseTag, startIndexElement);

                String result = "";
                if (startIndexElement >= 0 && lastIndexElement > startIndexElement) {
                    // Content starts one character past "<key", so the opening tag is expected to
                    // be exactly "<key>". For example "<A>1</A><A>2</A>" with key "A" gives ["1",
                    // "2"]. The prefix also matches longer tag names that start with key.
                    result = content.substring(startIndexElement + 1 + elementTag.length(), lastIndexElement);
                    list.add(result);
                } else {
                    isDone = true;
                }
            }
            return list;
        }

        /**
         * Takes the first "<key" and the first closing tag, skipping any attributes in the opening
         * tag. For example, key "Amount" in "<Amount x=\"1\">5.00</Amount>" gives "5.00". Returns
         * "" when either tag is missing or the closing tag comes first.
         */
        public String getElementOpen(String key, String content) {
            String value = "";
            String elementTag = "<" + key;
            String elementCloseTag = "</" + key + ">";
            int openElementIndex = content.indexOf(elementTag);
            if (openElementIndex < 0) {
                value = "";
            } else {

                int closingElementIndex = content.indexOf(elementCloseTag);
                if (closingElementIndex > openElementIndex) {
                    openElementIndex += key.length();
                    int endOpeningTagIndex = content.indexOf(">", openElementIndex);
                    if (endOpeningTagIndex > openElementIndex && endOpeningTagIndex < closingElementIndex) {
                        endOpeningTagIndex++;
                        value = content.substring(endOpeningTagIndex, closingElementIndex);
                    }
                }
            }
            return value;
        }
    }
}
