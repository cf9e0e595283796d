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
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;

/**
 * Turns POS transactions into QuickBooks XML requests: invoices or credit memos, journal entries
 * for returns, and payment receipts.
 */
public class ZenveRelQBWebIntegrator implements ServerObject, VallaNorBase {

    private ServerCore core;

    private boolean isMultiLocationInventoryEnabled;

    public class QBDesktopHandler {

        private ServerCore core;

        /**
         * Orders non-taxable lines before taxable ones so the subtotal lines below split the
         * invoice into at most two blocks. Both arguments are cast as ItemNode only when both are
         * ItemNode; any other pair is cast as LineItem.
         */
        class LineItemSortOrder implements Comparator {

            @Override
            public int compare(Object o1, Object o2) {
                boolean b1, b2;
                // Exact class match, so a subclass of ItemNode takes the LineItem branch.
                if (o1.getClass() == ItemNode.class && o2.getClass() == ItemNode.class) {
                    b1 = ((ItemNode) o1).taxable;
                    b2 = ((ItemNode) o2).taxable;
                } else {
                    b1 = ((LineItem) o1).taxable;
                    b2 = ((LineItem) o2).taxable;
                }
                if (b1 == true && b2 == false) {
                    return 1;
                } else if (b1 == false && b2 == true) {
                    return -1;
                }
                return 0;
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
             * This overloads equals(TaxNode) and does not override equals(Object), so collections
             * that call equals(Object) still compare by identity. Codes match ignoring case, so
             * "State" equals "STATE".
             */
            public boolean equals(TaxNode second) {
                return (second.code.compareToIgnoreCase(this.code) == 0) ? true : false;
            }

            /**
             * Merges only the total; code, account and date stay those of this node.
             */
            public void add(TaxNode second) {
                this.total += second.total;
            }
        }

        String defaultArAccount = "Accounts Receivable";
        String countryCode = "";
        String taxItemCode = "POS Sales";
        /**
         * Maps a POS site to a QuickBooks inventory site name. An unmapped or empty entry means no
         * InventorySiteRef is written.
         */
        public Hashtable sitesHashtable = new Hashtable();
        /**
         * till and sequence are joined as text in RefNumber and Memo: till "T1" with sequence 42
         * gives "T142".
         */
        String till = "";
        long sequence = 0;
        boolean useInvoiceNumber = false;
        boolean usePaymentItems = false;

        public class QbPaymentItem {

            String paymentItemName = "";
            String paymentMethodId = "";
            String paymentMethodName = "";

            public QbPaymentItem() {

            }

            public QbPaymentItem(String paymentItemName, String paymentMethodId, String paymentMethodName) {
                this.paymentItemName = paymentItemName;
                this.paymentMethodId = paymentMethodId;
                this.paymentMethodName = paymentMethodName;
            }
        }
        /**
         * Keyed by tender code. Only read when usePaymentItems is set and this is not null.
         */
        Hashtable paymentItemsList = null;
        String defaultSalesRep = "";
        boolean alwaysAddCustomers = false;
        boolean subtotalItems = false;
        public boolean error;

