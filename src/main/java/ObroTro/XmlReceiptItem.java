package ObroTro;

import MilaRa.Utility;

/**
 * One received article. The five-argument constructor leaves serialNumber null, and toXml writes
 * that as the text null.
 */
public class XmlReceiptItem {
    
    // ID del producto
    private String itemId;
    // Descripción
    private String description;
    // Cantidad
    private double quantity;
    // Costo
    private double cost;
    // Número de cuenta para la integración con el plan contable
    private String glAccount;
    // Número de serie
    private String serialNumber;

    public XmlReceiptItem(String itemId, String description, double quantity, double cost, String glAccount) {
        this.itemId = itemId;
        this.description = description;
        this.quantity = quantity;
        this.cost = cost;
        this.glAccount = glAccount;
    }

    /**
     * Reads the same child names that toXml writes, so an item survives a round trip.
     */
    public XmlReceiptItem(String xml) {
        // Obtiene elementos
        this.itemId = Utility.getElement("itemId", xml);
        this.description = Utility.getElement("description", xml);
        this.quantity = Utility.getDoubleElement("quantity", xml);
        this.cost = Utility.getDoubleElement("cost", xml);
        this.glAccount = Utility.getElement("glAccount", xml);
        this.serialNumber = Utility.getElement("serialNumber", xml);
    }

    public XmlReceiptItem() {
       
    }
    
    /**
     * Genera XML
     * @return 
     */
    public String toXml() {
        
        // Wraps the item in itemsList, the element name XmlReceiptList looks for inside items.
        // Renaming it here breaks parsing of receipt lists. Quantity and cost use Java's default
        // double text, e.g. 2.0, or 1.5E7 for large values.
        StringBuilder sb = new StringBuilder();

        // Agrega elmentos
        sb.append("<itemsList>");
        sb.append("<itemId>" + this.itemId  + "</itemId>");
        sb.append("<description>" + this.description  + "</description>");
        sb.append("<quantity>" + this.quantity  + "</quantity>");  
        sb.append("<cost>" + this.cost  + "</cost>");           
        sb.append("<serialNumber>" + this.serialNumber  + "</serialNumber>"); 
        sb.append("<glAccount>" + this.glAccount  + "</glAccount>");  
        sb.append("</itemsList>");           

        return sb.toString();        
    
    }    
    
    /**
     * Asigna itemId
     * @param itemId 
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    /**
     * Asigna descripción
     * @param description 
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Asigna cantidad
     * @param quantity 
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * Asigna costo
     * @param cost 
     */
    public void setCost(double cost) {
        this.cost = cost;
    }

    /**
     * Asigna cuenta GL
     * @param glAccount 
     */
    public void setGlAccount(String glAccount) {
        this.glAccount = glAccount;
    }

    /**
     * Asigna número de serie
     * @param serialNumber 
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Regresa ID de artículo
     * @return 
     */
    public String getItemId() {
        return itemId;
    }

    /**
     * Regresa descripción
     * @return 
     */
    public String getDescription() {
        return description;
    }

    /**
     * Regresa la cantidad
     * @return 
     */
    public double getQuantity() {
        return quantity;
    }

    /**
     * Regresa el costo
     * @return 
     */
    public double getCost() {
        return cost;
    }

    /**
     * Regresa el número de cuenta GL
     * @return 
     */
    public String getGlAccount() {
        return glAccount;
    }

    /**
     * Regresa el serial
     * @return 
     */
    public String getSerialNumber() {
        return serialNumber;
    }
    
    
    
}
