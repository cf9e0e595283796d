package QuasaLix;

import MilaRa.Utility;

import java.util.Vector;

/**
 *
 * Class to hold information for accupos search collection
 * xml is of the form...
 *
 * <Search>
 *      <ObjectName>xxxxxxxx</>
 *      <SearchField>
 *          <SearchFieldName>xxxxxxxx</>
 *          <SearchOperator>=</>
 *          <SearchValue>xxxxxxxx</>
 *      </SearchField>
 *      <SearchField>...</>
 *      ...
 *  </Search>
 */
public class SearchObject {
    public String         name = "";
    public Vector searchFields = null;
    
    
    /**
     * searchFields is never null after either constructor, so callers can iterate it directly.
     */
    public SearchObject() {
        //default constructor creates a vector to store search fields.
        searchFields = new Vector();
    }


    /**
     * constructor accepts an xml string that includes the node to which objects belong.
     */
    public SearchObject(String xml) {
        //Pre condition; xml node that belong to us.
        //Post condition; our fields and search field collection are loaded from xml.
        
        //get our Search Object's Object name if defined.
        String tag = Utility.getTag("ObjectName", xml);
        this.name = tag;
        
        //create a vector of search fields from our xml.
        Vector vec = Utility.getTaggedList("SearchField", xml);
        
        //create our search fields Vector.
        this.searchFields = new Vector();
        int size = vec.size();
        //create SearchField objects from xml into our search field vector.
        for (int i=0; i < size; i++) {
            tag = (String) vec.get(i);
            this.searchFields.add(new SearchField(tag));
        }//end for...
    }
}
