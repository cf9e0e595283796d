package LorlaRia;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each log entry as it was given. The audit trail loggers hand in complete entries
 * (<LogEntry>...</LogEntry> lines), so nothing is added around them.
 */
public class AuditTrailFormatter extends Formatter {

	public AuditTrailFormatter() {
	}

	@Override
	public String format(LogRecord record) {
		return record.getMessage();
	}
}
