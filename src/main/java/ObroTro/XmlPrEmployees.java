/*
 * Holds a list of employee records and a string of pay-type codes, and converts them between
 * objects and XML text. The string constructor takes the employees element from the input, splits
 * it into employee fragments and builds one XmlEmployee from each. It then reads payTypes from the
 * whole input. toXml writes both back under a PrEmployees root and has each employee supply its
 * own markup.
 */
package ObroTro;

import MilaRa.Utility;

import java.util.ArrayList;
import java.util.Vector;

public class XmlPrEmployees {

    /**
     * Lista de empleados
     */
    private ArrayList<XmlEmployee> employees;
    /**
     * Cadena con códigos de tipos de pago válidos para uso con empleados
     */
    private String payTypes;
    
    public XmlPrEmployees(ArrayList<XmlEmployee> employees, String payTypes) {
        this.employees = employees;
        this.payTypes = payTypes;
    }

    public XmlPrEmployees(String xml) {
        Vector<String> vec = Utility.getElementList("employee", Utility.getElement("employees", xml));
        ArrayList<XmlEmployee> temp = new ArrayList<>();

        int count = 0;

        // getElementList may return null. count then stays 0, so a missing or empty employees
        // block gives an empty list instead of an exception.
        if (vec != null && !vec.isEmpty()) {
            count = vec.size();
        }

        for (int i = 0; i < count; i++) {
            String elemento = vec.get(i);
            XmlEmployee object = new XmlEmployee(elemento);
            temp.add(object);
        }

        // Empleados
        this.employees = temp;

        // Formas de pago
        this.payTypes = Utility.getElement("payTypes", xml);
        
    }

    public XmlPrEmployees() {
        
    }
    
    /**
     * The output always has three parts in order: the employees wrapper, payTypes, then the
     * closing root. A null payTypes is written as the text null, because it is joined by string
     * concatenation.
     */
    public String toXml() {

        /**
         * Variable para empleados
         */
        StringBuilder sb = new StringBuilder(
                "<PrEmployees>"
                + "<employees>"
        );

        /**
         * Cantidad de empleados
         */
        int count = 0;

        // A null or empty employee list still writes an empty employees element, so the output
        // shape does not depend on the list.
        if (this.employees != null && !this.employees.isEmpty()) {
            count = this.employees.size();
        }

        // Recorre empleados
        for (int i = 0; i < count; i++) {
            sb.append(this.employees.get(i).toXml());
        }

        // Agrega cierre
        sb.append("</employees>");

        // Formas de pago
        sb.append("<payTypes>" + this.payTypes + "</payTypes>");

        // Agrega cierre
        sb.append("</PrEmployees>");

        // Regresa valor
        return sb.toString();
        
    }    
    

    /**
     * The raw list is stored without checks. toXml calls toXml on each element as an XmlEmployee,
     * so any other element type fails there with a ClassCastException.
     */
    public void setEmployees(ArrayList employees) {
        this.employees = employees;
    }

    public void setPayTypes(String payTypes) {
        this.payTypes = payTypes;
    }

    public ArrayList getEmployees() {
        return employees;
    }

    public String getPayTypes() {
        return payTypes;
    }
    
    
    
}
