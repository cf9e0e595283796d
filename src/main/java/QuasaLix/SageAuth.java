/*
 * Holds an access token, a refresh token, a creation time and an instance URL together with a
 * consumer key and secret, and moves them to and from a flat XML string. The String constructor
 * reads the element names that toXml writes, so a saved object can be rebuilt from its own output.
 * When the ApplicationKey element says SandBox, the built-in sandbox key and secret are used in
 * place of any SageKey and SageSecret values. isValid judges freshness from created alone.
 */
package QuasaLix;

import MilaRa.Utility;

import java.util.Date;

public class SageAuth {

    public String     token = "";
    public String refreshToken = "";
    /**
     * Creation time in epoch milliseconds; with the default 0 the token reads as expired in
     * isValid.
     */
    public long           created = 0;
    public String          sageInstanceUrl = "";
    protected String accuposDevKey = "YOUR_SANDBOX_CONSUMER_KEY";
    protected String accuposDevSecret = "YOUR_SANDBOX_CONSUMER_SECRET";
    protected String consumerKey = "";
    protected String consumerSecret = "";
    public boolean usingSandbox = false;

    public SageAuth() {}
    
    
    
    /**Create a SageAuth object from the xml
     * 
     * @param xml 
     */
    public SageAuth(String xml) {
        this.token = Utility.getElement("Token", xml);
        this.refreshToken = Utility.getElement("RefreshToken", xml);
        this.created = Utility.getLongElement("Created", xml);
        this.sageInstanceUrl = Utility.getElement("SageInstanceUrl", xml);

        // A non-empty ApplicationKey takes precedence over SageKey and SageSecret: only SandBox,
        // in any letter case, selects the built-in keys, and any other non-empty value leaves the
        // key and secret empty.
        String tag = Utility.getElement("ApplicationKey", xml);
        if (!tag.isEmpty()) {
            if (tag.compareToIgnoreCase("SandBox")==0) {
                consumerKey = accuposDevKey;                        //use AccuPOS developer
                consumerSecret = accuposDevSecret;
                usingSandbox = true;
            }
        } else {
            consumerKey = Utility.getElement("SageKey", xml);                   //use custom developer keys
            consumerSecret = Utility.getElement("SageSecret", xml);
        }
    }

    
    
    /**
     * created stays 0 here, so isValid returns false until the caller sets it.
     */
    public SageAuth(String token, String refreshToken, String url) {
        this.token = token;
        this.refreshToken = refreshToken;
        this.sageInstanceUrl = url;
    }

    

    public SageAuth Copy() {
        SageAuth other = new SageAuth();
        other.token = this.token;
        other.refreshToken = this.refreshToken;
        other.created = this.created;
        other.sageInstanceUrl = this.sageInstanceUrl;
        other.consumerKey = this.consumerKey;
        other.consumerSecret = this.consumerSecret;
        other.usingSandbox = this.usingSandbox;
        return other;
    }

    
    
    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String key) {
        consumerKey = key;
    }

    
    
    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String secret) {
        consumerSecret = secret;
    }

    
    
    public String getSageInstanceUrl() {
        return sageInstanceUrl;
    }

    
    
    /**
     * export this object as an xml object
     * @return 
     */
    public String toXml() {
        StringBuffer buf = new StringBuffer("<SageAuth>\r\n");
        buf.append("<Token>"+token+"</Token>\r\n");
        buf.append("<RefreshToken>"+refreshToken+"</RefreshToken>\r\n");
        buf.append("<Created>"+created+"</Created>\r\n");
        buf.append("<SageInstanceUrl>"+sageInstanceUrl+"</SageInstanceUrl>\r\n");
        
        // ApplicationKey is written only when the sandbox flag is set and the key still matches
        // the sandbox key exactly, so a key replaced through setConsumerKey is saved as a custom
        // key.
        String save = "";
        if (usingSandbox) {
            if (consumerKey.compareTo(accuposDevKey)==0)
                save = "SandBox";
        }
        
        buf.append("<SageKey>"+consumerKey+"</SageKey>\r\n");               //always written, sandbox or not
        buf.append("<SageSecret>"+consumerSecret+"</SageSecret>\r\n");
        
        if (!save.isEmpty()) {
            buf.append("<ApplicationKey>"+save+"</ApplicationKey>\r\n");
        }
        
        buf.append("</SageAuth>");
        return buf.toString();
    }
    
    
    
    /**
     * the token is only valid within 15 minutes of creation
     * @return 
     */
    public boolean isValid() {
        // Valid while now is before created plus 15*60*1000 = 900000 ms; created 1000 gives a
        // deadline of 901000, and at exactly that instant before() is false.
        Date dCreated = new Date(this.created);
        Date dNow = new Date();
        Date valid = new Date(dCreated.getTime()+(1000*60*15));
        return (dNow.before(valid));
    }
    
}
