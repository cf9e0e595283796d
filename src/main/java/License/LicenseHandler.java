/*
 * Checks and caches this installation's license. checkLicense reads feature bits and a station
 * count from the serial number, sends a registration query over a socket, and parses the one-line
 * reply into fields: the status code goodUntil, feature flags, several sets of credentials and
 * display settings. getLicenseFor and the getters then answer callers from those fields alone,
 * without contacting the server. initialize must run first, because core is used everywhere.
 * checkLicense ends by scheduling a Timer whose background thread calls checkLicense again, so the
 * fields are rewritten while other threads may be reading them.
 */
package License;

import MilaRa.LicenseHandlerBase;
import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.Company;
import QuasaLix.SMTPCredentials;

import Security.Encryption;

import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

public class LicenseHandler implements LicenseHandlerBase {

	ServerCore core = null;
	String host = "license.registration.example";
	int port = 9045;
	
	javax.net.ssl.SSLContext ssl_ctx = null;
	
	String merchantId = "";
	String location = "";
	
	/**
	 * Status code shared by checkLicense and getLicenseFor. A positive value means licensed:
	 * either epoch millis from a Good reply, or 1 for a temporary grant when offline or after an
	 * exception. Zero means not yet known, and the timer resets it to 0 before each recheck. The
	 * negative values -1 to -6 each select a specific refusal reason.
	 */
	long goodUntil = 0;
	String serialNumber = "";
	Timer timer = null;

	boolean isSqlExpress = false;
	boolean blockCards = false;
	boolean includesAccuShift = false;
	boolean includesAccuCount = false;
	boolean includesPOS = false;

	String message = "";
	String machineId = "";

	/**
	 * Seat count. It comes from the reply's EmployeeCount or from the saved ServerInfo.cfg, falls
	 * back to 2, and is set to 0 when the serial is blocked.
	 */
	int employeeCount = 2;

	String cloudHost = "";
	String cloudUser = "";
	String cloudPswd = "";
	String cloudLocationCode = "";
	boolean enableCloudReporting = false;

	String comoMerchantId = "";
	String comoLocation = "";

	int numberOfStations = 1;

	String smtpUser = "";
	String smtpPassword = "";
	String smtpHost = "";
	String smtpPort = "";

	String ftpUser = "";
	String ftpPassword = "";

	/**
	 * Created lazily by addStationConnection; maps a station's machine id to the time it was last
	 * seen, in millis.
	 */
	Hashtable connections = null;

    boolean serverUpdatesAvailable = false;
    String serverUpdateYear = "";
	int newsBannerInterval = 1;

	String sageIntacctUser = "";
	String sageIntacctPassword = "";
	String sageIntacctCompanyId = "";

	String integrationType = "";
	boolean isEliteCustomer = false;

	boolean hasRemoteDisplay = false;

	String merchantIdLast4 = "";
	String merchantIdLastChanged = "";

	double israelInvoiceThresholdAmount = 0;

	public LicenseHandler()
	{

	}

