package VallaNor;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * The single shared logger of the accounting integrators: writes vallaNorLog.xml under
 * external storage (/zenverel), the file the integrators' messages point the user to.
 */
public class VallaNorLogger {
	private static VallaNorLogger thisInstance = null;
	private String version = "";
	private Logger logger;

	public static synchronized VallaNorLogger getInstance(String apVersion) {
		// Created on the first call; the version passed in later calls is ignored.
		if (thisInstance == null)
			thisInstance = new VallaNorLogger(apVersion);
		return thisInstance;
	}

	private VallaNorLogger(String apVersion) {
		version = apVersion;
		logger = Logger.getLogger("vallaNorLog");
		try {
			String logFolder = Environment.getExternalStorageDirectory() + "/zenverel";
			String logFileName = logFolder + File.separator + "vallaNorLog.xml";

			File logFileDir = new File(logFolder);
			if (logFileDir.exists() == false)
				logFileDir.mkdirs();

			// The single file holds up to 0x100000 bytes before starting over, appending
			// across restarts.
			FileHandler fileHandler = new FileHandler(logFileName, 0x100000, 1, true);
			logger.addHandler(fileHandler);
			log("startup of logger");
		} catch (IOException ioe) {
		}
	}

	public void log(String logText) {
		// Every entry carries the integrator version and the current time.
		String versionStmt = "\nVersion - " + version + "\n";
		String dateStmt = new Date().toString() + "\n";
		logger.info(versionStmt + dateStmt + logText + "\n");
	}

	public void log(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		log(e.toString() + "\n" + sw.toString());
	}
}
