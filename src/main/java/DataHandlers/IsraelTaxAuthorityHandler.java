package DataHandlers;

import MilaRa.ILTaxAuthorityHandlerBase;
import MilaRa.ServerCore;
import MilaRa.ServerObject;
import MilaRa.Utility;
import MilaRa.ZenveRelCore;

import QuameNix.Controllers.ILAuditDataController;
import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Order;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Links the store to its Israel Tax Authority account and talks to the authority for it: the code
 * the authority's consent page returned is exchanged for the account's tokens (kept encrypted in
 * the zenverel folder), the audit files of a period are made and sent, and an
 * order's approval number is asked for. Module attributes: Url (the authority's service) and
 * TestUrl (its test service, used when the Settings say ILTaxAuthTest=true).
 */
public class IsraelTaxAuthorityHandler implements ServerObject, ILTaxAuthorityHandlerBase
{
	ServerCore core = null;
	String url = null;
	String testUrl = null;
	String baseUrl = null;
	int timeOut = 30000;

	String accessToken = "";
	String refreshToken = "";
	long accessExpires = 0;
	long refreshExpires = 0;
	long consentedOn = 0;

	static final String TOKEN_FILE = "ILTaxAuth.dat";

	public void initialize(ServerCore core, Hashtable settings)
	{
		this.core = core;
		url = (String) settings.get("Url");
		testUrl = (String) settings.get("TestUrl");
		Hashtable elements = new Hashtable();
		Utility.getElement("Settings", core.getZenveRelConfigFileContents(), elements);
		setTesting("true".equalsIgnoreCase((String) elements.get("ILTaxAuthTest")));
		readTokens();
	}

	public void output(String message)
	{
	}

	public void setTesting(boolean testValue)
	{
		baseUrl = testValue ? testUrl : url;
	}

	/**
	 * Exchanges the code of the consent page for the account's tokens, for the company.
	 */
	public boolean getToken(String code, String companyId)
	{
		return requestToken("grant_type", "authorization_code", "code", code, "company_id", companyId);
	}

	public Hashtable getStatus()
	{
		Hashtable status = new Hashtable();
		long now = System.currentTimeMillis();
		status.put("isLinked", refreshExpires > now);
		status.put("refresh_token_expires_in", Math.max(0L, (refreshExpires - now) / 1000));
		status.put("consented_on", consentedOn);
		status.put("isAuditFilesUploadTokenValid", getAccessToken() != null);
		return status;
	}

	public String getInvoiceApprovalNumber(Order order, int processType, String reference)
	{
		String token = getAccessToken();
		if (token == null)
		{
			return "";
		}
		try
		{
			JSONObject invoice = new JSONObject();
			invoice.put("invoice_id", order.orderId);
			invoice.put("amount", order.total);
			invoice.put("vat_amount", order.totalTax);
			invoice.put("process_type", processType);
			invoice.put("reference", reference);
			return post("/approval", "application/json", invoice.toString().getBytes("UTF-8"), token).getString("confirmation_number");
		}
		catch (Exception e)
		{
			core.raiseException(e);
		}
		return "";
	}

	/**
	 * Makes the period's audit files (and the report the back office shows) and sends their INI.TXT
	 * and BKMVDATA.TXT; "" when they went, otherwise the error.
	 */
	public String uploadAuditFiles(Timestamp startDate, Timestamp endDate, int caseNumber, int representorCompanyId)
	{
		String token = getAccessToken();
		if (token == null)
		{
			return core.getLiteral("The tax authority link has expired");
		}
		String folder = new ILAuditDataController((ZenveRelWebServerNew) core.getWebServer(), core, null, "", new Hashtable())
				.createFile(startDate.toString(), endDate.toString());
		// INI.TXT's A000 record holds the period as yyyy yyyyMMdd yyyyMMdd.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		String period = new SimpleDateFormat("yyyy").format(startDate) + dateFormat.format(startDate) + dateFormat.format(endDate);
		String ini = (folder == null) ? null : Utility.getXml(folder + "/INI.TXT");
		if ((ini == null) || !ini.contains(period))
		{
			return core.getLiteral("No audit files were created for this period");
		}
		try
		{
			String[] names = {"INI.TXT", "BKMVDATA.TXT"};
			for (int i = 0; i < names.length; i++)
			{
				post("/audit-files?name=" + names[i] + "&case=" + caseNumber + "&representor=" + representorCompanyId, "text/plain",
						Utility.getBytesFromFile(new File(folder, names[i])), token);
			}
		}
		catch (Exception e)
		{
			core.raiseException(e);
			return core.getLiteral("The audit files could not be sent") + ": " + e.getMessage();
		}
		return "";
	}

