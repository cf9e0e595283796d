/*
 * Holds the settings for printing and emailing receipts: company header text, messages, which
 * customer details to print, email account values, decimal counts and the date-time format. It
 * moves them between three forms. An instance can be built from JSON text, from XML or from
 * individual values, and toXml, toJson and toString turn it back into text. The XML constructor
 * reads the tag names toXml writes. The JSON constructor reads the key names toJson writes,
 * although toJson groups them into three nested objects: receipt_info, email_receipts and
 * customer_info. Every field is public and mutable, and each one's initializer value is in place
 * before any constructor body runs.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;

/**
 * A value object class to wrap the receipt print setup
 */
public class ReceiptPrintSetup
{
    /**
     * The Company Name
     */
    public String companyName = "";
    public String companyAddress1 = "";
    public String companyAddress2 = "";
    public String companyCity = "";
    public String companyState = "";
    public String companyZip = "";
    public String companyPhone = "";
    public String companyFax = "";
    public String companyEmail = "";
    /**
     * Free text for the receipt. The JSON key is savingMessage, without the s, while the XML tag
     * is SavingsMessage, so renaming either one means changing both its reader and its writer.
     */
    public String savingsMessage = "";
    public String invoiceMessage = "";
    /**
     * Read from the JSON key printItemDescriptionAndSku and the XML tag PrintSKU, and written back
     * under those same names.
     */
    public boolean printSKU = false;
    /**
     * Despite the field name, the JSON key is customerCompanyName, and toJson places it in
     * customer_info beside the other customer print flags.
     */
    public boolean printCompanyName = false;
    public boolean printCustomerCode = false;
    public boolean printCustomerName = false;
    public boolean printCustomerContact = false;
    public boolean printCustomerAddress = false;
    public boolean printCustomerPhone = false;
    /**
     * Turns receipt email on. Its JSON key is offerEmail and its XML tag is EmailFlag, and toJson
     * writes it with the five receiptEmail strings below into email_receipts.
     */
    public boolean receiptEmailFlag = false;
    public String receiptEmailAccount = "";
    public String receiptEmailSMTPServer = "";
    /**
     * The SMTP port is kept as text, not a number, so all three formats carry it as a string.
     */
    public String receiptEmailSMTPPort = "";
    public String receiptEmailPassword = "";
    public String receiptEmailSubject = "";
    
    /**
     * Defaults are two currency decimals and one quantity decimal. The JSON and XML constructors
     * override them.
     */
    public int receiptCurrencyDecimalNumber = 2;
    public int receiptQuantityDecimalNumber = 1;	
    /**
     * Only the field-by-field constructor keeps this default, because it has no date-format
     * parameter; the JSON and XML constructors overwrite it.
     */
    public String receiptDateTimeFormat = "MM-dd-yy HH:mm";
    /**
     * Declared apart from the other print flags but handled like them: all three constructors set
     * it, and toXml, toString and toJson all write it.
     */
    public boolean printCustomerBalance = false;

