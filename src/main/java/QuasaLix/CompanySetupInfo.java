/*
 * Holds one company's setup values as public fields that callers read and write directly:
 * numbering counters, tax and fee settings, rounding amounts, label flags and SMS settings. An
 * instance is filled in one of four ways: from an XML string whose tags match the field names,
 * from a JSON text with its own key names, or from one of two positional constructors. toXml
 * writes the fields back as XML that the XML constructor can read. The four sources cover
 * different subsets of fields, so which fields hold loaded values depends on which constructor
 * built the object.
 */
package QuasaLix;

import MilaRa.Utility;

public class CompanySetupInfo {
    /**
     * Field initializers run before every constructor body, so each field a constructor skips
     * keeps the value given here; for example, the 16-argument constructor leaves returnNumber at
     * 0 and smsPhone as an empty string.
     */
    public int transactionNumber = 0;
    public int invoiceNumber = 0;
    public String salesTaxCode = "";
    public String tenderSummaryAcct = "";
    public String qbClassExports = "";
    public String siteName = "";
    public String country = "";
    public boolean useVat = false;
    public double creditCardLimit = 0;
    public String archiveTime = "";
    /**
     * These two counters come from the XML or a positional constructor; the JSON constructor never
     * reads them, so they stay 0 there.
     */
    public int lastTransactionNumber = 0;
    public int lastInvoiceNumber = 0;
    /**
     * Only the JSON constructor sets dayStartTime, from the dayStart key, and toXml has no tag for
     * it, so it is lost when the object is saved as XML and read back.
     */
    public int dayStartTime = 0;
    public double serviceFeeAmount = 0;
    public double serviceFeePercent = 0;
    public double serviceFeeLimit = 0;
    public String vatGlAccount = "";
    /**
     * returnNumber through invoiceOrder are taken by neither positional constructor; only the XML
     * and JSON constructors fill them.
     */
    public int returnNumber = 0;
    public int invoiceAccount = 0;
    public int invoicePayment = 0;
    public int invoiceOrder = 0;
    public boolean credsOnFile = false;
    public String orderReadySMSMessage = "";
    public String smsAuth1 = "";
    public String smsAuth2 = "";
    public String smsAuth3 = "";
    public String smsPhone = "";
    public double roundUpAmount1 = 0;
    public double roundUpAmount2 = 0;
    public double roundUpAmount3 = 0;
    public double roundUpAmount4 = 0;
    public boolean carryOutLabels = false;
    public boolean deliveryLabels = false;
    public boolean dineInLabels = false;
    /**
     * strongPswdCount and the fields after it, apart from timeZone, are likewise set only by the
     * XML and JSON constructors.
     */
    public int strongPswdCount = 0;
    public int nextAutoSku = 0;
    /**
     * No constructor assigns timeZone, so it stays empty unless a caller sets the public field,
     * yet toXml still writes it.
     */
    public String timeZone = "";
    public double israelInvoiceThresholdAmount = 0;
    public double cashDiscountPercent = 0;
    public String accountingInvoicePrefix = "";
    public boolean useAccuPOSEmailAsSender = false;

