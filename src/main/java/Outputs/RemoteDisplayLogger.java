/*
 * Writes timestamped, version-tagged entries to one log file in external storage through
 * java.util.logging. getInstance creates one shared instance on its first call. The constructor
 * creates the folder if needed, attaches a size-capped file handler and writes a startup entry. If
 * opening the file fails, the named logger is still obtained, so log keeps working without that
 * file.
 */
package Outputs;

import MilaRa.ServerCore;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

public class RemoteDisplayLogger {
	private static RemoteDisplayLogger thisInstance = null;
	private static String version="";
	private Logger logger;
	
	public static RemoteDisplayLogger getInstance(ServerCore core) {
		if (thisInstance == null)
			thisInstance = new RemoteDisplayLogger(core);
	   
		return thisInstance;
	}
	
	public RemoteDisplayLogger(ServerCore mcaServer) {
		try {
			version = mcaServer.getVersion();
			String logFolder = Environment.getExternalStorageDirectory() + "/zenverel";
			String logFileName = logFolder + File.separator + "remoteDisplayLog.xml";

			File logFile = new File(logFileName);
			File logFileDir = logFile.getParentFile();
			if (logFileDir.exists() == false)
				logFileDir.mkdirs();

			// The single file holds up to 0x10000 = 65536 bytes before starting over, and
			// appends across restarts.
			FileHandler fileHandler = new FileHandler(logFileName, 0x10000, 1, true);

			logger = Logger.getLogger("remoteDisplayLog");
			logger.addHandler(fileHandler);
			log("startup of logger");
		} catch (IOException ioe) {
			logger = Logger.getLogger("remoteDisplayLog");
		}
	}
	
	public void log(String logText) {
		Date currentTime = new Date();
		String versionStmt= "\nVersion - " + version + "\n";
		String dateStmt = currentTime.toString() + "\n";
		String logstmt = logText + "\n";
		// Each entry is one info record holding the version line, the Date.toString time and the
		// text. FileHandler's default formatter writes these as XML records.
		logger.info(versionStmt + dateStmt + logstmt);
	}
}
