package Cards;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * Keeps a record of card requests that failed with an exception, with the merchant, the time and
 * the request length (not the request content), in
 * zenverel/cardsExceptionLog.xml under external storage.
 */
public class CardsExceptionLogger {
	private static CardsExceptionLogger thisInstance = null;
	private Logger logger;

	public static synchronized CardsExceptionLogger getInstance() {
		if (thisInstance == null)
			thisInstance = new CardsExceptionLogger();

		return thisInstance;
	}

	public CardsExceptionLogger() {
		logger = Logger.getLogger("cardsExceptionLog");
		try {
			String logFolder = Environment.getExternalStorageDirectory() + "/zenverel";
			String logFileName = logFolder + File.separator + "cardsExceptionLog.xml";

			File logFileDir = new File(logFolder);
			if (logFileDir.exists() == false)
				logFileDir.mkdirs();

			FileHandler fileHandler = new FileHandler(logFileName, 0x100000, 1, true);
			logger.addHandler(fileHandler);
		} catch (IOException ioe) {
		}
	}

	public void log(String xml, String merchant, String timeStamp, String exception) {
		String entry = "<CardsException><Merchant>" + merchant + "</Merchant>"
				+ "<TimeStamp>" + timeStamp + "</TimeStamp>"
				+ "<Exception>" + exception + "</Exception>"
				+ "<Request>" + (xml == null ? 0 : xml.length()) + " chars</Request></CardsException>\n";
		logger.warning(entry);
	}
}
