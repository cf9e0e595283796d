/*
 * Holds a per-table summary (order count, fire and print counts, owning user, time and running
 * total) and converts it to and from a flat XML fragment. Equality and hashing depend only on the
 * table name, compared without regard to case.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;

public class OrderCounts {

    public String user = null;
    public String table = null;
    public int count = 0;
    public Timestamp orderTime = null;
    public double tableTotal = 0d;
    public int fireCount = 0;
    public int printCount = 0;

    /**
     * Without fromXml every field keeps its default; with it, orderTime is set only from a
     * positive stored value.
     */
    public OrderCounts(String oc, boolean fromXml) {
        if (fromXml) {
            user = Utility.getElement("User", oc);
            table = Utility.getElement("Table", oc);
            count = Utility.getIntElement("Count", oc);
            tableTotal = Utility.getDoubleElement("TableTotal", oc);
            long longTime = Utility.getLongElement("OrderTime", oc);
            if (longTime > 0l) {
                orderTime = new Timestamp(longTime);
            }
            fireCount = Utility.getIntElement("FireCount", oc);
            printCount = Utility.getIntElement("PrintCount", oc);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final OrderCounts other = (OrderCounts) obj;
        // Two null tables are equal to each other, while a null table never equals a named one.
        if (this.table == null || other.table == null) {
            return this.table == other.table;
        }
        if (this.table.compareToIgnoreCase(other.table) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Utility.hashIgnoreCase(table);
    }

    public OrderCounts() {
    }

    public String toXml() {
        // Two to four decimals: 12.5 becomes "12.50" and 3.14159 becomes "3.1416".
        DecimalFormat tmpformat = new DecimalFormat("####0.00##;-####0.00##");
        StringBuilder xml = new StringBuilder("<OrderCount>");
        // String concatenation writes a null table or user as the text "null".
        xml.append("<Table>" + table + "</Table>");
        xml.append("<Count>" + count + "</Count>");
        xml.append("<FireCount>" + fireCount + "</FireCount>");
        xml.append("<PrintCount>" + printCount + "</PrintCount>");
        xml.append("<User>" + user + "</User>");
        // A missing time is written as 0, which the XML constructor turns back into a null
        // orderTime.
        if (orderTime != null) {
            xml.append("<OrderTime>" + orderTime.getTime() + "</OrderTime>\r\n");
        } else {
            xml.append("<OrderTime>0</OrderTime>\r\n");
        }
        xml.append("<TableTotal>" + tmpformat.format(tableTotal) + "</TableTotal>");
        xml.append("</OrderCount>");
        return xml.toString();
    }
}