        /**
         * Appends invoice or credit memo requests, return journal entries and a payment receipt to
         * buffer, new-customer requests to customer, and cash tender nodes to lineItems. When
         * isReturn is set, only the customer step runs. Exceptions go to handleException, and text
         * already appended stays in the buffers.
         */
        public void createCustomerInvoiceLines(Transaction trans, String bankAccountName, StringBuilder buffer, StringBuilder customer, SalesSummary lineItems, String classId, String site, boolean isReturn) {
            boolean processFlag = true;
            boolean isCanada = false, isUk = false;

            // Only exact "CA" or "UK", ignoring case. "CA7" and "UK7" set neither flag.
            if (countryCode.compareToIgnoreCase("CA") == 0) {
                isCanada = true;
            }
            if (countryCode.compareToIgnoreCase("UK") == 0) {
                isUk = true;
            }

            String iSite = (String) sitesHashtable.get(site);
            boolean useInventorySites = false;
            // Site lines are written only when the site is mapped to a non-empty name and
            // multi-location inventory is on.
            if (iSite == null || iSite.length() <= 0 || isMultiLocationInventoryEnabled == false) {
                iSite = "";
            } else {
                useInventorySites = true;
            }
            try {

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                DecimalFormat decimalFormat = new DecimalFormat("######0.00");

                Customer cust = core.getCustomerByCode(trans.customerCode);
                long invoice = trans.invoice;
                String customerCode = trans.customerCode;

                // A customer with no accounting reference is taken as not yet in QuickBooks and is
                // added, even if alwaysAddCustomers is off.
                boolean checkCustomer = (cust != null && (cust.accountingRef == null || cust.accountingRef.isEmpty()));

                if (cust != null && (alwaysAddCustomers || checkCustomer)) {
                    createNewCustomerLines(cust, customer);
                }
                GregorianCalendar dateTest = new GregorianCalendar();
                dateTest.setTime(trans.dateInvoiced);
                GregorianCalendar dueDate = new GregorianCalendar();
                // A null due or discount date leaves the calendar at the current time.
                if (trans.dateDue != null) {
                    dueDate.setTime(trans.dateDue);
                }
                GregorianCalendar discountDate = new GregorianCalendar();
                if (trans.discountDue != null) {
                    discountDate.setTime(trans.discountDue);
                }

                String dueDateString = format.format(dueDate.getTime());
                String discountDateString = format.format(discountDate.getTime());

                // Returns still get the customer step above but write no invoice, journal or
                // payment.
                if (isReturn) {
                    processFlag = false;
                }
                if (processFlag) {
                    String returnString = "Invoice";
                    // The 0.0001 tolerance keeps rounding noise around zero from turning an
                    // invoice into a credit memo.
                    if (trans.total < -0.0001) {
                        returnString = "CreditMemo";
                    }

                    List taxList = trans.taxes;
                    int taxSize = trans.taxes.size();
                    List linesList = trans.lineItems;
                    // Sorts trans.lineItems in place, so the caller sees the new order. The same
                    // condition gates the subtotal lines below; keep them in step.
                    if (isCanada == false && isUk == false && this.subtotalItems) {
                        Collections.sort(linesList, new LineItemSortOrder());
                    }
                    int linesSize = trans.lineItems.size();
                    List tenderList = trans.tendering;
                    int tenderSize = tenderList.size();
                    Tender tender;

                    double cashTenderTotal = getCashTenderTotal(trans.tendering);
                    double cashTenderAutoGratuity = getTipsTenderTotal(trans.tendering);
                    double autoGratuityTenderTotal = getTipsAutoGratuityTenderTotal(trans.tendering);
                    double totalArTender = getARTenderTotal(trans.tendering);
                    double totalInvoice = getInvoiceLineItemTotal(linesList);
                    boolean isAZero = hasARZeroBalance(trans.tendering);

                    boolean splitArPayments = false;

                    // A negative cash tender total while account tenders exceed the invoice, or
                    // leave a zero balance, is booked as a gratuity line instead of being netted
                    // into the payment.
                    if (cashTenderTotal < -0.0001 && (totalArTender > totalInvoice || isAZero)) {
                        splitArPayments = true;
                    }
                    boolean gratuityCheckAgainstTax = false;
                    if (cashTenderAutoGratuity < -0.0001 && (totalArTender > totalInvoice || isAZero)) {
                        gratuityCheckAgainstTax = true;
                    }
                    boolean splitAutoGratuityArPayments = false;
                    if (autoGratuityTenderTotal < -0.0001) {
                        splitAutoGratuityArPayments = true;
                    }
                    boolean hasNegativeTender = false, hasPositiveTender = false;
                    // Tender signs are only checked for zero or negative invoices. Otherwise both
                    // flags stay false and the mixed-sign journal mapping never applies.
                    if (totalInvoice <= 0) {
                        for (int tenderIndex = 0; tenderIndex < tenderSize; tenderIndex++) {
                            tender = (Tender) tenderList.get(tenderIndex);
                            if (tender.amount < -0.0001) {
                                hasNegativeTender = true;
                            } else if (tender.amount > 0.0001) {
                                hasPositiveTender = true;
                            }
                        }
                    }
                    boolean returnX = false;
                    if (trans.total < -0.0001) {
                        returnX = true;
                    }

                    double arTotal = 0.0;
                    String paymentItemId = null;
                    String paymentItemName = null;

                    String arAccount = "";
                    for (int tenderIndex = 0; tenderIndex < tenderSize; tenderIndex++) {
                        tender = (Tender) tenderList.get(tenderIndex);
                        // The first non-cash tender supplies the AR account for the invoice header
                        // and the payment.
                        if (arAccount.length() == 0 && tender.cashSale == false) {
                            arAccount = tender.glAccountNumber;
                        }
                        if (tender.cashSale) {
                            if (usePaymentItems && this.paymentItemsList != null) {
                                QbPaymentItem paymentItem = (QbPaymentItem) paymentItemsList.get(tender.code);
                                // A missing payment item stops the tender loop, so later tenders
                                // add nothing to arTotal or the summary. The invoice and payment
                                // are still written.
                                if (paymentItem == null) {
                                    handleResult("Payment Item matching Tendercode = " + tender.code + " not found at QuickBooks Site = " + site);
                                    this.error = true;
                                    break;
                                }
                                // When several cash tenders map, the last one matched sets the
                                // payment method used on the receipt.
                                paymentItemId = paymentItem.paymentMethodId;
                                paymentItemName = paymentItem.paymentMethodName;
                            }
                            // Zero tenders are left out of arTotal. NaN also fails both tests.
                            if (tender.amount < 0 || tender.amount > 0) {
                                arTotal += tender.amount;
                            }
                            // Return: each cash tender becomes its own journal entry. By default
                            // the debit is to defaultArAccount and the credit to the tender
                            // account. With mixed-sign tenders, the debit is to the tender account
                            // and the credit to the bank. A positive tender debits the bank and
                            // credits the tender account.
                            if (returnX) {
                                String acct1 = insertSpecial(tender.glAccountNumber);
                                String acct2 = defaultArAccount;
                                double mappedAmount = tender.amount;
                                if (hasPositiveTender && hasNegativeTender) {
                                    acct2 = insertSpecial(tender.glAccountNumber);
                                    acct1 = bankAccountName;
                                } else if (mappedAmount > 0) {
                                    acct1 = insertSpecial(tender.glAccountNumber);
                                    acct2 = bankAccountName;
                                }
                                // Journal lines carry positive amounts, and the direction comes
                                // from the debit and credit sides: a -25.00 tender posts 25.00 on
                                // each side.
                                if (mappedAmount < 0) {
                                    mappedAmount *= -1;
                                }

                                buffer.append("    <JournalEntryAddRq requestID=\"" + getRequestID() + "\">\r\n");
                                buffer.append("       <JournalEntryAdd>\r\n");
                                buffer.append("           <TxnDate>" + format.format(dateTest.getTime()) + "</TxnDate>\r\n");
                                buffer.append("           <RefNumber>" + till + sequence + "</RefNumber>\r\n");
                                buffer.append("           <JournalDebitLine>\r\n");
                                buffer.append("               <AccountRef>\r\n");
                                buffer.append("                  <FullName>" + acct2 + "</FullName>\r\n");
                                buffer.append("               </AccountRef>\r\n");
                                buffer.append("               <Amount>" + decimalFormat.format(mappedAmount) + "</Amount>\r\n");
                                buffer.append("               <Memo>" + insertSpecial(tender.code) + " " + insertSpecial(tender.description) + "</Memo>\r\n");
                                buffer.append("               <EntityRef>\r\n");
                                buffer.append("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                                buffer.append("               </EntityRef>\r\n");
                                if (classId.length() > 0) {
                                    buffer.append("           <ClassRef>\r\n");
                                    buffer.append("               <ListID>" + insertSpecial(classId) + "</ListID>\r\n");
                                    buffer.append("           </ClassRef>\r\n");
                                }
                                buffer.append("           </JournalDebitLine>\r\n");
                                buffer.append("           <JournalCreditLine>\r\n");
                                buffer.append("               <AccountRef>\r\n");
                                buffer.append("                  <FullName>" + acct1 + "</FullName>\r\n");
                                buffer.append("               </AccountRef>\r\n");
                                buffer.append("               <Amount>" + decimalFormat.format(mappedAmount) + "</Amount>\r\n");
                                buffer.append("               <Memo>" + insertSpecial(tender.code) + " " + insertSpecial(tender.description) + "</Memo>\r\n");
                                buffer.append("               <EntityRef>\r\n");
                                buffer.append("                   <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                                buffer.append("               </EntityRef>\r\n");
                                if (classId.length() > 0) {
                                    buffer.append("           <ClassRef>\r\n");
                                    buffer.append("               <ListID>" + insertSpecial(classId) + "</ListID>\r\n");
                                    buffer.append("           </ClassRef>\r\n");
                                }
                                buffer.append("           </JournalCreditLine>\r\n");
                                buffer.append("       </JournalEntryAdd>\r\n");
                                buffer.append("    </JournalEntryAddRq>\r\n");
                            } else {
                                // && binds tighter than ||. Inside the cashSale branch this test
                                // is always true, so every cash tender reaches the check below.
                                if (splitArPayments == false && gratuityCheckAgainstTax == false || (splitArPayments && tender.cashSale) || (gratuityCheckAgainstTax && tender.cashSale)) {
                                    TenderNode newCashNode = new TenderNode(dateTest, tender.code, tender.amount, tender.glAccountNumber, tender.description, tender.status);
                                    if (tender.status.equals("T") && hasARTender(trans.tendering)) {
                                        // tendered amounts on account are left out of the summary
                                    } else {
                                        lineItems.addTenderNode(newCashNode);
                                    }
                                }
                            }
                        }
                    }
                    // The header is held back and written just before the first non-group line or
                    // the first US tax line. A transaction with only group lines and no US tax
                    // lines produces no invoice request at all.
                    StringBuffer header = new StringBuffer();
                    if (linesSize > 0) {
                        header.append("    <" + returnString + "AddRq requestID=\"Invoice number " + invoice + "\">\r\n");
                        header.append("        <" + returnString + "Add>\r\n");
                        header.append("            <CustomerRef>\r\n");
                        header.append("                <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                        header.append("            </CustomerRef>\r\n");
                        if (classId.length() > 0) {
                            header.append("           <ClassRef>\r\n");
                            header.append("               <ListID>" + insertSpecial(classId) + "</ListID>\r\n");
                            header.append("           </ClassRef>\r\n");
                        }
                        if (arAccount.length() > 0) {
                            header.append("            <ARAccountRef>\r\n");
                            header.append("               <FullName>" + insertSpecial(arAccount) + "</FullName>\r\n");
                            header.append("            </ARAccountRef>\r\n");
                        }
                        header.append("            <TxnDate>" + format.format(dateTest.getTime()) + "</TxnDate>\r\n");
                        // The QuickBooks invoice number is set only when useInvoiceNumber is on.
                        // Otherwise QuickBooks assigns it.
                        if (useInvoiceNumber) {
                            header.append("            <RefNumber>" + invoice + "</RefNumber>\r\n");
                        }

                        if (cust != null) {
                            String xmlDate = cust.terms;
                            if (xmlDate != null && xmlDate.isEmpty() == false) {
                                header.append("              <TermsRef>\r\n");
                                header.append("                 <FullName>" + insertSpecial(xmlDate) + "</FullName>\r\n");
                                header.append("              </TermsRef>\r\n");
                            }
                        }
                        if (this.defaultSalesRep.isEmpty() == false) {
                            header.append("            <SalesRepRef>\r\n");
                            header.append("                <FullName>" + defaultSalesRep + "</FullName>\r\n");
                            header.append("            </SalesRepRef>\r\n");
                        }

                        if (cust != null) {
                            // Exempt customers get only the memo, with no tax item, customer tax
                            // code or print flag.
                            if (Utility.fixString(cust.taxCode).compareToIgnoreCase("Exempt") == 0) {
                                header.append("            <Memo>" + till + sequence + "</Memo>\r\n");
                            } else {
                                if (isCanada) {
                                    header.append("            <Memo>" + till + sequence + "</Memo>\r\n");
                                    header.append("            <IsToBePrinted>true</IsToBePrinted>\r\n");
                                }
                                if (isUS()) {
                                    header.append("            <ItemSalesTaxRef>\r\n");
                                    header.append("                <FullName>" + taxItemCode + "</FullName>\r\n");
                                    header.append("            </ItemSalesTaxRef>\r\n");

                                    header.append("            <Memo>" + till + sequence + "</Memo>\r\n");
                                    header.append("            <IsToBePrinted>true</IsToBePrinted>\r\n");

                                    header.append("             <CustomerSalesTaxCodeRef>\r\n");
                                    header.append("                 <FullName>" + ("Tax") + "</FullName>\r\n");
                                    header.append("             </CustomerSalesTaxCodeRef>\r\n");

                                }
                            }
                        }
                        boolean headerWritten = false;
                        double vat1Total = 0.0, vat2Total = 0.0;
                        Boolean taxableItems = null;

                        // Net values are written with two decimals by "######0.00": 0.5 gives
                        // "0.50" and -3.2 gives "-3.20".
                        for (int c1 = 0; c1 < linesSize; c1++) {
                            LineItem item = (LineItem) linesList.get(c1);
                            String itemName = item.itemId;
                            String itemDescription = item.itemDescription;
                            double quantity = item.quantity;
                            double total = item.total;
                            String glAccount = item.glSalesAccount;
                            boolean taxable = item.taxable;
                            String serialNumber = item.serialNumber;
                            double vat1 = item.vatTax1;
                            double vat2 = item.vatTax2;
                            String itemType = item.itemType;
                            ItemNode itemNode = new ItemNode(dateTest, itemName, itemDescription, quantity, total, glAccount, taxable, serialNumber, vat1, vat2, itemType);

                            // Writes a subtotal line each time taxability changes from one line to
                            // the next. With the sort above, that happens at most once.
                            if (isCanada == false && isUk == false && this.subtotalItems) {
                                if (taxableItems == null) {
                                    taxableItems = new Boolean(itemNode.taxable);
                                } else {
                                    if (itemNode.taxable != taxableItems.booleanValue()) {
                                        taxableItems = new Boolean(itemNode.taxable);
                                        buffer.append("          <" + returnString + "LineAdd>\r\n");
                                        buffer.append("             <ItemRef>\r\n");
                                        buffer.append("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                                        buffer.append("             </ItemRef>\r\n");
                                        buffer.append("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                                        buffer.append("          </" + returnString + "LineAdd>\r\n");
                                    }
                                }
                            }
                            String taxCode = item.taxCode;

                            String groupDescripton = "";
                            boolean inventoryGroup = item.isGroup;
                            String addString = "";

                            if (inventoryGroup) {
                                groupDescripton = "Group";
                                addString = groupDescripton;
                            } else if (itemNode.itemType.compareToIgnoreCase("DISCOUNT") == 0) {
                                groupDescripton = " ";
                            }

                            // Group lines write nothing and add no VAT. Because of this test,
                            // addString is always empty inside this block.
                            if (!inventoryGroup) {
                                if (headerWritten == false) {
                                    buffer.append(header.toString());
                                    headerWritten = true;
                                }
                                buffer.append("          <" + returnString + "Line" + addString + "Add>\r\n");
                                buffer.append("             <ItemRef>\r\n");
                                buffer.append("                 <FullName>" + insertSpecial(itemNode.name) + "</FullName>\r\n");
                                buffer.append("             </ItemRef>\r\n");
                                String finalDescription = itemNode.description;
                                if (itemNode.serialNumber != null && itemNode.serialNumber.trim().length() > 0) {
                                    finalDescription += "  " + itemNode.serialNumber;
                                }

                                buffer.append("             <Desc>" + insertSpecial(finalDescription) + "</Desc>\r\n");
                                // Quantity is left out for zero quantities and discount items, so
                                // QuickBooks takes the amount as given.
                                if (itemNode.quantity != 0 && inventoryGroup == false && itemNode.itemType.compareToIgnoreCase("Discount") != 0) {
                                    // Return lines are stored negative and are flipped for the
                                    // credit memo: quantity -2 gives "2.00" and total -19.99 gives
                                    // "19.99".
                                    if (returnX) {
                                        buffer.append("             <Quantity>" + decimalFormat.format(itemNode.quantity * -1) + "</Quantity>\r\n");
                                    } else {
                                        buffer.append("             <Quantity>" + decimalFormat.format(itemNode.quantity) + "</Quantity>\r\n");
                                    }
                                }
                                if (classId.length() > 0) {
                                    buffer.append("           <ClassRef>\r\n");
                                    buffer.append("               <ListID>" + insertSpecial(classId) + "</ListID>\r\n");
                                    buffer.append("           </ClassRef>\r\n");
                                }

                                if (returnX) {
                                    buffer.append("             <Amount>" + decimalFormat.format(itemNode.total * -1) + "</Amount>\r\n");
                                } else {
                                    buffer.append("             <Amount>" + decimalFormat.format(itemNode.total) + "</Amount>\r\n");
                                }
                                // Only stock items carry a site, and only when useInventorySites
                                // was set above.
                                if (useInventorySites == true && itemNode.isStock == true) {
                                    buffer.append("           <InventorySiteRef>\r\n");
                                    buffer.append("               <FullName>" + insertSpecial(iSite) + "</FullName>\r\n");
                                    buffer.append("           </InventorySiteRef>\r\n");
                                }
                                if (isUS()) {
                                    String temp = "Non";
                                    if (itemNode.taxable) {
                                        temp = "Tax";
                                    }
                                    buffer.append("             <SalesTaxCodeRef>\r\n");
                                    buffer.append("                 <FullName>" + insertSpecial(temp) + "</FullName>\r\n");
                                    buffer.append("             </SalesTaxCodeRef>\r\n");
                                }
                                // Canadian and UK non-taxable lines take tax code E. Their taxable
                                // lines send no tax code.
                                if ((isCanada || isUk) && itemNode.taxable == false) {
                                    buffer.append("             <TaxCodeRef>\r\n");
                                    buffer.append("                 <FullName>E</FullName>\r\n");
                                    buffer.append("             </TaxCodeRef>\r\n");
                                }
                                // These countries get the item's own tax code, written without
                                // escaping.
                                if (countryCode.compareToIgnoreCase("UK7") == 0 || countryCode.compareToIgnoreCase("CA7") == 0) {
                                    buffer.append("            <SalesTaxCodeRef>\r\n");
                                    buffer.append("                <FullName>" + taxCode + "</FullName>\r\n");
                                    buffer.append("            </SalesTaxCodeRef>\r\n");
                                }
                                buffer.append("           <Other2>" + site + "</Other2>\r\n");
                                buffer.append("          </" + returnString + "Line" + addString + "Add>\r\n");
                                vat1Total += itemNode.vat1;
                                vat2Total += itemNode.vat2;
                            }
                        }
                        // The closing subtotal is written whenever any line was seen, including
                        // when the last block is non-taxable.
                        if (isCanada == false && isUk == false && this.subtotalItems && taxableItems != null) {
                            buffer.append("          <" + returnString + "LineAdd>\r\n");
                            buffer.append("             <ItemRef>\r\n");
                            buffer.append("                 <FullName>AccuPOS Subtotal</FullName>\r\n");
                            buffer.append("             </ItemRef>\r\n");
                            buffer.append("             <Desc>AccuPOS Subtotal</Desc>\r\n");
                            buffer.append("          </" + returnString + "LineAdd>\r\n");
                        }
                        // One combined gratuity line. When both flags are set, splitArPayments
                        // wins and the cash tender total is used. The amount is negated because
                        // the tender totals here are negative.
                        if (splitArPayments || gratuityCheckAgainstTax) {
                            buffer.append("          <" + returnString + "LineAdd>\r\n");
                            buffer.append("             <ItemRef>\r\n");
                            buffer.append("                 <FullName>AccuPOS Gratuity</FullName>\r\n");
                            buffer.append("             </ItemRef>\r\n");
                            buffer.append("             <Desc>Customer Account Gratuity</Desc>\r\n");
                            buffer.append("             <Quantity>" + decimalFormat.format(1) + "</Quantity>\r\n");
                            if (classId.length() > 0) {
                                buffer.append("           <ClassRef>\r\n");
                                buffer.append("               <ListID>" + insertSpecial(classId) + "</ListID>\r\n");
                                buffer.append("           </ClassRef>\r\n");
                            }
                            if (splitArPayments) {
                                buffer.append("             <Amount>" + decimalFormat.format(cashTenderTotal * -1) + "</Amount>\r\n");
                            } else if (gratuityCheckAgainstTax) {
                                buffer.append("             <Amount>" + decimalFormat.format(cashTenderAutoGratuity * -1) + "</Amount>\r\n");
                            }
                            buffer.append("             <SalesTaxCodeRef>\r\n");
                            buffer.append("                 <FullName>Non</FullName>\r\n");
                            buffer.append("             </SalesTaxCodeRef>\r\n");
                            buffer.append("          </" + returnString + "LineAdd>\r\n");
                        }
                        // This runs apart from the gratuity line above, so a transaction can get
                        // both lines.
                        if (splitAutoGratuityArPayments) {
                            buffer.append("          <" + returnString + "LineAdd>\r\n");
                            buffer.append("             <ItemRef>\r\n");
                            buffer.append("                 <FullName>AccuPOS Auto Gratuity</FullName>\r\n");
                            buffer.append("             </ItemRef>\r\n");
                            buffer.append("             <Desc>AccuPOS Auto Gratuity</Desc>\r\n");
                            buffer.append("             <Quantity>" + decimalFormat.format(1) + "</Quantity>\r\n");
                            if (classId.length() > 0) {
                                buffer.append("           <ClassRef>\r\n");
                                buffer.append("               <ListID>" + insertSpecial(classId) + "</ListID>\r\n");
                                buffer.append("           </ClassRef>\r\n");
                            }

                            buffer.append("             <Amount>" + decimalFormat.format(autoGratuityTenderTotal * -1) + "</Amount>\r\n");
                            buffer.append("             <SalesTaxCodeRef>\r\n");
                            buffer.append("                 <FullName>Non</FullName>\r\n");
                            buffer.append("             </SalesTaxCodeRef>\r\n");
                            buffer.append("          </" + returnString + "LineAdd>\r\n");

                        }

                        // VAT follows the same sign flip as the item lines on returns.
                        if (returnX) {
                            vat1Total = vat1Total * -1;
                            vat2Total = vat2Total * -1;
                        }

                        // Written only inside an open invoice. The UK sends the include-VAT flag
                        // in place of a second tax total.
                        if (headerWritten && (isCanada || isUk)) {
                            buffer.append("          <Tax1Total>" + decimalFormat.format(vat1Total) + "</Tax1Total>\r\n");
                            if (isUk) {
                                buffer.append("          <AmountIncludesVAT>false</AmountIncludesVAT>");
                            } else {
                                buffer.append("          <Tax2Total>" + decimalFormat.format(vat2Total) + "</Tax2Total>\r\n");
                            }
                        }
                        // One line per tax authority. Amounts are written as stored, without the
                        // return sign flip applied to item lines.
                        if (isUS()) {
                            for (int c2 = 0; c2 < taxSize; c2++) {
                                Taxes taxes = (Taxes) taxList.get(c2);
                                String code = taxes.authority;
                                double taxAmount = taxes.amount;
                                String glAccount = taxes.glAccountNumber;
                                TaxNode newTaxNode = new TaxNode(dateTest, code, taxAmount, glAccount);
                                if (headerWritten == false) {
                                    buffer.append(header.toString());
                                    headerWritten = true;
                                }

                                buffer.append("          <" + returnString + "LineAdd>\r\n");
                                buffer.append("             <ItemRef>\r\n");
                                buffer.append("                 <FullName>" + insertSpecial(newTaxNode.code) + "</FullName>\r\n");
                                buffer.append("             </ItemRef>\r\n");
                                buffer.append("             <Amount>" + decimalFormat.format(newTaxNode.total) + "</Amount>\r\n");
                                buffer.append("          </" + returnString + "LineAdd>\r\n");
                            }
                        }
                        // Closing tags are paired with the header. Without a header, nothing was
                        // opened.
                        if (headerWritten) {
                            buffer.append("        </" + returnString + "Add>\r\n");
                            buffer.append("    </" + returnString + "AddRq>\r\n");
                        }
                    }

                    // A receipt is written only when cash was tendered, and then either no
                    // gratuity split is in effect or the account balance is zero. Otherwise the
                    // cash has already been booked through the gratuity line.
                    if (Math.abs(arTotal) > 0.0001 && ((splitArPayments == false && gratuityCheckAgainstTax == false) || (splitArPayments == true && isAZero == true) || (gratuityCheckAgainstTax == true && isAZero == true))) {
                        String parameter = "<ACTION>EXPORT_CUSTOMER</ACTION><NAME>" + insertSpecial(customerCode) + "</NAME>";
                        addCountry();
                        // Uses a QuickBooks ListID when the lookup finds one, and falls back to
                        // the escaped customer name.
                        String listId = getElement("ListID", "");

                        buffer.append("      <ReceivePaymentAddRq>\r\n");
                        buffer.append("        <ReceivePaymentAdd>\r\n");
                        buffer.append("            <CustomerRef>\r\n");

                        if (listId != null && listId.length() > 0) {
                            buffer.append("               <ListID>" + listId + "</ListID>\r\n");
                        } else {
                            buffer.append("               <FullName>" + insertSpecial(customerCode) + "</FullName>\r\n");
                        }
                        buffer.append("            </CustomerRef>\r\n");

                        if (arAccount != null && arAccount.isEmpty() == false) {
                            buffer.append("           <ARAccountRef>\r\n");
                            buffer.append("               <FullName>" + insertSpecial(arAccount) + "</FullName>\r\n");
                            buffer.append("           </ARAccountRef>\r\n");
                        }

                        buffer.append("            <TxnDate>" + format.format(dateTest.getTime()) + "</TxnDate>\r\n");
                        // Always uses the POS invoice number, unlike the invoice header, which
                        // depends on useInvoiceNumber.
                        buffer.append("            <RefNumber>" + trans.invoice + "</RefNumber>\r\n");
                        buffer.append("            <TotalAmount>" + decimalFormat.format(arTotal) + "</TotalAmount>\r\n");
                        // paymentItemId and paymentItemName stay null here if no cash tender
                        // matched a payment item.
                        if (usePaymentItems) {
                            buffer.append("           <PaymentMethodRef>\r\n");
                            buffer.append("               <ListID>" + paymentItemId + "</ListID>\r\n");
                            buffer.append("               <FullName>" + insertSpecial(paymentItemName) + "</FullName>\r\n");
                            buffer.append("           </PaymentMethodRef>\r\n");
                        }
                        buffer.append("            <Memo>" + till + sequence + "</Memo>\r\n");

                        buffer.append("            <DepositToAccountRef>\r\n");
                        buffer.append("                    <FullName>" + bankAccountName + "</FullName>\r\n");
                        buffer.append("            </DepositToAccountRef>\r\n");
                        // QuickBooks applies the payment to the customer's open invoices, so it
                        // needs no link to a specific invoice.
                        buffer.append("            <IsAutoApply>true</IsAutoApply>\r\n");

                        buffer.append("        </ReceivePaymentAdd>\r\n");
                        buffer.append("      </ReceivePaymentAddRq>\r\n");

                    }
                }
            } catch (Exception ex) {
                handleException(ex);
            }

        }
    }

}
