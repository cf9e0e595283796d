/*
 * Holds the receipt part of one setup reply. The constructor takes the reply's XML text and fills
 * each field from the element of the same name through the MilaRa Utility getters, using the
 * boolean, int or text getter that matches the field's type.
 */
package SetupData;

import MilaRa.Utility;

/**
 * The receipt part of a setup from the setup wizard (its GetSetupReceiptDetails reply): what the
 * receipt prints and how receipts are e-mailed.
 */
public class ReceiptDetailsData {
    public boolean printItemSku = false;
    public boolean printCustomerDetails = false;
    public boolean printLogo = false;
    /**
     * Decimal place counts for currency and quantity, read as separate integers.
     */
    public int currencyDecimalNumber = 0;
    public int quantityDecimalNumber = 0;
    public String dateTimeFormat = "";
    public boolean emailReceipts = false;
    public String emailSMTPServer = "";
    /**
     * The port stays text: it is read with getElement, not getIntElement, so it is not checked as
     * a number here.
     */
    public String emailSMTPPort = "";
    public String emailAccount = "";
    public String emailPassword = "";
    public String emailSubject = "";
    public String receiptMessage = "";
    public String savingsMessage = "";

    /**
     * All fourteen fields are assigned here in declaration order, so each initial value is
     * replaced by the getter's result.
     */
    public ReceiptDetailsData(String xml) {
        printItemSku = Utility.getBooleanElement("PrintItemSku", xml);
        printCustomerDetails = Utility.getBooleanElement("PrintCustomerDetails", xml);
        printLogo = Utility.getBooleanElement("PrintLogo", xml);
        currencyDecimalNumber = Utility.getIntElement("CurrencyDecimalNumber", xml);
        quantityDecimalNumber = Utility.getIntElement("QuantityDecimalNumber", xml);
        dateTimeFormat = Utility.getElement("DateTimeFormat", xml);
        emailReceipts = Utility.getBooleanElement("EmailReceipts", xml);
        emailSMTPServer = Utility.getElement("EmailSMTPServer", xml);
        emailSMTPPort = Utility.getElement("EmailSMTPPort", xml);
        emailAccount = Utility.getElement("EmailAccount", xml);
        emailPassword = Utility.getElement("EmailPassword", xml);
        emailSubject = Utility.getElement("EmailSubject", xml);
        receiptMessage = Utility.getElement("ReceiptMessage", xml);
        savingsMessage = Utility.getElement("SavingsMessage", xml);
    }
}
