/*
 * Carries one sale-price rule (an item or group, optional start and end timestamps, discount and
 * quantity pricing, a minute range, day-of-week flags and quantity-tier fields) and converts it
 * between XML, JSON and Java fields. The XML constructor reads the element names toXml writes, and
 * the JSON constructor reads the keys toJson puts, so each pair can carry a record out and back.
 * Identity for equals and hashCode rests on id alone, which only the XML and JSON paths fill in.
 */
package QuasaLix;

import MilaRa.Utility;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data object, used for creating JSON response
 *
 */
public class SalePrice {

    public int       id = 0;
    public String         group = "";
    public String          item = "";
    public Timestamp  start = null;
    public Timestamp  end = null;
    public double     discount = 0;
    public double     quantity = 0;
    public double      forPrice = 0;
    public int     fromMinutes = 0;
    public int     thruMinutes = 0;
    public boolean      sunday = false;
    public boolean      monday = false;
    public boolean     tuesday = false;
    public boolean   wednesday = false;
    public boolean    thursday = false;
    public boolean      friday = false;
    public boolean    saturday = false;
    
    public double quantityLevel = 0.0;
    public double quantityPrice = 0.0;
    public int initialQuantity = 0;
    public double nextDiscountPct = 0.0;
    public double nextDiscountPrice = 0.0;
    public boolean groupIsCategory = false;
    public boolean quantityPriceIsPct = false;
    
    
    /**Create a SalePrice object from the json
     * 
     * @param json 
     */
    public SalePrice(JSONString json) {
        // Each value is looked up by key in the re-serialised json; an exception from any lookup
        // jumps to the outer catch, leaving the fields read so far set and the rest at their
        // defaults.
        try {
            this.id     = Utility.getJSONInt(json.toString(), "id");
            this.group  = Utility.getJSONString(json.toString(), "group");
            this.item   = Utility.getJSONString(json.toString(), "item");
            
            String time1 = Utility.getJSONString(json.toString(), "start");
            String time2 = Utility.getJSONString(json.toString(), "end");
            // Start or end text that Timestamp.valueOf cannot parse (it expects yyyy-mm-dd
            // hh:mm:ss with an optional fraction) becomes null without stopping the remaining
            // lookups.
            try {
                this.start = Timestamp.valueOf(time1);
            } catch (Exception e) {
                start = null;
            }
            try {
                this.end = Timestamp.valueOf(time2);
            } catch (Exception e) {
                end = null;
            }
            this.fromMinutes   = Utility.getJSONInt(json.toString(), "fromMinutes");
            this.thruMinutes   = Utility.getJSONInt(json.toString(), "thruMinutes");
            this.discount   = Utility.getJSONDouble(json.toString(), "discount");
            this.quantity   = Utility.getJSONDouble(json.toString(), "quantity");
            this.forPrice   = Utility.getJSONDouble(json.toString(), "forPrice");
            this.sunday     = Utility.getJSONBoolean(json.toString(), "sunday");
            this.monday     = Utility.getJSONBoolean(json.toString(), "monday");
            this.tuesday    = Utility.getJSONBoolean(json.toString(), "tuesday");
            this.wednesday  = Utility.getJSONBoolean(json.toString(), "wednesday");
            this.thursday   = Utility.getJSONBoolean(json.toString(), "thursday");
            this.friday     = Utility.getJSONBoolean(json.toString(), "friday");
            this.saturday   = Utility.getJSONBoolean(json.toString(), "saturday");
            
            this.quantityLevel   = Utility.getJSONDouble(json.toString(), "quantityLevel");
            this.quantityPrice   = Utility.getJSONDouble(json.toString(), "quantityPrice");
            this.initialQuantity = Utility.getJSONInt(json.toString(), "initialQuantity");
            this.nextDiscountPct   = Utility.getJSONDouble(json.toString(), "nextDiscountPct");
            this.nextDiscountPrice   = Utility.getJSONDouble(json.toString(), "nextDiscountPrice");
            this.groupIsCategory     = Utility.getJSONBoolean(json.toString(), "groupIsCategory");
            this.quantityPriceIsPct     = Utility.getJSONBoolean(json.toString(), "quantityPriceIsPct");
            
        } catch (Exception e) {
            // The exception is discarded, so the caller gets the object as filled up to the
            // failing key.
            e.getMessage();
            e.toString();
        }
    }

    
    /**Create a SalePrice object from the xml
     * 
     * @param xml 
     */
    public SalePrice(String xml) {
        this.id = Utility.getIntElement("SalePriceId", xml);
        this.group = Utility.getElement("Group", xml);
        this.item = Utility.getElement("SalePriceItem", xml);
        
        // toXml concatenates a null Timestamp as the text null, so that literal maps back to null
        // here; any other text goes to Timestamp.valueOf, which parses the form Timestamp.toString
        // produces and throws IllegalArgumentException, not caught here, for anything else.
        String tag = Utility.getElement("Start", xml);
        if (!tag.equals("null")) {
            this.start = Timestamp.valueOf(tag);
        } else {
            this.start = null;
        }
        tag = Utility.getElement("End", xml);
        if (!tag.equals("null")) {
            this.end = Timestamp.valueOf(tag);
        } else {
            this.end = null;
        }
        this.discount = Utility.getDoubleElement("Discount", xml);
        this.quantity = Utility.getDoubleElement("Quantity", xml);
        this.forPrice = Utility.getDoubleElement("ForPrice", xml);
        this.fromMinutes = Utility.getIntElement("FromMinutes", xml);
        this.thruMinutes = Utility.getIntElement("ThruMinutes", xml);
        this.sunday = Utility.getBooleanElement("Sunday", xml);
        this.monday = Utility.getBooleanElement("Monday", xml);
        this.tuesday = Utility.getBooleanElement("Tuesday", xml);
        this.wednesday = Utility.getBooleanElement("Wednesday", xml);
        this.thursday = Utility.getBooleanElement("Thursday", xml);
        this.friday = Utility.getBooleanElement("Friday", xml);
        this.saturday = Utility.getBooleanElement("Saturday", xml);
        
        this.quantityLevel = Utility.getDoubleElement("QuantityLevel", xml);
        this.quantityPrice = Utility.getDoubleElement("QuantityPrice", xml);
        this.initialQuantity = Utility.getIntElement("InitialQuantity", xml);
        this.nextDiscountPct = Utility.getDoubleElement("NextDiscountPct", xml);
        this.nextDiscountPrice = Utility.getDoubleElement("NextDiscountPrice", xml);
        this.groupIsCategory = Utility.getBooleanElement("GroupIsCategory", xml);
        this.quantityPriceIsPct = Utility.getBooleanElement("QuantityPriceIsPct", xml);
        
    }