    /**
     * Reads each field from the same tag name that toXml writes, and decodes the text fields that
     * toXml escapes. timeZone and dayStartTime are not read here, so they keep their field defaults
     * even when the XML holds TimeZone.
     */
    public CompanySetupInfo(String xml) {
        transactionNumber = Utility.getIntElement("TransactionNumber", xml);
        invoiceNumber = Utility.getIntElement("InvoiceNumber", xml);
        salesTaxCode = Utility.translateSpecial(Utility.getElement("SalesTaxCode", xml));
        tenderSummaryAcct = Utility.translateSpecial(Utility.getElement("TenderSummaryAcct", xml));
        qbClassExports = Utility.translateSpecial(Utility.getElement("QbClassExports", xml));
        siteName = Utility.translateSpecial(Utility.getElement("SiteName", xml));
        country = Utility.translateSpecial(Utility.getElement("Country", xml));
        useVat = Utility.getBooleanElement("UseVat", xml);
        creditCardLimit = Utility.getDoubleElement("CreditCardLimit", xml);
        archiveTime = Utility.translateSpecial(Utility.getElement("ArchiveTime", xml));
        lastTransactionNumber = Utility.getIntElement("LastTransactionNumber", xml);
        lastInvoiceNumber = Utility.getIntElement("LastInvoiceNumber", xml);
        serviceFeeAmount = Utility.getDoubleElement("ServiceFeeAmount", xml);
        serviceFeePercent = Utility.getDoubleElement("ServiceFeePercent", xml);
        serviceFeeLimit = Utility.getDoubleElement("ServiceFeeLimit", xml);
        vatGlAccount = Utility.translateSpecial(Utility.getElement("VatGlAccount", xml));
        returnNumber = Utility.getIntElement("ReturnNumber", xml);
        invoiceAccount = Utility.getIntElement("InvoiceAccount", xml);
        invoicePayment = Utility.getIntElement("InvoicePayment", xml);
        invoiceOrder = Utility.getIntElement("InvoiceOrder", xml);
        credsOnFile = Utility.getBooleanElement("CredsOnFile", xml);
        orderReadySMSMessage = Utility.translateSpecial(Utility.getElement("OrderReadySMSMessage", xml));
        smsAuth1 = Utility.translateSpecial(Utility.getElement("SmsAuth1", xml));
        smsAuth2 = Utility.translateSpecial(Utility.getElement("SmsAuth2", xml));
        smsAuth3 = Utility.translateSpecial(Utility.getElement("SmsAuth3", xml));
        smsPhone = Utility.translateSpecial(Utility.getElement("SmsPhone", xml));
        roundUpAmount1 = Utility.getDoubleElement("RoundUpAmount1", xml);
        roundUpAmount2 = Utility.getDoubleElement("RoundUpAmount2", xml);
        roundUpAmount3 = Utility.getDoubleElement("RoundUpAmount3", xml);
        roundUpAmount4 = Utility.getDoubleElement("RoundUpAmount4", xml);
        carryOutLabels = Utility.getBooleanElement("CarryOutLabels", xml);
        deliveryLabels = Utility.getBooleanElement("DeliveryLabels", xml);
        dineInLabels = Utility.getBooleanElement("DineInLabels", xml);
        strongPswdCount = Utility.getIntElement("StrongPswdCount", xml);
        nextAutoSku = Utility.getIntElement("NextAutoSku", xml);
        israelInvoiceThresholdAmount = Utility.getDoubleElement("IsraelInvoiceThresholdAmount", xml);
        cashDiscountPercent = Utility.getDoubleElement("CashDiscountPercent", xml);
        accountingInvoicePrefix = Utility.translateSpecial(Utility.getElement("AccountingInvoicePrefix", xml));
        useAccuPOSEmailAsSender = Utility.getBooleanElement("UseAccuPOSEmailAsSender", xml);
    }

    /**
     * Sets only the first sixteen fields in the order toXml writes them, ending with vatGlAccount;
     * counters, SMS, rounding and label fields keep their initial values. Strings are stored as
     * passed, without the decoding the XML constructor applies, so a value already escaped, such
     * as "A &amp; B", would be escaped a second time by toXml.
     */
    public CompanySetupInfo(int transactionNumber, int invoiceNumber, String salesTaxCode, 
        String tenderSummaryAcct, String qbClassExports, String siteName, String country, boolean useVat, 
        double creditCardLimit, String archiveTime, int lastTransactionNumber, int lastInvoiceNumber, 
        double serviceFeeAmount, double serviceFeePercent, double serviceFeeLimit, String vatGlAccount) {
        this.transactionNumber = transactionNumber;
        this.invoiceNumber = invoiceNumber;
        this.salesTaxCode = salesTaxCode;
        this.tenderSummaryAcct = tenderSummaryAcct;
        this.qbClassExports = qbClassExports;
        this.siteName = siteName;
        this.country = country;
        this.useVat = useVat;
        this.creditCardLimit = creditCardLimit;
        this.archiveTime = archiveTime;
        this.lastTransactionNumber = lastTransactionNumber;
        this.lastInvoiceNumber = lastInvoiceNumber;
        this.serviceFeeAmount = serviceFeeAmount;
        this.serviceFeePercent = serviceFeePercent;
        this.serviceFeeLimit = serviceFeeLimit;
        this.vatGlAccount = vatGlAccount;
    }

