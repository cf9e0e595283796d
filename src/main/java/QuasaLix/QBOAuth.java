/*
 * Holds OAuth token state: a realm id, access and refresh tokens with their creation times, client
 * credentials and an application key that can select a sandbox. It is read from XML and written
 * back by toXml, which includes the token block only under the same test hasValues applies, so a
 * half-filled record persists just its application key. Copy returns a separate holder with the
 * same field values. clientId and clientSecret are set only by direct assignment or Copy.
 */
package QuasaLix;

import MilaRa.Utility;

public class QBOAuth {
	public String realmId = "";
	public String accessToken = "";
	public String refreshToken = "";
	public String clientId = "";
	public String clientSecret = "";
	public long accessCreated;
	public long refreshCreated;
	public boolean usingSandbox = false;
	public String applicationKey = "";
	
	public QBOAuth() {
	}
	
	public QBOAuth (String realmId, String accessToken, String refreshToken) {
		this.realmId = realmId;
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}
	
	/**
	 * clientId and clientSecret are not read here and keep their empty defaults; usingSandbox is
	 * derived from the application key rather than stored in the XML.
	 */
	public QBOAuth (String s) {
		this.accessToken = Utility.getElement("AccessToken", s);
		this.refreshToken = Utility.getElement("RefreshToken", s);
		this.accessCreated = Utility.getLongElement("AccessCreated", s);
		this.refreshCreated = Utility.getLongElement("RefreshCreated", s);
		this.realmId = Utility.getElement("RealmId", s);
		this.applicationKey = Utility.getElement("ApplicationKey", s);
		// The comparison ignores case, so sandbox or DEVSANDBOX also set the flag, and any other
		// key leaves usingSandbox false.
		if(!this.applicationKey.isEmpty())
		{
			// Sandbox application keys switch to the sandbox environment
			if(this.applicationKey.compareToIgnoreCase("SandBox") == 0)
			{
				usingSandbox = true;
			}
			else if(this.applicationKey.compareToIgnoreCase("DevSandBox") == 0)
			{
				usingSandbox = true;
			}
		}
	}

	/**
	 * Copies all nine fields onto a new instance, so later reassignment of the copy's fields does
	 * not affect this one.
	 */
	public QBOAuth Copy() {
		QBOAuth copy = new QBOAuth();
		copy.realmId = this.realmId;
		copy.accessToken = this.accessToken;
		copy.refreshToken = this.refreshToken;
		copy.accessCreated = this.accessCreated;
		copy.refreshCreated = this.refreshCreated;
		copy.clientId = this.clientId;
		copy.clientSecret = this.clientSecret;
		copy.applicationKey = this.applicationKey;
		copy.usingSandbox = this.usingSandbox;
		return copy;
	}
	
	public String getClientId() {
		return this.clientId;
	}

	public String getClientSecret() {
		return this.clientSecret;
	}
	
	/**
	 * Requires all three token strings to be non-empty and both creation times to be positive; for
	 * example, an accessCreated of 0 makes this false even with tokens present.
	 */
	public boolean hasValues() {
		if (this.accessToken.isEmpty()
				|| this.refreshToken.isEmpty()
				|| this.realmId.isEmpty()
				|| this.accessCreated <= 0
				|| this.refreshCreated <= 0)
			return false;
		else
			return true;		
	}
	
	public String toXml()
	{
		StringBuffer s = new StringBuffer("<QBOAuth>\r\n");

		if (!this.accessToken.isEmpty() && !this.refreshToken.isEmpty() && !this.realmId.isEmpty()
				&& this.accessCreated > 0 && this.refreshCreated > 0) {
			s.append("<AccessToken>" + this.accessToken + "</AccessToken>\r\n");
			s.append("<RefreshToken>" + this.refreshToken + "</RefreshToken>\r\n");
			s.append("<AccessCreated>" + this.accessCreated + "</AccessCreated>\r\n");
			s.append("<RefreshCreated>" + this.refreshCreated + "</RefreshCreated>\r\n");
			s.append("<RealmId>" + this.realmId + "</RealmId>\r\n");
		}
		if(!this.applicationKey.isEmpty())
		{
			s.append("<ApplicationKey>" + this.applicationKey + "</ApplicationKey>\r\n");
		}
		
		s.append("</QBOAuth>");
		return s.toString();
	}
}
