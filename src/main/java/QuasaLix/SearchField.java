package QuasaLix;

import MilaRa.Utility;

/**
 *
 * Class to hold information for accupos search fields collection
 */
public class SearchField {
    /**
     * operator defaults to "=" only for the no-argument constructor; the xml constructor replaces
     * it with whatever the tag holds.
     */
    public String field = "";
    public String operator = "=";
    public String value = "";

    public SearchField() {}
    
    /**Create a search field object from the xml
     * 
     * @param xml 
     */
    public SearchField(String xml) {
        this.field = Utility.getTag("SearchFieldName", xml);
        this.operator = Utility.getTag("SearchOperator", xml);
        this.value = Utility.getTag("SearchValue", xml);
    }

}
