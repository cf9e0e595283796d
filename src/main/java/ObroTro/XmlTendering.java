/*
 * Groups the tenders of one sale with a cash-sale flag and converts them to and from a tendering
 * element. Parsing reads cashSale and turns every tender fragment found anywhere in the input into
 * an XmlTender. toXml writes the flag, then each tender's own markup in list order.
 */
package ObroTro;

import MilaRa.Utility;

import java.util.ArrayList;
import java.util.Vector;

public class XmlTendering {
    
    private boolean cashSale;
    /**
     * A raw list. toXml casts each element to XmlTender, so anything else stored through
     * setTenders fails there with a ClassCastException.
     */
    private ArrayList tenders;
    
    public XmlTendering() {
        this.cashSale = false;
        this.tenders = new ArrayList();
    }
    
    public XmlTendering(String xmlTendering) {
        this.cashSale = false;
        this.tenders = new ArrayList();
        
        // Cash sale
        this.cashSale = Utility.getBooleanElement("cashSale", xmlTendering);

        // Formas de pago
        Vector<String> vec = Utility.getElementList("tender", xmlTendering);
        ArrayList temp = new ArrayList();
        int count = 0;

        // A null or empty result leaves count at 0, and the tender list empty but not null.
        if (vec != null && !vec.isEmpty())
            count = vec.size();

        // Agrega formas de pago
        for (int i = 0; i< count; i++) {
            String elemento = vec.get(i);
            XmlTender tender = new XmlTender(elemento);
            temp.add(tender);
        }

        // Formas de pago
        this.tenders = temp;          
    } 
    
    /**
     * The caller's list is kept by reference, so later changes to it show up in toXml.
     */
    public XmlTendering(boolean cashSale, ArrayList<XmlTender> tenders) {
        this.cashSale = false;
        this.tenders = new ArrayList();
        
        this.cashSale = cashSale;
        this.tenders = tenders; 
    }
    
    public String toXml() {
        // Inicia string builer
        StringBuilder sb = new StringBuilder("      <tendering>\r\n");
        
        // Cash sale
        sb.append("        <cashSale>" + this.cashSale + "</cashSale>\r\n");

        // Agrega formas de pago
        int count = 0;
        // A null or empty tender list writes only the cashSale element between the tendering tags.
        if (this.tenders != null && !this.tenders.isEmpty())
            count = this.tenders.size();
        
        // Genera
        for (int i = 0; i < count; i++){
            // Recupera forma de pago
            XmlTender tender = (XmlTender) this.tenders.get(i);
            // Genera
            sb.append(tender.toXml()); 
        }

        // Cierre
        sb.append("        </tendering>\r\n");
        
        // Regresa cadena
        return sb.toString();
    
    }    

    public void setCashSale(boolean cashSale) {
        this.cashSale = cashSale;
    }

    public void setTenders(ArrayList tenders) {
        this.tenders = tenders;
    }

    public ArrayList getTenders() {
        return tenders;
    }

    public boolean isCashSale() {
        return cashSale;
    }
}
