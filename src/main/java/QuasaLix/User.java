/*
 * Represents a point-of-sale user: identity, passcode, group and access value, till binding,
 * logout time, server and driver flags, and a session token. It can be built from JSON text, from
 * tag text or from positional values. It is written back as CRLF-separated tag text or as a JSON
 * object. equals looks only at the passcode bytes, so users with different ids but the same
 * passcode compare equal.
 */
package QuasaLix;

import MilaRa.Utility;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    public String id = "";
    public String password = "";
    public String userName = "";
    public String group = "";
    public long access = 0L;
    public String till = "";
    public int logOutTime = 0;
    public boolean singleTill = false;
    public int serverId = 0;
    public boolean selectedFlag = false;
    public boolean isServer = false;  
    public int openOrderCount = 0;
    /**
     * Filled from the SessionToken tag or the token JSON key; toXml omits SessionToken while this
     * is empty.
     */
    public String token = "";
    public String employeeId = "";
    public boolean isDriver = false;
    /**
     * No constructor sets loginAttempts or selectedFlag, and neither appears in either output
     * form.
     */
    public int loginAttempts = 0;

    /**
     * The JSON keys differ from the field names: id comes from posUserId and password from
     * passcode. The text of jsonData is produced again for every key read.
     */
    public User(JSONString jsonData){
       this.id = Utility.getJSONString(jsonData.toString(),"posUserId"); 
       this.password = Utility.getJSONString(jsonData.toString(),"passcode"); 
       this.userName = Utility.getJSONString(jsonData.toString(),"userName"); 
       this.group = Utility.getJSONString(jsonData.toString(),"group"); 
       this.access = Utility.getJSONLong(jsonData.toString(),"access"); 
       this.till = Utility.getJSONString(jsonData.toString(),"till"); 
       this.logOutTime = Utility.getJSONInt(jsonData.toString(),"logOutTime"); 
       this.singleTill = Utility.getJSONBoolean(jsonData.toString(),"singleTill"); 
       this.serverId = Utility.getJSONInt(jsonData.toString(),"serverId"); 
       this.isServer = Utility.getJSONBoolean(jsonData.toString(),"isServer"); 
       this.openOrderCount = Utility.getJSONInt(jsonData.toString(), "openOrderCount");
       this.token = Utility.getJSONString(jsonData.toString(), "token");
       this.employeeId = Utility.getJSONString(jsonData.toString(), "employeeId");
       this.isDriver = Utility.getJSONBoolean(jsonData.toString(),"isDriver"); 
    }

    /**
     * The tag names differ from the field names here too: Passcode fills password and SessionToken
     * fills token.
     */
    public User(String input){
       this.id = Utility.getElement("Id",input); 
       this.password = Utility.getElement("Passcode",input); 
       this.userName = Utility.getElement("UserName",input); 
       this.group = Utility.getElement("Group",input); 
       this.access = Utility.getLongElement("Access",input); 
       this.till = Utility.getElement("Till",input); 
       this.logOutTime = Utility.getIntElement("LogOutTime",input); 
       this.singleTill = Utility.getBooleanElement("SingleTill",input); 
       this.serverId = Utility.getIntElement("ServerId",input); 
       this.isServer = Utility.getBooleanElement("IsServer",input); 
       this.openOrderCount = Utility.getIntElement("OpenOrderCount",input); 
       this.token = Utility.getElement("SessionToken",input);
       this.employeeId = Utility.getElement("EmployeeId",input);
       this.isDriver = Utility.getBooleanElement("IsDriver",input); 
    }

    /**
     * Short form: userName, employeeId, token and the remaining numbers and flags keep their
     * declared defaults.
     */
    public User(String id, String password, String group, 
			    long access, String till){
        this.id = id;
	this.password = password;
	this.group = group;
        this.access = access;
	this.till = till;
    }

    /**
     * openOrderCount is set to 0 explicitly, the same as its default; use the next constructor to
     * give another count.
     */
    public User(String id, String password, String group, 
			    long access, String till, int logOutTime, 
                            boolean singleTill, int serverId, boolean isServer){
        this.id = id;
	this.password = password;
	this.group = group;
        this.access = access;
	this.till = till;
        this.logOutTime = logOutTime;
        this.singleTill = singleTill;
        this.serverId = serverId;
        this.isServer = isServer; 
        this.openOrderCount = 0;
    }

    public User(String id, String password, String group, 
			    long access, String till, int logOutTime, 
                            boolean singleTill, int serverId, boolean isServer,
                            int openOrderCount){
        this.id = id;
	this.password = password;
	this.group = group;
        this.access = access;
	this.till = till;
        this.logOutTime = logOutTime;
        this.singleTill = singleTill;
        this.serverId = serverId;
        this.isServer = isServer; 
        this.openOrderCount = openOrderCount;
    }

    // authenticates user with password
    public boolean equals(Object o){
       // MessageDigest.isEqual compares the UTF-8 bytes of both passcodes without stopping at the
       // first difference. Only an argument of exactly the same class can match.
       boolean rc = false;
       if (o.getClass()==this.getClass()){
          User user = (User)o;
          if (MessageDigest.isEqual(this.password.getBytes(StandardCharsets.UTF_8),
                                    user.password.getBytes(StandardCharsets.UTF_8))){
             rc = true;
          }
       }
       return rc;
    }


    /**
     * Each element goes on its own CRLF-ended line, indented three spaces. The tag names match the
     * String constructor, so the output can be read back.
     */
    public String toXml() {
        StringBuilder b = new StringBuilder("<User>\r\n");
        b.append("   <Id>"+this.id+"</Id>\r\n");
        b.append("   <Passcode>"+this.password+"</Passcode>\r\n");
        b.append("   <UserName>"+this.userName+"</UserName>\r\n");
        b.append("   <Group>"+this.group+"</Group>\r\n");
        b.append("   <Access>"+this.access+"</Access>\r\n");
        b.append("   <Till>"+this.till+"</Till>\r\n");
        b.append("   <LogOutTime>"+this.logOutTime+"</LogOutTime>\r\n");
        b.append("   <SingleTill>"+this.singleTill+"</SingleTill>\r\n");
        b.append("   <ServerId>"+this.serverId+"</ServerId>\r\n");
        b.append("   <IsServer>"+this.isServer+"</IsServer>\r\n");
        b.append("   <OpenOrderCount>"+this.openOrderCount+"</OpenOrderCount>\r\n");
        if(!this.token.isEmpty())
        {
            b.append("   <SessionToken>"+this.token+"</SessionToken>\r\n");
        }
        b.append("   <EmployeeId>"+this.employeeId+"</EmployeeId>\r\n");
        b.append("   <IsDriver>"+this.isDriver+"</IsDriver>\r\n");
        b.append("</User>\r\n");
        return b.toString();
    }

    /**
     * The keys written are id, passcode, userName, serverId, group, till, isServer, isDriver,
     * logOutTime and openOrderCount. access, singleTill, token and employeeId are not included.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("id", this.id);
            jsonObject.put("passcode", this.password);
            jsonObject.put("userName", this.userName);
            jsonObject.put("serverId", this.serverId);
            jsonObject.put("group", this.group);
            jsonObject.put("till", this.till);
            jsonObject.put("isServer", this.isServer);
            jsonObject.put("isDriver", this.isDriver);
            jsonObject.put("logOutTime", this.logOutTime);
            jsonObject.put("openOrderCount", this.openOrderCount);
        }
        catch(JSONException e){}
        // Any JSONException is caught with no action, so the returned object holds the keys put
        // before the failure.
        return jsonObject;
    }

    public long getAccess(){
       return this.access;
    }

}
