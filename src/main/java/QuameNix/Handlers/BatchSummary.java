/*
 * Shows a batch summary of completed post-authorization tenders, grouped by the transmit date held
 * in each tender's response data. handle loads the tenders once per request. A getReferenceNumbers
 * action replies with only the reference number block, filled for the posted transmitDate, while
 * other requests get the full page. The full page lists the distinct transmit dates and starts
 * with an empty reference number list.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.Tender;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class BatchSummary
{
	/**
	 * This is filled in handle and read by both page builders.
	 */
	Vector postAuthTenders = null;
	
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;
	
	public BatchSummary(ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
	{   
		this.webServer = webServer;
		this.core = core;
	    this.socket = socket;        
	    this.path = path;
	    this.parameters = parameters;
	}
	
	public void handle()
	{
		boolean valid = false;
		String message = "";
		String password = (String)parameters.get("password");
		
		String checkPassword = webServer.decryptData(password);
		valid = webServer.validPassword(checkPassword);
		
		if (valid)
		{   
			postAuthTenders = this.core.getPostAuthsCompleted();
			
			String submitAction = (String)parameters.get("submitAction");
			
			if (submitAction != null)
			{
				if (submitAction.equalsIgnoreCase("getReferenceNumbers"))
				{
					String date = (String)parameters.get("transmitDate");
					
					// The template is reloaded so the block can be taken from it unfilled, and
					// only the filled block content is sent back.
					String html = webServer.getHtml(this.webServer.userDir + this.webServer.pathSeparator + "ZenveRelHtml" + this.path);    
					String referenceNumbersHtml = Utility.getDataBlockContents("DivReferenceNumbers", html);
					String sendHtml = getReferenceNumbersHtml(referenceNumbersHtml, date);
					this.webServer.sendResponse(this.socket, sendHtml);
					
					return;
				}
			}
							
			String html = getBatchSummaryHtml();
			html = Utility.replaceDataTag(html, "Password", this.webServer.encryptData(checkPassword));				
			html = Utility.replaceDataTag(html, "ErrorMessage", message);				
			this.webServer.sendResponse(this.socket, html);
		}
		else
			this.webServer.sendInvalidLoginPage(this.socket);
	}

	private String getBatchSummaryHtml()
	{
		String html = this.webServer.getHtml(this.webServer.userDir + this.webServer.pathSeparator + "ZenveRelHtml" + this.path);        
	        
        // find all transmit dates and fill it in         
		StringBuilder transmitDatesBuilder = new StringBuilder();
    	// An empty first option means no date is chosen at first.
    	transmitDatesBuilder.append("<option value=\"" + "" + "\"></option>");
		
		if (this.postAuthTenders != null && !this.postAuthTenders.isEmpty())
		{
			int size = this.postAuthTenders.size();
			
			for(int index = 0; index < size; index++)
	        {
	        	Tender tender = (Tender)this.postAuthTenders.get(index);
	        	
	        	String transmitDate = Utility.getElement("TRANSMIT_DATE", tender.responseData);
	        	
	        	if(!transmitDate.isEmpty())
	        	{
	        		// A date is skipped when its text already appears anywhere in the options
	        		// built so far, which also drops dates repeated across tenders.
	        		if(!transmitDatesBuilder.toString().contains(transmitDate))
	        		{
	        			transmitDatesBuilder.append("<option value=\"" + transmitDate + "\">" + transmitDate + "</option>");
	        		}
	        	}
	        	
	        } 
		}		
        
		String outputHtml = Utility.replaceDataTag(html, "transmitDates", transmitDatesBuilder.toString());
		
        // begin fill in reference numbers        
        String referenceNumbersHtml = Utility.getDataBlockContents("DivReferenceNumbers", outputHtml);                
        // Passing an empty date leaves this list empty: tenders without a date are skipped, and a
        // non-empty date never equals the empty string.
        String sendHtml = getReferenceNumbersHtml(referenceNumbersHtml, "");
        
        outputHtml = Utility.replaceBlock(outputHtml, "DivReferenceNumbers", sendHtml);        
        
		return outputHtml;
	}
	
	/**
	 * Collects the reference numbers of tenders whose transmit date equals the given one, ignoring
	 * case. Each becomes an option whose value and text are both the number.
	 */
	private String getReferenceNumbersHtml(String html, String transmitDate)
	{
		String outputHtml = "";
		StringBuilder referenceNumbersBuilder = new StringBuilder();    	
    	
    	if (this.postAuthTenders != null && !this.postAuthTenders.isEmpty())
		{
			int size = this.postAuthTenders.size();
			
			for(int index = 0; index < size; index++)
	        {
				Tender tender = (Tender)this.postAuthTenders.get(index);
	        	
	        	String tDate = Utility.getElement("TRANSMIT_DATE", tender.responseData);
	        	
	        	if(!tDate.isEmpty())
	        	{
	        		if(transmitDate.equalsIgnoreCase(tDate))
	        		{
	        			String referenceNumber = Utility.getElement("REFERENCE_NUMBER", tender.responseData);        		
	        	        	
	        			if(!referenceNumber.isEmpty())
	        			{
			        		// Duplicates are checked against the whole opening option tag, so a
			        		// number that only appears inside another number is still added.
			        		if(!referenceNumbersBuilder.toString().contains("<option value=\"" + referenceNumber + "\">"))
			        		{
			        			referenceNumbersBuilder.append("<option value=\"" + referenceNumber + "\">" + referenceNumber + "</option>");
			        		}
	        			}
	        		}        			        		
	        	}        	
	        }        			    				
		}
    	
    	// With no tenders or no matches, the referenceNumbers tag is replaced with empty text.
    	outputHtml = Utility.replaceDataTag(html, "referenceNumbers", referenceNumbersBuilder.toString());    	
    	
    	return outputHtml;
	}
}
