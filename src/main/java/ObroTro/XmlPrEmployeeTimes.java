/*
 * Wraps a list of XmlEmployeeTimes entries. The string constructor turns every employeeTimes
 * fragment into one entry. toXml concatenates each entry's output inside a PrEmployeeTimes
 * element, with no line breaks or indentation.
 */
package ObroTro;

import MilaRa.Utility;

import java.util.ArrayList;
import java.util.Vector;

public class XmlPrEmployeeTimes {
    private ArrayList employeeTimes = new ArrayList();

    public XmlPrEmployeeTimes() {
    }
    
    public XmlPrEmployeeTimes(String xml) {
        Vector v = Utility.getElementList("employeeTimes", xml);
        ArrayList temptimes = new ArrayList();
        // A null or empty match list gives count 0 and an empty list.
        int count = (v==null || v.isEmpty()) ? 0 : v.size();
        for (int i=0; i<count; i++) {
            String employeeTimesXml = (String) v.get(i);
            temptimes.add(new XmlEmployeeTimes(employeeTimesXml));
        }
        employeeTimes = temptimes;
    }

    /**
     * Stores the caller's list itself, so later changes to it show in toXml.
     */
    public XmlPrEmployeeTimes(ArrayList<XmlEmployeeTimes> employeeTimes) {
        this.employeeTimes = employeeTimes;
    }
    
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<PrEmployeeTimes>");
        // A null or empty list yields just the opening and closing PrEmployeeTimes tags.
        int count = (employeeTimes == null || employeeTimes.isEmpty() ? 0 : employeeTimes.size());
        for (int i=0; i<count; i++) {
            XmlEmployeeTimes et = (XmlEmployeeTimes) this.employeeTimes.get(i);
            sb.append(et.toXml());
        }
        sb.append("</PrEmployeeTimes>");
        return sb.toString();
    }

    public void setEmployeeTimes(ArrayList employeeTimes) {
        this.employeeTimes = employeeTimes;
    }
    
}