    /**
     * Create a ReceiptPrintSetup wrapper, initializing the field data from
     * the information provided in the supplied JSON
     *
     * @param jsData - the JSON data
     */
    public ReceiptPrintSetup(  JSONString jsData )
    {
    	// Every getter below is handed this same text plus a bare key name, with no group prefix
    	// such as receipt_info.
    	String jsonStr = jsData.toString();
        this.companyName = Utility.getJSONString( jsonStr, "name" );
        // Here only name, the two address lines and invoiceMessage pass through translateSpecial;
        // the other strings are stored exactly as the getter returns them.
        this.companyName = Utility.translateSpecial(this.companyName);
        this.companyAddress1 = Utility.getJSONString( jsonStr, "addressLine1" );
        this.companyAddress1 = Utility.translateSpecial(this.companyAddress1);
        this.companyAddress2 = Utility.getJSONString( jsonStr, "addressLine2" );
        this.companyAddress2 = Utility.translateSpecial(this.companyAddress2);
        this.companyCity = Utility.getJSONString( jsonStr, "city" );
        this.receiptDateTimeFormat = Utility.getJSONString( jsonStr, "dateTimeFormat" );
        this.companyState = Utility.getJSONString( jsonStr, "state" );
        this.companyZip = Utility.getJSONString( jsonStr, "zip" );
        this.companyPhone = Utility.getJSONString( jsonStr, "telephone" );
        this.companyFax = Utility.getJSONString( jsonStr, "faxNumber" );
        this.companyEmail = Utility.getJSONString( jsonStr, "emailOrWebsite" );
        this.savingsMessage = Utility.getJSONString( jsonStr, "savingMessage" );
        this.invoiceMessage = Utility.getJSONString( jsonStr, "invoiceMessage" );
        this.invoiceMessage = Utility.translateSpecial(this.invoiceMessage);
        this.printSKU = Utility.getJSONBoolean( jsonStr, "printItemDescriptionAndSku" );
        this.printCustomerBalance = Utility.getJSONBoolean( jsonStr, "printCustomerBalance" );
        this.printCompanyName = Utility.getJSONBoolean( jsonStr, "customerCompanyName" );
        this.printCustomerCode = Utility.getJSONBoolean( jsonStr, "customerCode" );
        this.printCustomerName = Utility.getJSONBoolean( jsonStr, "customerName" );
        this.printCustomerContact = Utility.getJSONBoolean( jsonStr, "customerContact" );
        this.printCustomerAddress = Utility.getJSONBoolean( jsonStr, "customerAddress" );
        this.printCustomerPhone = Utility.getJSONBoolean( jsonStr, "customerPhone" );
        this.receiptEmailFlag = Utility.getJSONBoolean( jsonStr, "offerEmail" );
        this.receiptEmailAccount = Utility.getJSONString( jsonStr, "emailAccount" );
        this.receiptEmailSMTPServer = Utility.getJSONString( jsonStr, "emailServer" );
        this.receiptEmailSMTPPort = Utility.getJSONString( jsonStr, "emailPort" );
        this.receiptEmailPassword = Utility.getJSONString( jsonStr, "emailPassword" );
        this.receiptEmailSubject = Utility.getJSONString( jsonStr, "emailSubject" );
        // The decimal counts are also read by the XML constructor. The field-by-field
        // constructor keeps the defaults of 2 and 1.
        this.receiptCurrencyDecimalNumber = Utility.getJSONInt( jsonStr, "currencyDecimals" );
        this.receiptQuantityDecimalNumber = Utility.getJSONInt( jsonStr, "quantityDecimals" );
    }
    
    /**
     * Create a ReceiptPrintSetup wrapper, initializing the field data from
     * the information provided in the supplied XML
     *
     * @param xml_ - the XML data
     */
    public ReceiptPrintSetup( String xml_ )
    {
        // Element names must stay in step with the tags toXml writes, and the text that toXml
        // escapes is decoded here. When ReceiptCurrencyDecimals or ReceiptQuantityDecimals is
        // missing or not a number, that field keeps 2 or 1.
        this.companyName = Utility.translateSpecial( Utility.getElement( "CompanyName", xml_ ) );
        this.companyAddress1 = Utility.translateSpecial( Utility.getElement( "CompanyAddress1", xml_ ) );
        this.companyAddress2 = Utility.translateSpecial( Utility.getElement( "CompanyAddress2", xml_ ) );
        this.companyCity = Utility.translateSpecial( Utility.getElement( "CompanyCity", xml_ ) );
        this.companyState = Utility.translateSpecial( Utility.getElement( "CompanyState", xml_ ) );
        this.companyZip = Utility.translateSpecial( Utility.getElement( "CompanyZip", xml_ ) );
        this.companyPhone = Utility.translateSpecial( Utility.getElement( "CompanyPhone", xml_ ) );
        this.companyFax = Utility.translateSpecial( Utility.getElement( "CompanyFax", xml_ ) );
        this.companyEmail = Utility.translateSpecial( Utility.getElement( "CompanyEmail", xml_ ) );
        this.savingsMessage = Utility.translateSpecial( Utility.getElement( "SavingsMessage", xml_ ) );
        this.invoiceMessage = Utility.translateSpecial( Utility.getElement( "InvoiceMessage", xml_ ) );
        this.printSKU = Utility.getBooleanElement( "PrintSKU", xml_ );
        this.printCompanyName = Utility.getBooleanElement( "PrintCompanyName", xml_ );
        this.printCustomerCode = Utility.getBooleanElement( "PrintCustomerCode", xml_ );
        this.printCustomerName = Utility.getBooleanElement( "PrintCustomerName", xml_ );
        this.printCustomerContact = Utility.getBooleanElement( "PrintCustomerContact", xml_ );
        this.printCustomerAddress = Utility.getBooleanElement( "PrintCustomerAddress", xml_ );
        this.printCustomerPhone = Utility.getBooleanElement( "PrintCustomerPhone", xml_ );
        this.printCustomerBalance = Utility.getBooleanElement( "PrintCustomerBalance", xml_ );
        this.receiptEmailFlag = Utility.getBooleanElement( "EmailFlag", xml_ );
        this.receiptEmailAccount = Utility.translateSpecial( Utility.getElement( "EmailAccount", xml_ ) );
        this.receiptEmailSMTPServer = Utility.translateSpecial( Utility.getElement( "EmailSMTPServer", xml_ ) );
        this.receiptEmailSMTPPort = Utility.translateSpecial( Utility.getElement( "EmailSMTPPort", xml_ ) );
        this.receiptEmailPassword = Utility.translateSpecial( Utility.getElement( "EmailPassword", xml_ ) );
        this.receiptEmailSubject = Utility.translateSpecial( Utility.getElement( "EmailSubject", xml_ ) );
        this.receiptDateTimeFormat = Utility.translateSpecial( Utility.getElement( "ReceiptDateTimeFormat", xml_ ) );
        // The current field value is passed as the fallback, and it still holds the initializer's
        // 2 (or 1 on the next line) because field initializers run before this constructor body.
        this.receiptCurrencyDecimalNumber = parseIntOr( Utility.getElement( "ReceiptCurrencyDecimals", xml_ ), this.receiptCurrencyDecimalNumber );
        this.receiptQuantityDecimalNumber = parseIntOr( Utility.getElement( "ReceiptQuantityDecimals", xml_ ), this.receiptQuantityDecimalNumber );
    }