    /**
     * Takes the same first fifteen values as the 16-argument constructor but no vatGlAccount, then
     * adds credsOnFile and the SMS, rounding and label settings. vatGlAccount therefore stays
     * empty, and returnNumber, invoiceAccount, invoicePayment, invoiceOrder, strongPswdCount,
     * nextAutoSku, the threshold, cash discount and invoice prefix fields and the last boolean
     * keep their initial values. As with the shorter form, strings are stored without decoding.
     */
    public CompanySetupInfo(int transactionNumber, int invoiceNumber, String salesTaxCode, 
                            String tenderSummaryAcct, String qbClassExports, String siteName, String country, boolean useVat, 
                            double creditCardLimit, String archiveTime, int lastTransactionNumber, int lastInvoiceNumber, 
                            double serviceFeeAmount, double serviceFeePercent, double serviceFeeLimit, boolean credsOnFile,
                            String orderReadySMSMessage, String smsAuth1, String smsAuth2, String smsAuth3, String smsPhone,
                            double roundUpAmount1, double roundUpAmount2, double roundUpAmount3, double roundUpAmount4,
                            boolean carryOutLabels, boolean deliveryLabels, boolean dineInLabels) {
        this.transactionNumber = transactionNumber;
        this.invoiceNumber = invoiceNumber;
        this.salesTaxCode = salesTaxCode;
        this.tenderSummaryAcct = tenderSummaryAcct;
        this.qbClassExports = qbClassExports;
        this.siteName = siteName;
        this.country = country;
        this.useVat = useVat;
        this.creditCardLimit = creditCardLimit;
        this.archiveTime = archiveTime;
        this.lastTransactionNumber = lastTransactionNumber;
        this.lastInvoiceNumber = lastInvoiceNumber;
        this.serviceFeeAmount = serviceFeeAmount;
        this.serviceFeePercent = serviceFeePercent;
        this.serviceFeeLimit = serviceFeeLimit;
        this.credsOnFile = credsOnFile;
        this.orderReadySMSMessage = orderReadySMSMessage;
        this.smsAuth1 = smsAuth1;
        this.smsAuth2 = smsAuth2;
        this.smsAuth3 = smsAuth3;
        this.smsPhone = smsPhone;
        this.roundUpAmount1 = roundUpAmount1;
        this.roundUpAmount2 = roundUpAmount2;
        this.roundUpAmount3 = roundUpAmount3;
        this.roundUpAmount4 = roundUpAmount4;
        this.carryOutLabels = carryOutLabels;
        this.deliveryLabels = deliveryLabels;
        this.dineInLabels = dineInLabels;
    }

