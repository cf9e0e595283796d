/*
 * Writes an audit trail of triPOS transaction events to rotating files under the device's external
 * storage, through a java.util.logging Logger whose file handler uses an AuditTrailFormatter.
 * getInstance hands out one shared instance; string entries are wrapped in LogEntry XML with a
 * timestamp, while exceptions are logged as plain text with their stack trace.
 */
package DalneNia;

import LorlaRia.AuditTrailFormatter;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class TriPOSTransactionLogger
{
	static private TriPOSTransactionLogger thisInstance = null;
	/*****************************************/
	/* Return the single shared logger */
	/*****************************************/
	public static TriPOSTransactionLogger getInstance(String version)
	{
		// The first caller's version is kept; versions passed on later calls are ignored.
		if (thisInstance == null)
			thisInstance = new TriPOSTransactionLogger(version);
		return thisInstance;
	}

	private Logger logger;
	
	private String version;
	/*************************************************/
	/* Constructor - opens the file and logs a start */
	/*************************************************/
	public TriPOSTransactionLogger(String version)
	{
		this.version = version;
		
		FileHandler fh;
		try
		{
			String accuRootPath = Environment.getExternalStorageDirectory() + "/zenverel/ZenveRelLogs";
			new File(accuRootPath).mkdirs();
			// Rotates over up to 5 files of at most 1 GiB each (1024 × 1024 × 1024 bytes),
			// appending to existing files on restart.
			fh = new FileHandler (accuRootPath + "/" + "TriPOSTransactionLog.xml",1024 * 1024 * 1024, 5, true);
			fh.setFormatter (new AuditTrailFormatter());
			logger = Logger.getLogger ("triPOSTransactionLog");
			logger.addHandler(fh);
			
			log ("starting version " + version);
		}
		catch (IOException e)
		{
			// Without a file handler, entries reach only the logger's inherited handlers.
			logger = Logger.getLogger ("triPOSTransactionLog");
			log (e);
		}
	}
	/************************************/
	/* Log an event to the audit trail */
	/************************************/
	public void log(String messageToLog)
	{
		String entry = "<LogEntry><DateTime>" +
				new Date ().toString () + "</DateTime><LogText>" +
				messageToLog + "</LogText></LogEntry>\r\n";
		logger.info (entry);
		
	}
	/*************************************/
	/* Log an exception to the audit trail */
	/*************************************/
	public void log(Exception e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String stackTrace = sw.toString();
		// Unlike string entries, exception entries are not wrapped in LogEntry XML.
		String entry = new Date ().toString () + " " +
				e.toString () + "\n" + stackTrace + "\n";
		logger.info (entry);

		
	}
}
