/*
 * Decides which licensed features the server may use by querying a remote license server over
 * mutual TLS and caching the answer in instance fields. initialize must run first to store the
 * core and read an optional host and port override. checkLicense then decodes flag bits and a
 * station count from the serial number, sends one XML query line, parses the one-line reply into
 * expiry, add-on, credential and integration fields, and schedules a timer whose LicenseChecker
 * resets goodUntil and calls checkLicense again. getLicenseFor and the getters read those fields
 * to answer per-feature queries with XML status fragments, and the station methods track connected
 * machines against the licensed station count.
 */
package License;

import MilaRa.LicenseHandlerBase;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.Company;
import QuasaLix.SMTPCredentials;

import Security.Encryption;

import accuservermobile.R;

import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class LicenseHandlerSSL implements LicenseHandlerBase {

	ServerCore core = null;
	String host = "license.vendor.example";
	int port = 9046;
	SSLContext ssl_ctx = null;
	boolean secure = true;
	String merchantId = "";
	String location = "";
	/**
	 * License state: a positive value is either an expiry time in epoch milliseconds or 1 for a
	 * temporary registration, and 0 means unchecked or reset by the timer. Negative values are the
	 * codes that getLicenseFor turns into messages: -1 invalid serial, -2 blocked, -3 not
	 * registered, -4 support code, -5 database edition not included.
	 */
	long goodUntil = 0;
	/**
	 * Kept by checkLicense so that LicenseChecker can repeat the check with the same serial.
	 */
	String serialNumber = "";
	Timer timer = null;
	boolean isSqlExpress = false;
	/**
	 * Set by a blocked serial or a "Block" reply, and nothing in this class sets it back to false,
	 * so card features stay refused for the object's lifetime.
	 */
	boolean blockCards = false;
	boolean includesAccuShift = false;
	boolean includesAccuCount = false;
	boolean includesPOS = false;
	String message = "";
	int employeeCount = 2;
	String cloudHost = "";
	String cloudUser = "";
	String cloudPswd = "";
	String cloudLocationCode = "";
	boolean enableCloudReporting = false;
	String comoMerchantId = "";
	String comoLocation = "";
	/**
	 * Caps how many distinct machine ids addStationConnection admits. It comes from the serial
	 * number and can be raised by the server's PosStations reply.
	 */
	int numberOfStations = 1;
	String smtpUser = "";
	String smtpPassword = "";
	String smtpHost = "";
	String smtpPort = "";
	String ftpUser = "";
	String ftpPassword = "";
	/**
	 * Maps each machine id to the epoch millisecond time it was last added or refreshed. It is
	 * created lazily on the first add.
	 */
	Hashtable connections = null;
	boolean serverUpdatesAvailable = false;
	String serverUpdateYear = "";
	int newsBannerInterval = 1;
	String integrationType = "";
	boolean isEliteCustomer = false;
	boolean hasRemoteDisplay = false;
	String merchantIdLast4 = "";
	String merchantIdLastChanged = "";
	String machineId = "";
	
	@Override
	public String getLicenseFor(String featureName) {
		String accuCOUNT = "";
		String accuSHIFT = "";
		// Returned unchanged when the serial is too short, and also for restricted features while
		// goodUntil is -1.
		String result = "<Status>Invalid</Status><Reason>Invalid Serial Number</Reason>";
		String licenseResult = "";
		String tag = "";

		String sn = core.getSerialNumber();

		if (sn == null || sn.isEmpty() || sn.length() < 7) {
			return result;
		}
		
		// Characters 1 to 5 of the serial are read as a decimal number. A non-numeric tag leaves
		// typeState at 0, so the integration bit test below never passes.
		tag = sn.substring(1, 6);
		long typeState = 0;
		try {
			typeState = Long.parseLong(tag);
		} catch (NumberFormatException e) {
			
		}
		
		// The card block is checked before any expiry state, so it refuses card features even on
		// an active license.
		if (blockCards) {
			if (
					featureName.equalsIgnoreCase("ProcessCreditCard") ||
					featureName.equalsIgnoreCase("ProcessCreditCardVoid") ||
					featureName.equalsIgnoreCase("ProcessDebitCard") ||
					featureName.equalsIgnoreCase("ProcessCreditCardIL")
			) {
				licenseResult ="<Status>Invalid</Status><Reason>ExampleServer is not configured to process credit cards.  Please contact ExamplePOS support.</Reason>";
				return licenseResult;
			}
		}
		// This local copy only drives the active/inactive split. The branches below read the field
		// directly.
		long goodUntil = this.goodUntil;
		accuCOUNT = "<Status>Invalid</Status><Reason>No AccuCOUNT</Reason>";
		accuSHIFT = "<Status>Invalid</Status><Reason>No AccuSHIFT</Reason>";
		licenseResult = "<Status>Good</Status>";
		if(goodUntil > 0) {
				// In the active branch, accuSHIFT becomes Good unless the query is for the shift
				// feature without includesAccuShift. accuCOUNT then copies it unless the query is
				// for the count feature without includesAccuCount, so each add-on is refused only
				// when it is the feature asked for.
				if(!featureName.equalsIgnoreCase("AccuSHIFT") || includesAccuShift) {
					accuSHIFT = "<Status>Good</Status>";
				}
				if(!featureName.equalsIgnoreCase("AccuCOUNT") || includesAccuCount) {
					accuCOUNT = accuSHIFT;
				}
				if(featureName.equalsIgnoreCase("CloudReporting")) {
					if(!enableCloudReporting) {
						accuCOUNT = "<Status>Invalid</Status><Reason>No Cloud Reporting</Reason>";
					}
				}
				// This default survives only for MasterResetTills without includesPOS, because the
				// next test overwrites result with accuCOUNT in every other case.
				result ="<Status>Invalid</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				if(!includesPOS && featureName.equalsIgnoreCase("UpdateZOutData")) {
					accuCOUNT = "<Status>Invalid</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}
				if(!includesPOS && featureName.equalsIgnoreCase("GetZOutTendering")) {
					accuCOUNT = "<Status>Invalid</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}
				if(!includesPOS && featureName.equalsIgnoreCase("GetZOutSummaryData")) {
					accuCOUNT = "<Status>Invalid</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}
				if(!includesPOS && featureName.equalsIgnoreCase("GetZOutTaxes")) {
					accuCOUNT = "<Status>Invalid</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}
				if(!includesPOS && featureName.equalsIgnoreCase("GetZOutTenderData")) {
					accuCOUNT = "<Status>Invalid</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}
				if(!includesPOS && featureName.equalsIgnoreCase("GetZOutItemTypeData")) {
					accuCOUNT = "<Status>Invalid</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}
				if(!includesPOS && featureName.equalsIgnoreCase("GetZOutTillData")) {
					accuCOUNT = "<Status>Invalid</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}
				if(includesPOS || !featureName.equalsIgnoreCase("MasterResetTills")) {
					result = accuCOUNT;
				}
				if(featureName.equalsIgnoreCase("AccountingIntegration")) {
					// Example: with integrationType "Not Set" (no Integration element in the
					// reply) and serial tag "12345", typeState is odd, so accounting integration
					// is refused. An even tag such as "12344" lets it through.
					if(integrationType.isEmpty() || integrationType.equalsIgnoreCase("Solo") || (integrationType.equalsIgnoreCase("Not Set") && ((typeState & 1) != 0))) {
						result = "<Status>Invalid</Status><Reason>Serial Number Does Not Include Accounting Integration</Reason>";
					}
				}
				if(featureName.equalsIgnoreCase("RemoteDisplay")) {
					if(!hasRemoteDisplay) {
						result = "<Status>Invalid</Status><Reason>Serial Number Does Not Include Remote Display</Reason>";
					}
				}
				if(featureName.equalsIgnoreCase("NayaxIntegration")) {
					if(integrationType.isEmpty()) {
						result = "<Status>Invalid</Status><Reason>Serial Number Does Not Include Nayax Integration</Reason>";
					}
				}
			return result;
		}
		// features that need a valid license while the license is not active
		boolean restricted;
		// Inactive license (goodUntil zero or negative): only the add-on, Z-out and
		// MasterResetTills features are restricted. Every other feature falls through to
		// licenseResult, which is still Good.
		if (featureName.equalsIgnoreCase("AccuSHIFT")) {
			restricted = true;
		} else {
			// For any feature other than the shift feature this empties accuSHIFT. A restricted
			// Z-out or MasterResetTills query therefore ends with an empty licenseResult rather
			// than a reason.
			accuSHIFT = "";
			restricted = false;
		}

		if (featureName.equalsIgnoreCase("AccuCOUNT")) {
			restricted = true;
		} else {
			accuCOUNT = accuSHIFT;
		}
		
		if (featureName.equalsIgnoreCase("UpdateZOutData")) {
			restricted = true;
		}
		
		if (featureName.equalsIgnoreCase("GetZOutTendering")) {
			restricted = true;
		}
		
		if (featureName.equalsIgnoreCase("GetZOutSummaryData")) {
			restricted = true;
		}
		
		if (featureName.equalsIgnoreCase("GetZOutTaxes")) {
			restricted = true;
		}
		
		if (featureName.equalsIgnoreCase("GetZOutTenderData")) {
			restricted = true;
		}
		if (featureName.equalsIgnoreCase("GetZOutItemTypeData")) {
			restricted = true;
		}
		if (featureName.equalsIgnoreCase("GetZOutTillData")) {
			restricted = true;
		}
		if (featureName.equalsIgnoreCase("MasterResetTills")) {
			restricted = true;
		}
		// Restricted features take the add-on text as their fallback result: "No AccuSHIFT" or "No
		// AccuCOUNT" for those two features, and empty for the rest.
		if(restricted) {
			licenseResult = accuCOUNT;
		}
		// Trace: a restricted feature with goodUntil -1 skips this block and keeps the initial
		// invalid-serial text. Codes -2, -3, -4 and -5 map to their reasons. Zero or any other
		// negative value returns licenseResult. Unrestricted features always reach the last branch
		// and return Good.
		if(!restricted || this.goodUntil != -1) {
			if(restricted && this.goodUntil == -2) {
				result = "<Status>Invalid</Status><Reason>Please call support. Error code: 2</Reason>";
			} else if(restricted && this.goodUntil == -4) {
				result = "<Status>Invalid</Status><Reason>Please call support. Error code: 4</Reason>";
			} else if(restricted && this.goodUntil == -3) {
				result = "<Status>Invalid</Status><Reason>Not Registered</Reason>";
			} else if(restricted && this.goodUntil == -5) {
				result = "<Status>Invalid</Status><Reason>Serial Number Does Not Include SQLServer / SQLExpress</Reason>";
			} else {
				result = licenseResult;
			}
		}
		return result;
	}

	public void checkLicense2(String serialNumber) {
		// Ignores its argument and marks the license active with a positive placeholder, without
		// contacting the server.
		this.goodUntil = 5;
	}

	@Override
	public void initialize(ServerCore core) {
		this.core = core;
		// zenverel.cfg <Settings LicenseHost=... LicensePort=...> points the check at another server
		Hashtable settings = new Hashtable();
		// Reads the Settings element's attributes from the core's config contents.
		// Integer.parseInt throws NumberFormatException if LicensePort is not numeric, and that
		// exception is not caught here.
		Utility.getElement("Settings", core.getZenveRelConfigFileContents(), settings);
		if(!Utility.getElement("LicenseHost", settings).isEmpty()) {
			host = Utility.getElement("LicenseHost", settings).trim();
		}
		if(!Utility.getElement("LicensePort", settings).isEmpty()) {
			port = Integer.parseInt(Utility.getElement("LicensePort", settings).trim());
		}
	}
	
	@Override
	public String getMessage() {
		return message;
	}
	
	@Override
	public String getCloudInfo() {
		// Returns cloud details only when all four values are present. Otherwise it returns an
		// empty string.
		if(cloudHost == null || cloudHost.isEmpty() || cloudUser == null || cloudUser.isEmpty() || cloudPswd == null || cloudPswd.isEmpty() || cloudLocationCode == null || cloudLocationCode.isEmpty()) {
			return "";
		}
		String result = "";
		result += "<CloudHost>" + cloudHost + "</CloudHost>"; 
		result += "<CloudUser>" + cloudUser + "</CloudUser>"; 
		result += "<CloudPassword>" + cloudPswd + "</CloudPassword>"; 
		result += "<CloudLocation>" + cloudLocationCode + "</CloudLocation>";
		return result;
	}
	
	@Override
	public String getComoInfo() {
		// Only the merchant id is required. The location may be empty in the returned XML.
		if(comoMerchantId == null || comoMerchantId.isEmpty()) {
			return "";
		}
		String result = "";
		result += "<ComoMerchantId>" + comoMerchantId + "</ComoMerchantId>"; 
		result += "<ComoLocation>" + comoLocation + "</ComoLocation>";
		return result;
	}
	
	@Override
	public String getSageIntacctInfo() {
		return "";
	}
	
	@Override
	public String getFTPInfo() {
		String result = "";
		if(ftpUser == null || ftpUser.isEmpty() || ftpPassword == null || ftpPassword.isEmpty()) {
			return result;
		}
		result += "<FTPUser>" + ftpUser + "</FTPUser>";
		result += "<FTPPassword>" + ftpPassword + "</FTPPassword>";
		return result;
	}
	
	@Override
	public SMTPCredentials getSMTPCredentials() {
		// When the user or password is missing, an empty SMTPCredentials is returned and host and
		// port are not copied.
		SMTPCredentials result = new SMTPCredentials();
		if(smtpUser == null || smtpUser.isEmpty() || smtpPassword == null || smtpPassword.isEmpty()) {
			return result;
		}
		result.user = smtpUser;
		result.password = smtpPassword;
		result.host = smtpHost;
		result.port = smtpPort;
		return result;
	}
	
	@Override
	public long getStatus() {
		// Exposes the raw goodUntil encoding described at the field, including the negative codes.
		return this.goodUntil;
	}

	@Override
	public void checkLicense(String serialNumber) {
		
		long statusCount = 5;
		// A short serial returns before any timer is scheduled, so no periodic recheck is started
		// from this call.
		if(serialNumber == null ||serialNumber.length()<12) {
			core.input("Status: NOT Registered - Serial Number missing or not valid.");
			return;
		}
		// Snapshot of the previous state, compared after the reply to decide which status message
		// to log.
		long goodUntil = this.goodUntil;
		this.serialNumber = serialNumber;
		String tag = this.serialNumber.substring(1, 6);
		long typeState = 0;
		try {
			typeState = Long.parseLong(tag);
		} catch (NumberFormatException e) {
			
		}
		// The tag is read as a decimal number and then tested for bits. Example: tag "04352" gives
		// 4352 = 0x1000 + 0x100, so the POS and shift flags are set and the count and database
		// flags are not.
		this.includesAccuShift = (0x100 & typeState) > 0;
		this.includesAccuCount = (0x800 & typeState) > 0;
		this.includesPOS = (0x1000 & typeState) > 0;
		
		this.isSqlExpress = false;
		
		if((0x200 & typeState) > 0) {
			isSqlExpress = true;
		}
		
		// The database edition rule is applied before contacting the server. An IsElite reply can
		// later lift the -5.
		if(!isSqlExpress && core.getDatabaseDriverName().equalsIgnoreCase("sqlexpress")) {
			this.goodUntil = -5;
		}
		
		// Characters 6 to 8 give the station count, e.g. "003" gives 3. A non-numeric value falls
		// back to one station.
		tag = this.serialNumber.substring(6, 9);
		try {
			numberOfStations = Integer.valueOf(tag);
		} catch (NumberFormatException e) {
			numberOfStations = 1;
		}
		
		// Recheck interval in days. It is multiplied by 24 for startTimer at the end of the
		// method.
		int interval = 5;
		
		try {

			Company company = core.getCompany();
			String xml = "";
			// The 30-second value becomes the socket read timeout used by readLine below.
			Socket socket = getConnection(30000);
			boolean isSerialNumberBlocked = core.checkSerialNumberBlocked();
			// With no connection, an unblocked serial gets a temporary registration and an hourly
			// retry. A blocked serial gets code -2 and card blocking.
			if(socket == null) {
				if(!isSerialNumberBlocked) {
					this.goodUntil = 1;
					core.input("Status: Could not connect. Registered Temporarily");
					// check again in an hour
					startTimer(1);
					// Reads the employee count cached by an earlier successful check, stored as
					// Base64. A missing or unreadable cache gives 2.
					String home = System.getProperty("user.dir") + "/ServerInfo.cfg";
					xml = Utility.getXml(home);
					if(xml != null && !xml.isEmpty()) {
						byte[] data = Base64.decode(xml, Base64.DEFAULT);
						xml = new String(data);
						String count = Utility.getElement("EmployeeCount", xml);
						try {
							employeeCount = Integer.parseInt(count);
						} catch (Exception e) {
							employeeCount = 2;
						}
					} else {
						employeeCount = 2;
					}
				} else {
					this.goodUntil = -2;
					employeeCount = 0;
					this.blockCards = true;
					core.input("Status: code " + this.goodUntil * -1);
				}
				// Returning here skips the startTimer call at the end of the method, so the
				// one-hour timer set above stays in effect.
				return;
			}
			
			machineId = Settings.Secure.getString(core.getServiceContext().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			
			String query = "<Query>";
			query += "<SerialNumber>" + serialNumber + "</SerialNumber>";
			query += "<Company>" + company.toXml() + "</Company>";
			query += "<Version>" + core.getVersion() + "</Version>";
			if(!machineId.isEmpty()) {
				query += "<DeviceId>" + machineId + "</DeviceId>";
			}
			query += "<DatabaseStatistics>" + core.getDatabaseStatistics() + "</DatabaseStatistics>";
			query += "<OpenSalesDays>" + core.getOldestOpenSaleDays() + "</OpenSalesDays>";
			// The query must end in CRLF because the exchange is a single line each way.
			query += "</Query>\r\n";

			BufferedOutputStream bufdOut = new BufferedOutputStream(socket.getOutputStream());
			OutputStreamWriter writer = new OutputStreamWriter(bufdOut, "UTF8");

			writer.write(query);
			writer.flush();

			// block and wait for the reply line
			BufferedReader stringReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			Date sentTime = new Date();
			// Blocks until the server sends a line or the 30-second timeout fires. A timeout
			// throws into the outer catch, which sets a temporary registration.
			xml = stringReader.readLine();

			writer.close();
			stringReader.close();

			Date receivedTime = new Date();
			long delta = receivedTime.getTime() - sentTime.getTime();
			String info = Utility.getElement("Result", xml);
			String codeTextHolder = Utility.getElement("Code", xml);
			String status = Utility.getElement("Status", info);
			String blockCheque = Utility.getElement("Cards", xml);
			message = Utility.getElement("Message", xml);
			
			String s = Utility.getElement("EmailSetup", xml);
			if(s != null && !s.isEmpty()) {
				smtpUser = Utility.getElement("User", s);
				smtpPassword = Utility.getElement("Password", s);
				smtpHost = Utility.getElement("Host", s);
				smtpPort = Utility.getElement("Port", s);
			}
			
			s = Utility.getElement("FtpBackupSetup", xml);
			if(s != null && !s.isEmpty()) {
				ftpUser = Utility.getElement("FTPUser", s);
				ftpPassword = Utility.getElement("FTPPassword", s);
			}
			
			s = Utility.getElement("Integration", xml);
			if(s != null && !s.isEmpty()) {
				integrationType = s;
			} else {
				// "Not Set" is the value getLicenseFor tests together with the serial's lowest bit
				// when deciding on accounting integration.
				integrationType = "Not Set";
			}
			
			// The server's answer replaces the serial-number bit for includesAccuCount, including
			// turning it off.
			s = Utility.getElement("HasAccuCount", xml);
			if(s != null && s.equalsIgnoreCase("true")) {
				includesAccuCount = true;
			} else {
				includesAccuCount = false;
			}
			
			s = Utility.getElement("PosStations", xml);
			if(s != null && !s.isEmpty()) {
				try {
					int count = Integer.valueOf(s);
					// Only a positive count replaces the station limit. Zero or a negative number
					// keeps the serial-derived value.
					if(count > 0) {
						numberOfStations = count;
					}
				} catch (NumberFormatException e) {
					numberOfStations = 1;
				}
			}
			
			// An elite reply clears the -5 database code back to 0 unless the serial is blocked.
			// The result parsing below can then store a real expiry.
			s = Utility.getElement("IsElite", xml);
			if(s != null && s.equalsIgnoreCase("true")) {
				isEliteCustomer = true;
				isSqlExpress = true;
				if(!isSerialNumberBlocked) {
					if(this.goodUntil == -5) {
						this.goodUntil = 0;
					}
				}
			}
			
			// This flag is only ever set to true, never cleared, in this class.
			s = Utility.getElement("HasRemoteDisplay", xml);
			if(s != null && s.equalsIgnoreCase("true")) {
				hasRemoteDisplay = true;
			}
			
			s = Utility.getElement("MIDLast4", xml);
			if(s != null && !s.isEmpty()) {
				merchantIdLast4 = s;
			}
			
			s = Utility.getElement("MIDLastChanged", xml);
			if(s != null && !s.isEmpty()) {
				merchantIdLastChanged = s;
			}
			
			s = Utility.getElement("RegisterInterval", xml);
			if(s != null && !s.isEmpty()) {
				// A non-numeric interval throws here into the outer catch. interval then stays 5,
				// so the next check is scheduled in 120 hours.
				interval = Integer.parseInt(s);
			} else {
				interval = 5;
			}
			
			String count = Utility.getElement("EmployeeCount", xml);
			try {
				// A numeric count also decides includesAccuShift. Without one, the serial flag
				// decides between 0 and 2 employees.
				employeeCount = Integer.parseInt(count);
				includesAccuShift = employeeCount > 0;
			} catch (NumberFormatException e) {
				if(!includesAccuShift) {
					employeeCount = 0;
				} else {
					employeeCount = 2;
				}
			}
			// Caches the count as Base64 so that the offline path can restore it when the server
			// cannot be reached.
			String data = "<EmployeeCount>" + employeeCount + "</EmployeeCount>\r\n";
			data = Base64.encodeToString(data.getBytes(), Base64.DEFAULT);
			String home = Environment.getExternalStorageDirectory() + "/zenverel" + "/ServerInfo.cfg";
			Utility.writeXml(home, data);
			String cardsInfo = Utility.getElement("CardsInfo", xml);
			core.saveCardsMerchantId(cardsInfo);
			if(blockCheque.equalsIgnoreCase("Block")) {
				blockCards = true;
			}
			
			try {
				// For a Good status the code is a number of days. Example: code 30 gives 30 ×
				// 86,400,000 = 2,592,000,000 ms added to the current time. Any other status keeps
				// the code as-is, e.g. -3.
				statusCount = Long.parseLong(codeTextHolder);
				if (status.equalsIgnoreCase("Good")) {
					statusCount = statusCount * 86400000L;// convert days to milliseconds
					statusCount = statusCount + new Date().getTime();
				}
				// A negative state set earlier in this call, such as -5, is not overwritten by the
				// server's code.
				if(this.goodUntil >= 0) {
					this.goodUntil = statusCount;
				}
				// Logs only on change. Because LicenseChecker resets goodUntil to 0 first, each
				// timer run with a Good reply logs "Registered" again and clears the blocked flag.
				if (goodUntil != this.goodUntil) {
					if (goodUntil <= 0 && this.goodUntil > 0) {
						core.input("Status: Registered");
						core.updateSerialNumberBlocked(false);
					} else if(this.goodUntil == -3) {
						core.input("Status: NOT Registered");
					} else if(this.goodUntil == -1) {
						core.input("Status: NOT Registered - Serial Number missing or not valid.");
					} else if(this.goodUntil < 0) {
						if(this.goodUntil == -2) {
							core.updateSerialNumberBlocked(true);
						}
						core.input("Status: code " + this.goodUntil * -1);
					}
				}
			} catch (NumberFormatException e) {
			}
			
			
			// The block is Base64, decrypted with the core's key. Any failure is swallowed,
			// leaving earlier cloud values in place.
			String cloudInfo = Utility.getElement("CloudInfo", xml);
			if(cloudInfo != null && !cloudInfo.isEmpty()) {
				try {
					byte[] data2 = Base64.decode(cloudInfo, Base64.DEFAULT);
					String key= new String(core.getEncodedKey2(),"UTF-8");
					String cloudInfoXml = core.decrypt(key, data2);
					cloudHost = Utility.getElement("CloudHost", cloudInfoXml);
					cloudUser = Utility.getElement("CloudUser", cloudInfoXml);
					cloudPswd = Utility.getElement("CloudPassword", cloudInfoXml);
					cloudLocationCode = Utility.getElement("CloudLocation", cloudInfoXml);
					
					// Example: "STORE1/HQ" becomes "STORE1" and turns on cloud reporting. Without
					// the suffix, reporting stays as it was.
					if(cloudLocationCode.endsWith("/HQ") || cloudLocationCode.endsWith("/hq")) {
						cloudLocationCode = cloudLocationCode.replace("/HQ", "");
						cloudLocationCode = cloudLocationCode.replace("/hq", "");
						enableCloudReporting = true;
					}
				        
				} catch (Exception e) {
				    
				}
			}
			
			// This second encrypted block is decrypted with the same key through Encryption. The
			// merchant id is read from an inner element that shares the outer element's name.
			String comoInfo = Utility.getElement("ComoInfo", xml);
			if(comoInfo != null && !comoInfo.isEmpty()) {
				try {
					byte[] data2 = Base64.decode(comoInfo.getBytes(), Base64.DEFAULT);
					Encryption enctyption = new Encryption();
					String key= new String(core.getEncodedKey2(),"UTF-8");
					String cloudInfoXml = enctyption.decrypt(key, data2);
					comoMerchantId = Utility.getElement("ComoInfo", cloudInfoXml);
					comoLocation = Utility.getElement("ComoLocation", cloudInfoXml);
				        
				} catch (Exception e) {
				    
				}
			}
			
			s = Utility.getElement("UpdateAvailable", xml);
			if (s != null && s.equalsIgnoreCase("true")) {
				serverUpdatesAvailable = true;
			}
			
			s = Utility.getElement("MaxVersion", xml);
			// Only a four-character value is used, and its last two characters are kept, e.g.
			// "1234" gives "34".
			if (s != null && !s.isEmpty() && s.length() == 4) {
				serverUpdateYear = s.substring(2);
			}
			
			s = Utility.getElement("NewsBannerInterval", xml);
			// Any parse failure, including an empty element, resets the interval to 1.
			if (s != null) {
				try {
					newsBannerInterval = Integer.valueOf(s);
				} catch (Exception e) {
					newsBannerInterval = 1;
				}
			}

		} catch(Exception e) {
			// on failure fall back to a temporary registration
			System.out.println(e.getLocalizedMessage());
			// Any failure in the exchange or the parsing becomes a temporary registration rather
			// than an invalid one.
			this.goodUntil = 1;
		}
		
		// Days become hours: the default 5 schedules the next check in 120 hours.
		startTimer(interval * 24);
	}
	
	public Socket getConnection(int socketTimeout) throws Exception {
		// The TLS context is built once and cached in ssl_ctx. Errors from loading the stores
		// propagate to the caller.
		if(secure) {
			if(ssl_ctx == null) {
				
				KeyStore trustStore = KeyStore.getInstance("BKS");
				TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(
						TrustManagerFactory.getDefaultAlgorithm());
				// The trust store decides which server certificates are accepted, and the key
				// store below supplies this client's own certificate for mutual authentication.
				trustStore.load(core.getServiceContext().getResources().openRawResource(R.raw.clienttruststore), "KEYSTORE_PASSWORD".toCharArray());
				trustFactory.init(trustStore);
				
				KeyStore keyStore = KeyStore.getInstance("BKS");
				KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(
						KeyManagerFactory.getDefaultAlgorithm());
				keyStore.load(core.getServiceContext().getResources().openRawResource(R.raw.client), "KEYSTORE_PASSWORD".toCharArray());
				keyFactory.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
				
				ssl_ctx = SSLContext.getInstance("TLS");
	            ssl_ctx.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);
			}
		} 

		// Up to five connection attempts, 100 ms apart after each failure. null is returned if all
		// of them fail.
		int i = 5;
		Socket socket = null;		
		
			while (socket == null && i > 0) {
				try {
					if(secure) {
						socket = (SSLSocket)ssl_ctx.getSocketFactory().createSocket(host, port);
					} else {
						socket = SocketFactory.getDefault().createSocket(host, port);
					}
				} catch (Exception e) {
				}
				// A timeout of zero or less leaves the socket's default read behaviour unchanged.
				if ((socket!= null) && (socketTimeout > 0)){
					socket.setSoTimeout(socketTimeout);
					if(socket.isInputShutdown()) {
						System.out.println("down");
					}
				}
				if (socket== null){
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						core.raiseException(e);
					}
				}
				i--;
			}

		return socket;
	}

	public boolean pingServer() {
		Utility utility = new Utility();
		String result = null;
		try {
			// Passing 0 sets no read timeout, so a reply is awaited without the 30-second limit.
			result = utility.sendRequest(getConnection(0), "<Query><Action>Ping</Action></Query>");
		} catch (Exception e) {
			result = "<Error>" + Utility.getExceptionText(e) + "<Error>";
			core.raiseException(e);
		}
		return result.contains("OK");
	}
	
	@Override
	public boolean addStationConnection(String machineId) {
		if(machineId != null && !machineId.isEmpty()) {
			if (connections == null) {
				connections = new Hashtable();
			}
			Date dt = new Date();
			// A known machine only has its timestamp refreshed, which does not count against the
			// station limit.
			if(connections.containsKey(machineId)) {
				connections.put(machineId, dt.getTime());
			} else {
				// Example: with numberOfStations 2 and two machines already present, a third new
				// id is not stored.
				if(connections.size() + 1 <= this.numberOfStations) {
					connections.put(machineId, dt.getTime());
				}
			}
		}
		// Returns true whether or not the machine was admitted.
		return true;
	}
	
	@Override
	public void removeStationConnection(String machineId) {
		if(machineId != null && !machineId.isEmpty()) {
			if (connections != null && connections.containsKey(machineId)) {
				connections.remove(machineId);
				core.addToLog("Update Connection - machineId = " + machineId);
			}
		}
	}
	
	@Override
	public void updateStationConnection(String stationId) {
		// Despite its name, this removes the station's entry, so the station has to be added again
		// to count as connected.
		if(connections != null && !connections.isEmpty() && stationId != null && !stationId.isEmpty() && connections.containsKey(stationId)) {
			connections.remove(stationId);
			core.addToLog("Remove Connection - ipAddress = " + stationId);
		}
	}
	
	@Override
	public boolean getServerUpdatesAvailable() {
		return serverUpdatesAvailable;
	}
	
	@Override
	public String getServerUpdateYear() {
		return serverUpdateYear;
	}
	
	@Override
	public int getNewsBannerInterval() {
		return newsBannerInterval;
	}
	
	public void startTimer(int hours) {
		if(timer != null) {
			timer.cancel();
			timer.purge();
		}
		timer = new Timer();
		// Example: 1 hour gives a 3,600,000 ms first delay and period. Timer rejects a
		// non-positive period, so hours must be at least 1.
		long period = hours * 3600000L;
		timer.schedule(new LicenseChecker(), period, period);
	}
	
	public void output(String output) {
		core.input(output);
	}
	
	@Override
	public String getDeviceId() {
		return machineId;
	}
	
	@Override
	public double getInvoiceApprovalAmount() {
		return 0;
	}
	
	@Override
	public String getIntegrationType() {
		return integrationType;
	}
	
	class LicenseChecker extends TimerTask{
		@Override
		public void run() {
			// Resetting to 0 lets the new check overwrite a previous negative code, because
			// checkLicense only stores the reply when goodUntil is non-negative.
			goodUntil = 0;
			checkLicense(serialNumber);
		}
	}

	public int getType() {
		return 20;
	}

}
