/*
 * Pairs a user group name with its access value and converts it to and from GroupName and
 * GroupAccess tags. Both JSON forms carry only the name, under the key name.
 */
package QuasaLix;

import MilaRa.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class UserGroupInfo {

  public String groupName = "";
  public long   groupAccess = 0L;

  public UserGroupInfo() {
  }

  public UserGroupInfo(String input) {
    this.groupName = Utility.getElement("GroupName",input);
    this.groupAccess = Utility.getLongElement("GroupAccess", input);
  }

  public UserGroupInfo(String inputName, long inputAccess) {
    this.groupName = inputName;
    this.groupAccess = inputAccess;
  }

    /**
     * The access value is written as a plain decimal long, which the String constructor reads back
     * through getLongElement.
     */
    public String toXml (){
      StringBuffer buff = new StringBuffer("<UserGroup>");

      buff.append("<GroupName>"+this.groupName+"</GroupName>");
      buff.append("<GroupAccess>"+this.groupAccess+"</GroupAccess>");
      buff.append("</UserGroup>");

      return buff.toString();
    }

    /**
     * Returns the text of the same one-key object that toJson builds; groupAccess is not part of
     * it.
     */
    public String toJsonString() {
      JSONObject jobj = new JSONObject();
      try{
          jobj.put("name", this.groupName);
      }
      catch(JSONException e){
      }
      return jobj.toString();

    }

    public JSONObject toJson() {
      JSONObject jobj = new JSONObject();
      try{
          jobj.put("name", this.groupName);
      }
      catch(JSONException e){
      }
      return jobj;

    }
}
