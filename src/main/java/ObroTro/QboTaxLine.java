/*
 * Holds one tax line and renders it as a TaxLine XML element, with the rate reference, percent
 * flag, percent and taxable amount nested inside a detail element whose tag name comes from
 * detailType.
 */
package ObroTro;

public class QboTaxLine
{
    public double amount;
    public String detailType;
    public String taxRateRef;
    public boolean percentBased;
    public double taxPercent;
    public double taxableAmount;
    
    public QboTaxLine()
    {
        // detailType also names the wrapper element in toXml, so changing it renames both the
        // DetailType value and that element.
        this.detailType = "TaxLineDetail";
    }
    
    public String toXml()
    {
        StringBuilder sb = new StringBuilder();
        
        String amountTag = "<Amount>" + this.amount + "</Amount>";
        String typeTag = "<DetailType>" + this.detailType + "</DetailType>";
        
        String detailBegin = "<" + this.detailType + ">";
        String detailEnd = "</" + this.detailType + ">";
        
        String taxRefTag = "<TaxRateRef>" + this.taxRateRef + "</TaxRateRef>";
        String percentTag = "<PercentBased>" + this.percentBased + "</PercentBased>";
        String taxPercentTag = "<TaxPercent>" + this.taxPercent + "</TaxPercent>";
        // taxableAmount is written under NetAmountTaxable; doubles print through Double.toString,
        // so a percent of 8.25 is written as 8.25 and 8 as 8.0.
        String exemptTag = "<NetAmountTaxable>" + this.taxableAmount + "</NetAmountTaxable>";
        
        sb.append("<TaxLine>").append(amountTag).append(typeTag);
        sb.append(detailBegin).append(taxRefTag).append(percentTag).append(taxPercentTag).append(exemptTag).append(detailEnd);
        sb.append("</TaxLine>");
        
        return sb.toString();
    }
}
