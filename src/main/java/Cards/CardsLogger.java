package Cards;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The single shared log of the card engine, zenverel/cardsLog.xml under external storage.
 */
public class CardsLogger {
	private static CardsLogger thisInstance = null;
	private String version = "";
	private Logger logger;

	public static synchronized CardsLogger getInstance(String version) {
		// Created on the first call; the version of later calls is not used.
		if (thisInstance == null)
			thisInstance = new CardsLogger(version);

		return thisInstance;
	}

	public CardsLogger(String version) {
		this.version = version;
		logger = Logger.getLogger("cardsLog");
		try {
			String logFolder = Environment.getExternalStorageDirectory() + "/zenverel";
			String logFileName = logFolder + File.separator + "cardsLog.xml";

			File logFileDir = new File(logFolder);
			if (logFileDir.exists() == false)
				logFileDir.mkdirs();

			// The single file holds up to 1 MB before starting over, appended across restarts.
			FileHandler fileHandler = new FileHandler(logFileName, 0x100000, 1, true);
			logger.addHandler(fileHandler);
			log("startup of logger");
		} catch (IOException ioe) {
			logger.log(Level.WARNING, "Could not open the card log file, file logging is off", ioe);
		}
	}

	public void log(String logText) {
		Date currentTime = new Date();
		String versionStmt = "\nVersion - " + version + "\n";
		String dateStmt = currentTime.toString() + "\n";
		String logstmt = logText + "\n";
		logger.info(versionStmt + dateStmt + logstmt);
	}
}
