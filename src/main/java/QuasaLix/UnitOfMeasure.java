/*
 * Describes a unit of measure as a code, the stocking item it maps to and a quantity. It can be
 * built from JSON text, from tag text or from direct values. It is output as tags, as a wrapped
 * JSON object or as a comma-joined string.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class UnitOfMeasure {

    public String code = "";
    public String stockingItem = "";
    public double quantity = 0;

    public UnitOfMeasure(){
    }

    /**
     * Each key is read separately from jObj.toString(). JSON keys are camelCase (code,
     * stockingItem, quantity), while the tag form uses capitalised names.
     */
    public UnitOfMeasure (JSONString jObj) {

        this.code   = Utility.getJSONString(jObj.toString(),"code");
        this.stockingItem  = Utility.getJSONString(jObj.toString(),"stockingItem"); 
        this.quantity  = Utility.getJSONDouble(jObj.toString(),"quantity"); 
    }   

    public UnitOfMeasure (String input) {

       this.code   = Utility.getElement("Code",input);
       this.stockingItem  = Utility.getElement("StockingItem",input); 
       this.quantity  = Utility.getDoubleElement("Quantity",input); 
    }   

    public UnitOfMeasure (String code,String stockingItem,double quantity) {
        this.code = code;
        this.stockingItem = stockingItem;
        this.quantity = quantity;
    }   

    public String toXml (){

       StringBuffer buff = new StringBuffer("<UOM>");
       
       buff.append("<Code>"+code+"</Code>");
       buff.append("<StockingItem>"+stockingItem+"</StockingItem>");
       buff.append("<Quantity>"+quantity+"</Quantity>");
       buff.append("</UOM>");

       return buff.toString();       
    }
    
    /**
     * For example, code BOX, stocking item X and quantity 12 give "BOX, X, 12.0", since a double
     * always prints with a decimal part.
     */
    public String toString(){
        return this.code+", "+this.stockingItem+", "+this.quantity;
    }

    /**
     * The fields are nested under unit_of_measure, and code is repeated under id. A JSONException
     * is swallowed, so the object returned holds whatever was put before the failure.
     */
    public JSONObject toJson(){
        JSONObject jsonObj = new JSONObject();
        JSONObject signalObj = new JSONObject();
        
        try{
            signalObj.put("code",code);
            signalObj.put("id",code);
            signalObj.put("stockingItem",stockingItem);
            signalObj.put("quantity",quantity);
           
            jsonObj.put("unit_of_measure",signalObj);
        }catch(JSONException e){}
        return jsonObj;
    }

}
