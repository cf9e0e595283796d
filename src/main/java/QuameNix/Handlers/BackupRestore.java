/*
 * Serves the backup and restore page and its three actions after checking the posted password.
 * handle loads the backup info and the sorted backup file names, then checks the backup, restore
 * and saveData parameters in that order. The first one present runs and replies with plain text,
 * Success or Backup Failed, instead of the page. With none present, or with restore but no
 * fileName, the page is rendered from the loaded info and file list.
 */
package QuameNix.Handlers;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuameNix.ZenveRelWebServerNew;

import QuasaLix.BackupInfo;
import QuasaLix.POSDataContainer;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;

public class BackupRestore
{
	ZenveRelWebServerNew webServer = null;
	ServerCore core = null;
	Socket socket = null;
	String path = "";
	Hashtable parameters = null;
	
	BackupInfo backupInfo = null;
	POSDataContainer fileList = null;
	
	/**
	 * Formats the last backup time as abbreviated month, day and year, then two spaces, then
	 * 24-hour hours and minutes.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy  HH:mm");
	
	public BackupRestore (ZenveRelWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters)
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
			backupInfo = this.core.getBackupInfo();
			fileList = this.core.getBackupFileNames();
			// Sorting sets the order of the file options on the page. The same list also limits
			// which names a restore accepts.
			Collections.sort(fileList);
			
			String backup = (String)parameters.get("backup");			
			
			if( backup != null)
			{
				boolean backupSuccessfull = this.core.createBackupFile(); 
				message = "Backup Failed";
				
				// The backup date is stamped and saved only when the backup was created.
				if(backupSuccessfull)
				{
					// store backup date
					backupInfo.lastBackupDate = dateFormat.format(new Date(System.currentTimeMillis()));
					message = "Success";		
					this.core.updateBackupInfo(backupInfo);
				}						
				
				this.webServer.sendResponse(this.socket, message);  
				return;
			}
			
			String restore = (String)parameters.get("restore");		
			
			if( restore != null)
			{
				String backupFile = (String)parameters.get("fileName");
				
				if(backupFile != null)
				{
					// Only a name from the listed backup files can be restored. Any other name is
					// refused before any backup or restore runs.
					if(fileList == null || !fileList.contains(backupFile))
					{
						this.webServer.sendResponse(this.socket, "Backup Failed");
						return;
					}
					
					// A fresh backup of the current data is made and dated before restoring. Only
					// the restore's result decides the reply.
					this.core.createBackupFile();
					
					// update backup data
					backupInfo.lastBackupDate = dateFormat.format(new Date(System.currentTimeMillis()));
					this.core.updateBackupInfo(backupInfo);
					
					
					boolean success = this.core.restoreBackupFile(backupFile);
					message = "Success";
					
					if(!success)
						message = "Backup Failed";
					
					this.webServer.sendResponse(this.socket, message);  
					return;
				}
			}
			
			String saveData = (String)parameters.get("saveData");
			
			if(saveData != null)
			{
				String reminderDays = (String)parameters.get("reminderDays");
				
				// A blank value defaults to 30 days. Non-numeric text is refused.
				if(reminderDays == null || reminderDays.isEmpty())
					reminderDays = "30";
				
				// A value that is not a whole number replies Backup Failed and leaves the stored
				// info unsaved.
				try
				{
					backupInfo.nextBackupDays = Integer.valueOf(reminderDays);
				}
				catch(NumberFormatException e)
				{
					this.webServer.sendResponse(this.socket, "Backup Failed");
					return;
				}
				
				message = "Success";
				this.core.updateBackupInfo(backupInfo);
				this.webServer.sendResponse(this.socket, message);
				return;
			}
							
			String html = getBackupRestoreHtml();
			html = Utility.replaceDataTag(html, "Password", this.webServer.encryptData(checkPassword));				
			html = Utility.replaceDataTag(html, "ErrorMessage", message);	
			this.webServer.sendResponse(this.socket, html);  
			
		}
		else
			this.webServer.sendInvalidLoginPage(this.socket);
	}

	private String getBackupRestoreHtml()
	{
		String html = this.webServer.getHtml(this.webServer.userDir + this.webServer.pathSeparator + "ZenveRelHtml" + this.path);        
	       
        // When no backup info was loaded, both tags are filled with empty text, so the template's
        // tags are still replaced.
        String outputHtml = html;
        
        // get back up info
        if(backupInfo != null)
        {
        	outputHtml = Utility.replaceDataTag(html, "lastBackupDate", backupInfo.lastBackupDate);
            outputHtml = Utility.replaceDataTag(outputHtml, "nextBackupDays", "" + backupInfo.nextBackupDays);
        }
        else
        {
        	outputHtml = Utility.replaceDataTag(html, "lastBackupDate", "");
            outputHtml = Utility.replaceDataTag(outputHtml, "nextBackupDays", "");
        }
        
        // get file list
        StringBuilder options = new StringBuilder();
		if(fileList != null)
		{
			if(fileList != null && !fileList.isEmpty())
			{
				int numFiles = fileList.size();
				
				String[] fileNameArray = new String[numFiles];			
				
				
				// Each file name serves as both the option value and its visible text, so the
				// fileName posted back is exactly the listed name.
				for(int i = 0; i < numFiles; i++)
				{
					String fName = (String)fileList.get(i);
					options.append("<option value=\"");
					options.append(fName);
					
					options.append("\">");
					options.append(fName);
					options.append("</option>");					
				}				
			}
		}
		
		outputHtml = Utility.replaceDataTag(outputHtml, "fileOptions", options.toString());
        
		return outputHtml;
	}
}
