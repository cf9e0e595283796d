/*
 * Carries an ad's numeric id, description and website, built empty or from XML, and writes them
 * back as three sibling elements with no enclosing tag.
 */
package QuasaLix;

import MilaRa.Utility;

public class AdInfo {
	public int id = 0;
	public String description = "";
	public String website = "";

	
	public AdInfo () {
		id = 0;
		description = "";
		website = "";
	}
        
        public AdInfo (String xml) {
            String tempDesc, tempSite, tempId;
            tempDesc = Utility.getElement("Description", xml);
            tempSite = Utility.getElement("Website", xml);
            tempId = Utility.getElement("Id", xml);
            try {
                id = Integer.parseInt(tempId);
            }
            catch (Exception e) {
                id = 0;
            }
            // The text fields are kept only for a positive id. An Id of "abc" fails to parse and
            // becomes 0, and "-3" parses but fails this test, so both leave description and
            // website at their empty initial values.
            if (id > 0) {
                description = tempDesc;
                website = tempSite;
            }
        }
        
        public String toXml () {
            String ret;
            ret = "<Id>" + id + "</Id>" +
                  "<Description>" + description + "</Description>" +
                  "<Website>" + website + "</Website>";
            return ret;
        }
}
