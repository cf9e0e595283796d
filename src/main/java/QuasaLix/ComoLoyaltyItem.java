/*
 * A redeemable gift item with an asset code, a redeem code and a description, read from and
 * written to XML; ComoClubMember collects these as its gift items.
 */
package QuasaLix;

import MilaRa.Utility;

public class ComoLoyaltyItem
{
    public String assetCode = "";
    public String redeemCode = "";
    public String itemDescription = "";
    
    public ComoLoyaltyItem()
    {
        
    }
    
    public ComoLoyaltyItem(String xml)
    {
        this.assetCode = Utility.getElement("AssetCode", xml);
        this.redeemCode = Utility.getElement("RedeemCode", xml);
        // The itemDescription field is stored under the Description element in both directions.
        this.itemDescription = Utility.getElement("Description", xml);
    }
    
    public String toXml()
    {
        StringBuffer sb = new StringBuffer("<ComoLoyaltyItem>");
        sb.append("<AssetCode>" + this.assetCode + "</AssetCode>");
        sb.append("<RedeemCode>" + this.redeemCode + "</RedeemCode>");
        sb.append("<Description>" + this.itemDescription + "</Description>");
        sb.append("</ComoLoyaltyItem>\r\n");
        
        return sb.toString();
    }
}
