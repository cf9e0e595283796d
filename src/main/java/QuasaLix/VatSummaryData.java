/*
 * Holds one row of a VAT summary, the subtotal, VAT amount and total for one VAT code, and
 * converts it to and from XML and to JSON. The XML constructor reads the same five tags that toXml
 * writes inside a VatSummary element. There is no JSON constructor.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lagamang ang class na ni ya name.  Usa ni na class
 * alang sa Sa data sa VAT summary.
 */
public class VatSummaryData {

    public String vatCode;
    public String vatDescription;
    public double subTotal;
    public double vatAmount;
    public double total;

    /**
     * Creates a new instance of VatSummaryData
     */
    public VatSummaryData() {
        vatCode = "";
        vatDescription = "";
        subTotal = 0;
        vatAmount = 0;
        total = 0;
    }

    /**
     * Fields are given defaults first and then overwritten. Each one ends up as whatever the
     * Utility getter returns when its tag is absent.
     */
    public VatSummaryData(String xml) {
        vatCode = "";
        vatDescription = "";
        subTotal = 0;
        vatAmount = 0;
        total = 0;
        vatCode = Utility.getElement("VatCode", xml);
        vatDescription = Utility.getElement("VatDescription", xml);
        subTotal = Utility.getDoubleElement("SubTotal", xml);
        vatAmount = Utility.getDoubleElement("VatAmount", xml);
        total = Utility.getDoubleElement("Total", xml);
    }

    /**
     * Doubles print through string concatenation, so a subtotal of 100 becomes 100.0.
     */
    public String toXml() {
        String v = "<VatCode>" +vatCode  + "</VatCode>";
        String d = "<VatDescription>" + vatDescription + "</VatDescription>";
        String st = "<SubTotal>" + subTotal + "</SubTotal>";
        String va = "<VatAmount>" + vatAmount + "</VatAmount>";
        String t = "<Total>" + total + "</Total>";
        return "<VatSummary>" + v + d + st + va + t + "</VatSummary>";
    }

    public JSONObject toJson() {
        JSONObject vds = new JSONObject();
        // A JSONException from put is swallowed, and the fields added before it are returned.
        try {
            vds.put("vatCode", vatCode);
            vds.put("vatDescription", vatDescription);
            vds.put("subTotal", subTotal);
            vds.put("vatAmount", vatAmount);
            vds.put("total", total);
        } catch (JSONException e) {
        }
        return vds;
    }
}
