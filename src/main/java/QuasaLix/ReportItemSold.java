package QuasaLix;

import MilaRa.Utility;

/**
 * A value object class to wrap items sold, for reports
 */
public class ReportItemSold
{
    public String itemId = "";
    public String description = "";
    public double quantity = 0.0;
    public double amount = 0.0;
    public double amountVatIncluded = 0.0;
    public double costAmount = 0.0;
    public String accountingId = "";

    /**
     * Leaves the empty and zero defaults so that callers can fill the fields directly.
     */
    public ReportItemSold()
    {
    }

    /**
     * Create a ReportItemSold wrapper, initializing the field data from
     * the information provided in the supplied XML
     *
     * @param xml_
     */
    public ReportItemSold( String xml_ )
    {
        itemId = Utility.getElement( "ItemId", xml_ );
        description = Utility.getElement( "Description", xml_ );
        // Quantity and the amounts are parsed as doubles.
        quantity = Utility.getDoubleElement( "Quantity", xml_ );
        amount = Utility.getDoubleElement( "Amount", xml_ );
        costAmount =Utility.getDoubleElement( "CostAmount", xml_ );
        accountingId =Utility.getElement( "AccountingId", xml_ );
        amountVatIncluded = Utility.getDoubleElement( "AmountVatIncluded", xml_ );
    }

    /**
     * Converts the field data to a well-formed XML string
     *
     * @return an XML string, including elements, representing the data
     */
    public String toXml()
    {
        // Lines end in CRLF with two-space indent. Doubles use Double.toString, so 2 becomes 2.0
        // and 12500000 becomes 1.25E7, and readers must accept exponent form.
        StringBuffer sb = new StringBuffer( "<ReportItemSold>\r\n" );
        sb.append( "  <ItemId>" + this.itemId + "</ItemId>\r\n" );
        sb.append( "  <Description>" + this.description + "</Description>\r\n" );
        sb.append( "  <Quantity>" + this.quantity + "</Quantity>\r\n" );
        sb.append( "  <Amount>" + this.amount + "</Amount>\r\n" );
        sb.append( "  <CostAmount>" + this.costAmount + "</CostAmount>\r\n" );
        sb.append( "  <AccountingId>" + this.accountingId + "</AccountingId>\r\n" );
        sb.append( "  <AmountVatIncluded>" + this.amountVatIncluded + "</AmountVatIncluded>\r\n" );
        sb.append( "</ReportItemSold>" );
        return sb.toString();
    }
}
