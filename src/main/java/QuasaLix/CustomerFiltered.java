/*
 * Carries a short customer summary to and from XML: active flag, code, company, contact, phone and
 * first address line. toXml writes these inside a Customer element, which the String constructor
 * reads back. The text is neither escaped nor decoded.
 */
package QuasaLix;

import MilaRa.Utility;

public class CustomerFiltered {

public boolean isActive = true;
public String code = "";
public String companyName = "";
public String contactName = "";
public String phone = "";
public String address1 = "";

public CustomerFiltered() {
}

public CustomerFiltered(String xml) {
        isActive = Utility.getBooleanElement("IsActive", xml);
        code = Utility.getElement("Code", xml);
        companyName = Utility.getElement("Company", xml);
        contactName = Utility.getElement("Contact", xml);
        phone = Utility.getElement("Phone", xml);
        address1 = Utility.getElement("Address1", xml);
}

public String toXml() {
        StringBuffer buffer = new StringBuffer("<Customer>");
        buffer.append("<IsActive>" + isActive + "</IsActive>");
        // Code and Company differ from the CustomerCode and CompanyName tags Customer uses, so
        // Customer's XML constructor finds neither one in this output.
        buffer.append("<Code>" + code + "</Code>");
        buffer.append("<Company>" + companyName + "</Company>");
        buffer.append("<Contact>" + contactName + "</Contact>");
        buffer.append("<Phone>" + phone + "</Phone>");
        buffer.append("<Address1>" + address1 + "</Address1>");
        buffer.append("</Customer>");
        return buffer.toString();
        }
      }