    /**
     * The minimum required elements for a sale price record
     * @param group
     * @param item
     * @param start
     * @param end
     * @param discount
     * @param quantity
     * @param forPrice 
     */
    public SalePrice(String group, String item, Timestamp start, Timestamp end, double discount, double quantity, double forPrice) {
        // id stays 0 and the minute range, day flags and tier fields keep their defaults, so every
        // object built here is equal to every other one built here under equals.
        this.group = group;
        this.item = item;
        this.start = start;
        this.end = end;
        this.discount = discount;
        this.quantity = quantity;
        this.forPrice = forPrice;
    }
    
    
    
    /**
     * export this object as an xml object
     * @return 
     */
    public String toXml() {
        
        // At least two and at most four decimals: 5 is written as 5.00 and 1.23456 as 1.2346; the
        // negative subpattern adds a leading minus.
        DecimalFormat nf = new DecimalFormat("####0.00##;-####0.00##");
        StringBuffer buf = new StringBuffer("<SalePrice>");
        buf.append("<SalePriceId>"+id+"</SalePriceId>");
        buf.append("<Group>"+group+"</Group>");
        buf.append("<SalePriceItem>"+item+"</SalePriceItem>");
        // A null start or end is written as the text null, which the XML constructor turns back
        // into null.
        buf.append("<Start>"+start+"</Start>");
        buf.append("<End>"+end+"</End>");
        buf.append("<Discount>"+nf.format(discount)+"</Discount>");
        buf.append("<Quantity>"+nf.format(quantity)+"</Quantity>");
        buf.append("<ForPrice>"+nf.format(forPrice)+"</ForPrice>");
        buf.append("<FromMinutes>"+fromMinutes+"</FromMinutes>");
        buf.append("<ThruMinutes>"+thruMinutes+"</ThruMinutes>");
        buf.append("<Sunday>"+sunday+"</Sunday>");
        buf.append("<Monday>"+monday+"</Monday>");
        buf.append("<Tuesday>"+tuesday+"</Tuesday>");
        buf.append("<Wednesday>"+wednesday+"</Wednesday>");
        buf.append("<Thursday>"+thursday+"</Thursday>");
        buf.append("<Friday>"+friday+"</Friday>");
        buf.append("<Saturday>"+saturday+"</Saturday>");
        
        buf.append("<QuantityLevel>"+nf.format(quantityLevel)+"</QuantityLevel>");
        buf.append("<QuantityPrice>"+nf.format(quantityPrice)+"</QuantityPrice>");
        buf.append("<InitialQuantity>"+initialQuantity+"</InitialQuantity>");
        // These two skip nf and use Double.toString, so 0.5 is written as 0.5 rather than 0.50.
        buf.append("<NextDiscountPct>"+nextDiscountPct+"</NextDiscountPct>");
        buf.append("<NextDiscountPrice>"+nextDiscountPrice+"</NextDiscountPrice>");
        
        buf.append("<GroupIsCategory>"+groupIsCategory+"</GroupIsCategory>");
        buf.append("<QuantityPriceIsPct>"+quantityPriceIsPct+"</QuantityPriceIsPct>");
        
        buf.append("</SalePrice>");
        return buf.toString();
    }
    
    
    /**
     * export this object as a JSON object
     * @return 
     */
    public JSONObject toJson() {
        
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        JSONObject root = new JSONObject();
        try {
            root.put("id", id);
            root.put("group", group);
            root.put("item", item);
            // JSONObject.put with a null value removes the key, so a null start or end leaves that
            // key out of the result.
            root.put("start", start);
            root.put("end", end);
            root.put("fromMinutes", fromMinutes);
            root.put("thruMinutes", thruMinutes);
            // put throws JSONException for a NaN or infinite double; the empty catch then returns
            // the object holding only the keys added before that one.
            root.put("discount", discount);
            root.put("quantity", quantity);
            root.put("forPrice", forPrice);
            root.put("sunday", sunday);
            root.put("monday", monday);
            root.put("tuesday", tuesday);
            root.put("wednesday", wednesday);
            root.put("thursday", thursday);
            root.put("friday", friday);
            root.put("saturday", saturday);
            
            root.put("quantityLevel", quantityLevel);
            root.put("quantityPrice", quantityPrice);
            root.put("initialQuantity", initialQuantity);
            root.put("nextDiscountPct", nextDiscountPct);
            root.put("nextDiscountPrice", nextDiscountPrice);
            root.put("groupIsCategory", groupIsCategory);
            root.put("quantityPriceIsPct", quantityPriceIsPct);
            
        } catch (JSONException e) {
        }
        return root;
        
    }

    
    /**
     * Equality is by id alone. A null or non-SalePrice obj is not equal.
     */
    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so a null argument returns false without a separate check.
        boolean rc;
        if (!(obj instanceof SalePrice)) {
            return false;
        }
        SalePrice other = (SalePrice) obj;
        rc = (other.id==this.id);
        return (rc);
    }
    
    @Override
    public int hashCode() {
        // Returns id itself, matching equals: records with the same id always hash alike.
        return id;
    }
    
}
