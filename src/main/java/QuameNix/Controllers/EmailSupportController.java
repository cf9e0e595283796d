/*
 * Sends a support request email built from the contact name, contact info and message the client
 * posted. The three parameters are URL-decoded, HTML-escaped with escapeHtml, and joined into an
 * HTML body with labels from core.getLiteral. The body is then handed to core.sendEmail, with a
 * recipient that depends on core.getCountry. A missing parameter answers success false with status
 * 500. Any exception goes to core.raiseException instead of producing a JSON reply.
 */
package QuameNix.Controllers;

import MilaRa.ServerCore;

import QuameNix.ZenveRelWebServerNew;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONObject;

public class EmailSupportController extends AbstractController {

	public EmailSupportController (ZenveRelWebServerNew server, ServerCore core, Socket socket, String url, Hashtable<String, String> parameters) {
		super(server,core,socket,url,parameters);
	}

	public void emailSupport() {
		if (!this.sessionTokenValid()) return;
		try {
			String contactName = parameters.get("contactName");
			if (contactName != null) contactName = URLDecoder.decode(contactName, "UTF-8");
			String contactInfo = parameters.get("contactInfo");
			if (contactInfo != null) contactInfo = URLDecoder.decode(contactInfo, "UTF-8");
			String contactMessage = parameters.get("contactMessage");
			if (contactMessage != null) contactMessage = URLDecoder.decode(contactMessage, "UTF-8");
			String supportEmail = "support@helpdesk.example";
			// The country code IL selects a separate support address.
			if (core.getCountry().equals("IL")) {
				supportEmail = "il-support@helpdesk.example";
			}
			boolean sent = false;
			if (contactName != null && contactInfo != null && contactMessage != null) {
				String contactName2 = "<strong>"+ core.getLiteral("Contact Name") +":</strong> " + escapeHtml(contactName) + "<br/><br/>";
				String contactInfo2 = "<strong>"+ core.getLiteral("Contact Info") +":</strong> " + escapeHtml(contactInfo) + "<br/><br/>";
				// Escaping runs before newlines become <br/>, so the inserted tags stay as markup
				// while the user's text cannot add any.
				String contactMessage2 = escapeHtml(contactMessage).replaceAll("\n", "<br/>");
				contactMessage2 = "<strong>"+ core.getLiteral("Contact Reason") +":</strong> " + contactMessage2;
				String techSupportEmail = core.getLiteral("Tech Support Email");
				core.sendEmail((contactName2 + contactInfo2 + contactMessage2),supportEmail,techSupportEmail,"","");
				sent = true;
			}
			JSONObject json = new JSONObject();
			if (sent) {
				json.put("success", true);
				this.webServer.sendJsonResponse(this.socket, json.toString());
			} else {
				json.put("success", false);
				this.webServer.sendJsonResponse(this.socket, json.toString(), 500);
			}
		} catch (Exception e) {
			core.raiseException(e);
		}
	}

	/**
	 * Replaces the five HTML special characters with entities one character at a time, so an & is
	 * never escaped twice. For example, a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
