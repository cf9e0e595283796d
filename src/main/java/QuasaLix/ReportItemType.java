/*
 * Carries one report row of totals for an item type: quantity, amount, VAT, taxed and untaxed
 * totals, and a void flag. It is read from and written to XML using matching element names.
 */
package QuasaLix;

import MilaRa.Utility;

/**
 * A value object class to wrap item type totals, for reports
 */
public class ReportItemType
{
    public String itemType = "";
    public boolean isVoid = false;
    public double quantity = 0.0;
    public double amount = 0.0;
    public double vatTax = 0.0;
    public double taxTotalAmount = 0.0;
    public double nonTaxTotalAmount = 0.0;

    public ReportItemType()
    {
    }

    /**
     * Replaces every field from its named element; the no-argument constructor instead keeps the
     * initializer values.
     */
    public ReportItemType( String xml_ )
    {
        itemType = Utility.getElement( "ItemType", xml_ );
        isVoid = Utility.getBooleanElement( "IsVoid", xml_ );
        quantity = Utility.getDoubleElement( "Quantity", xml_ );
        amount = Utility.getDoubleElement( "Amount", xml_ );
        vatTax = Utility.getDoubleElement( "VatTax", xml_ );
        taxTotalAmount = Utility.getDoubleElement( "TaxTotalAmount", xml_ );
        nonTaxTotalAmount = Utility.getDoubleElement( "NonTaxTotalAmount", xml_ );
    }

    /**
     * Converts the field data to a well-formed XML string
     *
     * @return an XML string, including elements, representing the data
     */
    public String toXml()
    {
        // Values are concatenated without escaping, and doubles use Java's default text, so
        // 12500000.0 is written as 1.25E7 and 3 as 3.0.
        StringBuffer sb = new StringBuffer( "<ReportItemType>\r\n" );
        sb.append( "  <ItemType>" + this.itemType + "</ItemType>\r\n" );
        sb.append( "  <IsVoid>" + this.isVoid + "</IsVoid>\r\n" );
        sb.append( "  <Quantity>" + this.quantity + "</Quantity>\r\n" );
        sb.append( "  <Amount>" + this.amount + "</Amount>\r\n" );
        sb.append( "  <VatTax>" + this.vatTax + "</VatTax>\r\n" );
        sb.append( "  <TaxTotalAmount>" + this.taxTotalAmount + "</TaxTotalAmount>\r\n" );
        sb.append( "  <NonTaxTotalAmount>" + this.nonTaxTotalAmount + "</NonTaxTotalAmount>\r\n" );
        sb.append( "</ReportItemType>" );
        return sb.toString();
    }
}