    /**
     * Trims s, then parses it as a base-ten int, and returns def on any RuntimeException. That
     * covers NumberFormatException for text such as "2.5" or "" and NullPointerException from trim
     * when s is null. For example, " 3 " gives 3, and "two" with def 2 gives 2.
     */
    private static int parseIntOr( String s, int def )
    {
        try
        {
            return Integer.parseInt( s.trim() );
        }
        catch( RuntimeException e )
        {
            return def;
        }
    }

    /**
     * Construct a ReceiptPrintSetup wrapper initialized from the given data
     */
    public ReceiptPrintSetup( String companyName, String companyAddress1, String companyAddress2, String companyCity, String companyState, String companyZip, String companyPhone, String companyFax, String companyEmail, String savingsMessage, String invoiceMessage, boolean printSKU, boolean printCompanyName, boolean printCustomerCode, boolean printCustomerName, boolean printCustomerContact, boolean printCustomerAddress, boolean printCustomerBalance, boolean printCustomerPhone, boolean receiptEmailFlag, String receiptEmailAccount, String receiptEmailSMTPServer, String receiptEmailSMTPPort, String receiptEmailPassword, String receiptEmailSubject )
    {
        // Arguments are stored as given, with no translateSpecial and no null check, so a null
        // argument stays null. Of the string fields, toJson turns only a null companyEmail into an
        // empty string, and receiptDateTimeFormat keeps "MM-dd-yy HH:mm".
        this.companyName = companyName;
        this.companyAddress1 = companyAddress1;
        this.companyAddress2 = companyAddress2;
        this.companyCity = companyCity;
        this.companyState = companyState;
        this.companyZip = companyZip;
        this.companyPhone = companyPhone;
        this.companyFax = companyFax;
        this.companyEmail = companyEmail;
        this.savingsMessage = savingsMessage;
        this.invoiceMessage = invoiceMessage;
        this.printSKU = printSKU;
        this.printCompanyName = printCompanyName;
        this.printCustomerCode = printCustomerCode;
        this.printCustomerName = printCustomerName;
        this.printCustomerContact = printCustomerContact;
        this.printCustomerAddress = printCustomerAddress;
        // In the signature printCustomerBalance comes before printCustomerPhone, the reverse of
        // the field list, so callers passing these booleans by position must follow the signature.
        this.printCustomerBalance = printCustomerBalance;
        this.printCustomerPhone = printCustomerPhone;
        this.receiptEmailFlag = receiptEmailFlag;
        this.receiptEmailAccount = receiptEmailAccount;
        this.receiptEmailSMTPServer = receiptEmailSMTPServer;
        this.receiptEmailSMTPPort = receiptEmailSMTPPort;
        this.receiptEmailPassword = receiptEmailPassword;
        this.receiptEmailSubject = receiptEmailSubject;
    }

