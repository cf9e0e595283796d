/*
 * Appends a timestamped status record to a shared XML log file. Each call reads the whole file,
 * turns every IntegratorMessage element into a record and adds the new one. It then drops the
 * oldest records of the same action until no more than the limit remain, and rewrites the file. A
 * static lock serializes this read-modify-write across every instance. Errors go to the core
 * instead of being thrown.
 */
package VallaNor;

import MilaRa.ServerCore;
import MilaRa.Utility;

import QuasaLix.IntegratorLogMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Writes the integrator status log: one IntegratorLogMessage record (&lt;IntegratorMessage&gt;) a
 * line in IntegratorLogMessage.LOG_FILE_NAME, oldest first. The web server reads the same file
 * back. At most actionLogLimit records are kept for each action; the oldest go first.
 */
public class IntegratorStatusLogger {
	// Every integrator's logger writes the one file.
	private static final Object fileLock = new Object();
	private ServerCore core;
	private int actionLogLimit;
	private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public IntegratorStatusLogger(ServerCore core) {
		this(core, 100);
	}

	public IntegratorStatusLogger(ServerCore core, int actionLogLimit) {
		this.core = core;
		this.actionLogLimit = actionLogLimit;
	}

	public void setActionLogLimit(int actionLogLimit) {
		this.actionLogLimit = actionLogLimit;
	}

	public void log(String action, String status, String message) {
		log(action, status, "", message);
	}

	public void log(String action, String status, String statusCode, String message) {
		String timestamp;
		// SimpleDateFormat keeps mutable state, so threads sharing this logger take turns
		// formatting.
		synchronized (timestampFormat) {
			timestamp = timestampFormat.format(new Date());
		}
		IntegratorLogMessage entry = new IntegratorLogMessage(timestamp, action, status, statusCode, message);
		// The read, trim and rewrite all stay under one lock, so two concurrent calls cannot each
		// rewrite the file without the other's record.
		synchronized (fileLock) {
			try {
				Vector records = new Vector();
				String xml = Utility.getXml(IntegratorLogMessage.LOG_FILE_NAME);
				if (xml != null) {
					Vector list = Utility.getElementList("IntegratorMessage", xml);
					for (int i = 0; list != null && i < list.size(); i++)
						records.add(new IntegratorLogMessage((String) list.get(i)));
				}
				records.add(entry);

				// The count includes the new entry. For example, with a limit of 100 and 100
				// stored records for the action, the count is 101, so the loop below removes just
				// the first, oldest match.
				int count = 0;
				for (int i = 0; i < records.size(); i++)
					if (((IntegratorLogMessage) records.get(i)).action.equals(entry.action))
						count++;
				// The index advances only when nothing was removed, because a removal shifts the
				// next record into slot i. A limit of zero removes even the new entry.
				for (int i = 0; i < records.size() && count > actionLogLimit; ) {
					if (((IntegratorLogMessage) records.get(i)).action.equals(entry.action)) {
						records.remove(i);
						count--;
					} else {
						i++;
					}
				}

				StringBuilder out = new StringBuilder();
				for (int i = 0; i < records.size(); i++)
					out.append(((IntegratorLogMessage) records.get(i)).toXml());
				Utility.writeXml(IntegratorLogMessage.LOG_FILE_NAME, out.toString());
			} catch (Exception e) {
				core.raiseException(e);
			}
		}
	}
}