    /**
     * Calls jsonStr.toString() again for each key and hands that text to the Utility JSON getters.
     * useVat, archiveTime, lastTransactionNumber, lastInvoiceNumber and timeZone are never read
     * here and keep their initial values, and unlike the XML constructor no string passes through
     * translateSpecial.
     */
    public CompanySetupInfo(JSONString jsonStr) {
        transactionNumber = Utility.getJSONInt(jsonStr.toString(), "transactionNumber");
        invoiceNumber = Utility.getJSONInt(jsonStr.toString(), "invoiceNumber");
        // From here the JSON key names differ from the field names: taxCode fills salesTaxCode,
        // tenderSummary fills tenderSummaryAcct and classSales fills qbClassExports, so a key
        // changed here must also change in the JSON that is read.
        salesTaxCode = Utility.getJSONString(jsonStr.toString(), "taxCode");
        tenderSummaryAcct = Utility.getJSONString(jsonStr.toString(), "tenderSummary");
        qbClassExports = Utility.getJSONString(jsonStr.toString(), "classSales");
        siteName = Utility.getJSONString(jsonStr.toString(), "siteName");
        // slipLimit is the key for creditCardLimit, and dayStart on the next line is the only
        // source of dayStartTime in this class.
        creditCardLimit = Utility.getJSONDouble(jsonStr.toString(), "slipLimit");
        dayStartTime = Utility.getJSONInt(jsonStr.toString(), "dayStart");
        country = Utility.getJSONString(jsonStr.toString(), "country");
        serviceFeeAmount = Utility.getJSONDouble(jsonStr.toString(), "serviceFeeAmount");
        serviceFeePercent = Utility.getJSONDouble(jsonStr.toString(), "serviceFeePercent");
        serviceFeeLimit = Utility.getJSONDouble(jsonStr.toString(), "serviceFeeLimit");
        vatGlAccount = Utility.getJSONString(jsonStr.toString(), "vatGlAccount");
        returnNumber = Utility.getJSONInt(jsonStr.toString(), "returnNumber");
        // These three keys and the SMS keys start with a capital letter while most of their
        // neighbours do not; the key text is passed exactly as written, so its case has to match
        // the JSON.
        invoiceAccount = Utility.getJSONInt(jsonStr.toString(), "InvoiceAccount");
        invoicePayment = Utility.getJSONInt(jsonStr.toString(), "InvoicePayment");
        invoiceOrder = Utility.getJSONInt(jsonStr.toString(), "InvoiceOrder");
        credsOnFile = Utility.getJSONBoolean(jsonStr.toString(), "credsOnFile");
        orderReadySMSMessage = Utility.getJSONString(jsonStr.toString(), "OrderReadySMSMessage");
        smsAuth1 = Utility.getJSONString(jsonStr.toString(), "SmsAuth1");
        smsAuth2 = Utility.getJSONString(jsonStr.toString(), "SmsAuth2");
        smsAuth3 = Utility.getJSONString(jsonStr.toString(), "SmsAuth3");
        smsPhone = Utility.getJSONString(jsonStr.toString(), "SmsPhone");
        roundUpAmount1 = Utility.getJSONDouble(jsonStr.toString(), "roundUpAmount1");
        roundUpAmount2 = Utility.getJSONDouble(jsonStr.toString(), "roundUpAmount2");
        roundUpAmount3 = Utility.getJSONDouble(jsonStr.toString(), "roundUpAmount3");
        roundUpAmount4 = Utility.getJSONDouble(jsonStr.toString(), "roundUpAmount4");
        carryOutLabels = Utility.getJSONBoolean(jsonStr.toString(), "carryOutLabels");
        deliveryLabels = Utility.getJSONBoolean(jsonStr.toString(), "deliveryLabels");
        dineInLabels = Utility.getJSONBoolean(jsonStr.toString(), "dineInLabels");
        strongPswdCount = Utility.getJSONInt(jsonStr.toString(), "strongPswdCount");
        nextAutoSku = Utility.getJSONInt(jsonStr.toString(), "nextAutoSku");
        israelInvoiceThresholdAmount = Utility.getJSONDouble(jsonStr.toString(), "IsraelInvoiceThresholdAmount");
        cashDiscountPercent = Utility.getJSONDouble(jsonStr.toString(), "cashDiscountPercent");
        accountingInvoicePrefix = Utility.getJSONString(jsonStr.toString(), "accountingInvoicePrefix");
        useAccuPOSEmailAsSender = Utility.getJSONBoolean(jsonStr.toString(), "useAccuPOSEmailAsSender");
    }
    
