/*
 * Represents one vendor receipt: a vendor id, an optional purchase order number and a list of
 * received items, converted to and from XML. Parsing reads vendorId and purchaseOrder, takes the
 * items element, and builds one XmlReceiptItem from each itemsList fragment inside it. toXml
 * writes a receiptsList element and asks each item for its markup. XmlReceiptItem wraps that
 * markup in itemsList, the same tag the parser looks for.
 */
package ObroTro;

import MilaRa.Utility;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Lista de recepción de un proveedor con sus artículos
 */
public class XmlReceiptList {
    
    // ID del proveedor Vendor
    private String vendorId;
    // Número de Orden de compra en sistema externo
    private String purchaseOrder;
    // Artículos
    private ArrayList<XmlReceiptItem> items;

    public XmlReceiptList(String vendorId, String purchaseOrder, ArrayList<XmlReceiptItem> items) {
        this.vendorId = vendorId;
        this.purchaseOrder = purchaseOrder;
        this.items = items;
    }

    public XmlReceiptList(String xml) {
        // Obtiene elementos
        this.vendorId = Utility.getElement("vendorId", xml);
        this.purchaseOrder = Utility.getElement("purchaseOrder", xml);
        
        // Artículos
        Vector<String> vect = Utility.getElementList("itemsList", Utility.getElement("items", xml));
        // Items are collected in a new list in document order and assigned to the field once at
        // the end.
        ArrayList<XmlReceiptItem> temp = new ArrayList<>();
        
        XmlReceiptItem item;
        String elemento;
        int count = 0;
        
        // If the fragment list is null or empty, count stays 0, and the item list ends up empty
        // but not null.
        if (vect != null && !vect.isEmpty()) {
            count = vect.size();
        }
        
        // Genera items
        for (int i = 0; i < count; i++) {
            elemento = vect.get(i);
            item = new XmlReceiptItem(elemento);
            temp.add(item);
        }
        
        // Artículos
        this.items = temp;
    }

    public XmlReceiptList() {
    
    }
    
    /**
     * Genera XML
     * @return 
     */
    public String toXml() {
        
       /**
        * Variable para receiptList
        */
       StringBuilder sb = new StringBuilder("<receiptsList>");
        
        // Vendor
        sb.append("<vendorId>" + this.vendorId + "</vendorId>");
        
        // Orden de compra
        if (this.purchaseOrder != null) {
            // purchaseOrder is optional in the output. A null value leaves the element out, while
            // an empty string still writes an empty element.
            sb.append("<purchaseOrder>" + this.purchaseOrder + "</purchaseOrder>");
        }

        // Items / artículos
        if (this.items != null) {
            // Agrega artículos
            sb.append("<items>");
            
            // Recorre artículos
            for(XmlReceiptItem item : this.items) {
                // Items are written in list order. A null items list drops the whole items block,
                // but an empty list writes an empty items element.
                sb.append(item.toXml());
            }
            
            // Agrega cierre
            sb.append("</items>");
        }

        // Agrega cierre
        sb.append("</receiptsList>");
        
        //regresa cadena
        return sb.toString();
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    /**
     * The raw list is stored without checks. toXml iterates it as XmlReceiptItem, so any other
     * element type fails there with a ClassCastException.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setPurchaseOrder(String purchaseOrder) {
        this.purchaseOrder = purchaseOrder;
    }

    public String getVendorId() {
        return vendorId;
    }

    public String getPurchaseOrder() {
        return purchaseOrder;
    }

    public ArrayList<XmlReceiptItem> getItems() {
        return items;
    }
            
    
}
