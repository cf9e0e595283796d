/*
 * Serves the page for keeping the list of comp reasons. Once the decrypted password checks out,
 * handle loads the list from the core into the compReasons field, applies any edit or delete named
 * by submitAction, and lets those methods save the changed list back through the core. It then
 * fills an HTML template with one block per reason. The edit, delete and render methods all read
 * that field, so handle must load it first. After a clean action the list is read from the core
 * again before rendering.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.util.Hashtable;

public class CompReasons
{
	ZenveRelWebServerNew webServer;
	ServerCore core;
	Socket socket;
	String path;
	Hashtable parameters;

	POSDataContainer compReasons = null;

	public CompReasons(ZenveRelWebServerNew webserver, ServerCore core, Socket socket, String path, Hashtable parameters)
	{
		this.webServer = webserver;
		this.core = core;
		this.socket = socket;
		this.path = path;
		this.parameters = parameters;
	}

	public void handle()
	{
		String passwordParm = (String)parameters.get("password");

		String checkPassword = webServer.decryptData(passwordParm);

		// Check the password
		if (webServer.validPassword(checkPassword))
		{
			// Loaded before any action so that editCompReason and deleteCompReason work on the
			// current list held in this field.
			compReasons = core.getCompReasons();

			String errorMessage = "";
			String submitAction = (String)parameters.get("submitAction");
			if (submitAction != null)
			{
				if (submitAction.equalsIgnoreCase("editCompReason"))
				{
					errorMessage = editCompReason(parameters);
				}
				else if (submitAction.equalsIgnoreCase("deleteCompReason"))
				{
					errorMessage = deleteCompReason(parameters);
				}
			}
			// The list is read again only when no error came back; after an error the page renders
			// the list already in memory.
			if (errorMessage.isEmpty())
			{
				compReasons = core.getCompReasons();
			}

			String compReasonsHTML = getCompReasonsHtml();

			// The password goes back into the page encrypted, so the next form post can hand it to
			// handle again.
			compReasonsHTML = Utility.replaceDataTag(compReasonsHTML,"Password",webServer.encryptData(checkPassword));
			compReasonsHTML = Utility.replaceDataTag(compReasonsHTML,"ErrorMessage",errorMessage);

			webServer.sendResponse(socket, compReasonsHTML);
		}
		else
		{
			webServer.sendInvalidLoginPage(socket);
		}
	}

	private String getCompReasonsHtml()
	{
		String inputHtml = webServer.getHtml(webServer.userDir + webServer.pathSeparator + "ZenveRelHtml" + path);

		StringBuilder replaceBlock = new StringBuilder();

		String block = Utility.getDataBlockContents("CompReasonBlock", inputHtml);

		if (compReasons != null && !compReasons.isEmpty())
		{
			int size = compReasons.size();
			for (int i = 0; i < size; i++)
			{
				String compReason = (String)compReasons.get(i);
				// Row ids come from the list index, so the third entry gets compReason2; null
				// entries are skipped but still use up their index.
				if (compReason != null)
				{
					String blk = Utility.replaceDataTag(block, "compReasonId", "compReason"+i);
					blk = Utility.replaceDataTag(blk, "compReason", escapeHtml(compReason));

					replaceBlock.append(blk);
				}
			}
		}

		return Utility.replaceBlock(inputHtml, "CompReasonBlock", replaceBlock.toString());
	}

	/**
	 * Replaces &, <, >, " and ' with their HTML entities and copies every other character, so A&B
	 * comes out as A&amp;B; null is returned unchanged.
	 */
	private static String escapeHtml(String text)
	{
		if (text == null)
		{
			return text;
		}

		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	private String editCompReason(Hashtable parmTable)
	{
		String errorMessage = "";

		String editCompReason = (String)parmTable.get("editCompReason");
		// Missing or empty new text produces the error message and leaves the list untouched.
		if (editCompReason != null && !editCompReason.isEmpty())
		{
			String selectedCompReason = (String)parmTable.get("selectedCompReason");
			if (selectedCompReason != null && compReasons != null)
			{
				// A selected value of -1 appends the new text. Otherwise the first entry equal to
				// the selected text, ignoring case, is replaced in place. When nothing matches,
				// nothing changes, but the list is still written back.
				if (selectedCompReason.equalsIgnoreCase("-1") || compReasons == null)
				{
					compReasons.add(editCompReason);
				}
				else
				{
					// Update an existing comp reason
					int size = compReasons.size();
					for (int i = 0; i < size; i++)
					{
						String compReason = (String)compReasons.get(i);
						if (compReason != null && compReason.equalsIgnoreCase(selectedCompReason))
						{
							compReasons.set(i, editCompReason);
							break;
						}
					}
				}

				// Update the comp reasons
				core.updateCompReasons(compReasons);
			}
		}
		else
		{
			errorMessage = core.getLiteral("Comp Reason must be defined");
		}

		return errorMessage;
	}

	private String deleteCompReason(Hashtable parmTable)
	{
		String errorMessage = "";

		String deleteCompReason = (String)parmTable.get("deleteCompReason");
		// Only the first case-insensitive match is removed and saved. The break ends the loop
		// right after the removal, since size was read before it.
		if (deleteCompReason != null && compReasons != null)
		{
			int size = compReasons.size();
			for (int i = 0; i < size; i++)
			{
				String compReason = (String)compReasons.get(i);
				if (compReason != null && compReason.equalsIgnoreCase(deleteCompReason))
				{
					compReasons.remove(compReason);

					// Update the comp reasons
					core.updateCompReasons(compReasons);

					break;
				}
			}
		}

		// Delete never reports an error; an unmatched name leaves the list as it was.
		return errorMessage;
	}
}
