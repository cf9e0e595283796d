/*
 * Wraps a list of XmlCustomer objects and converts it to and from a customers XML element. The XML
 * constructor splits out each customer element and parses it with XmlCustomer. toXml concatenates
 * each customer's own XML and passes the syncWithSimple flag through to every one.
 */
package ObroTro;

import MilaRa.Utility;

import java.util.ArrayList;
import java.util.Vector;

public class XmlARCustomers
{
    /**
     * toXml needs every element to be an XmlCustomer; the field stays null after the no-argument
     * constructor until setCustomers is called, and isEmpty or toXml called before that throw
     * NullPointerException.
     */
    private ArrayList customers;

    
    public XmlARCustomers(ArrayList customers)
    {
        this.customers = customers;
    }
    
    public XmlARCustomers() { }
    
    public XmlARCustomers(String xml)
    {
        String items = Utility.getElement("customers", xml);
        Vector list = Utility.getElementList("customer", items);
        
        ArrayList customerList = new ArrayList();
        
        // Remains 0 when no customer elements are found, so the result is an empty list rather
        // than null.
        int count = 0;
        
        if (list != null && !list.isEmpty())
        {            
            count = list.size();
        }  
        
        for (int i=0; i<count; i++)
        {
            String itemXml =  (String)list.get(i);
            XmlCustomer customer = new XmlCustomer(itemXml);
            customerList.add(customer);
        }
        
        this.customers = customerList;
    }
    
    public ArrayList getCustomers()
    {
        return customers;
    }

    public void setCustomers(ArrayList customers)
    {
        this.customers = customers;
    }
    
    public boolean isEmpty()
    {
        return this.customers.isEmpty();
    }
    
    public String toXml()
    {
        return toXml(true);
    }
    
    public String toXml(boolean syncWithSimple)
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<customers>");
        
        int count = this.customers.size();
        
        for (int i=0; i<count; i++)
            sb.append(((XmlCustomer)this.customers.get(i)).toXml(syncWithSimple));
        
        sb.append("</customers>");
        
        return sb.toString();
    }
}