	@Override
	public String getLicenseFor(String type) {
		String license = "";
		
		// This local shadows the field and is read from core rather than from the last
		// checkLicense call. Characters 1 to 5 are parsed as a decimal number, so "X12345..."
		// gives 12345. A non-numeric slice leaves serLong at 0.
		String serialNumber = core.getSerialNumber();
		if(serialNumber == null || serialNumber.isEmpty() || serialNumber.length() < 7)
			return "<Status>Invalid</Status><Reason>Invalid Serial Number</Reason>";
		String serial = serialNumber.substring(1, 6);
		long serLong = 0;
		try {
			serLong = Long.parseLong(serial);
		} catch (NumberFormatException e) {
		}
		
		// Card types are refused here, before goodUntil is consulted, so a blocked card flag wins
		// even over a valid license.
		if(blockCards && (type.equalsIgnoreCase("ProcessCreditCard") || type.equalsIgnoreCase("ProcessCreditCardVoid") || type.equalsIgnoreCase("ProcessDebitCard") || type.equalsIgnoreCase("ProcessCreditCardIL")))
			return "<Status>Invalid</Status><Reason>ZenveRel is not configured to process credit cards.  Please contact AccuPOS support.</Reason>";
		
		
		// Only the sign of goodUntil matters below. A positive expiry in millis is not compared
		// with the current time.
		long now = goodUntil;
		
		if(now > 0)
		{
			// Starts as Good, and each feature check below can replace it. type matches at most
			// one name, so at most one distinct check changes the result.
			license = "<Status>" + "Good" + "</Status>";
			
			if(type.equalsIgnoreCase("AccuSHIFT"))
				if(!includesAccuShift)
				{
					license = "<Status>" + "Invalid" + "</Status><Reason>No AccuSHIFT</Reason>";
				}
			if(type.equalsIgnoreCase("AccuCOUNT"))
				if(!includesAccuCount)
				{
					license = "<Status>" + "Invalid" + "</Status><Reason>No AccuCOUNT</Reason>";
				}
			
			if(type.equalsIgnoreCase("CloudReporting"))
				if(!enableCloudReporting)
				{
					license = "<Status>" + "Invalid" + "</Status><Reason>No Cloud Reporting</Reason>";
				}
			
			
			if(type != null && type.equalsIgnoreCase("UpdateZOutData"))
				if(!includesPOS)
				{
					license = "<Status>" + "Invalid" + "</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}

			if(type != null && type.equalsIgnoreCase("GetZOutTendering"))
				if(!includesPOS)
				{
					license = "<Status>" + "Invalid" + "</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}

			if(type != null && type.equalsIgnoreCase("GetZOutSummaryData"))
				if(!includesPOS)
				{
					license = "<Status>" + "Invalid" + "</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}

			if(type != null && type.equalsIgnoreCase("GetZOutTaxes"))
				if(!includesPOS)
				{
					license = "<Status>" + "Invalid" + "</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}

			if(type != null && type.equalsIgnoreCase("GetZOutTenderData"))
				if(!includesPOS)
				{
					license = "<Status>" + "Invalid" + "</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}
			
			if(type != null && type.equalsIgnoreCase("GetZOutItemTypeData"))
				if(!includesPOS)
				{
					license = "<Status>" + "Invalid" + "</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}

			if(type != null && type.equalsIgnoreCase("GetZOutTillData"))
				if(!includesPOS)
				{
					license = "<Status>" + "Invalid" + "</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}

			if(type != null && type.equalsIgnoreCase("MasterResetTills"))
				if(!includesPOS)
				{
					license = "<Status>" + "Invalid" + "</Status><Reason>Serial Number Does Not Include Point Of Sale</Reason>";
				}
			
			if(type != null && type.equalsIgnoreCase("RemoteDisplay"))
				if(!hasRemoteDisplay)
					license = "<Status>Invalid</Status><Reason>Serial Number Does Not Include Remote Display</Reason>";
			
			if(type != null && type.equalsIgnoreCase("AccountingIntegration"))
			{
				// Refused when the reply gave no integration, or gave "Solo". checkLicense stores
				// "Not Set" when the reply lacks Integration, and then the low bit of the serial
				// slice decides. For example, 12345 is odd and is refused, while 12344 is allowed.
				if(integrationType.isEmpty() || integrationType.equalsIgnoreCase("Solo") || (integrationType.equalsIgnoreCase("Not Set") && (serLong & 0x0001) != 0))
					license = "<Status>Invalid</Status><Reason>Serial Number Does Not Include Accounting Integration</Reason>";
				core.logText("Checking License for Accounting Integration. Result: " + license);
			}

			if(type != null && type.equalsIgnoreCase("RemoteDisplay"))
				if(!hasRemoteDisplay)
					license = "<Status>Invalid</Status><Reason>Serial Number Does Not Include Remote Display</Reason>";
		}
		else
		{
			// bad stays true for types that are allowed without a current license
			boolean bad = false;
			
			if(type.equalsIgnoreCase("AccuSHIFT"))
			{
				bad = false;
				license = "<Status>" + "Invalid" + "</Status><Reason>No AccuSHIFT</Reason>";
			}
			else
			{
				bad = true;
				
				license = "";
			}

			if(type.equalsIgnoreCase("AccuCOUNT"))
			{
				bad = false;
				license = "<Status>" + "Invalid" + "</Status><Reason>No AccuCOUNT</Reason>";
			}
			
			if(type.equalsIgnoreCase("UpdateZOutData"))
				bad = false;
			if(type.equalsIgnoreCase("GetZOutTendering"))
				bad = false;
			if(type.equalsIgnoreCase("GetZOutSummaryData"))
				bad = false;
			if(type.equalsIgnoreCase("GetZOutTaxes"))
				bad = false;
			if(type.equalsIgnoreCase("GetZOutTenderData"))
				bad = false;
			if(type.equalsIgnoreCase("GetZOutItemTypeData"))
				bad = false;
			if(type.equalsIgnoreCase("GetZOutTillData"))
				bad = false;
			if(type.equalsIgnoreCase("MasterResetTills"))
				bad = false;
			
			// The outcome depends on type and code. For an unlisted type such as "Foo", bad is
			// still true and the result is Good. For a listed type with code -2, the result is the
			// suspension reason. For AccuSHIFT or AccuCOUNT, a code with no matching branch (such
			// as 0) keeps the reason set above. For the Z-out types with such a code, the result
			// is an empty string.
			if(bad)
				license = "<Status>" + "Good" + "</Status>";
			else if(goodUntil == -1)
				license = "<Status>" + "Invalid" + "</Status><Reason>Invalid Serial Number</Reason>";
			else if(goodUntil == -2)	
				license = "<Status>" + "Invalid" + "</Status><Reason>Please update payment. Account suspended.</Reason>";
			else if(goodUntil == -4)	
				license = "<Status>" + "Invalid" + "</Status><Reason>There is a problem with AccuPOS Registration</Reason>";			
			else if(goodUntil == -3)
				license = "<Status>" + "Invalid" + "</Status><Reason>AccuPOS Registration is incomplete</Reason>";
			else if(goodUntil == -5)
				license = "<Status>" + "Invalid" + "</Status><Reason>Serial Number does not support SQL Server</Reason>";
			else if(goodUntil == -6)
				license = "<Status>" + "Invalid" + "</Status><Reason>Serial Number does not support this version</Reason>";
			
		}
		
		return license;
	}
	/**
	 * Makes up to 5 connection attempts, sleeping 100 ms after each failure and reporting each
	 * failure through core.input. It returns null when all of them fail, and callers treat null as
	 * "offline". A timeout of 0 leaves the socket's default read timeout in place.
	 */
	public Socket getConnection(int timeout) throws Exception
	{
		Socket socket = null;
		
		int attempts = 5;
		
		while(socket == null && attempts > 0)
		{
			try {
				socket = new Socket(host, port); //try to connect...
			} catch (Exception e) {
                core.input("Exception connecting to AccuPOS Registration:\r\n" + e.getMessage());
			}
			
			if(socket != null)
				if(timeout > 0)
				{
					socket.setSoTimeout(timeout);
					if(socket.isInputShutdown())
						System.out.println("down");
				}
			
			if(socket == null)
			{
				try {				
					Thread.sleep(100);
				} catch (Exception e) {
					core.raiseException(e);
				}
				
				attempts--;
			}
		}
		
		return socket;
	}

	/**
	 * Must be called before any other method. The default host and port are replaced only by
	 * non-empty config values. A LicensePort that is not a number throws NumberFormatException out
	 * of this method.
	 */
	@Override
	public void initialize(ServerCore core) {
		this.core = core;
		// zenverel.cfg <Settings LicenseHost=... LicensePort=...> points the check at another server
		Hashtable settings = new Hashtable();
		Utility.getElement("Settings", core.getZenveRelConfigFileContents(), settings);
		if(!Utility.getElement("LicenseHost", settings).isEmpty())
			host = Utility.getElement("LicenseHost", settings).trim();
		if(!Utility.getElement("LicensePort", settings).isEmpty())
			port = Integer.parseInt(Utility.getElement("LicensePort", settings).trim());
	}
	public void output(String text)
	{
		core.input(text);
	}
	
	/**
	 * Sends a Ping query on a connection with no read timeout. Success is any reply that contains
	 * "OK".
	 */
	public boolean pingServer()
	{
		Utility util = new Utility();
		String reply = "";
		try {
			reply = util.sendRequest(getConnection(0), "<Query><Action>Ping</Action></Query>");
		} catch (Exception e) {
			reply = "<Error>" + Utility.getExceptionText(e) + "<Error>";
			core.raiseException(e);
		}
		
		return reply.contains("OK");
	}

	/**
	 * Runs on the Timer's own thread. Resetting goodUntil to 0 matters: checkLicense stores a new
	 * code only while goodUntil is non-negative, so without the reset an old negative code would
	 * survive every recheck.
	 */
	class LicenseChecker extends TimerTask
	{
		@Override
		public void run() 
        {
			goodUntil = 0;
			checkLicense(serialNumber);
        }
	}
	
	/**
	 * Cancels any earlier timer so only one recheck schedule exists. The first run happens after
	 * one full period, not immediately. The 60L forces long arithmetic: 30 days gives 720 hours,
	 * or 2,592,000,000 ms, which exceeds int's maximum. hours must be positive, because Timer
	 * rejects a period of zero or less.
	 */
	public void startTimer(int hours)
	{
		if(timer != null)
		{
			timer.cancel();
			timer.purge();
		}

		timer = new Timer();
		timer.schedule(new LicenseChecker(), hours * 60L * 60 * 1000, hours * 60L * 60 * 1000);
	}
	
	public void checkLicense2(String serialNumber)
	{
		goodUntil = 5;
	}

	@Override
	public String getMessage() {
		return this.message;
	}
	
	/**
	 * Returns text only when all four cloud values are non-empty; otherwise it returns "". The
	 * values are filled from the decrypted CloudInfo in checkLicense.
	 */
	@Override
	public String getCloudInfo() {
		if(cloudHost == null || cloudHost.isEmpty() || 
				cloudUser == null || cloudUser.isEmpty() || 
				cloudPswd == null || cloudPswd.isEmpty() ||
				cloudLocationCode == null ||cloudLocationCode.isEmpty()
				)
			return "";
		else
		{
			String cloudInfo = "<CloudHost>" + cloudHost + "</CloudHost>";
			cloudInfo += "<CloudUser>" + cloudUser + "</CloudUser>";
			cloudInfo += "<CloudPassword>" + cloudPswd + "</CloudPassword>";
			cloudInfo += "<CloudLocation>" + cloudLocationCode + "</CloudLocation>";
			return cloudInfo;
		}
	}
	
	@Override
	public String getComoInfo() {
		if(comoMerchantId == null || comoMerchantId.isEmpty()
				)
			return "";
		else
		{
			String comoInfo = "<ComoMerchantId>" + comoMerchantId + "</ComoMerchantId>";
			comoInfo += "<ComoLocation>" + comoLocation + "</ComoLocation>";
			return comoInfo;
		}
	}
	
	@Override
	public String getSageIntacctInfo() {
		if(this.integrationType != null && this.integrationType.contains("SageIntacct"))
		{
			String sageIntacctInfo = "<SageIntacctUserId>" + sageIntacctUser + "</SageIntacctUserId>";
			sageIntacctInfo += "<SageIntacctPassword>" + sageIntacctPassword + "</SageIntacctPassword>";
			sageIntacctInfo += "<SageIntacctCompanyId>" + sageIntacctCompanyId + "</SageIntacctCompanyId>";
			return sageIntacctInfo;
		}
		else
			return "";
	}


	@Override
	public String getFTPInfo() {
		if(ftpUser == null || ftpUser.isEmpty() ||
				ftpPassword == null || ftpPassword.isEmpty()
				)
			return "";
		else
		{
			String ftpInfo = "<FTPUser>" + ftpUser + "</FTPUser>";
			ftpInfo += "<FTPPassword>" + ftpPassword + "</FTPPassword>";
			return ftpInfo;
		}
	}

	@Override
	public SMTPCredentials getSMTPCredentials() {
		SMTPCredentials credentials = new SMTPCredentials();
		if(smtpUser == null || smtpUser.isEmpty() ||
				smtpPassword == null || smtpPassword.isEmpty()
				)
			return credentials;
		else
		{
			credentials.user = smtpUser;
			credentials.password = smtpPassword;
			credentials.host = smtpHost;
			credentials.port = smtpPort;
		}
		
		return credentials;
	}

	@Override
	public double getInvoiceApprovalAmount() {
		return this.israelInvoiceThresholdAmount;
	}

	@Override
	public String getDeviceId() {
		return this.machineId;
	}

	@Override
	public long getStatus() {
		return this.goodUntil;
	}

	@Override
	public void checkLicense(String serialNumber)
	{
		// A serial shorter than 12 characters returns before the timer is restarted, so this call
		// leaves no recheck scheduled.
		if(serialNumber == null || serialNumber.length() < 12)
		{
			output("Status: NOT Registered - Serial Number missing or not valid.");
			return;
		}
		
		// Captured before any change so the block after the Code parse can report only real
		// transitions, such as from 0 to registered.
		long previousGoodUntil = goodUntil;
		this.serialNumber = serialNumber;

		String serial = serialNumber.substring(1, 6);
		long serLong = 0;
		try {
			serLong = Long.parseLong(serial);
		} catch (NumberFormatException e) {
		}
		
		// The masks test bits of the decimal number. For example, "04352" gives 4352 = 0x1100,
		// which sets AccuShift and POS but clears AccuCount and SqlExpress.
		includesAccuShift = ((serLong & 0x0100) > 0);
		includesAccuCount = ((serLong & 0x0800) > 0);
		includesPOS = ((serLong & 0x1000) > 0);
		isSqlExpress = ((serLong & 0x0200) > 0);
		
		// A -5 set here survives a Good reply, because the Code is stored only while goodUntil is
		// non-negative. Only an IsElite reply for a non-blocked serial clears it.
		if(!isSqlExpress)
		{
			if (core.getDatabaseDriverName().equalsIgnoreCase("sqlexpress"))
				goodUntil = -5;
		}
		
		// Characters 6 to 8 give the station count, so "003" gives 3. A positive PosStations value
		// in the reply replaces it later.
		String stationsString = this.serialNumber.substring(6,9);

		try {
			numberOfStations = Integer.valueOf(stationsString);
		} catch (NumberFormatException e) {
			numberOfStations = 1;//default to 1
		}
		
		// Counted in days and turned into hours at the final startTimer call. The default of 5
		// gives a 120-hour period.
		int checkInInterval = 5;

		try {
			String status = "";
			Company company = core.getCompany();

			Socket socket = getConnection(30000);
			
			boolean isBlocked = core.checkSerialNumberBlocked();
			String savedReply = "";
			// Offline path. A blocked serial gets code -2 and returns before the final startTimer,
			// so no recheck is scheduled. Otherwise the grant is temporary with goodUntil 1, and
			// an hourly retry starts.
			if (socket == null) {
				if (isBlocked) {
					goodUntil = -2;//force update payment message for blocked customer
					employeeCount = 0;
					blockCards = true;
					output("Status: code " + (goodUntil * -1L));
					return;
				}
				savedReply = core.getSavedRegistration();
				status = "1";
				goodUntil = Long.parseLong(status);
				output("Status: Could not connect. Registered Temporarily");
				core.logText("Status: Could not connect. Registered Temporarily - Registration Timer set to 1 hour");
				startTimer(1);// must try again in an hour
				// Reads back the Base64 EmployeeCount text in the form written after the reply is
				// parsed. An unreadable count falls back to 2.
				String xml = Utility.getXml(System.getProperty("user.dir") + "/ServerInfo.cfg");
				if (xml != null && !xml.isEmpty()) {
					byte[] decoded = android.util.Base64.decode(xml, android.util.Base64.DEFAULT);
					String decrypted = new String(decoded);
					String count = Utility.getElement("EmployeeCount", decrypted);
					try {
						employeeCount = Integer.parseInt(count);
					} catch (Exception e) {
						employeeCount = 2;//default to 2
					}
				} else
					employeeCount = 2;//default to 2
				// With no saved reply, the hourly timer is left in place. With one, parsing
				// continues on the saved text, and the final startTimer then replaces the hourly
				// schedule.
				if(savedReply.isEmpty())
					return;
			}
			
			if(socket != null) {
				output("Successfully Connected to AccuPOS Registration");
			}

			machineId = Settings.Secure.getString(core.getServiceContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			
			// The query is one XML fragment ending in CRLF. The first log line is written before
			// the company XML is appended.
			String query = "<Query><SerialNumber>" + serialNumber + "</SerialNumber><Company>";
			core.logText("Query 1:" + query);
			query += company.toXml() + "</Company><Version>"+ core.getVersion() + "</Version>";
			if(!this.machineId.isEmpty())
				query += "<DeviceId>" + this.machineId + "</DeviceId>";			
			query += "<DatabaseStatistics>" + core.getDatabaseStatistics() + "</DatabaseStatistics>";
			query += "<OpenSalesDays>" + core.getOldestOpenSaleDays() + "</OpenSalesDays>";
			
			query += "</Query>\r\n";
			String reply;
			
			output("Registration Request: " + query);
			if(socket != null)		{
				BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
				OutputStreamWriter osw = new OutputStreamWriter(bos, "UTF8");

				osw.write(query);								
				osw.flush();								
				BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// The whole reply must arrive as a single line, because only one line is read. It
				// is saved through core so that a later offline start can reuse it.
				reply = input.readLine();
				output("Registration Reply: " + reply);			
				core.saveRegistrationReply(reply);
                input.close();
                osw.close();
			}
			else
			{
				if(!savedReply.isEmpty())
				{
					output("Saved Registration: " + savedReply);
					reply = savedReply;
				}
				else
					reply = "";
			}
			
			Date dNow = new Date( );
			long dValue = (new Date()).getTime();
			long dValueOld = dNow.getTime();
			
			// Status is read from inside the Result element, while Code, Cards and Message are
			// read from the top level of the reply.
			String result = Utility.getElement("Result", reply);
			String newGoodUntil = Utility.getElement("Code", reply);
			String goodNow = Utility.getElement("Status", result);
			String canBlockCards = Utility.getElement("Cards", reply);
			message = Utility.getElement("Message", reply);

			String emailSetup = Utility.getElement("EmailSetup", reply);
			if(emailSetup != null && !emailSetup.isEmpty())
			{
				smtpUser = Utility.getElement("User", emailSetup);
				smtpPassword = Utility.getElement("Password", emailSetup);
				smtpHost = Utility.getElement("Host", emailSetup);
				smtpPort = Utility.getElement("Port", emailSetup);
			}

			String ftpSetup = Utility.getElement("FtpBackupSetup", reply);
			if(ftpSetup != null && !ftpSetup.isEmpty()) {
				this.ftpUser = Utility.getElement("FTPUser", ftpSetup);
				this.ftpPassword = Utility.getElement("FTPPassword", ftpSetup);
			}

			String integration = Utility.getElement("Integration", reply);
			if (integration != null && !integration.isEmpty())
			    this.integrationType = integration;
            else
                this.integrationType = "Not Set";

			core.logText("Integration Type: " + this.integrationType);
			output("Integration Type: " + this.integrationType);

			if(this.integrationType != null && this.integrationType.contains("SageIntacct")) {
				this.sageIntacctUser = Utility.getElement("SageIntacctUserId", reply);
				this.sageIntacctPassword = Utility.getElement("SageIntacctPassword", reply);
				this.sageIntacctCompanyId = Utility.getElement("SageIntacctCompanyId", reply);
			}
			
			// The reply overrides the serial bit for AccuCount. A missing or non-"true" value
			// turns the feature off.
			String hasAccuCount = Utility.getElement("HasAccuCount", reply);
			if(hasAccuCount != null && hasAccuCount.equalsIgnoreCase("true"))
				this.includesAccuCount = true;
			else
				this.includesAccuCount = false;

			// Only a positive count replaces the serial's station count. A non-numeric value
			// resets it to 1.
			String posStations = Utility.getElement("PosStations", reply);
			if(posStations != null && !posStations.isEmpty()) {
				try {				
					int int_stations = Integer.valueOf(posStations);
					if(int_stations > 0)
						this.numberOfStations = int_stations;
				} catch (NumberFormatException e) {
					numberOfStations = 1;
				}
			}

			// Elite customers are treated as supporting the SQL Express driver, which lifts an
			// earlier -5 unless the serial is blocked.
			String isEliteCustomer = Utility.getElement("IsElite", reply);
			if(isEliteCustomer != null && isEliteCustomer.equalsIgnoreCase("true"))
			{
				this.isEliteCustomer = true;
				this.isSqlExpress = true;
				if(!isBlocked && this.goodUntil == -5)
					this.goodUntil = 0;
			}

			String hasRemoteDisplay = Utility.getElement("HasRemoteDisplay", reply);
			if(hasRemoteDisplay != null && hasRemoteDisplay.equalsIgnoreCase("true"))
				this.hasRemoteDisplay = true;

			String midLast4 = Utility.getElement("MIDLast4",reply);
			if (midLast4 != null && !midLast4.isEmpty()){
				merchantIdLast4 = midLast4;
			}

			String midLastChanged = Utility.getElement("MIDLastChanged",reply);
			if (midLastChanged != null && !midLastChanged.isEmpty()){
				merchantIdLastChanged = midLastChanged;
			}



			// A non-numeric RegisterInterval throws to the outer catch. That sets goodUntil to 1
			// and reschedules with the default 5 days.
			String serverCheckInInterval = Utility.getElement("RegisterInterval", reply);
			if(serverCheckInInterval != null && !serverCheckInInterval.isEmpty())
				checkInInterval = Integer.parseInt(serverCheckInInterval);
			else
				checkInInterval = 5;
				
			// The reply's count overrides the AccuShift bit: any count above 0 enables it. A
			// missing or non-numeric count gives 2 when the serial bit is set and 0 when it is
			// not.
			int int_employeeCount = 2;
			String emp_count = Utility.getElement("EmployeeCount", reply);
			try {
				int_employeeCount = Integer.parseInt(emp_count);
	            employeeCount = int_employeeCount;
	    		includesAccuShift = (int_employeeCount > 0);
			} catch (NumberFormatException e) {
				employeeCount = (includesAccuShift?2:0);
			}
			
			// Persisted as Base64 so that the offline path can recover the seat count without the
			// server.
			String save_employee_count = "<EmployeeCount>" + employeeCount + "</EmployeeCount>\r\n";
			
			String encoded = Base64.encodeToString(save_employee_count.getBytes(), Base64.DEFAULT);
			String storage = Environment.getExternalStorageDirectory() + "/zenverel";
			Utility.writeXml(storage + "/ServerInfo.cfg", encoded);

			String cardsInfo = Utility.getElement("CardsInfo", reply);//save the merchant id for card use
			core.saveCardsMerchantId(cardsInfo);
			
			// Only ever set to true, here and in the blocked branch. Nothing in this class clears
			// it again.
			if(canBlockCards.equalsIgnoreCase("Block"))
				blockCards = true;
			
			try {
				// With Status Good, Code is a number of days from now, so 30 gives now +
				// 2,592,000,000 ms. Otherwise Code is stored as is, for example -2. A non-numeric
				// Code leaves goodUntil unchanged.
				dValue = Long.parseLong(newGoodUntil);
				if(goodNow.equalsIgnoreCase("Good"))
					dValue = (dValue * 24 * 60 * 60 * 1000) + (new Date()).getTime();//days as millis from now
				if(this.goodUntil >= 0)
					this.goodUntil = dValue;
				
				// Messages are emitted only on a change. Because the timer resets goodUntil to 0,
				// each successful recheck reports Registered again.
				if(previousGoodUntil != this.goodUntil)
				{
					if(previousGoodUntil <= 0 && this.goodUntil > 0)
					{
						output("Status: Registered");
						this.core.updateSerialNumberBlocked(false);
					}
					else if(this.goodUntil == -5 && this.isEliteCustomer && this.isSqlExpress && goodNow.equalsIgnoreCase("Good"))
					{
						output("Status: Registered");
						this.core.updateSerialNumberBlocked(false);
					}
					else if(goodUntil == -3)
					{
						output("Status: NOT Registered - AccuPOS Registration is incomplete");
						output("Status: code " + (goodUntil * -1L));
					}
					else if(goodUntil == -4)
					{
						output("Status: NOT Registered - There is a problem with AccuPOS Registration.");
						output("Status: code " + (goodUntil * -1L));
					}
					else if(goodUntil == -5)
					{
						output("Status: NOT Registered - Serial Number does not support SQL Server.");
						output("Status: code " + (goodUntil * -1L));
					}
					else if(goodUntil == -6)
					{
						output("Status: NOT Registered - Serial Number does not support this version.");
						output("Status: code " + (goodUntil * -1L));
					}
					else if(goodUntil == -1)
					{
						output("Status: NOT Registered - Serial Number missing or not valid.");
						output("Status: code " + (goodUntil * -1L));
					}
					else if(goodUntil < 0)
					{
						if(goodUntil == -2)
						{
							output("Status: NOT Registered - Please update payment. Account suspended.");
							// Marks the serial as blocked in core, so that a later offline start
							// takes the -2 branch instead of granting a temporary license.
							this.core.updateSerialNumberBlocked(true);
						}
						output("Status: code " + (goodUntil * -1L));
					}
				}
			} catch (NumberFormatException e) {
			}
			
			String cloudInfo = Utility.getElement("CloudInfo", reply);
			if(cloudInfo != null && !cloudInfo.isEmpty())
			{
				try {
					// CloudInfo is Base64 text decrypted with core's key. Any failure is swallowed
					// and leaves the previous cloud values in place.
					byte[] decoded = android.util.Base64.decode(cloudInfo, android.util.Base64.DEFAULT);
					String key = new String(core.getEncodedKey2(), "UTF-8");
					String good = core.decrypt(key, decoded);

					cloudHost = Utility.getElement("CloudHost", good);
					cloudUser = Utility.getElement("CloudUser", good);
					cloudPswd = Utility.getElement("CloudPassword", good);
					cloudLocationCode = Utility.getElement("CloudLocation", good);
					//if the location ends with HQ or hq then cloud reporting is enabled
					if(cloudLocationCode.endsWith("/HQ") || cloudLocationCode.endsWith("/hq"))
					{
						cloudLocationCode = cloudLocationCode.replace("/HQ","");
						cloudLocationCode = cloudLocationCode.replace("/hq","");
						enableCloudReporting = true;
					}
				} catch (Exception e) {
				}
			}
			
			String comoInfo = Utility.getElement("ComoInfo", reply);
			if(comoInfo != null && !comoInfo.isEmpty())
			{
				try {
					// Decoded and decrypted like CloudInfo. The merchant id is read from a
					// ComoInfo element inside the decrypted text.
					byte[] decoded = Base64.decode(comoInfo.getBytes(), Base64.DEFAULT);
					Encryption encryption = new Encryption();
					String key = new String(core.getEncodedKey2(), "UTF-8");
					String decrypted = encryption.decrypt(key, decoded);
					
					comoMerchantId = Utility.getElement("ComoInfo", decrypted);
					comoLocation = Utility.getElement("ComoLocation", decrypted);
				} catch (Exception e) {
				}
			}

			String updatesAvailable = Utility.getElement("UpdateAvailable", reply);
			if(updatesAvailable != null && updatesAvailable.equalsIgnoreCase("true"))
				this.serverUpdatesAvailable = true;

			String maxVersion = Utility.getElement("MaxVersion", reply);
			// Keeps the last two characters of a four-character value, so "1234" becomes "34". Any
			// other length leaves the previous value.
			if(maxVersion != null && !maxVersion.isEmpty() && maxVersion.length() == 4)
				this.serverUpdateYear = maxVersion.substring(2);

			String newsBI = Utility.getElement("NewsBannerInterval", reply);
			if(newsBI != null)
			{
				try {
					this.newsBannerInterval = Integer.valueOf(newsBI);
				} catch (Exception e) {
					newsBannerInterval = 1;
				}
			}

			String invoiceAllowment = Utility.getElement("ILInvoiceAllowment", reply);
			if(invoiceAllowment != null && !invoiceAllowment.isEmpty())
			{
				try {
					// Commas are stripped before parsing, so "1,500.50" becomes 1500.5. A value
					// that cannot be parsed resets the threshold to 0.
					this.israelInvoiceThresholdAmount = Double.parseDouble(invoiceAllowment.replace(",", ""));
				} catch (NumberFormatException e1) {
					output("Invalid number format for IL Invoice Threshold Value.");
					this.israelInvoiceThresholdAmount = 0;
				} catch (Exception e) {
					this.israelInvoiceThresholdAmount = 0;
				}
			}
		} catch (Exception e) {
			// Any failure in the exchange or parsing leaves a temporary positive grant and still
			// reaches the rescheduling below. It also replaces a negative code set earlier in this
			// call.
			System.out.println(e.getLocalizedMessage());
			goodUntil = 1;
		}
		//start new timer, either we asked registration or got error
		startTimer(checkInInterval * 24);
	}
	
	@Override
	public boolean addStationConnection(String machineId) {
		if(machineId != null && !machineId.isEmpty()) {
			if(this.connections == null)
				this.connections = new Hashtable();

			Date d = new Date();
			if(this.connections.containsKey(machineId))
			{
				this.connections.put(machineId, d.getTime());
				core.addToLog("Update Connection - machineId = " + machineId);
				return true;
			}
			this.connections.put(machineId, d.getTime());
			core.addToLog("Add Connection - machineId = " + machineId);
			int numOfConnections = connections.size();
		}
		return true;
	}
	
	@Override
	public void removeStationConnection(String ipAddress)
	{
		if (ipAddress != null && !ipAddress.isEmpty() && this.connections != null) {
			if(this.connections.containsKey(ipAddress)) {
				this.connections.remove(ipAddress);
				core.addToLog("Update Connection - machineId = " + ipAddress);
			}
		}
	}

	@Override
	public void updateStationConnection(String ipAddress) {
		if(this.connections != null && !this.connections.isEmpty()) {
			//the ipAddress should be the machine id
			if(ipAddress != null && !ipAddress.isEmpty()) {
				if (connections.containsKey(ipAddress)) {
					connections.remove(ipAddress);
					core.addToLog("Remove Connection - ipAddress = " + ipAddress);
				}
			}
		}
	}
	
	@Override
	public boolean getServerUpdatesAvailable() {
		return this.serverUpdatesAvailable;
	}

	@Override
	public String getServerUpdateYear() {
		return this.serverUpdateYear;
	}

	@Override
    public int getNewsBannerInterval() {
		return newsBannerInterval;
    }

	@Override
	public String getIntegrationType() {
		return this.integrationType;
	}

	public int getType() {
		return 20;
	}
}