    /**
     * Converts the field data to a well-formed XML string
     *
     * @return an XML string, including elements, representing the data
     */
    public String toXml()
    {
        // Text is escaped with Utility.encodeString, so "Fish & Chips" is written as
        // "Fish &amp; Chips". Booleans become true or false, ints their decimal text, e.g.
        // <ReceiptCurrencyDecimals>2</ReceiptCurrencyDecimals>, and a null string field appears as
        // the text null.
        StringBuffer sb = new StringBuffer( "<ReceiptPrintSetup>" );
        sb.append( "<CompanyName>" + Utility.encodeString( this.companyName ) + "</CompanyName>" );
        sb.append( "<CompanyAddress1>" + Utility.encodeString( this.companyAddress1 ) + "</CompanyAddress1>" );
        sb.append( "<CompanyAddress2>" + Utility.encodeString( this.companyAddress2 ) + "</CompanyAddress2>" );
        sb.append( "<CompanyCity>" + Utility.encodeString( this.companyCity ) + "</CompanyCity>" );
        sb.append( "<CompanyState>" + Utility.encodeString( this.companyState ) + "</CompanyState>" );
        sb.append( "<CompanyZip>" + Utility.encodeString( this.companyZip ) + "</CompanyZip>" );
        sb.append( "<CompanyPhone>" + Utility.encodeString( this.companyPhone ) + "</CompanyPhone>" );
        sb.append( "<CompanyFax>" + Utility.encodeString( this.companyFax ) + "</CompanyFax>" );
        sb.append( "<CompanyEmail>" + Utility.encodeString( this.companyEmail ) + "</CompanyEmail>" );
        sb.append( "<SavingsMessage>" + Utility.encodeString( this.savingsMessage ) + "</SavingsMessage>" );
        sb.append( "<InvoiceMessage>" + Utility.encodeString( this.invoiceMessage ) + "</InvoiceMessage>" );
        // Boolean and int fields skip encodeString because their text can only be true, false,
        // digits or a leading minus sign.
        sb.append( "<PrintSKU>" + this.printSKU + "</PrintSKU>" );
        sb.append( "<PrintCompanyName>" + this.printCompanyName + "</PrintCompanyName>" );
        sb.append( "<PrintCustomerCode>" + this.printCustomerCode + "</PrintCustomerCode>" );
        sb.append( "<PrintCustomerName>" + this.printCustomerName + "</PrintCustomerName>" );
        sb.append( "<PrintCustomerContact>" + this.printCustomerContact + "</PrintCustomerContact>" );
        sb.append( "<PrintCustomerAddress>" + this.printCustomerAddress + "</PrintCustomerAddress>" );
        sb.append( "<PrintCustomerPhone>" + this.printCustomerPhone + "</PrintCustomerPhone>" );
        sb.append( "<PrintCustomerBalance>" + this.printCustomerBalance + "</PrintCustomerBalance>" );
        sb.append( "<ReceiptCurrencyDecimals>" + this.receiptCurrencyDecimalNumber + "</ReceiptCurrencyDecimals>" );
        sb.append( "<ReceiptQuantityDecimals>" + this.receiptQuantityDecimalNumber + "</ReceiptQuantityDecimals>" );
        sb.append( "<ReceiptDateTimeFormat>" + Utility.encodeString( this.receiptDateTimeFormat ) + "</ReceiptDateTimeFormat>" );
        sb.append( "<EmailFlag>" + this.receiptEmailFlag + "</EmailFlag>" );
        sb.append( "<EmailAccount>" + Utility.encodeString( this.receiptEmailAccount ) + "</EmailAccount>" );
        sb.append( "<EmailSMTPServer>" + Utility.encodeString( this.receiptEmailSMTPServer ) + "</EmailSMTPServer>" );
        sb.append( "<EmailSMTPPort>" + Utility.encodeString( this.receiptEmailSMTPPort ) + "</EmailSMTPPort>" );
        sb.append( "<EmailPassword>" + Utility.encodeString( this.receiptEmailPassword ) + "</EmailPassword>" );
        sb.append( "<EmailSubject>" + Utility.encodeString( this.receiptEmailSubject ) + "</EmailSubject>" );
        sb.append( "</ReceiptPrintSetup>" );
        return sb.toString();
    }

