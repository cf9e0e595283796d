/*
 * Holds a response in public fields: status, message, result, company and product details, an
 * optional XML payload and three tags with capitalized names. The parsing constructor fills every
 * field from the XML and derives success from the status. toXml writes the fields back as a flat
 * run of elements with no enclosing root, so the caller must wrap the result.
 */
package ObroTro;

import MilaRa.Utility;

/**
 * Respuesta de integración en formato XML
 */
public class XmlResponse {
    public String requestId = "";
    public String message = "";
    /**
     * status starts as OK but success starts as false. Only the parsing constructor links the two.
     */
    public String status = "OK";
    public String result = "";
    public String companyPath = "";
    public String productName = "";
    public String filename = "";
    public String additionalInfoXml = "";
    public boolean success = false;
    
    public String action = "AdapterResponse";
    public String serialNumber = "";
    public String integratorAction = "";
    
    /**
     * The tags Action, SerialNumber and IntegratorAction are read with capital first letters,
     * unlike the rest. success becomes true only when status equals OK exactly, so ok or ERROR
     * both give false.
     */
    public XmlResponse(String xmlRespuesta) {
        // Valores de propiedades
        this.requestId = Utility.getElement("requestId", xmlRespuesta);
        this.message = Utility.getElement("message", xmlRespuesta);
        this.status = Utility.getElement("status", xmlRespuesta);
        this.result = Utility.getElement("result", xmlRespuesta);
        this.companyPath = Utility.getElement("companyPath", xmlRespuesta);
        this.productName = Utility.getElement("productName", xmlRespuesta);
        this.filename = Utility.getElement("filename", xmlRespuesta);
        this.additionalInfoXml = Utility.getElement("additionalInfoXml", xmlRespuesta);
        // Success
        this.success = this.status.equals("OK");
        
        // Action
        this.action = Utility.getElement("Action", xmlRespuesta);
        // serialNumber
        this.serialNumber = Utility.getElement("SerialNumber", xmlRespuesta);
        // integratorAction
        this.integratorAction = Utility.getElement("IntegratorAction", xmlRespuesta);
    }

    /**
     * Only these two fields change. status stays OK, action stays AdapterResponse and success
     * stays false.
     */
    public XmlResponse(String serialNumber, String integratorAction) {
        this.serialNumber = serialNumber;
        this.integratorAction = integratorAction;
        
    }
    
    /**
     * Neither filename nor success is written. A reader of the output has to work out success from
     * status.
     */
    public String toXml() {
        // Lo regresa
        return
        "<requestId>" + requestId + "</requestId>" + 
        "<message>" + message + "</message>" + 
        "<status>" + status + "</status>" + 
        "<result>" + result + "</result>" + 
        "<companyPath>" + companyPath + "</companyPath>" + 
        "<productName>" + productName + "</productName>" + 
        "<additionalInfoXml>" + additionalInfoXml + "</additionalInfoXml>" + 
        // Action
        "<Action>" + action + "</Action>" + 
        // Serial
        "<SerialNumber>" + serialNumber + "</SerialNumber>" + 
        "<IntegratorAction>" + integratorAction + "</IntegratorAction>";
     
    }
    
}
