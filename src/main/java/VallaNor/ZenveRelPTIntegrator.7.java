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
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ZenveRelPTIntegrator implements ServerObject, VallaNorBase {

    private ServerCore core;
    /**
     * This two-digit-year format is used for every date column, and one instance is shared by all
     * handlers of this integrator.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");

    // Invoice Module calls are below

    public class PtHandler {

        String till = null;
        long sequence = 0;
        boolean alwaysAddCustomer = true;
        boolean poaUsesCreditMemo = false;
        /**
         * This is the A/R account used when no on-account tender supplies one. It is empty until
         * set.
         */
        public String customerArAccount = "";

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
             * Two tenders match when code, description and GL account agree, ignoring case, and
             * they fall on the same calendar day. Time of day and total do not count. The
             * parameter is a TenderNode, so this overloads Object.equals rather than overriding
             * it.
             */
            public boolean equals(TenderNode n) {
                if (n != null && n.code != null && this.code != null && n.glAccount != null && this.glAccount != null
                        && n.date != null && this.date != null && n.code.compareToIgnoreCase(this.code) == 0
                        && n.description.compareToIgnoreCase(this.description) == 0
                        && n.glAccount.compareToIgnoreCase(this.glAccount) == 0 && n.date.get(Calendar.YEAR) == this.date.get(Calendar.YEAR)
                        && n.date.get(Calendar.DAY_OF_YEAR) == this.date.get(Calendar.DAY_OF_YEAR)) {
                    return true;
                } else {
                    return false;
                }
            }

            /**
             * Adds a matching node's total; this node keeps its own code, account, date and
             * description.
             */
            public void add(TenderNode n) {
                this.total += n.total;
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
             * Taxes match on authority code alone, ignoring case; date and GL account do not
             * matter.
             */
            public boolean equals(TaxNode n) {
                if (n.code.compareToIgnoreCase(this.code) == 0) {
                    return true;
                } else {
                    return false;
                }
            }

            public void add(TaxNode n) {
                this.total += n.total;
            }
        }

        /**
         * Appends one comma-separated row per line item and per tax to invoiceLines. When cash was
         * taken, it also appends one receipt row to paymentLines. A failed check sets the result
         * to false, but rows are still appended. An exception goes to handleException and stops
         * the remaining rows, and the result returned is whatever the checks had set by then.
         */
        public boolean createCustomerInvoiceLinesWithPayment(Transaction transaction, StringBuilder invoiceLines, StringBuilder customerLines, StringBuilder customerBalanceLines, StringBuilder paymentLines, SalesSummary salesSummary, boolean bUsesSerialNumbers, String paymentGLAccount) {
            boolean result = true;
            // "######0.00" always gives two decimals, at least one integer digit and no grouping,
            // so 5 becomes "5.00" and 0.5 becomes "0.50".
            DecimalFormat df = new DecimalFormat("######0.00");
            try {
                String till = transaction.till;
                int sequence = transaction.sequence;
                Customer customer = core.getCustomerByCode(transaction.customerCode);
                long invoiceNumber = transaction.invoice;
                Date dueDate;
                Date discountDate;
                String dueDateString;
                String discountDateString;
                List tenderList;
                List taxList;
                List itemList;
                int taxLines;
                int tenderLines;
                int linesOnInvoice;
                String arAccount;
                GregorianCalendar defaultDate;
                double totalTender = 0;
                String customerString = Utility.translateSpecial(customer.code);
                String itemCode;
                String itemDescription;
                double itemQuantity;
                double itemTotal;
                String itemSalesAccount;
                boolean itemTaxable;
                String itemSerialNumber;
                double itemVatTax1;
                double itemVatTax2;
                String itemType;
                String taxCodeOnBlank = null;
                // Unless alwaysAddCustomer is cleared, customer lines are written for every
                // invoice and the lookup is skipped. In this variant an unknown customer only
                // fails the result; no customer lines are written for it.
                if (alwaysAddCustomer == true || true == transaction.addedByPOS || true == transaction.changedByPOS) {
                    createNewCustomerLines(customer, customerLines, customerBalanceLines, transaction);
                } else if (isGoodCustomer(customerString, " on invoice " + invoiceNumber) == false) {
                    result = false;
                }
                defaultDate = new GregorianCalendar();
                defaultDate.setTime(transaction.dateInvoiced);

                dueDate = transaction.dateDue;
                discountDate = transaction.discountDue;
                dueDateString = "";
                if (dueDate != null) {
                    dueDateString = dateFormat.format(dueDate.getTime());
                }
                discountDateString = "";
                if (discountDate != null) {
                    discountDateString = dateFormat.format(discountDate.getTime());
                }

                tenderList = transaction.tendering;
                String creditPurchase = "False";
                // A total below -0.0001 marks the invoice as a credit, so rounding noise near zero
                // does not set the flag.
                if (transaction.total < -0.0001) {
                    creditPurchase = "True";
                }

                // Get totals for taxes, line items, and tenders
                taxList = transaction.taxes;
                taxLines = taxList.size();
                itemList = transaction.lineItems;
                linesOnInvoice = itemList.size();
                tenderLines = tenderList.size();
                // totalLines is the number of lines on the invoice
                int totalLines = taxLines + linesOnInvoice;
                // get the A/R account number for the invoice
                arAccount = "";
                // The first tender that is not a cash sale supplies the A/R account, and later
                // ones are ignored. Cash-sale tenders never set it.
                for (int i = 0; i < tenderLines; i++) {
                    Tender ti = (Tender) tenderList.get(i);
                    if (arAccount.length() == 0 && ti.cashSale == false) {
                        arAccount = ti.glAccountNumber;
                    }
                }
                // if no A/R account was found, use the customer's A/R account number
                if (arAccount.length() == 0) {
                    arAccount = customerArAccount;
                }
                // make sure the A/R account number is valid
                if (isGoodGl(arAccount, "Ar account on invoice for customer " + customerString) == false) {
                    result = false;
                }

                // Check all GL Account numbers
                for (int i = 0; i < tenderLines; i++) {
                    Tender ti = (Tender) tenderList.get(i);
                    // Only cash-sale tenders are summed into the receipt and passed to the sales
                    // summary. On-account tenders only supply the A/R account.
                    if (ti.cashSale) {
                        totalTender += ti.amount;
                        TenderNode n = new TenderNode(defaultDate, ti.code, ti.amount, ti.glAccountNumber, ti.description);
                        if (isGoodGl(ti.glAccountNumber, "Tendering GL number for " + n.code) == false) {
                            result = false;
                        }
                        salesSummary.addTenderNode(n);
                    }
                }
                //////// Loop through each invoice item
                for (int i = 0; i < linesOnInvoice; i++) {
                    LineItem li = (LineItem) itemList.get(i);
                    Item item = core.getItemByCode(li.itemId);
                    itemCode = Utility.translateSpecial(li.itemId);
                    itemDescription = Utility.translateSpecial(item.description);
                    itemQuantity = li.quantity;
                    itemTotal = li.total;
                    itemSalesAccount = Utility.translateSpecial(li.glSalesAccount);
                    itemTaxable = li.taxable;
                    itemSerialNumber = Utility.translateSpecial(li.serialNumber);
                    itemVatTax1 = li.vatTax1;
                    itemVatTax2 = li.vatTax2;
                    itemType = Utility.translateSpecial(li.itemType);
                    ItemNode itemNode = new ItemNode(defaultDate, itemCode, itemDescription, itemQuantity, itemTotal, itemSalesAccount, itemTaxable, itemSerialNumber, itemVatTax1, itemVatTax2, itemType);
                    // Taxable items get code 1 and all others get 25. Receipt and excess-payment
                    // rows also carry 25.
                    int gstCode = 1;
                    if (itemNode.taxable) {
                        gstCode = 1;
                    } else {
                        gstCode = 25;
                    }

                    // Only the first line item's tax code is kept for the whole invoice. It is
                    // rechecked on every item and written on every tax row. With no line items it
                    // stays null, and tax rows carry the text "null".
                    if (taxCodeOnBlank == null) {
                        taxCodeOnBlank = li.taxCode;
                    }
                    if (isGoodTaxCode(taxCodeOnBlank, "Tax Code for invoice for customer " + customerString) == false) {
                        result = false;
                    }
                    if (isGoodGl(itemNode.salesAccount, "Sales account for item " + itemNode.name) == false) {
                        result = false;
                    }
                    // The two layouts differ only by the quoted serial number between item code
                    // and description. Amounts are negated, so 12.50 of sales is written as
                    // -12.50.
                    if (bUsesSerialNumbers) {
                        String tempLine = "";
                        tempLine = "\"" + customerString + "\",";
                        tempLine = tempLine + invoiceNumber + ",";
                        tempLine = tempLine + dateFormat.format(itemNode.date.getTime()) + ",";
                        tempLine = tempLine + dueDateString + ",";
                        tempLine = tempLine + discountDateString + ",";
                        tempLine = tempLine + arAccount + ",";
                        tempLine = tempLine + "" + ",";
                        // The same count of tax plus item lines goes on every row, and tenders are
                        // not counted.
                        tempLine = tempLine + totalLines + ",";
                        tempLine = tempLine + itemNode.quantity + ",";
                        tempLine = tempLine + "\"" + itemNode.name + "\",";
                        tempLine = tempLine + "\"" + itemNode.serialNumber + "\",";
                        tempLine = tempLine + "\"" + itemNode.description + "\",";
                        tempLine = tempLine + itemNode.salesAccount + ",";
                        tempLine = tempLine + gstCode + ",";
                        tempLine = tempLine + df.format(itemNode.total * -1) + ",";
                        tempLine = tempLine + "" + ",";
                        tempLine = tempLine + creditPurchase;
                        tempLine = tempLine + "\n";
                        invoiceLines.append(tempLine);
                    } else {
                        String tempLine = "";
                        tempLine = "\"" + customerString + "\",";
                        tempLine = tempLine + invoiceNumber + ",";
                        tempLine = tempLine + dateFormat.format(itemNode.date.getTime()) + ",";
                        tempLine = tempLine + dueDateString + ",";
                        tempLine = tempLine + discountDateString + ",";
                        tempLine = tempLine + arAccount + ",";
                        tempLine = tempLine + "" + ",";
                        tempLine = tempLine + totalLines + ",";
                        tempLine = tempLine + itemNode.quantity + ",";
                        tempLine = tempLine + "\"" + itemNode.name + "\",";
                        tempLine = tempLine + "\"" + itemNode.description + "\",";
                        tempLine = tempLine + itemNode.salesAccount + ",";
                        tempLine = tempLine + gstCode + ",";
                        tempLine = tempLine + df.format(itemNode.total * -1) + ",";
                        tempLine = tempLine + "" + ",";
                        tempLine = tempLine + creditPurchase;
                        tempLine = tempLine + "\n";
                        invoiceLines.append(tempLine);
                    }
                }
                /////////// Add Tax lines to loop
                for (int i = 0; i < taxLines; i++) {
                    Taxes t = (Taxes) taxList.get(i);
                    TaxNode inew = new TaxNode(defaultDate, t.authority, t.amount, t.glAccountNumber);
                    if (isGoodGl(t.glAccountNumber, "Tax Authority " + inew.code) == false) {
                        result = false;
                    }
                    if (isGoodTaxAuthCode(inew.code, "Tax Authority for invoice for customer " + customerString) == false) {
                        result = false;
                    }
                    String tempLine = "";
                    tempLine = "\"" + customerString + "\",";
                    tempLine = tempLine + invoiceNumber + ",";
                    tempLine = tempLine + dateFormat.format(inew.date.getTime()) + ",";
                    tempLine = tempLine + dueDateString + ",";
                    tempLine = tempLine + discountDateString + ",";
                    tempLine = tempLine + arAccount + ",";
                    tempLine = tempLine + taxCodeOnBlank + ",";
                    tempLine = tempLine + totalLines + ",";
                    // These four blanks stand where quantity, item code, serial number and
                    // description sit in the serial-number item layout.
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + inew.glAccount + ",";
                    tempLine = tempLine + "1" + ",";
                    tempLine = tempLine + df.format(inew.total * -1) + ",";
                    tempLine = tempLine + inew.code + ",";
                    tempLine = tempLine + creditPurchase;
                    tempLine = tempLine + "\n";
                    invoiceLines.append(tempLine);
                }
                /// Add receipt
                if (totalTender > 0.0001 || totalTender < -0.0001) {
                    // A receipt row is only written when the cash tenders do not net to zero
                    // within 0.0001. The row begins with an empty field. Its amount is the negated
                    // cash total, so 50.00 taken is written as -50.00.
                    String tillString = "";
                    tillString = ",\"" + customerString + "\",";
                    tillString += invoiceNumber + ",";
                    tillString += dateFormat.format(defaultDate.getTime()) + ",";
                    tillString += "" + ",";
                    tillString += paymentGLAccount + ",";
                    tillString += "" + ",";
                    tillString += "1" + ",";
                    tillString += invoiceNumber + ",";
                    tillString += "" + ",";
                    tillString += "" + ",";
                    // This extra blank adds one column to the receipt when serial numbers are in
                    // use.
                    if (bUsesSerialNumbers) {
                        tillString += "" + ",";
                    }
                    double invTotal = totalTender * -1;
                    tillString += "" + ",";
                    tillString += arAccount + ",";
                    tillString += "25" + ",";
                    tillString += df.format(invTotal) + ",";
                    tillString += "" + ",";
                    tillString += invoiceNumber;
                    tillString += "," + df.format(invTotal);
                    tillString += ",True";
                    tillString += "\n";
                    paymentLines.append(tillString);
                }
            } catch (Exception e) {
                handleException(e);
            }
            return result;
        }

        /**
         * In this variant creditPurchase sits in the third column, tax rows come before item rows,
         * and item rows end with the amount. Tender beyond the invoice total is split into a
         * separate credit memo or payment. Failures and exceptions are handled as in the variant
         * above.
         */
        public boolean createCustomerInvoiceLines(Transaction transaction, StringBuilder invoiceLines, StringBuilder customerLines, StringBuilder customerBalanceLines, StringBuilder paymentLines, SalesSummary salesSummary, String paymentGLAccount, String overrideSalesGLAccount, String invoicesUsePredefinedTaxCode) {
            boolean result = true;
            DecimalFormat df = new DecimalFormat("######0.00");
            try {
                String till = transaction.till;
                int sequence = transaction.sequence;
                int totalLines;
                Customer customer = core.getCustomerByCode(transaction.customerCode);
                long invoiceNumber = transaction.invoice;
                Date dueDate;
                Date discountDate;
                String dueDateString;
                String discountDateString;
                List tenderList;
                List taxList;
                List itemList;
                int tenderLines;
                int taxLines;
                int linesOnInvoice;
                String arAccount;
                int i;
                GregorianCalendar defaultDate;
                double totalTender = 0;
                String customerString = Utility.translateSpecial(customer.code);
                String itemCode;
                String itemDescription;
                double itemQuantity;
                double itemTotal;
                String itemSalesAccount;
                boolean itemTaxable;
                String itemSerialNumber;
                double itemVatTax1;
                double itemVatTax2;
                String itemType;
                // An unknown customer gets new customer lines, and the result becomes the outcome
                // of checking it again. This runs before every other check, so the assignment
                // cannot hide a later failure.
                if (alwaysAddCustomer == true || true == transaction.addedByPOS || true == transaction.changedByPOS) {
                    createNewCustomerLines(customer, customerLines, customerBalanceLines, transaction);
                } else if (isGoodCustomer(customerString, " on invoice " + invoiceNumber) == false) {
                    createNewCustomerLines(customer, customerLines, customerBalanceLines, transaction);
                    result = isGoodCustomer(customerString, " on invoice " + invoiceNumber);
                }

                defaultDate = new GregorianCalendar();
                defaultDate.setTime(transaction.dateInvoiced);

                dueDate = transaction.dateDue;
                discountDate = transaction.discountDue;
                dueDateString = "";
                if (dueDate != null) {
                    dueDateString = dateFormat.format(dueDate.getTime());
                }
                discountDateString = "";
                if (discountDate != null) {
                    discountDateString = dateFormat.format(discountDate.getTime());
                }

                tenderList = transaction.tendering;
                String creditPurchase = "False";
                if (transaction.total < -0.0001) {
                    creditPurchase = "True";
                }

                // Get totals for taxes, line items, and tenders
                taxList = transaction.taxes;
                taxLines = taxList.size();
                itemList = transaction.lineItems;
                linesOnInvoice = itemList.size();
                tenderLines = tenderList.size();
                // totalLines is the number of lines on the invoice
                totalLines = taxLines + linesOnInvoice;
                // get the A/R account number for the invoice
                arAccount = "";
                // The same rule applies here. A bad account taken from a tender is reported once
                // in this loop and again by the check after the fallback.
                for (i = 0; i < tenderLines; i++) {
                    Tender ti = (Tender) tenderList.get(i);
                    if (arAccount.length() == 0 && ti.cashSale == false) {
                        arAccount = ti.glAccountNumber;
                        if (isGoodGl(arAccount, "Ar account on invoice for customer " + customerString) == false) {
                            result = false;
                        }
                    }
                }
                // if no A/R account was found, use the customer's A/R account number
                if (arAccount.length() == 0) {
                    arAccount = customerArAccount;
                }
                // make sure the A/R account number is valid
                if (isGoodGl(arAccount, "Ar account on invoice for customer " + customerString) == false) {
                    result = false;
                }

                // Check all GL Account numbers
                for (i = 0; i < tenderLines; i++) {
                    Tender ti = (Tender) tenderList.get(i);
                    if (ti.cashSale) {
                        totalTender += ti.amount;
                        TenderNode n = new TenderNode(defaultDate, ti.code, ti.amount, ti.glAccountNumber, ti.description);
                        if (isGoodGl(ti.glAccountNumber, "Tendering GL number for " + n.code) == false) {
                            result = false;
                        }
                        salesSummary.addTenderNode(n);
                    }
                }

                double difference = 0;
                double itemTotalSum = 0;

                // Use one tax code for the whole invoice: the predefined one, or else the first item's
                String taxCodeOnInvoice = null;
                // Tax rows are written before any item row, so every one of them carries the code
                // fixed here. With no items and no predefined code it is null and prints as
                // "null".
                if (linesOnInvoice > 0) {
                    LineItem li = (LineItem) itemList.get(0);
                    if (invoicesUsePredefinedTaxCode == null) {
                        taxCodeOnInvoice = li.taxCode;
                    } else {
                        taxCodeOnInvoice = invoicesUsePredefinedTaxCode;
                    }
                } else {
                    taxCodeOnInvoice = invoicesUsePredefinedTaxCode;
                }
                //////// Add Taxes to Invoice
                for (i = 0; i < taxLines; i++) {
                    Taxes t = (Taxes) taxList.get(i);
                    TaxNode inew = new TaxNode(defaultDate, t.authority, t.amount, t.glAccountNumber);
                    if (isGoodGl(t.glAccountNumber, "Tax Authority " + inew.code) == false) {
                        result = false;
                    }
                    if (isGoodTaxAuthCode(inew.code, "Tax Authority for invoice for customer " + customerString) == false) {
                        result = false;
                    }
                    // itemTotalSum starts with the tax amounts, so after the item loop it holds
                    // the whole invoice total that the cash tender is compared with.
                    itemTotalSum += inew.total;
                    String tempLine = "";
                    tempLine = "\"" + customerString + "\",";
                    tempLine = tempLine + invoiceNumber + ",";
                    tempLine = tempLine + creditPurchase + ",";
                    tempLine = tempLine + dateFormat.format(inew.date.getTime()) + ",";
                    tempLine = tempLine + dueDateString + ",";
                    tempLine = tempLine + discountDateString + ",";
                    tempLine = tempLine + arAccount + ",";
                    tempLine = tempLine + taxCodeOnInvoice + ",";
                    tempLine = tempLine + totalLines + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + "" + ",";
                    tempLine = tempLine + inew.glAccount + ",";
                    tempLine = tempLine + "0" + ",";
                    tempLine = tempLine + df.format(inew.total * -1) + ",";
                    tempLine = tempLine + inew.code;
                    tempLine = tempLine + "\n";
                    invoiceLines.append(tempLine);
                }
                //////// Loop through each invoice item
                for (i = 0; i < linesOnInvoice; i++) {
                    LineItem li = (LineItem) itemList.get(i);
                    Item item = core.getItemByCode(li.itemId);
                    // These values go into the rows as they come, without
                    // Utility.translateSpecial, unlike the variant above.
                    itemCode = li.itemId;
                    itemDescription = item.description;
                    itemQuantity = li.quantity;
                    itemTotal = li.total;
                    itemSalesAccount = li.glSalesAccount;
                    itemTaxable = li.taxable;
                    itemSerialNumber = li.serialNumber;
                    itemVatTax1 = li.vatTax1;
                    itemVatTax2 = li.vatTax2;
                    itemType = li.itemType;
                    ItemNode itemNode = new ItemNode(defaultDate, itemCode, itemDescription, itemQuantity, itemTotal, itemSalesAccount, itemTaxable, itemSerialNumber, itemVatTax1, itemVatTax2, itemType);
                    // The override is appended to the item's account as a suffix, so "4000" with
                    // "10" gives "400010". The GL check below validates the account without the
                    // suffix.
                    String salesAccount = overrideSalesGLAccount == null ? itemNode.salesAccount : itemNode.salesAccount + overrideSalesGLAccount;
                    int gstCode = 1;
                    if (itemNode.taxable) {
                        gstCode = 1;
                    } else {
                        gstCode = 25;
                    }

                    // This only takes effect when the code chosen above is null. Tax rows already
                    // written keep what they had.
                    if (taxCodeOnInvoice == null) {
                        taxCodeOnInvoice = li.taxCode;
                    }
                    if (isGoodTaxCode(taxCodeOnInvoice, "Tax Code for invoice for customer " + customerString) == false) {
                        result = false;
                    }
                    if (isGoodGl(itemNode.salesAccount, "Sales account for item " + itemNode.name) == false) {
                        result = false;
                    }
                    itemTotalSum += itemNode.total;
                    String tempLine = "";
                    tempLine = "\"" + customerString + "\",";
                    tempLine = tempLine + invoiceNumber + ",";
                    tempLine = tempLine + creditPurchase + ",";
                    tempLine = tempLine + dateFormat.format(itemNode.date.getTime()) + ",";
                    tempLine = tempLine + dueDateString + ",";
                    tempLine = tempLine + discountDateString + ",";
                    tempLine = tempLine + arAccount + ",";
                    tempLine = tempLine + taxCodeOnInvoice + ",";
                    tempLine = tempLine + totalLines + ",";
                    tempLine = tempLine + itemNode.quantity + ",";
                    tempLine = tempLine + "\"" + itemNode.name + "\",";
                    tempLine = tempLine + "\"" + itemNode.serialNumber + "\",";
                    tempLine = tempLine + "\"" + itemNode.description + "\",";
                    tempLine = tempLine + salesAccount + ",";
                    tempLine = tempLine + gstCode + ",";
                    tempLine = tempLine + df.format(itemNode.total * -1) + ",";
                    tempLine = tempLine + "\n";
                    invoiceLines.append(tempLine);
                }

                /// Add receipt
                difference = 0;
                // Cash taken is capped at the invoice total (items plus taxes), and the excess
                // goes to difference. For example, items of 75.00 and tax of 5.00 paid with 100.00
                // cash give a receipt of 80.00 and a difference of 20.00. This only applies when
                // the invoice total is not negative.
                if (totalTender > 0.001 && totalTender > itemTotalSum && itemTotalSum > -0.001) {
                    difference = totalTender - itemTotalSum;
                    totalTender = totalTender - difference;
                }
                // This is the refund case: a tender of -100.00 against an invoice total of -80.00
                // gives a receipt of -80.00 and a difference of -20.00. These two checks use a
                // 0.001 tolerance, while the row checks below use 0.0001.
                if (totalTender < -0.001 && totalTender < itemTotalSum && itemTotalSum < 0.001) {
                    difference = totalTender - itemTotalSum;
                    totalTender = totalTender - difference;
                }

                if (totalTender > 0.0001 || totalTender < -0.0001) {
                    String tillString = "";
                    tillString = ",\"" + customerString + "\",";
                    tillString += invoiceNumber + ",";
                    tillString += dateFormat.format(defaultDate.getTime()) + ",";
                    tillString += "" + ",";
                    tillString += paymentGLAccount + ",";
                    tillString += "" + ",";
                    // With items, the invoice number fills this reference field; an invoice with
                    // no items leaves it blank. Both branches write the same number of fields.
                    if (linesOnInvoice > 0) {
                        tillString += "1" + ",";
                        tillString += invoiceNumber + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                    } else {
                        tillString += "1" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                    }
                    double invTotal = totalTender * -1;
                    tillString += "" + ",";
                    tillString += arAccount + ",";
                    tillString += "25" + ",";
                    tillString += df.format(invTotal) + ",";
                    tillString += "" + ",";
                    tillString += invoiceNumber;
                    tillString += "," + df.format(invTotal);
                    // Receipts from this variant end with "False", and those from the variant
                    // above end with "True".
                    tillString += ",False";
                    tillString += "\n";
                    paymentLines.append(tillString);
                }

                // Any excess becomes an entry of its own. With poaUsesCreditMemo it is a credit
                // memo in invoiceLines, numbered "C" plus the invoice number. Otherwise it is a
                // payment in paymentLines, numbered the invoice number plus "P". For invoice 123
                // and a difference of 20.00, that is "C123" with 20.00, or "123P" with -20.00.
                if (difference > 0.0001 || difference < -0.0001) {
                    String tillString = "";
                    // This flag is the reverse of creditPurchase: it is "True" unless the
                    // transaction total is below -0.0001.
                    String negativeCreditString = "True";
                    if (transaction.total < -0.0001) {
                        negativeCreditString = "False";
                    }
                    if (poaUsesCreditMemo) {
                        tillString = "\"" + customerString + "\",";
                        tillString += "C" + invoiceNumber + ",";
                        tillString += negativeCreditString + ",";
                        tillString += dateFormat.format(defaultDate.getTime()) + ",";
                        tillString += dueDateString + ",";
                        tillString += discountDateString + ",";
                        tillString += arAccount + ",";
                        tillString += "" + ",";
                        tillString += 1 + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "Customer Payment" + ",";
                        tillString += paymentGLAccount + ",";
                        tillString += "25" + ",";
                        tillString += df.format(difference) + ",";
                        invoiceLines.append(tillString + "\n");
                    } else {
                        tillString = ",\"" + customerString + "\",";
                        tillString += invoiceNumber + "P,";
                        tillString += dateFormat.format(defaultDate.getTime()) + ",";
                        tillString += "" + ",";
                        tillString += paymentGLAccount + ",";
                        tillString += "" + ",";
                        tillString += "1" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        tillString += "" + ",";
                        double invTotal = difference * -1;
                        tillString += "" + ",";
                        tillString += arAccount + ",";
                        tillString += "25" + ",";
                        tillString += df.format(invTotal) + ",";
                        tillString += "" + ",";
                        tillString += invoiceNumber + "P";
                        tillString += "," + df.format(invTotal);
                        tillString += ",True";
                        tillString += "\n";
                        paymentLines.append(tillString);
                    }
                }
            } catch (Exception e) {
                handleException(e);
            }
            return result;
        }
    }
}
