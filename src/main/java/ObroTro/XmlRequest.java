/*
 * Models a request that carries an action plus an optional site, serial number, version and data
 * file path. It is built field by field or from an XML string, and written back as a Request
 * element. Fields start with an empty action and every other field null. toXml always writes
 * action, but writes each other field only when it is not null, so unset fields are left out of
 * the output instead of appearing empty.
 */
package ObroTro;

import MilaRa.Utility;

public class XmlRequest {
   /**
    * action defaults to an empty string rather than null, so a new request writes an empty action
    * element rather than the text null.
    */
   private String action = "";
   private String site = null;
   private String serialNumber = null;
   private String version = null;
   private String dataFilePath = null;
   
   public XmlRequest() {
      // Limpia valores
      this.action = "";
      this.site = null;
      this.serialNumber = null;
      this.version = null;
      this.dataFilePath = null;
   }
   
   /**
    * Resets every field first so the defaults match the no-argument constructor. Each field is
    * then overwritten with whatever Utility.getElement returns for its tag.
    */
   public XmlRequest(String xmlRequest) {
      // Limpia valores
      this.action = "";
      this.site = null;
      this.serialNumber = null;
      this.version = null;
      this.dataFilePath = null;
      
      // Action
      this.action = Utility.getElement("action", xmlRequest);
      // site
      this.site = Utility.getElement("site", xmlRequest);
      // Serial
      this.serialNumber = Utility.getElement("serialNumber", xmlRequest);
      // Version
      this.version = Utility.getElement("version", xmlRequest);
      // Path - dataFilePath
      this.dataFilePath = Utility.getElement("dataFilePath", xmlRequest);
   }
   
   public XmlRequest(String action, String site, String serialNumber, String version, String dataFilePath) {
      this.action = action;
      this.site = site;
      this.serialNumber = serialNumber;
      this.version = version;
      this.dataFilePath = dataFilePath;
   }
   
   /**
    * Output order is action, site, dataFilePath, serialNumber, version, which differs from the
    * field order. For example, action sync with only version 2 set gives
    * <Request><action>sync</action><version>2</version></Request>.
    */
   public String toXml() {
      /**
       * Variable para request
       */
      StringBuilder sb = new StringBuilder("<Request>");
      
      // Action
      sb.append("<action>" + this.action + "</action>");
      
      // site
      if (this.site != null)
         sb.append("<site>" + this.site + "</site>");
      
      // path
      if (this.dataFilePath != null)
         sb.append("<dataFilePath>" + this.dataFilePath + "</dataFilePath>");
      
      // Serie
      if (this.serialNumber != null)
         sb.append("<serialNumber>" + this.serialNumber + "</serialNumber>");
      
      // Version
      if (this.version != null)
         sb.append("<version>" + this.version + "</version>");
      
      // Agrega cierre
      sb.append("</Request>");
      
      // Return me
      return sb.toString();
   }

   /**
    * action is appended with no null check, so passing null here makes toXml write the text null
    * inside the action element.
    */
   public void setAction(String action) {
      this.action = action;
   }

   public void setSite(String site) {
      this.site = site;
   }
   
   public void setSerialNumber(String serialNumber) {
      this.serialNumber = serialNumber;
   }

   public void setVersion(String version) {
      this.version = version;
   }

   public void setDataFilePath(String dataFilePath) {
      this.dataFilePath = dataFilePath;
   }

   public String getAction() {
      return action;
   }

   public String getSite() {
      return site;
   }

   public String getSerialNumber() {
      return serialNumber;
   }

   public String getVersion() {
      return version;
   }

   public String getDataFilePath() {
      return dataFilePath;
   }
   
}
