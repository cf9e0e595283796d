/*
 * Builds a report of transactions that carry discounts, either streamed to a client socket as HTML
 * or appended to an XML export file. Callers call initialize, then setByReset or setByDates, then
 * loadData, and finally getReportHtml. loadData asks the core for discount-only transactions and
 * sorts them. getReportHtml fills a template's header, then one transaction block per transaction
 * with nested line item, tender and tax blocks, then a footer with report-wide totals. The range
 * fields, the transactions vector, the export flag and reportFileName are shared state set by the
 * earlier calls and read by the later ones.
 */
package QuameNix;

import MilaRa.ReportObject;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.LineItem;
import QuasaLix.ReceiptPrintSetup;
import QuasaLix.Reset;
import QuasaLix.Taxes;
import QuasaLix.Tender;
import QuasaLix.Transaction;
import QuasaLix.TransactionReportOptions;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

public class TransactionsWithDiscounts
    implements ReportObject
{
/**
 * Base template name: export mode reads "<name>.tml" and writes "<name>.xml", while HTML mode
 * reads "<name>.tmpl" and writes "<name>.html".
 */
static final String template = "transactions_with_discounts";
ServerCore core=null;
Socket socket=null;
ReceiptPrintSetup companyInfo=null;
Vector transactions=null;
/**
 * Only chooses the header's Range wording; loadData passes the reset and both dates whatever this
 * flag says, and neither setter clears the fields of the other.
 */
boolean byReset=false;
Timestamp fromDate=null;
Timestamp thruDate=null;
Reset reset=null;
/**
 * Whole template text, loaded by getReportHtml; the header, transaction, tax and footer blocks are
 * all cut from it.
 */
String html="";
boolean export=false;
/**
 * Stays empty until getReportHtml picks the output path, so callers should read it only after a
 * report run.
 */
String reportFileName="";
public TransactionsWithDiscounts()
{
super();
}

/**
 * Must run before loadData and getReportHtml, which both dereference core; socket is only used
 * when export is false.
 */
public void initialize(ServerCore core,Socket socket,boolean export)
{
this.core=core;
this.socket=socket;
this.export=export;
}

public String getReportFileName()
{
return(reportFileName);
}

/**
 * Escapes the five HTML special characters so customer and item text cannot break the markup, for
 * example "A&B" becomes "A&amp;B"; null is returned unchanged.
 */
private static String encodeText(String s)
{
if(s==null)
{
return(s);
}
StringBuilder sb=new StringBuilder(s.length());
for(int k=0;k<s.length();k++)
{
char ch=s.charAt(k);
switch(ch)
{
case '&': sb.append("&amp;"); break;
case '<': sb.append("&lt;"); break;
case '>': sb.append("&gt;"); break;
case '"': sb.append("&quot;"); break;
case '\'': sb.append("&#39;"); break;
default: sb.append(ch);
}
}
return(sb.toString());
}

public void setByReset(Reset reset)
{
this.reset=reset;
byReset=true;
}

public void setByDates(Timestamp fromDate,Timestamp thruDate)
{
this.fromDate=fromDate;
this.thruDate=thruDate;
byReset=false;
}

/**
 * Reads the company header data, then requests transactions with discountsOnly set, using
 * whichever range fields are currently held.
 */
public void loadData()
{
Vector v;
companyInfo=core.getReceiptPrintSetup();
TransactionReportOptions o=new TransactionReportOptions();
o.fromDate=fromDate;
o.thruDate=thruDate;
o.reset=reset;
o.discountsOnly=true;
v=core.getTransactionData(o);
transactions=v;
// A null or empty result is left as is; getReportHtml then returns false without producing output.
if(transactions!=null&&!transactions.isEmpty())
{
Collections.sort(transactions,new TransactionDateInvoicedCompare());
}
}

/**
 * Returns false if there are no transactions or the template is missing, otherwise true after
 * writing the header, every transaction and the footer, in that order, to the socket or the file.
 */
public boolean getReportHtml()
{
int i,j,b,c;
double taxsum,taxtotal;
Transaction tran;
Taxes tax;
String data,block,footer;
SimpleDateFormat f,invoiceDate;
DecimalFormat currency,quantity,price;
Tender tendering;
LineItem li;
String transactionBlock,lineItemsBlock,tenderingBlock,taxesBlock;
String dateFormatText,currencyFormatText,priceFormatText,quantityFormatText;
String taxableText,nontaxableText,negativeColor,discountColor,positiveColor,increaseColor;
String quantityColor,priceColor;
StringBuilder items,tenders,taxLines;
double taxable,nontaxable,discount;
double vat1,vat2,vatgross,vattax;
double taxabletot=0.0,nontaxabletot=0.0,taxestot=0.0,discounttot=0.0;
if(transactions==null||transactions.isEmpty())
{
return(false);
}
if(export==true)
{
html=core.getWebServer().getTemplateHtml(template+".tml");
}
else
{
html=core.getWebServer().getTemplateHtml(template+".tmpl");
}
if(html==null)
{
return(false);
}
if(export==true)
{
reportFileName=core.getWebServer().getReportPath()+template+".xml";
}
else
{
reportFileName=core.getWebServer().getReportPath()+template+".html";
}
try
{
// Writing an empty string first starts the file fresh before the appends below; an IOException is
// handed to the core and the report still continues.
Utility.writeXml(reportFileName,"");
}
catch(IOException e)
{
core.raiseException(e);
}
block=Utility.getDataBlockContents("HeaderBlock",html);
footer=Utility.getDataBlockContents("FooterBlock",html);
if(export==true)
{
block=Utility.replaceDataTag(block,"ReportStylesBlock",core.getWebServer().getReportStylesXml());
}
f=new SimpleDateFormat(core.getWebServer().getDateFormat());
block=Utility.replaceDataTag(block,"DateRun",f.format(new Date()));
f=new SimpleDateFormat(core.getWebServer().getDateTimeFormat());
// The reset range shows till and sequence; the date range uses the date-time format, while DateRun
// above uses the date-only format.
if(byReset==true)
{
block=Utility.replaceDataTag(block,"Range","For Till "+encodeText(reset.till)+" Sequence "+reset.sequence);
}
else
{
block=Utility.replaceDataTag(block,"Range","From "+f.format(fromDate)+" Through "+f.format(thruDate));
}
String ctry=core.getCountry();
transactionBlock=Utility.getDataBlockContents("TransactionBlock",html);
// Country code picks the transaction block: UK uses the UK variant, CA or CF use the CA variant,
// any other code keeps the default one.
if(ctry.compareToIgnoreCase("UK")==0)
{
transactionBlock=Utility.getDataBlockContents("TransactionBlockUK",html);
}
if(ctry.compareToIgnoreCase("CA")==0||ctry.compareToIgnoreCase("CF")==0)
{
transactionBlock=Utility.getDataBlockContents("TransactionBlockCA",html);
}
lineItemsBlock=Utility.getDataBlockContents("LineItemsBlock",transactionBlock);
tenderingBlock=Utility.getDataBlockContents("TenderingBlock",transactionBlock);
taxesBlock=Utility.getDataBlockContents("TaxesBlock",html);
// The footer carries format strings, labels and colour values as hidden blocks; each is read and
// then blanked so it does not appear in the rendered footer.
dateFormatText=Utility.getDataBlockContents("DateFormat",footer);
footer=Utility.replaceBlock(footer,"DateFormat","");
currencyFormatText=Utility.getDataBlockContents("CurrencyFormat",footer);
footer=Utility.replaceBlock(footer,"CurrencyFormat","");
priceFormatText=Utility.getDataBlockContents("PriceFormat",footer);
footer=Utility.replaceBlock(footer,"PriceFormat","");
quantityFormatText=Utility.getDataBlockContents("QuantityFormat",footer);
footer=Utility.replaceBlock(footer,"QuantityFormat","");
taxableText=Utility.getDataBlockContents("TaxableText",footer);
footer=Utility.replaceBlock(footer,"TaxableText","");
nontaxableText=Utility.getDataBlockContents("NontaxableText",footer);
footer=Utility.replaceBlock(footer,"NontaxableText","");
negativeColor=Utility.getDataBlockContents("NegativeColor",footer);
footer=Utility.replaceBlock(footer,"NegativeColor","");
discountColor=Utility.getDataBlockContents("DiscountColor",footer);
footer=Utility.replaceBlock(footer,"DiscountColor","");
positiveColor=Utility.getDataBlockContents("PositiveColor",footer);
footer=Utility.replaceBlock(footer,"PositiveColor","");
increaseColor=Utility.getDataBlockContents("IncreaseColor",footer);
footer=Utility.replaceBlock(footer,"IncreaseColor","");
// Without company data the header tags are still replaced with empty strings, so no raw tags are
// left in the output.
if(companyInfo!=null)
{
block=Utility.replaceDataTag(block,"CompanyName",encodeText(companyInfo.companyName));
block=Utility.replaceDataTag(block,"CompanyAddress1",encodeText(companyInfo.companyAddress1));
block=Utility.replaceDataTag(block,"CompanyAddress2",encodeText(companyInfo.companyAddress2));
block=Utility.replaceDataTag(block,"CompanyCity",encodeText(companyInfo.companyCity));
block=Utility.replaceDataTag(block,"CompanyState",encodeText(companyInfo.companyState));
block=Utility.replaceDataTag(block,"CompanyZip",encodeText(companyInfo.companyZip));
}
else
{
block=Utility.replaceDataTag(block,"CompanyName","");
block=Utility.replaceDataTag(block,"CompanyAddress1","");
block=Utility.replaceDataTag(block,"CompanyAddress2","");
block=Utility.replaceDataTag(block,"CompanyCity","");
block=Utility.replaceDataTag(block,"CompanyState","");
block=Utility.replaceDataTag(block,"CompanyZip","");
}
if(export==false)
{
// The header is the only send with the third argument true, and the footer is the only one with
// the fourth argument true; the transaction blocks pass false for both.
core.getWebServer().sendHtmlResponse(socket,block,true,false);
}
else
{
core.getWebServer().writeFileAppend(reportFileName,block);
}
// The formatters can only be built here, after their patterns have been taken out of the footer.
invoiceDate=new SimpleDateFormat(dateFormatText);
currency=new DecimalFormat(currencyFormatText);
quantity=new DecimalFormat(quantityFormatText);
price=new DecimalFormat(priceFormatText);
for(i=0,c=transactions.size();i<c;i++)
{
tran=(Transaction)transactions.get(i);
data=transactionBlock;
data=Utility.replaceDataTag(data,"TransactionNumber",""+tran.transaction);
data=Utility.replaceDataTag(data,"InvoiceNumber",""+tran.invoice);
data=Utility.replaceDataTag(data,"DateInvoiced",invoiceDate.format(tran.dateInvoiced));
data=Utility.replaceDataTag(data,"Till",encodeText(tran.till));
data=Utility.replaceDataTag(data,"Sequence",""+tran.sequence);
data=Utility.replaceDataTag(data,"CustomerCompanyName",encodeText(tran.companyName));
data=Utility.replaceDataTag(data,"CustomerCode",encodeText(tran.customerCode));
data=Utility.replaceDataTag(data,"FirstName",encodeText(tran.first));
data=Utility.replaceDataTag(data,"MiddleName",encodeText(tran.middle));
data=Utility.replaceDataTag(data,"LastName",encodeText(tran.last));
data=Utility.replaceDataTag(data,"ContactName",encodeText(tran.contact));
data=Utility.replaceDataTag(data,"Address1",encodeText(tran.address1));
data=Utility.replaceDataTag(data,"Address2",encodeText(tran.address2));
data=Utility.replaceDataTag(data,"Address3",encodeText(tran.address3));
data=Utility.replaceDataTag(data,"Phone",encodeText(tran.phone));
data=Utility.replaceDataTag(data,"Fax",encodeText(tran.fax));
data=Utility.replaceDataTag(data,"Email",encodeText(tran.email));
// Per-transaction accumulators; the report-wide totals declared above keep running across the
// whole loop.
taxable=0.0;
nontaxable=0.0;
discount=0.0;
vat1=0.0;
vat2=0.0;
vatgross=0.0;
vattax=0.0;
items=new StringBuilder();
for(j=0,b=tran.lineItems.size();j<b;j++)
{
li=(LineItem)tran.lineItems.get(j);
// Discount is the original extension minus the charged total, for example quantity 2 at original
// price 10 with a total of 18 gives 2; a price increase gives a negative value.
double disc=li.quantity*li.originalPrice-li.total;
discount+=disc;
discounttot+=disc;
block=lineItemsBlock;
block=Utility.replaceDataTag(block,"ItemCode",encodeText(li.itemId));
block=Utility.replaceDataTag(block,"ItemDescription",encodeText(li.itemDescription));
if(li.serialNumber.isEmpty()==true)
{
block=Utility.replaceDataTag(block,"SerialNumber","");
}
else
{
block=Utility.replaceDataTag(block,"SerialNumber","&emsp;("+core.getLiteral("Serial #")+": "+encodeText(li.serialNumber)+")");
}
block=Utility.replaceDataTag(block,"Price",price.format(li.price));
block=Utility.replaceDataTag(block,"Quantity",quantity.format(li.quantity));
block=Utility.replaceDataTag(block,"Extention",currency.format(li.total));
block=Utility.replaceDataTag(block,"Discount",currency.format(disc));
block=Utility.replaceDataTag(block,"List",price.format(li.list));
block=Utility.replaceDataTag(block,"OriginalPrice",price.format(li.originalPrice));
block=Utility.replaceDataTag(block,"Cost",price.format(li.cost));
block=Utility.replaceDataTag(block,"Taxable",li.taxable==true?taxableText:nontaxableText);
block=Utility.replaceDataTag(block,"User",encodeText(li.userId));
block=Utility.replaceDataTag(block,"ItemType",encodeText(li.itemType));
block=Utility.replaceDataTag(block,"VatTax1",currency.format(li.vatTax1));
block=Utility.replaceDataTag(block,"VatTax2",currency.format(li.vatTax2));
block=Utility.replaceDataTag(block,"VatGross",currency.format(li.vatGross));
// Unit price with VAT is left blank for zero quantity to avoid dividing by zero.
block=Utility.replaceDataTag(block,"PriceVatIncluded",li.quantity!=0?currency.format(li.vatGross/li.quantity):"");
block=Utility.replaceDataTag(block,"TaxCode",encodeText(li.taxCode));
block=Utility.replaceDataTag(block,"SerialNumber",encodeText(li.serialNumber));
block=Utility.replaceDataTag(block,"CarryOut",li.carryOut==true?"Carry Out":"");
block=Utility.replaceDataTag(block,"CompReason",encodeText(li.compReason));
block=Utility.replaceDataTag(block,"CompAmount",currency.format(li.compAmount));
// Changed prices are colored as discount or increase; otherwise by the sign of the quantity
if(li.originalPrice>li.price&&li.changedPrice.trim().length()>0)
{
// XmlExtentionColor gets a colour name as its text, while the other colour tags get the colour
// values read from the footer.
block=Utility.replaceDataTag(block,"XmlExtentionColor","discountColor");
priceColor=discountColor;
quantityColor=positiveColor;
}
else
{
if(li.originalPrice<li.price&&li.changedPrice.trim().length()>0)
{
block=Utility.replaceDataTag(block,"XmlExtentionColor","increaseColor");
quantityColor=positiveColor;
priceColor=increaseColor;
}
else
{
// The -0.001 threshold treats tiny negative rounding residue as a positive quantity.
if(li.quantity<-0.001)
{
block=Utility.replaceDataTag(block,"XmlExtentionColor","negativeColor");
quantityColor=negativeColor;
}
else
{
block=Utility.replaceDataTag(block,"XmlExtentionColor","positiveColor");
quantityColor=positiveColor;
}
priceColor=quantityColor;
}
}
block=Utility.replaceDataTag(block,"QuantityColor",quantityColor);
block=Utility.replaceDataTag(block,"PriceColor",priceColor);
// The extension colour follows the price colour, so a changed price colours the line total as
// well.
block=Utility.replaceDataTag(block,"ExtentionColor",priceColor);
items.append(block);
// Line totals are split by the taxable flag; the two sums plus tax make up the transaction total
// below.
if(li.taxable==true)
{
taxable+=li.total;
}
else
{
nontaxable+=li.total;
}
vat1+=li.vatTax1;
vat2+=li.vatTax2;
vatgross+=li.vatGross;
// A vatGross within 0.0001 of zero counts as no gross figure, so the two VAT amounts are used;
// otherwise tax is gross minus net, for example 12 minus 10 gives 2.
if(!(li.vatGross<-0.0001)&&!(li.vatGross>0.0001))
{
vattax+=li.vatTax1+li.vatTax2;
}
else
{
vattax+=li.vatGross-li.total;
}
}
data=Utility.replaceBlock(data,"LineItemsBlock",items.toString());
tenders=new StringBuilder();
for(j=0,b=tran.tendering.size();j<b;j++)
{
tendering=(Tender)tran.tendering.get(j);
block=tenderingBlock;
block=Utility.replaceDataTag(block,"TenderCode",encodeText(tendering.code));
block=Utility.replaceDataTag(block,"TenderDescription",encodeText(tendering.description));
block=Utility.replaceDataTag(block,"TenderAmount",currency.format(tendering.amount));
// Both sub-blocks are cut from the unfilled template, so each tender starts from clean copies.
String approvalBlock=Utility.getDataBlockContents("CardApprovalBlock",tenderingBlock);
String currencyBlock=Utility.getDataBlockContents("ForeignCurrencyBlock",tenderingBlock);
// With no approval or reference, the tender gets the currency sub-block; type "N" shows the
// converted amount, for example rate 1.25 on 10 shows "12.50 @ 1.25", and any other type blanks
// it. Otherwise the card approval sub-block is filled and the currency one removed.
if(tendering.approval.trim().isEmpty()==true&&tendering.reference.trim().isEmpty()==true)
{
String filled;
if(tendering.type.equalsIgnoreCase("N"))
{
DecimalFormat f1=new DecimalFormat("#####0.00;-#####0.00");
double amnt=tendering.conversionRate*tendering.amount;
filled=Utility.replaceDataTag(currencyBlock,"ForeignCurrencyInfo",f1.format(amnt)+" @ "+tendering.conversionRate);
filled=Utility.replaceDataTag(filled,"CurrencyInfoLabel",core.getLiteral("Foreign Currency Info")+":");
}
else
{
filled=Utility.replaceDataTag(currencyBlock,"CurrencyInfoLabel","");
filled=Utility.replaceDataTag(filled,"ForeignCurrencyInfo","");
}
block=Utility.replaceBlock(block,"ForeignCurrencyBlock",filled);
block=Utility.replaceBlock(block,"CardApprovalBlock","");
}
else
{
String filled=Utility.replaceDataTag(approvalBlock,"TenderApproval",encodeText(tendering.approval));
filled=Utility.replaceDataTag(filled,"TenderReference",encodeText(tendering.reference));
block=Utility.replaceBlock(block,"CardApprovalBlock",filled);
block=Utility.replaceBlock(block,"ForeignCurrencyBlock","");
}
tenders.append(block);
}
data=Utility.replaceBlock(data,"TenderingBlock",tenders.toString());
taxLines=new StringBuilder();
// taxsum is reset in the loop header for each transaction; the tax line template comes from the
// whole template, not from the transaction block.
for(taxsum=0,j=0,b=tran.taxes.size();j<b;j++)
{
tax=(Taxes)tran.taxes.get(j);
block=taxesBlock;
block=Utility.replaceDataTag(block,"TaxAuthorityCode",encodeText(tax.authority));
block=Utility.replaceDataTag(block,"TaxAmount",currency.format(tax.amount));
taxLines.append(block);
taxsum+=tax.amount;
}
data=Utility.replaceDataTag(data,"TaxesBlock",taxLines.toString());
taxabletot+=taxable;
nontaxabletot+=nontaxable;
// Tax total combines authority taxes with VAT-derived tax; for example taxable 50, nontaxable 20,
// taxsum 4 and vattax 6 give a tax total of 10 and a transaction total of 80.
taxtotal=taxsum+vattax;
taxestot+=taxtotal;
data=Utility.replaceDataTag(data,"TaxableTotal",currency.format(taxable));
data=Utility.replaceDataTag(data,"NontaxableTotal",currency.format(nontaxable));
data=Utility.replaceDataTag(data,"Vat1Total",currency.format(vat1));
data=Utility.replaceDataTag(data,"Vat2Total",currency.format(vat2));
data=Utility.replaceDataTag(data,"VatGrossTotal",currency.format(vatgross));
data=Utility.replaceDataTag(data,"TaxTotal",currency.format(taxtotal));
data=Utility.replaceDataTag(data,"TransactionTotal",currency.format(taxable+nontaxable+taxsum+vattax));
data=Utility.replaceDataTag(data,"TransactionDiscountTotal",currency.format(discount));
// The colour follows the stored transaction total, not the sum computed above.
data=Utility.replaceDataTag(data,"TransactionColor",tran.total<-0.0001?negativeColor:positiveColor);
if(export==false)
{
core.getWebServer().sendHtmlResponse(socket,data,false,false);
}
else
{
core.getWebServer().writeFileAppend(reportFileName,data);
}
}
// The footer reuses the currency format and fills the accumulated report totals; Errors is always
// blanked.
data=footer;
data=Utility.replaceDataTag(data,"ReportTaxableTotal",currency.format(taxabletot));
data=Utility.replaceDataTag(data,"ReportNontaxableTotal",currency.format(nontaxabletot));
data=Utility.replaceDataTag(data,"ReportTaxTotal",currency.format(taxestot));
// Report total is the sum of the three running totals, built the same way as each
// TransactionTotal.
data=Utility.replaceDataTag(data,"ReportTotal",currency.format(taxabletot+nontaxabletot+taxestot));
data=Utility.replaceDataTag(data,"ReportDiscount",currency.format(discounttot));
data=Utility.replaceDataTag(data,"Errors","");
if(export==false)
{
core.getWebServer().sendHtmlResponse(socket,data,false,true);
}
else
{
core.getWebServer().writeFileAppend(reportFileName,data);
}
return(true);
}

}
