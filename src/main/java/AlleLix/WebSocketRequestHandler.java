/*
 * Handles one text message from a WebSocket client on its own thread. run reads the Action
 * element, picks a branch by name, calls the host's core, and for the query actions and Ping sends
 * a POSServerReply back over the same connection. The status updates, both registrations,
 * AdapterResponse and SendSMSMessage send no reply, and an action that matches no branch does
 * nothing.
 */
package AlleLix;

import MilaRa.Utility;

import QuasaLix.DisplayOrder;
import QuasaLix.DisplayPrinter;
import QuasaLix.POSDataContainer;

import org.java_websocket.WebSocket;

public class WebSocketRequestHandler extends Thread {

	/**
	 * The connection the message came from; both the replies and the registered terminal IP come
	 * from it.
	 */
	private WebSocket client;
	private String message;
	WebSocketHost host = null;
	
	WebSocketRequestHandler(WebSocketHost host, WebSocket socket, String text)
	{
		client = socket;
		message = text;
		this.host = host;
	}
	
	public void run()
	{
		String action = Utility.getElement("Action", message);

		System.out.println("Action " + action);

		// Matching ignores case, so ping and PING both reach the Ping branch.
		if (action.equalsIgnoreCase("GetLiterals"))
		{
			sendReply("GetLiterals", host.core.getLiterals(), "OK");
		}
		else if (action.equalsIgnoreCase("GetRemoteDisplays"))
		{
			// Each display's XML is appended in container order; a null container gives count 0
			// and an empty Message.
			String displaysXml = "";
			POSDataContainer pdc = host.core.getRemoteDisplays();
			int count = 0;
			if (pdc != null)
				count = pdc.size();
			for (int i = 0; i < count; i++)
			{
				DisplayPrinter displayPrinter = (DisplayPrinter) pdc.get(i);
				displaysXml = displaysXml + displayPrinter.toXml();
			}
			sendReply("GetRemoteDisplays", displaysXml.toString(), "OK");
		}
		else if (action.equalsIgnoreCase("GetRemoteOrders"))
		{
			String displayName = Utility.getElement("DisplayName", message);
			POSDataContainer pdc = host.core.getRemoteDisplayOrders(displayName);
			int count = 0;
			if (pdc != null)
				count = pdc.size();
			String ordersXml = "";
			for (int i = 0; i < count; i++)
			{
				DisplayOrder displayOrder = (DisplayOrder) pdc.get(i);
				ordersXml = ordersXml + displayOrder.toXml();
			}
			sendReply("GetRemoteOrders", ordersXml.toString(), "OK");
		}
		else if (action.equalsIgnoreCase("UpdateOrderProcessStatus"))
		{
			int orderNumber = Utility.getIntElement("OrderNumber", message);
			int ticketIndex = 0;
			// TicketNumber is optional: when its opening tag is absent the index stays 0.
			if (message.contains("<TicketNumber>"))
				ticketIndex = Utility.getIntElement("TicketNumber", message);

			String processStatus = Utility.getElement("ProcessStatus", message);
			
			host.core.updateOrderProcessStatus(orderNumber, ticketIndex, processStatus);
		}
		else if (action.equalsIgnoreCase("UpdateLineItemProcessStatus"))
		{
			int orderNumber = Utility.getIntElement("OrderNumber", message);
			int lineItemNumber = Utility.getIntElement("LineNumber", message);			
			String processStatus = Utility.getElement("ProcessStatus", message);
			
			host.core.updateLineItemProcessStatus(orderNumber, lineItemNumber, processStatus);
		}
		else if (action.equalsIgnoreCase("RegisterEMVTerminal"))
		{
			String termId = Utility.getElement("TerminalId", message);
			// The IP registered is the remote address of this connection, not a value taken from
			// the message.
			String inetAddressText = client.getRemoteSocketAddress().getAddress().getHostAddress();
			System.out.println("RegisterEMVTerminal Terminal ID: " + termId + " IP Address: " + inetAddressText);
			host.core.logText("RegisterEMVTerminal Terminal ID: " + termId + " IP Address: " + inetAddressText);
			
			host.core.registerTerminal(termId, inetAddressText);
		}
		else if (action.equalsIgnoreCase("RegisterPOS"))
		{
			String termId = Utility.getElement("TerminalId", message);
			
			System.out.println("RegisterPOS Android ID: " + termId);
			host.core.input("RegisterPOS Android ID: " + termId);
		}
		else if (action.equalsIgnoreCase("AdapterResponse"))
		{
			// The whole raw message goes to the core along with the action name.
			host.core.processHostAccountingResponse(action, message);
		}
		else if (action.equalsIgnoreCase("Ping"))
		{
			// ServerLoaded is the negation of isBlockLogin: with login not blocked the reply holds
			// <ServerLoaded>true</ServerLoaded>.
			sendReply("PingResponse", "\r\n<ServerLoaded>" + !host.core.isBlockLogin() + "</ServerLoaded>\r\n", "OK");
		}
		else if (action.equalsIgnoreCase("GetCompanySetup"))
		{
			sendReply("GetCompanySetup", host.core.getCompanySetup().toXml(), "OK");
		}
		else if (action.equalsIgnoreCase("SendSMSMessage"))
		{
			String smsText = Utility.getElement("MessageText", message);
			String sendTo = Utility.getElement("SendToNumber", message);
			
			// Only a result equal to OK, ignoring case, counts as success; any other string is
			// logged as unsuccessful.
			if (host.core.sendSMSMessage(smsText, sendTo).equalsIgnoreCase("OK"))
			{
				host.core.logText("Successful request to send SMS Text to " + sendTo);
			}
			else
				host.core.logText("Unsuccessful request to send SMS Text to " + sendTo);
		}
	}
		
	public void sendReply(String request, String message, String status)
	{
		try
		{
			// Send failures go to the core rather than up through run.
			StringBuffer sb = new StringBuffer();
			
			sb.append("<POSServerReply>\n");
			sb.append("  <Request>" + request + "</Request>\n");
			sb.append("  <Status>" + status + "</Status>\n");
			sb.append("  <Message>" + message + "</Message>\n");
			sb.append("</POSServerReply>\n");
						
			client.send(sb.toString());
		}
		catch (Exception ex)
		{
			host.core.raiseException(ex);
		}
	}

}
