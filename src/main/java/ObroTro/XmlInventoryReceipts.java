/*
 * Converts a batch of inventory receipts, made of a GL class, a timestamp and a list of
 * XmlReceiptList entries, between XML text and an object. The string constructor reads these,
 * toXml writes them, and the one dateFormat instance handles both parsing and formatting of the
 * date.
 */
package ObroTro;

import MilaRa.Utility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Vector;

public class XmlInventoryReceipts {

    private String glClass;
    private GregorianCalendar date;
    private ArrayList<XmlReceiptList> receipts;
    /**
     * The pattern expects a timestamp with seconds and an ISO offset such as +02:00 or Z; since no
     * zone is set, formatting writes the offset of the JVM default time zone. SimpleDateFormat
     * keeps mutable state, so this formatter is not for concurrent use.
     */
    public final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

    /**
     * Leaves all three fields null; toXml then writes glClass as the text null, an empty date and
     * no receipts.
     */
    public XmlInventoryReceipts() {

    }

    public XmlInventoryReceipts(String xml) {
        glClass = Utility.getElement("glClass", xml);
        GregorianCalendar iDate = new GregorianCalendar();
        // If the date text does not parse, date is set to null, and toXml then writes an empty
        // date unless setDate supplies a value first.
        try {
            iDate.setTime(dateFormat.parse(Utility.getElement("date", xml)));
            date = iDate;
        } catch (ParseException ex) {
            date = null;
        }
        // Each receiptsList entry is cast to String and parsed into an XmlReceiptList; a null or
        // empty list leaves receipts as an empty list.
        Vector receiptsVector = Utility.getElementList("receiptsList", xml);
        ArrayList<XmlReceiptList> receiptsList = new ArrayList<>();
        int iNoReceiptsItems = (receiptsVector != null && !receiptsVector.isEmpty()) ? receiptsVector.size() : 0;
        for (int i = 0; i < iNoReceiptsItems; i++) {
            String inventoryDetailItem = (String) receiptsVector.get(i);
            XmlReceiptList receiptsItem = new XmlReceiptList(inventoryDetailItem);
            receiptsList.add(receiptsItem);
        }
        receipts = receiptsList;
    }

    public XmlInventoryReceipts(String glClass, GregorianCalendar date, ArrayList<XmlReceiptList> receipts) {
        this.glClass = glClass;
        this.date = date;
        this.receipts = receipts;
    }

    public String toXml() {
        StringBuilder xmlString = new StringBuilder();
        xmlString.append("<InventoryReceipts>");
        {
            xmlString.append("<glClass>" + glClass + "</glClass>");
            xmlString.append("<date>" + (date == null ? "" : dateFormat.format(date.getTime())) + "</date>");
            // The receipts wrapper is written only for at least one receipt, so a null list,
            // possible from the other constructors and setReceipts, writes nothing.
            if (receipts != null && !receipts.isEmpty()) {
                xmlString.append("<receipts>");
                for (XmlReceiptList receipt : receipts) {
                    xmlString.append(receipt.toXml());
                }
                xmlString.append("</receipts>");
            }
        }
        xmlString.append("</InventoryReceipts>");
        return xmlString.toString();
    }

    public void setGlClass(String glClass) {
        this.glClass = glClass;
    }

    public void setDate(GregorianCalendar date) {
        this.date = date;
    }

    public void setReceipts(ArrayList receipts) {
        this.receipts = receipts;
    }

    public String getGlClass() {
        return glClass;
    }

    public GregorianCalendar getDate() {
        return date;
    }

    public ArrayList<XmlReceiptList> getReceipts() {
        return receipts;
    }
}