    /**
     * Builds the XML using the same tag names the XML constructor reads, inside a CompanySetup
     * root. Text fields other than the time zone id are escaped with Utility.encodeString, so
     * "Fish & Chips" is written as "Fish &amp; Chips"; other values are appended as Java renders
     * them. Booleans become true or
     * false. Doubles go through Double.toString, so 25 becomes 25.0 and 12345678 becomes
     * 1.2345678E7. A String field that a positional constructor set to null is written as the text
     * null.
     */
    public String toXml() {
        // The root element opens before any field and closes only after the last append, so every
        // tag is nested in a single CompanySetup element.
        StringBuffer xml = new StringBuffer("<CompanySetup>");
        // Ints are appended in plain decimal, with a leading minus when negative, so -3 is written
        // as -3. Tags follow the order in which the fields are declared, with dayStartTime left
        // out.
        xml.append("<TransactionNumber>" + transactionNumber + "</TransactionNumber>");
        xml.append("<InvoiceNumber>" + invoiceNumber + "</InvoiceNumber>");
        xml.append("<SalesTaxCode>" + Utility.encodeString(salesTaxCode) + "</SalesTaxCode>");
        xml.append("<TenderSummaryAcct>" + Utility.encodeString(tenderSummaryAcct) + "</TenderSummaryAcct>");
        xml.append("<QbClassExports>" + Utility.encodeString(qbClassExports) + "</QbClassExports>");
        xml.append("<SiteName>" + Utility.encodeString(siteName) + "</SiteName>");
        xml.append("<Country>" + Utility.encodeString(country) + "</Country>");
        xml.append("<UseVat>" + useVat + "</UseVat>");
        xml.append("<CreditCardLimit>" + creditCardLimit + "</CreditCardLimit>");
        xml.append("<ArchiveTime>" + Utility.encodeString(archiveTime) + "</ArchiveTime>");
        xml.append("<LastTransactionNumber>" + lastTransactionNumber + "</LastTransactionNumber>");
        xml.append("<LastInvoiceNumber>" + lastInvoiceNumber + "</LastInvoiceNumber>");
        xml.append("<ServiceFeeAmount>" + serviceFeeAmount + "</ServiceFeeAmount>");
        xml.append("<ServiceFeePercent>" + serviceFeePercent + "</ServiceFeePercent>");
        xml.append("<ServiceFeeLimit>" + serviceFeeLimit + "</ServiceFeeLimit>");
        xml.append("<VatGlAccount>" + Utility.encodeString(vatGlAccount) + "</VatGlAccount>");
        xml.append("<ReturnNumber>" + returnNumber + "</ReturnNumber>");
        xml.append("<InvoiceAccount>" + invoiceAccount + "</InvoiceAccount>");
        xml.append("<InvoicePayment>" + invoicePayment + "</InvoicePayment>");
        xml.append("<InvoiceOrder>" + invoiceOrder + "</InvoiceOrder>");
        xml.append("<CredsOnFile>" + credsOnFile + "</CredsOnFile>");
        // The SMS message and the three SMS values are escaped like the other text, so a message
        // such as "Order #5 <ready>" keeps its angle brackets as entities rather than breaking the
        // tag structure.
        xml.append("<OrderReadySMSMessage>" + Utility.encodeString(orderReadySMSMessage) + "</OrderReadySMSMessage>");
        xml.append("<SmsAuth1>" + Utility.encodeString(smsAuth1) + "</SmsAuth1>");
        xml.append("<SmsAuth2>" + Utility.encodeString(smsAuth2) + "</SmsAuth2>");
        xml.append("<SmsAuth3>" + Utility.encodeString(smsAuth3) + "</SmsAuth3>");
        xml.append("<SmsPhone>" + Utility.encodeString(smsPhone) + "</SmsPhone>");
        xml.append("<RoundUpAmount1>" + roundUpAmount1 + "</RoundUpAmount1>");
        xml.append("<RoundUpAmount2>" + roundUpAmount2 + "</RoundUpAmount2>");
        xml.append("<RoundUpAmount3>" + roundUpAmount3 + "</RoundUpAmount3>");
        xml.append("<RoundUpAmount4>" + roundUpAmount4 + "</RoundUpAmount4>");
        xml.append("<CarryOutLabels>" + carryOutLabels + "</CarryOutLabels>");
        xml.append("<DeliveryLabels>" + deliveryLabels + "</DeliveryLabels>");
        xml.append("<DineInLabels>" + dineInLabels + "</DineInLabels>");
        xml.append("<StrongPswdCount>" + strongPswdCount + "</StrongPswdCount>");
        xml.append("<NextAutoSku>" + nextAutoSku + "</NextAutoSku>");
        xml.append("<TimeZone>" + timeZone + "</TimeZone>");
        xml.append("<IsraelInvoiceThresholdAmount>" + israelInvoiceThresholdAmount + "</IsraelInvoiceThresholdAmount>");
        xml.append("<CashDiscountPercent>" + cashDiscountPercent + "</CashDiscountPercent>");
        xml.append("<AccountingInvoicePrefix>" + Utility.encodeString(accountingInvoicePrefix) + "</AccountingInvoicePrefix>");
        // The last tag before the root closes; a new field added to the class needs a tag here and
        // a matching read in the XML constructor, or it will not survive a save and reload.
        xml.append("<UseAccuPOSEmailAsSender>" + useAccuPOSEmailAsSender + "</UseAccuPOSEmailAsSender>");
        xml.append("</CompanySetup>");
        return xml.toString();
    }
}