    public String toString()
    {
        // String.valueOf is needed here because new StringBuffer(null) throws
        // NullPointerException, whereas the later appends already turn a null into "null" through
        // string concatenation. Fields are joined by single spaces, so name "Shop" and address1 "1
        // Main" begin the result as "Shop 1 Main".
        StringBuffer sb = new StringBuffer( String.valueOf( this.companyName ) );
        sb.append( " " + this.companyAddress1 );
        sb.append( " " + this.companyAddress2 );
        sb.append( " " + this.companyCity );
        sb.append( " " + this.companyState );
        sb.append( " " + this.companyZip );
        sb.append( " " + this.companyPhone );
        sb.append( " " + this.companyFax );
        sb.append( " " + this.companyEmail );
        sb.append( " " + this.savingsMessage );
        sb.append( " " + this.invoiceMessage );
        // printCustomerCode, the two decimal counts and the date format are not included, and
        // printCustomerBalance is appended last rather than with the other print flags.
        sb.append( " " + this.printSKU );
        sb.append( " " + this.printCompanyName );
        sb.append( " " + this.printCustomerName );
        sb.append( " " + this.printCustomerContact );
        sb.append( " " + this.printCustomerAddress );
        sb.append( " " + this.printCustomerPhone );
        sb.append( " " + this.receiptEmailFlag );
        sb.append( " " + this.receiptEmailAccount );
        sb.append( " " + this.receiptEmailSMTPServer );
        sb.append( " " + this.receiptEmailSMTPPort );
        sb.append( " " + this.receiptEmailPassword );
        sb.append( " " + this.receiptEmailSubject );
        sb.append( " " + this.printCustomerBalance );
        return sb.toString();
    }

    /**
     * Converts the field data to a well-formed json string
     *
     * @return an json string, including elements
     */
    public org.json.JSONObject toJson()
    {
    	// Fills three child objects and attaches each one to jobj. For example, an instance built
    	// field by field with empty strings and all flags false gives receipt_info with name "",
    	// dateTimeFormat "MM-dd-yy HH:mm", currencyDecimals 2 and quantityDecimals 1,
    	// email_receipts with offerEmail false, and customer_info with six false flags.
    	org.json.JSONObject jobj = new org.json.JSONObject();
    	org.json.JSONObject json_receipt_info = new org.json.JSONObject();
    	org.json.JSONObject json_email_receipts = new org.json.JSONObject();
    	org.json.JSONObject json_customer_info = new org.json.JSONObject();
    	try	
    	{
    		json_receipt_info.put("name", this.companyName);
    		json_receipt_info.put("addressLine1", this.companyAddress1);
    		json_receipt_info.put("addressLine2", this.companyAddress2);
    		json_receipt_info.put("city", this.companyCity);
    		json_receipt_info.put("state", this.companyState);
    		json_receipt_info.put("telephone", this.companyPhone);
    		// Only companyEmail is swapped for an empty string when null. For every other field,
    		// org.json's put with a null value removes the key, so a null string field is simply
    		// absent from the output.
    		json_receipt_info.put("emailOrWebsite", this.companyEmail != null ? this.companyEmail : "");
    		json_receipt_info.put("zip", this.companyZip);
    		json_receipt_info.put("faxNumber", this.companyFax);
    		json_receipt_info.put("invoiceMessage", this.invoiceMessage);
    		json_receipt_info.put("savingMessage", this.savingsMessage);
    		json_receipt_info.put("dateTimeFormat", this.receiptDateTimeFormat);
    		json_receipt_info.put("printItemDescriptionAndSku", this.printSKU);
    		json_receipt_info.put("printCustomerBalance", this.printCustomerBalance);
    		json_receipt_info.put("currencyDecimals", this.receiptCurrencyDecimalNumber);
    		json_receipt_info.put("quantityDecimals", this.receiptQuantityDecimalNumber);
    		// Each group is attached to jobj only after it is filled, so if a put throws, that
    		// group and any later ones are missing from the returned object.
    		jobj.put( "receipt_info", json_receipt_info );
    		
    		json_email_receipts.put("offerEmail", this.receiptEmailFlag);
    		json_email_receipts.put("emailServer", this.receiptEmailSMTPServer);
    		json_email_receipts.put("emailAccount", this.receiptEmailAccount);
    		json_email_receipts.put("emailPort", this.receiptEmailSMTPPort);
    		json_email_receipts.put("emailSubject", this.receiptEmailSubject);
    		json_email_receipts.put("emailPassword", this.receiptEmailPassword);
    		jobj.put( "email_receipts", json_email_receipts );
    		
    		json_customer_info.put("customerCompanyName", this.printCompanyName);
    		json_customer_info.put("customerCode", this.printCustomerCode);
    		json_customer_info.put("customerName", this.printCustomerName);
    		json_customer_info.put("customerContact", this.printCustomerContact);
    		json_customer_info.put("customerPhone", this.printCustomerPhone);
    		json_customer_info.put("customerAddress", this.printCustomerAddress);
    		jobj.put( "customer_info", json_customer_info );
    	}
        catch(JSONException e)
        {

        }
       // Because the JSONException is swallowed, callers receive a JSONObject that may hold fewer
       // than three groups instead of seeing that exception.
       return jobj;
    }
}
