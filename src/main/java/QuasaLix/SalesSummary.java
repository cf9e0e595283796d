/*
 * Holds one aggregated sales row and turns it into a JSONObject for a response.
 */
package QuasaLix;

import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesSummary {

    public int      hour;
    public Timestamp date;
    public double   total;
    public double   quantity;
    public String   itemCode;
    public String   itemDescription;
    public String   locationCode;
    public String   itemType;

    
    /**
     * Only hour, date, total, quantity (under the key qty), itemCode and locationCode are written;
     * a null reference field is left out because put removes keys with null values.
     */
    public JSONObject toJson() {
         JSONObject root = new JSONObject();
        try {
            root.put("hour", hour);
            root.put("date", date);
            root.put("total", total);
            root.put("qty", quantity);
            root.put("itemCode", itemCode);
            root.put("locationCode", locationCode);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return root;  
    }
}
