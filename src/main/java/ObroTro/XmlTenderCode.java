package ObroTro;

import MilaRa.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Tender code definition. toXml uses capitalized tag names that match the XML constructor.
 */
public class XmlTenderCode {
    
    // Código de pago
    public String code = "";
    // Descripción	
    public String description;
    // Texto de visualización
    public String displayText;
    // Código de caja abierto 
    public boolean openCd;
    // Maximum Change
    public double maxChange;
    //Tipo tarjeta
    public String cardType;
    // Tipo de pago
    public String tenderType;
    // Cuenta GL
    public String glAccount;
    // Procesador
    public String processor;
    // MerchantId
    public String merchantId;
    // Password
    public String password;
    // ConversionRate
    public double conversionRate = 1.00;
    
    /**
     * The 1.00 initializer of conversionRate is always overwritten here by what getDoubleElement
     * returns for ConversionRate.
     */
    public XmlTenderCode(String xml) {
        // Id
        this.code = Utility.getElement("Code", xml);
        // Description
        this.description = Utility.getElement("Description", xml);
        // displayText
        this.displayText = Utility.getElement("DisplayText", xml);
        // openCd
        this.openCd = Utility.getBooleanElement("OpenCd", xml);
        // maxChange
        this.maxChange = Utility.getDoubleElement("MaxChange", xml);
        
        // cardType
        this.cardType = Utility.getElement("CardType", xml);
        // tenderType
        this.tenderType = Utility.getElement("TenderType", xml);
        // glAccount
        this.glAccount = Utility.getElement("GLAccount", xml);
        // processor
        this.processor = Utility.getElement("Processor", xml);
        // merchantId
        this.merchantId = Utility.getElement("MerchantId", xml);
        // password
        this.password = Utility.getElement("Password", xml);
        // ConversionRate
        this.conversionRate = Utility.getDoubleElement("ConversionRate", xml);
        
    }

    /**
     * Constructor de la clase.
     * @param code  Código de pago
     * @param description Descripción	
     * @param tenderType Tipo de pago
     * @param glAccount Cuenta GL
     * @param displayText Texto de visualización
     * @param openCd Código de caja abierto (true o false)
     * @param maxChange Cambio máximo
     * @param cardType Tipo de tarjeta
     * @param processor Identificador del procesador (tarjetas de crédito)
     * @param merchantId Id del comercio
     * @param password Contraseña
     */
    public XmlTenderCode(String code, String description, String tenderType, String glAccount, String displayText, boolean openCd, double maxChange, String cardType, String processor, String merchantId, String password) {
        //
        this.conversionRate = 1.0;
        // Asigna código
        this.code = code;
        // Descripción
        this.description = description;
        // Tipo de pago
        this.tenderType = tenderType;
        // Cuenta GL
        this.glAccount = glAccount;
        // Texto de visualización
        this.displayText = displayText;
        // OpenCd
        this.openCd = openCd;
        // maximo cambio
        this.maxChange = maxChange;
        // Tipo de tarjeta
        this.cardType = cardType;
        // Processor
        this.processor = processor;
        // merchantId
        this.merchantId = merchantId;
        // password
        this.password = password;
    }
    
    
    /**
     * Regresa un código XML con los datos del objeto
     * @return XML con el objeto
     */
    public String toXml() {

        // Formatos
        DecimalFormat maxChange = new DecimalFormat("####0.00;-####0.00", new DecimalFormatSymbols(Locale.US));
        // Two decimals for maxChange and five for conversionRate. For example, 5 gives 5.00,
        // -3.456 gives -3.46 and 1 gives 1.00000. Negative values keep a leading minus.
        DecimalFormat conversionRate = new DecimalFormat("####0.00000;-####0.00000", new DecimalFormatSymbols(Locale.US));
        
        // Each entry ends with a newline, so consecutive codes appear one per line. Null string
        // fields are written as the text null.
        return new StringBuffer("<TenderCode>")
            .append("<Code>" + this.code + "</Code>")
            .append("<Description>" + this.description + "</Description>")
            .append("<DisplayText>" + this.displayText + "</DisplayText>")
            .append("<OpenCd>" + Boolean.toString(this.openCd) + "</OpenCd>")
            .append("<MaxChange>" + maxChange.format(this.maxChange) + "</MaxChange>")
            .append("<CardType>" + this.cardType + "</CardType>")
            .append("<TenderType>" + this.tenderType + "</TenderType>")
            .append("<GLAccount>" + this.glAccount + "</GLAccount>")
            .append("<Processor>" + this.processor + "</Processor>")
            .append("<MerchantId>" + this.merchantId + "</MerchantId>")
            .append("<Password>" + this.password + "</Password>")
            .append("<ConversionRate>" + conversionRate.format(this.conversionRate) + "</ConversionRate>")
            .append("</TenderCode>\n")
            .toString();

    }    
    
    @Override
    public int hashCode() {
        return Utility.hashIgnoreCase(this.code);
    }

    /**
     * Two codes are equal when code matches ignoring case, e.g. cash and CASH. All other fields
     * are ignored. The class must match exactly, so a subclass never compares equal.
     */
    @Override
    public boolean equals(Object object) {
        
        // No hay objeto - no son iguales
        if (object == null) {
            return false;
        }
        
        // Tipo 
        if (object.getClass() != XmlTenderCode.class) {
            return false;
        }
        
        //Convierte
        XmlTenderCode otro = (XmlTenderCode) object;
        
        // Son iguales si el código coincide sin importar mayúsculas
        return otro.code.compareToIgnoreCase(this.code) == 0;
    
    }
}