	/**
	 * A valid access token, renewed with the refresh token when it has expired; null when the
	 * account is not linked or the authority refuses.
	 */
	String getAccessToken()
	{
		long now = System.currentTimeMillis();
		if ((accessExpires <= now) && ((refreshExpires <= now) ||
				!requestToken("grant_type", "refresh_token", "refresh_token", refreshToken)))
		{
			return null;
		}
		return accessToken;
	}

	/**
	 * Asks the authority for tokens with the form's fields (name, value, ...) and keeps them.
	 */
	boolean requestToken(String... fields)
	{
		try
		{
			StringBuilder form = new StringBuilder();
			for (int i = 0; i + 1 < fields.length; i += 2)
			{
				form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
			}
			long now = System.currentTimeMillis();
			JSONObject answer = post("/token", "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"), null);
			accessToken = answer.getString("access_token");
			accessExpires = now + answer.getLong("expires_in") * 1000;
			refreshToken = answer.getString("refresh_token");
			refreshExpires = now + answer.getLong("refresh_token_expires_in") * 1000;
			consentedOn = answer.getLong("consented_on");
			saveTokens();
			return true;
		}
		catch (Exception e)
		{
			core.raiseException(e);
		}
		return false;
	}

	JSONObject post(String path, String contentType, byte[] body, String token) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		connection.setConnectTimeout(timeOut);
		connection.setReadTimeout(timeOut);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		if (token != null)
		{
			connection.setRequestProperty("Authorization", "Bearer " + token);
		}
		OutputStream out = connection.getOutputStream();
		out.write(body);
		out.close();
		int status = connection.getResponseCode();
		InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		StringBuilder reply = new StringBuilder();
		if (in != null)
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				reply.append(line);
			}
			reader.close();
		}
		if (status != 200)
		{
			throw new IOException(core.getLiteral("The tax authority answered") + " " + status + " " + reply);
		}
		return new JSONObject(reply.toString());
	}

	/** The tokens, kept encrypted in the zenverel folder as the core keeps the other services' tokens. */
	void saveTokens()
	{
		String text = "<AccessToken>" + accessToken + "</AccessToken><AccessExpires>" + accessExpires + "</AccessExpires>" +
				"<RefreshToken>" + refreshToken + "</RefreshToken><RefreshExpires>" + refreshExpires + "</RefreshExpires>" +
				"<ConsentedOn>" + consentedOn + "</ConsentedOn>";
		((ZenveRelCore) core).writeEncrypted(TOKEN_FILE, text);
	}

	void readTokens()
	{
		String text = ((ZenveRelCore) core).readEncrypted(TOKEN_FILE);
		if (text.isEmpty())
		{
			return;
		}
		try
		{
			accessToken = Utility.getElement("AccessToken", text);
			accessExpires = Long.parseLong(Utility.getElement("AccessExpires", text));
			refreshToken = Utility.getElement("RefreshToken", text);
			refreshExpires = Long.parseLong(Utility.getElement("RefreshExpires", text));
			consentedOn = Long.parseLong(Utility.getElement("ConsentedOn", text));
		}
		catch (Exception e)
		{
			core.raiseException(e);
		}
	}
}
