package VallaNor;

import MilaRa.VallaNorBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import QuasaLix.Customer;
import QuasaLix.LineItem;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Posts point-of-sale transactions to the accounting system as request XML.
 */
public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase {
    private ServerCore core;
    private boolean isMultiLocationInventoryEnabled;

    /**
     * Holds the settings that shape the request XML built for each transaction.
     */
    public class QBDesktopHandler {

        //DefaultValues
        String defaultArAccount = "Accounts Receivable";

        String countryCode = "";

        String taxItemCode = "POS Sales";

        /**
         * Maps a site code to an inventory site ID. Values are read back as String.
         */
        public Hashtable sitesHashtable = new Hashtable();
        /**
         * till and sequence are joined for the Memo and journal RefNumber. For example, "T1" and
         * 42 give "T142".
         */
        String till = "";
        long sequence = 0;

        /**
         * When set, tenders are posted as lines on the receipt instead of through a deposit
         * account or the summary.
         */
        boolean usePaymentItems = false;
        String defaultSalesRep = "";
        /**
         * When set, customer add lines are written for every found customer, not only for those
         * without an accounting reference.
         */
        boolean alwaysAddCustomers = false;
        /**
         * When set, tip and auto-gratuity lines are suppressed, and a negative CS tender can
         * become a CASHBACK line.
         */
        boolean allowCashBack = false;
        /**
         * Outside CA and UK, this sorts items and inserts subtotal lines between the taxable
         * groups.
         */
        boolean subtotalItems = false;
        private ServerCore core;

        /**
         * Both arguments must be the same kind. A pair where only one is an ItemNode is cast as
         * LineItem.
         */
        class LineItemSortOrder implements Comparator {
            // Sorts non-taxable items before taxable items.
            @Override
            public int compare(Object o1, Object o2) {
                boolean isTaxable1 = true, isTaxable2 = true;

                if ((o1.getClass() == ItemNode.class) && (o2.getClass() == ItemNode.class)) {
                    isTaxable1 = ((ItemNode) o1).taxable;
                    isTaxable2 = ((ItemNode) o2).taxable;

                } else {
                    isTaxable1 = ((LineItem) o1).taxable;
                    isTaxable2 = ((LineItem) o2).taxable;
                }

                if ((isTaxable1) && (!isTaxable2)) {
                    return 1; // First item is taxable, second is not: Non-taxable first.

                }

                if ((!isTaxable1) && (isTaxable2)) {
                    return -1; // First item is not taxable, second is: Non-taxable first.

                }

                return 0;
            }
        }

        public class TaxNode {

            public String code;
            public double total;
            public String glAccount;
            public GregorianCalendar date;

            public TaxNode(GregorianCalendar date, String taxItem, double taxTotal, String taxGLAccount) {
                code = taxItem;
                total = taxTotal;
                glAccount = taxGLAccount;
                this.date = date;
            }

            /**
             * This overloads Object.equals rather than overriding it, so collections never call
             * it. It matches on code, ignoring case.
             */
            public boolean equals(TaxNode node) {
                if (node.code.compareToIgnoreCase(this.code) == 0) {
                    return true;
                } else {
                    return false;
                }
            }

            /**
             * Only the totals merge. This node keeps its own code, account and date.
             */
            public void add(TaxNode node) {
                total += node.total;
            }
        }

        /**
         * Appends the sales receipt or credit memo request for one transaction to lines, and any
         * customer add requests to customerLines. Non-credit-memo tenders without payment items go
         * to summary.
         */
        public void createCustomerCashSaleLines(Transaction transaction, String incomeAccount, StringBuilder lines, StringBuilder customerLines, SalesSummary summary, String kClassID, String siteCode, boolean useSubTotals) {
            // These are exact matches, so "UK7" and "CA7" are neither isCAN nor isUK. They take
            // the other branches, plus the SalesTaxCodeRef below.
            boolean isCAN = countryCode.compareToIgnoreCase("CA") == 0;
            boolean isUK = countryCode.compareToIgnoreCase("UK") == 0;
            String siteID = (String) sitesHashtable.get(siteCode);
            // The site ID is used only when it is mapped, not empty, and multi-location inventory
            // is enabled. Otherwise it is cleared and no InventorySiteRef is written.
            boolean useInventorySite = ((siteID != null) && (siteID.length() > 0) && (isMultiLocationInventoryEnabled));

            if (!useInventorySite) {
                siteID = "";
            }

            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // Two decimals: 3.456 is written as "3.46" and -5 as "-5.00".
                DecimalFormat dollarFormat = new DecimalFormat("######0.00");
                // Five decimals: 2 is written as "2.00000".
                DecimalFormat qtyFormat = new DecimalFormat("######0.00000");
                Customer customer = core.getCustomerByCode(transaction.customerCode);
                long invoice = transaction.invoice;
                String customerCode = "CashSales";

                if (customer != null) {
                    customerCode = customer.code;
                }

                // Falls back to "CashSales" when there is no customer or its code is null.
                customerCode = (customerCode == null) ? "CashSales" : customerCode;
                boolean foundExisting = false;

                // Customers not yet linked to an accounting record are added as well.
                if ((customer != null) && ((customer.accountingRef == null) || (customer.accountingRef.isEmpty()))) {
                    foundExisting = true;
                }

                if ((customer != null) && (alwaysAddCustomers || foundExisting)) {
                    createNewCustomerLines(customer, customerLines);
                }

                GregorianCalendar date = new GregorianCalendar();

                // dateInvoiced supplies every TxnDate written for this transaction.
                date.setTime(transaction.dateInvoiced);

                ArrayList<ItemNode> gratuityItems = new ArrayList<>(),

                dropItems = new ArrayList<>(),
                        transformedItems = new ArrayList<>();
                StringBuffer saleHeader = new StringBuffer();

                // Nothing is built unless useSubTotals is set.
                if (useSubTotals) {
                    List taxes = transaction.taxes;
                    double taxTotal = getInvoiceTaxesTotal(taxes);
                    boolean isCreditMemo = treatAsCreditMemo(transaction);
                    int taxesLength = taxes.size();
                    List items = transaction.lineItems;

                    if (!isCAN && !isUK && subtotalItems) {
                        // The sort reorders transaction.lineItems in place, so the caller's list
                        // keeps the new order after this call. Collections.sort is stable, so
                        // items keep their original order within the non-taxable and taxable
                        // groups.
                        Collections.sort(items, new LineItemSortOrder());
                    }

                    int itemsLength = items.size();

                    if (isCreditMemo) {
                        saleHeader.append("    <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "AddRq requestID=\"Invoice number " + invoice + "\">\r\n");
                    } else {
                        saleHeader.append("    <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "AddRq requestID=\"Invoice number " + invoice + "\">\r\n");
                    }

                    saleHeader.append("        <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "Add>\r\n");
                    saleHeader.append("            <CustomerRef>\r\n");
                    saleHeader.append("                <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                    saleHeader.append("            </CustomerRef>\r\n");

                    if (kClassID.length() > 0) {
                        saleHeader.append("           <ClassRef>\r\n");
                        saleHeader.append("               <ListID>" + kClassID + "</ListID>\r\n");
                        saleHeader.append("           </ClassRef>\r\n");
                    }

                    // Only credit memos name the receivables account.
                    if (isCreditMemo) {
                        saleHeader.append("           <ARAccountRef>\r\n");
                        saleHeader.append("               <FullName>" + defaultArAccount + "</FullName>\r\n");
                        saleHeader.append("           </ARAccountRef>\r\n");
                    }

                    saleHeader.append("            <TxnDate>" + dateFormat.format(date.getTime()) + "</TxnDate>\r\n");

                    saleHeader.append("            <RefNumber>" + invoice + "</RefNumber>\r\n");

                    if (!defaultSalesRep.isEmpty()) {
                        saleHeader.append("            <SalesRepRef>\r\n");
                        saleHeader.append("                <FullName>" + defaultSalesRep + "</FullName>\r\n");
                        saleHeader.append("            </SalesRepRef>\r\n");
                    }

                    String customerTaxCode = "Tax";
                    String customerTaxStatus = "";

                    if (customer != null) {
                        customerTaxStatus = Utility.fixString(customer.taxCode);
                    }

                    // An exempt customer gets the "Non" code and no ItemSalesTaxRef.
                    if (customerTaxStatus.compareToIgnoreCase("Exempt") == 0) {
                        customerTaxCode = "Non";
                    } else if (isUS()) {
                        saleHeader.append("            <ItemSalesTaxRef>\r\n");
                        saleHeader.append("                <FullName>" + taxItemCode + "</FullName>\r\n");
                        saleHeader.append("            </ItemSalesTaxRef>\r\n");
                    }

                    saleHeader.append("            <Memo>" + till + sequence + "</Memo>\r\n");
                    saleHeader.append("            <IsToBePrinted>true</IsToBePrinted>\r\n");

                    if (isUS()) {
                        saleHeader.append("             <CustomerSalesTaxCodeRef>\r\n");
                        saleHeader.append("                 <FullName>" + customerTaxCode + "</FullName>\r\n");
                        saleHeader.append("             </CustomerSalesTaxCodeRef>\r\n");
                    }

                    // A transaction total below -0.0001 counts as over-tendered. For example,
                    // -0.00005 still counts as zero.
                    boolean overTendered = (transaction.total < -0.0001) ? true : false;

                    // The deposit account is named only when tenders are not posted as items, the
                    // sale is not over-tendered and the tax total is not negative.
                    if ((!overTendered) && (taxTotal >= 0) && (!usePaymentItems)) {
                        saleHeader.append("           <DepositToAccountRef>\r\n");
                        saleHeader.append("                <FullName>" + incomeAccount + "</FullName>\r\n");
                        saleHeader.append("           </DepositToAccountRef>\r\n");
                    }

                    getCashTenderTotal(transaction.tendering);
                    double tipsTotal = getTipsTenderTotal(transaction.tendering);
                    double autoGratuityTotal = getTipsAutoGratuityTenderTotal(transaction.tendering);
                    // Tender tip totals are negative, so a total below -0.0001 means a tip is
                    // present. The tolerance absorbs double rounding. With allowCashBack set, tip
                    // lines are never added.
                    boolean tipsAvailable = (allowCashBack) ? false : (tipsTotal < -0.0001);
                    // Auto gratuity is also dropped when the sale is over-tendered.
                    boolean autoGratuityAvailable = (allowCashBack) ? false : (autoGratuityTotal < -0.0001) && (!overTendered);
                    double vat1 = 0, vat2 = 0;
                    boolean headerAdded = false;
                    Boolean isTaxable = null;

                    for (int i = 0; i < itemsLength; i++) {
                        LineItem currentItem = (LineItem) items.get(i);
                        String itemCode = currentItem.itemId;
                        String itemDescription = insertSpecial(currentItem.itemDescription);
                        double itemQty = currentItem.quantity;
                        double itemTotal = currentItem.total;
                        String itemGlAccount = currentItem.glSalesAccount;
                        boolean itemTaxable = currentItem.taxable;
                        String itemSerialNumber = currentItem.serialNumber;
                        double taxVat1 = currentItem.vatTax1;
                        double taxVat2 = currentItem.vatTax2;
                        String itemType = currentItem.itemType;
                        ItemNode priceItem = new ItemNode(date, itemCode, itemDescription, itemQty, itemTotal, itemGlAccount, itemTaxable, itemSerialNumber, taxVat1, taxVat2, itemType);

                        // Because the items were sorted, the taxable flag can change at most once,
                        // from non-taxable to taxable. The subtotal line is appended before the
                        // current item, so it closes the items before it. For example, items N, N,
                        // T give N, N, Subtotal, T, and then the closing subtotal further down.
                        if (!isCAN && !isUK && (subtotalItems)) {
                            if (isTaxable != null) {
                                if (priceItem.taxable != isTaxable.booleanValue()) {
                                    isTaxable = new Boolean(priceItem.taxable);
                                    lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                    lines.append("             <ItemRef>\r\n");
                                    lines.append("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                                    lines.append("             </ItemRef>\r\n");
                                    lines.append("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                                    lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                }
                            } else {
                                isTaxable = new Boolean(priceItem.taxable);
                            }
                        }

                        boolean taxable = priceItem.taxable;
                        String taxCode = currentItem.taxCode;
                        boolean isGroup = currentItem.isGroup;
                        String groupName = "";

                        if (isGroup) {
                            groupName = "Group";
                        } else {
                            priceItem.itemType.compareToIgnoreCase("DISCOUNT");
                        }

                        boolean transformLine = false;

                        // Negative lines are left out when tips are posted as a gratuity line.
                        if ((usePaymentItems) && (tipsAvailable) && (currentItem.total < -0.0001)) {
                            transformLine = true;
                        }

                        // Group lines and transformed lines are never written. Their VAT is
                        // therefore left out of vat1 and vat2.
                        if (!isGroup && !transformLine) {
                            // The sale header is written lazily, on the first line that is
                            // actually output. A transaction with no written item lines and no tax
                            // lines produces no request at all. The closing tags further down are
                            // guarded the same way.
                            if (!headerAdded) {
                                lines.append(saleHeader.toString());
                                headerAdded = true;
                            }

                            if (!groupName.equals("")) {
                                lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "Line" + groupName + "Add>\r\n");
                            } else {
                                lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            }

                            lines.append("             <ItemRef>\r\n");
                            lines.append("                 <FullName>" + insertSpecial(priceItem.name) + "</FullName>\r\n");
                            lines.append("             </ItemRef>\r\n");

                            String lineDescription = priceItem.description;
                            String priceSerialNumber = priceItem.serialNumber;

                            // A non-blank serial number is appended to the description after two
                            // spaces.
                            if (priceSerialNumber != null) {
                                if (priceSerialNumber.trim().length() > 0) {
                                    lineDescription += "  " + priceSerialNumber;
                                }
                            }

                            lines.append("             <Desc>" + insertSpecial(lineDescription) + "</Desc>\r\n");

                            // Quantity is omitted for zero quantities and for discount items.
                            // Credit memos negate it, so 2 is written as "-2.00000".
                            if ((priceItem.quantity != 0) && (!isGroup) && (priceItem.itemType.compareToIgnoreCase("Discount") != 0)) {
                                if (isCreditMemo) {
                                    lines.append("             <Quantity>" + qtyFormat.format(priceItem.quantity * -1) + "</Quantity>\r\n");
                                } else {
                                    lines.append("             <Quantity>" + qtyFormat.format(priceItem.quantity) + "</Quantity>\r\n");
                                }
                            }

                            if (kClassID.length() > 0) {
                                lines.append("           <ClassRef>\r\n");
                                lines.append("               <ListID>" + kClassID + "</ListID>\r\n");
                                lines.append("           </ClassRef>\r\n");
                            }

                            if (isCreditMemo) {
                                // Credit memos post amounts with the sign flipped. For example, a
                                // total of -12.50 is written as "12.50".
                                lines.append("             <Amount>" + dollarFormat.format(priceItem.total * -1) + "</Amount>\r\n");
                            } else {
                                lines.append("             <Amount>" + dollarFormat.format(priceItem.total) + "</Amount>\r\n");
                            }

                            if (!useInventorySite) {
                                // Yes, this is intended to be left blank.
                            } else {
                                // InventorySiteRef is written only for stock items.
                                if (priceItem.isStock) {
                                    lines.append("           <InventorySiteRef>\r\n");
                                    lines.append("               <FullName>" + siteID + "</FullName>\r\n");
                                    lines.append("           </InventorySiteRef>\r\n");
                                }
                            }

                            if (isUS()) {
                                String taxRefType = (priceItem.taxable) ? "Tax" : "Non";

                                lines.append("             <SalesTaxCodeRef>\r\n");
                                lines.append("                 <FullName>" + taxRefType + "</FullName>\r\n");
                                lines.append("             </SalesTaxCodeRef>\r\n");
                            }

                            // Only non-taxable lines get the exempt code "E". Taxable lines carry
                            // no tax code element.
                            if (isUK || isCAN) {
                                if ((!priceItem.taxable)) {
                                    lines.append("             <TaxCodeRef>\r\n");
                                    lines.append("                 <FullName>E</FullName>\r\n");
                                    lines.append("             </TaxCodeRef>\r\n");
                                }
                            }

                            if ((countryCode.compareToIgnoreCase("UK7") == 0) || (countryCode.compareToIgnoreCase("CA7") == 0)) {
                                lines.append("            <SalesTaxCodeRef>\r\n");
                                lines.append("                <FullName>" + taxCode + "</FullName>\r\n");
                                lines.append("            </SalesTaxCodeRef>\r\n");
                            }

                            // siteCode is always written, whether or not the inventory site is in
                            // use.
                            lines.append("           <Other2>" + siteCode + "</Other2>\r\n");

                            if (!groupName.equals("")) {
                                lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "Line" + groupName + "Add>\r\n");
                            } else {
                                lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            }

                            // VAT is summed only from lines that were written.
                            vat1 += priceItem.vat1;
                            vat2 += priceItem.vat2;
                        }
                    }

                    if ((!isCAN) && (!isUK)) {
                        // Closes the last taxable group. isTaxable stays null only when the loop
                        // saw no items.
                        if (subtotalItems && (isTaxable != null)) {
                            lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            lines.append("             <ItemRef>\r\n");
                            lines.append("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                            lines.append("             </ItemRef>\r\n");
                            lines.append("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                            lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                        }
                    }

                    // Flips the VAT totals so they match the negated line amounts of a credit
                    // memo.
                    if (isCreditMemo) {
                        vat1 *= -1;
                        vat2 *= -1;
                    }

                    // CA and UK send VAT as header totals instead of tax lines. UK sends
                    // AmountIncludesVAT in place of a second tax total.
                    if ((isCAN) || (isUK)) {
                        if (headerAdded) {
                            lines.append("          <Tax1Total>" + dollarFormat.format(vat1) + "</Tax1Total>\r\n");

                            if (!isUK) {
                                lines.append("          <Tax2Total>" + dollarFormat.format(vat2) + "</Tax2Total>\r\n");
                            } else {
                                lines.append("          <AmountIncludesVAT>false</AmountIncludesVAT>");
                            }
                        }
                    } else {
                        // Outside CA and UK, each tax authority is posted as its own line item. A
                        // tax line can also be what opens the header.
                        for (int i = 0; i < taxesLength; i++) {
                            Taxes currentTax = (Taxes) taxes.get(i);
                            String taxItem = currentTax.authority;
                            double taxTotal2 = currentTax.amount;
                            String taxGLAccount = currentTax.glAccountNumber;
                            TaxNode taxNode = new TaxNode(date, taxItem, taxTotal2, taxGLAccount);

                            if (!headerAdded) {
                                lines.append(saleHeader.toString());
                                headerAdded = true;
                            }

                            lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            lines.append("             <ItemRef>\r\n");
                            lines.append("                 <FullName>" + insertSpecial(taxNode.code) + "</FullName>\r\n");
                            lines.append("             </ItemRef>\r\n");

                            // Only negative tax amounts are flipped on credit memos; positive
                            // amounts are sent as they are.
                            if ((isCreditMemo) && (taxNode.total < -0.0001)) {
                                lines.append("             <Amount>" + dollarFormat.format(taxNode.total * -1) + "</Amount>\r\n");
                            } else {
                                lines.append("             <Amount>" + dollarFormat.format(taxNode.total) + "</Amount>\r\n");
                            }

                            lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                        }
                    }

                    List tenders = transaction.tendering;
                    int tendersLength = tenders.size();
                    Tender currentTender = null;

                    if (usePaymentItems) {
                        boolean paymentItemsPresent = checkForNonCashTenders(transaction.tendering);
                        double CSTotal = 0;

                        for (int i = 0; i < tendersLength; i++) {
                            currentTender = (Tender) tenders.get(i);

                            String itemName = currentTender.code;
                            double itemTotal = currentTender.amount;
                            String itemCode = currentTender.glAccountNumber;
                            String itemDescription = currentTender.description;
                            String itemStatus = currentTender.status;
                            TenderNode tenderNode = new TenderNode(date, itemName, itemTotal, itemCode, itemDescription, itemStatus);

                            // This is a substring match, so any tender code containing "CS"
                            // counts. Tenders with status "T" are kept out of CSTotal.
                            if ((tenderNode.code.contains("CS")) && (currentTender.status.compareTo("T") != 0)) {
                                CSTotal += tenderNode.total;
                            }

                            // Negative CS tenders whose status is not "T" are skipped here. They
                            // are counted only in CSTotal. Tenders with status "T" always pass
                            // this check.
                            if ((!tenderNode.code.contains("CS")) || !(tenderNode.total < -0.001) || (currentTender.status.compareTo("T") == 0)) {
                                // A negative tender becomes a gratuity line. When tips are
                                // available, the line carries the whole tips total; otherwise it
                                // carries this tender's amount with the sign flipped.
                                if ((tenderNode.total < 0) && ((tipsAvailable) || (!allowCashBack))) {
                                    lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                    lines.append("             <ItemRef>\r\n");
                                    lines.append("                 <FullName>AccuPOS Gratuity</FullName>\r\n");
                                    lines.append("             </ItemRef>\r\n");
                                    lines.append("             <Desc>Gratuity</Desc>\r\n");
                                    // dollarFormat writes this quantity as "1.00".
                                    lines.append("             <Quantity>" + dollarFormat.format(1) + "</Quantity>\r\n");

                                    if (kClassID.length() > 0) {
                                        lines.append("           <ClassRef>\r\n");
                                        lines.append("               <ListID>" + insertSpecial(kClassID) + "</ListID>\r\n");
                                        lines.append("           </ClassRef>\r\n");
                                    }

                                    if (tipsAvailable) {
                                        lines.append("             <Amount>" + dollarFormat.format(tipsTotal * -1) + "</Amount>\r\n");
                                    } else {
                                        lines.append("             <Amount>" + dollarFormat.format(tenderNode.total * -1) + "</Amount>\r\n");
                                    }

                                    lines.append("             <SalesTaxCodeRef>\r\n");
                                    lines.append("                 <FullName>Non</FullName>\r\n");
                                    lines.append("             </SalesTaxCodeRef>\r\n");
                                    lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                } else if ((allowCashBack) && (tenderNode.code.contains("CS")) && (tenderNode.total < 0) && (customer != null)) {
                                    if (paymentItemsPresent) {
                                        lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                        lines.append("             <ItemRef>\r\n");
                                        lines.append("                <FullName>CASHBACK</FullName>\r\n");
                                        lines.append("             </ItemRef>\r\n");
                                        lines.append("             <Desc>" + insertSpecial("Cash Back") + "</Desc>\r\n");
                                        lines.append("             <Quantity>" + qtyFormat.format(1) + "</Quantity>\r\n");

                                        if (kClassID.length() > 0) {
                                            lines.append("           <ClassRef>\r\n");
                                            lines.append("               <ListID>" + kClassID + "</ListID>\r\n");
                                            lines.append("           </ClassRef>\r\n");
                                        }

                                        lines.append("             <Amount>" + dollarFormat.format(tenderNode.total * -1) + "</Amount>\r\n");
                                        lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                    }
                                } else if (paymentItemsPresent) {
                                    lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                                    lines.append("             <ItemRef>\r\n");
                                    lines.append("                <FullName>" + insertSpecial(tenderNode.code) + "</FullName>\r\n");
                                    lines.append("             </ItemRef>\r\n");
                                    lines.append("             <Amount>" + dollarFormat.format(tenderNode.total) + "</Amount>\r\n");
                                    lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");

                                }
                            }
                        }

                        // Without non-cash tenders, all counted CS tenders are posted as one "CS"
                        // line, unless the sale is over-tendered.
                        if ((!paymentItemsPresent) && (!overTendered)) {
                            lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            lines.append("             <ItemRef>\r\n");
                            lines.append("                <FullName>" + insertSpecial("CS") + "</FullName>\r\n");
                            lines.append("             </ItemRef>\r\n");
                            lines.append("             <Amount>" + dollarFormat.format(CSTotal) + "</Amount>\r\n");
                            lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                        }
                    } else {
                        // Tips and auto gratuity are exclusive here, and tips take precedence.
                        if (tipsAvailable) {
                            lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            lines.append("             <ItemRef>\r\n");
                            lines.append("                 <FullName>AccuPOS Gratuity</FullName>\r\n");
                            lines.append("             </ItemRef>\r\n");
                            lines.append("             <Desc>Gratuity</Desc>\r\n");
                            lines.append("             <Quantity>" + dollarFormat.format(1) + "</Quantity>\r\n");

                            if (kClassID.length() > 0) {
                                lines.append("           <ClassRef>\r\n");
                                lines.append("               <ListID>" + insertSpecial(kClassID) + "</ListID>\r\n");
                                lines.append("           </ClassRef>\r\n");
                            }

                            lines.append("             <Amount>" + dollarFormat.format(tipsTotal * -1) + "</Amount>\r\n");
                            lines.append("             <SalesTaxCodeRef>\r\n");
                            lines.append("                 <FullName>Non</FullName>\r\n");
                            lines.append("             </SalesTaxCodeRef>\r\n");
                            lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                        } else if (autoGratuityAvailable) {
                            lines.append("          <" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                            lines.append("             <ItemRef>\r\n");
                            lines.append("                 <FullName>AccuPOS Auto Gratuity</FullName>\r\n");
                            lines.append("             </ItemRef>\r\n");
                            lines.append("             <Desc>AccuPOS Auto Gratuity</Desc>\r\n");
                            lines.append("             <Quantity>" + dollarFormat.format(1) + "</Quantity>\r\n");

                            if (kClassID.length() > 0) {
                                lines.append("           <ClassRef>\r\n");
                                lines.append("               <ListID>" + insertSpecial(kClassID) + "</ListID>\r\n");
                                lines.append("           </ClassRef>\r\n");
                            }

                            lines.append("             <Amount>" + dollarFormat.format(autoGratuityTotal * -1) + "</Amount>\r\n");
                            lines.append("             <SalesTaxCodeRef>\r\n");
                            lines.append("                 <FullName>Non</FullName>\r\n");
                            lines.append("             </SalesTaxCodeRef>\r\n");
                            lines.append("          </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "LineAdd>\r\n");
                        }

                        // Cleared so that the journal step after the closing tags sees no tender
                        // from this branch.
                        currentTender = null;
                    }

                    if (headerAdded) {
                        lines.append("        </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "Add>\r\n");
                        lines.append("    </" + ((isCreditMemo) ? "CreditMemo" : "SalesReceipt") + "AddRq>\r\n");

                    }

                    // This journal entry uses currentTender as the payment-item loop left it,
                    // which is the last tender in the list. It debits the receivables account and
                    // credits that tender's GL account for the absolute amount. For example,
                    // -25.00 posts 25.00 on both sides.
                    if ((usePaymentItems) && (isCreditMemo) && (customer != null)) {
                        Tender tenderData = currentTender;
                        String creditAccountCode = insertSpecial(tenderData.glAccountNumber);
                        String debitAccountCode = defaultArAccount;
                        double tenderAmount = tenderData.amount;

                        if (tenderData.amount < 0) {
                            tenderAmount *= -1;
                        }

                        // Each journal entry gets its own request ID.
                        lines.append("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");
                        lines.append("       <JournalEntryAdd>\r\n");
                        lines.append("           <TxnDate>" + dateFormat.format(date.getTime()) + "</TxnDate>\r\n");
                        lines.append("           <RefNumber>" + till + sequence + "</RefNumber>\r\n");
                        lines.append("           <JournalDebitLine>\r\n");
                        lines.append("               <AccountRef>\r\n");
                        lines.append("                  <FullName>" + debitAccountCode + "</FullName>\r\n");
                        lines.append("               </AccountRef>\r\n");
                        lines.append("               <Amount>" + dollarFormat.format(tenderAmount) + "</Amount>\r\n");
                        lines.append("               <Memo>" + insertSpecial(tenderData.code) + " " + insertSpecial(tenderData.description) + "</Memo>\r\n");
                        lines.append("               <EntityRef>\r\n");
                        lines.append("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                        lines.append("               </EntityRef>\r\n");

                        if (kClassID.length() > 0) {
                            lines.append("           <ClassRef>\r\n");
                            lines.append("               <ListID>" + insertSpecial(kClassID) + "</ListID>\r\n");
                            lines.append("           </ClassRef>\r\n");
                        }

                        lines.append("           </JournalDebitLine>\r\n");
                        lines.append("           <JournalCreditLine>\r\n");
                        lines.append("               <AccountRef>\r\n");
                        lines.append("                  <FullName>" + creditAccountCode + "</FullName>\r\n");
                        lines.append("               </AccountRef>\r\n");
                        lines.append("               <Amount>" + dollarFormat.format(tenderAmount) + "</Amount>\r\n");
                        lines.append("               <Memo>" + insertSpecial(tenderData.code) + " " + insertSpecial(tenderData.description) + "</Memo>\r\n");
                        lines.append("               <EntityRef>\r\n");
                        lines.append("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                        lines.append("               </EntityRef>\r\n");

                        if (kClassID.length() > 0) {
                            lines.append("           <ClassRef>\r\n");
                            lines.append("               <ListID>" + insertSpecial(kClassID) + "</ListID>\r\n");
                            lines.append("           </ClassRef>\r\n");
                        }

                        lines.append("           </JournalCreditLine>\r\n");
                        lines.append("       </JournalEntryAdd>\r\n");
                        lines.append("    </JournalEntryAddRq>\r\n");
                    }

                    // Without payment items, each credit-memo tender becomes its own journal
                    // entry. Sale tenders whose status is not "T" go to the summary instead of to
                    // lines.
                    if (!usePaymentItems) {
                        tendersLength = tenders.size();

                        for (int i = 0; i < tendersLength; i++) {
                            currentTender = (Tender) tenders.get(i);

                            if (isCreditMemo) {
                                String creditAccountCode = insertSpecial(currentTender.glAccountNumber);
                                String debitAccountCode = defaultArAccount;
                                double tenderAmount = currentTender.amount;

                                // A positive tender debits incomeAccount instead of receivables. A
                                // negative one keeps receivables and is negated. For example,
                                // -40.00 posts 40.00.
                                if (currentTender.amount > 0) {
                                    creditAccountCode = insertSpecial(currentTender.glAccountNumber);
                                    debitAccountCode = incomeAccount;
                                } else {
                                    tenderAmount *= -1;
                                }

                                lines.append("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");
                                lines.append("       <JournalEntryAdd>\r\n");
                                lines.append("           <TxnDate>" + dateFormat.format(date.getTime()) + "</TxnDate>\r\n");
                                lines.append("           <RefNumber>" + insertSpecial(till) + sequence + "</RefNumber>\r\n");
                                lines.append("           <JournalDebitLine>\r\n");
                                lines.append("               <AccountRef>\r\n");
                                lines.append("                  <FullName>" + debitAccountCode + "</FullName>\r\n");
                                lines.append("               </AccountRef>\r\n");
                                lines.append("               <Amount>" + dollarFormat.format(tenderAmount) + "</Amount>\r\n");
                                lines.append("               <Memo>" + currentTender.code + " " + currentTender.description + "</Memo>\r\n");
                                lines.append("               <EntityRef>\r\n");
                                lines.append("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                                lines.append("               </EntityRef>\r\n");

                                if (kClassID.length() > 0) {
                                    lines.append("           <ClassRef>\r\n");
                                    lines.append("               <ListID>" + kClassID + "</ListID>\r\n");
                                    lines.append("           </ClassRef>\r\n");
                                }

                                lines.append("           </JournalDebitLine>\r\n");
                                lines.append("           <JournalCreditLine>\r\n");
                                lines.append("               <AccountRef>\r\n");
                                lines.append("                  <FullName>" + creditAccountCode + "</FullName>\r\n");
                                lines.append("               </AccountRef>\r\n");
                                lines.append("               <Amount>" + dollarFormat.format(tenderAmount) + "</Amount>\r\n");
                                lines.append("               <Memo>" + currentTender.code + " " + currentTender.description + "</Memo>\r\n");
                                lines.append("               <EntityRef>\r\n");
                                lines.append("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                                lines.append("               </EntityRef>\r\n");

                                if (kClassID.length() > 0) {
                                    lines.append("           <ClassRef>\r\n");
                                    lines.append("               <ListID>" + kClassID + "</ListID>\r\n");
                                    lines.append("           </ClassRef>\r\n");
                                }

                                lines.append("           </JournalCreditLine>\r\n");
                                lines.append("       </JournalEntryAdd>\r\n");
                                lines.append("    </JournalEntryAddRq>\r\n");
                            } else {
                                // Status "T" tenders are kept out of the summary, matching their
                                // exclusion from CSTotal.
                                if (!currentTender.status.equals("T")) {

                                    // The description passes through Utility.translateSpecial
                                    // before it is stored in the summary.
                                    TenderNode tenderNode = new TenderNode(date, currentTender.code, currentTender.amount, currentTender.glAccountNumber, Utility.translateSpecial(currentTender.description), currentTender.status);
                                    summary.addTenderNode(tenderNode);

                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the build. Whatever was already appended to lines and
                // customerLines stays in place.
                handleException(e);
            }
        }

    }
}
