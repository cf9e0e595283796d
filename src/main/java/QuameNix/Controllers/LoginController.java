/*
 * Handles web-management login and session queries. loginUser decrypts an AES/CBC-encrypted
 * password, plus an optional new password, and logs the user in through the core. It then issues a
 * random token that the web server registers against the client IP and user. A user with the
 * Manage right but a weak password may switch to a strong one or use a limited allowance counted
 * by the core. checkAccess, logout and isSessionValid find the session by the token parameter.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;
import QuasaLix.SecurityName;
import QuasaLix.User;

import android.util.Base64;

import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController extends AbstractController {

	public LoginController(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {

		super(webServer, core, socket, path, parameters);
	}

	public void loginUser() {

		JSONObject retObj = new JSONObject();
		int errorResult = 0;
		String token = "";
		String ret = socket.getRemoteSocketAddress().toString();
		int endIndex = ret.lastIndexOf(":");
		String retIPaddress = ret.substring(0, endIndex);
		String ecryptedPassword = parameters.get("password");
		String encryptedPasswordNew = parameters.get("newPassword");
		String continueWithWeak = parameters.get("continueWithWeakPassword");
		boolean bContinueWithWeak = continueWithWeak != null && continueWithWeak.equalsIgnoreCase("true");

		String decodedPassword = "";
		String decodedPasswordNew = "";
		try {
			decodedPassword = URLDecoder.decode(ecryptedPassword, "UTF-8");
			if (encryptedPasswordNew != null) {
				decodedPasswordNew = URLDecoder.decode(encryptedPasswordNew, "UTF-8");
			}
		}
		catch (Exception e1) {
			// A decoding failure clears only the current password; with it empty, nothing below is
			// decrypted.
			decodedPassword = "";
		}

		String passwordString = "";
		String newPasswordString = "";

		if (decodedPassword != null && !decodedPassword.trim().isEmpty()) {

			try {
				final String cipherKeyString = "AES_KEY_PLACEHOLDER";
				final String cipherSeed = "AES_IV_PLACEHOLDER";

				final SecretKeySpec skeySpec = new SecretKeySpec(Base64.decode(cipherKeyString, Base64.DEFAULT), "UTF-8");
				final IvParameterSpec ips = new IvParameterSpec(Base64.decode(cipherSeed, Base64.DEFAULT));
				// The parameter is URL-encoded Base64 ciphertext; a decryption failure goes to the
				// core and leaves passwordString empty.
				byte[] encrypted = Base64.decode(decodedPassword, Base64.DEFAULT);

				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, ips);
				passwordString = new String(cipher.doFinal(encrypted), "UTF-8");

				if (decodedPasswordNew != null && !decodedPasswordNew.isEmpty()) {
					encrypted = Base64.decode(decodedPasswordNew, Base64.DEFAULT);
					// doFinal returns the cipher to its initialized state, so the same key and IV
					// decrypt the second value.
					newPasswordString = new String(cipher.doFinal(encrypted), "UTF-8");
				}
			}
			catch (Exception e) {
				core.raiseException(e);

			}
		}

		User validUser = null;
		// With no decrypted password this block is skipped and errorResult stays 0, so the reply
		// is status 200 with an empty token.
		if (!passwordString.isEmpty()) {

			validUser = userLogin(passwordString);
			boolean bStrongPassword = webServer.isStrongPassword(passwordString);
			boolean userNotValid = validUser.id.compareToIgnoreCase("USER NOT VALID") != 0;
			boolean hasMgmtAccess = (validUser != null) && bStrongPassword && webServer.hasAccess("Manage", validUser);

			// Upgrade path: a user with the Manage right who lacked management access with the
			// current password, but sent a strong new one, gets a new "Mgmt-" user saved and is
			// logged in again with it.
			if (validUser != null && userNotValid && !newPasswordString.isEmpty() && !hasMgmtAccess && hasManagementAccess(validUser) && webServer.isStrongPassword(newPasswordString)) {
				saveStrongPassword(passwordString, newPasswordString);
				validUser = userLogin(newPasswordString);
				hasMgmtAccess = true;
				//apply password change
			}

			if (validUser != null && userNotValid) {

				if (validUser.id.compareToIgnoreCase("SERVER LOADING DATA") == 0) {
					// Error codes are sent as the HTTP status: 520 while the core reports it is
					// loading data, 521 for a rejected login or a used-up allowance, and 522 for a
					// user without the Manage right.
					errorResult = 520;
				}
				else if (hasManagementAccess(validUser)) {
					int retStrongPswdCount = core.checkStrongPswdCount(false);

					if (hasMgmtAccess) {
						token = getNewToken();
						webServer.addWebManagementUser(retIPaddress, token, validUser);
					}
					else if (bContinueWithWeak && retStrongPswdCount > 0) {
						token = getNewToken();
						webServer.addWebManagementUser(retIPaddress, token, validUser);
						retStrongPswdCount--;
						core.checkStrongPswdCount(true); // decrement count
					}
					else if (retStrongPswdCount <= 0) {
						errorResult = 521;
					}
					// With a positive allowance but no opt-in, no token and no error are set, so
					// the client gets status 200 with an empty token plus the weakPassword and
					// strongPswdCount fields.
					try {
						boolean bWeakPassword = !bStrongPassword && !passwordString.equals("4774");
						retObj.put("weakPassword", bWeakPassword);
						retObj.put("strongPswdCount", retStrongPswdCount);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				else {
					errorResult = 522;
				}
			}
			else {
				errorResult = 521;
			}
		}

		
		try {
			if (errorResult == 0) {

				retObj.put("token", token);
				webServer.sendJsonResponse(socket, retObj.toString());
			}
			else {

				retObj.put("token", "");
				webServer.sendJsonResponse(socket, retObj.toString(), errorResult);
			}
		}
		catch (JSONException e) {
		}		
	}

	User userLogin(String passwordString) {

		// Polls once a second while the core blocks logins; an interrupt is swallowed and the wait
		// goes on.
		while (core.isBlockLogin()) {
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
			}
		}

		return core.userLogin(passwordString);
	}

	private void saveStrongPassword(String oldPassword, String newPassword) {

		User oldUser = core.userLogin(oldPassword);

		POSDataContainer userList = core.getUserList();
		if (oldUser != null) {

			// The new user is built from the old user's XML form, then given a prefixed id and the
			// new password.
			User u = new User(oldUser.toXml());
			u.id = "Mgmt-" + oldUser.id;
			u.password = newPassword;

			userList.add(u);

			// The extended list is passed to both setUserList and updateUsers.
			core.setUserList(userList);
			core.updateUsers(userList);

			// Calls checkStrongPswdCount(true) again and again until it returns zero or less.
			int startCount = core.checkStrongPswdCount(true);
			while (startCount > 0) {
				startCount = core.checkStrongPswdCount(true);
			}
		}
	}

	protected String getNewToken() {
		StringBuilder builder = new StringBuilder();
		// Picks 18 characters from a 36-symbol alphabet; nextFloat is in [0,1), so the index stays
		// within 0..35, and 0.5, for example, gives index 18, which is 'S'.
		SecureRandom rand = new SecureRandom();
		char[] validCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
		while (builder.length() < 18) {
			float random = rand.nextFloat();
			int index = (int) (random * validCharacters.length);
			builder.append(validCharacters[index]);
		}
		return builder.toString();
	}

	private boolean hasManagementAccess(User aUser) {
		long accessL = 0;

		// Finds the bitmask paired with "Manage" in the parallel name and value arrays; if the
		// name is absent, the mask stays 0 and the result is false. Example: access 6 (binary 110)
		// with mask 4 gives 4, so true.
		for (int i = 0; i < SecurityName.securityNames.length; i++) {
			if (SecurityName.securityNames[i].equalsIgnoreCase("Manage")) {
				accessL = SecurityName.securityAccessValue[i];
				break;
			}
		}

		return (aUser.getAccess() & accessL) > 0;
	}

	public void checkAccess() {

		String accessName = parameters.get("accessName");
		String sessionToken = parameters.get("token");
		String sessionIP = getSessionIP();
		boolean hasAccess;
		try {
			// A null name makes decode throw and stays null; null and empty names both get
			// hasAccess false with status 500.
			accessName = URLDecoder.decode(accessName, "UTF-8");
		}
		catch (Exception e) {
		}
		if (accessName != null && !accessName.isEmpty()) {
			hasAccess = webServer.hasAccess(accessName, sessionToken);
		}
		else {

			hasAccess = false;
		}

		JSONObject retObj = new JSONObject();
		try {
			if (hasAccess) {
				retObj.put("hasAccess", true);
				webServer.sendJsonResponse(socket, retObj.toString());
			}
			else {
				retObj.put("hasAccess", false);
				webServer.sendJsonResponse(socket, retObj.toString(), 500);
			}
		}
		catch (JSONException e) {

		}
	}

	public void logout() {

		String sessionIP = getSessionIP();

		// Sessions are kept by token.
		String sessionToken = parameters.get("token");
		// A missing token is passed as an empty string, and the reply is success true with 200
		// whether or not a session was removed.
		webServer.removeWebManagementUser(sessionToken == null ? "" : sessionToken);

		JSONObject retObj = new JSONObject();

		try {
			retObj.put("success", true);
			webServer.sendJsonResponse(socket, retObj.toString(), 200);
		}
		catch (JSONException e) {
		}

	}

	public void isSessionValid() {

		String sessionIP = getSessionIP();

		String sessionToken = parameters.get("token");

		User webUser = webServer.getWebManagementUser(sessionToken);

		JSONObject retObj = new JSONObject();

		try {
			if (webUser != null) {
				retObj.put("isSessionValid", true);
			}
			else {
				retObj.put("isSessionValid", false);
			}

			// Validity is carried in the body, and the status is 200 either way.
			webServer.sendJsonResponse(socket, retObj.toString(), 200);
		}
		catch (JSONException e) {
		}

	}
}
