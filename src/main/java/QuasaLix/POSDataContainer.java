package QuasaLix;

import java.util.Vector;

/**
 * The list that the data layer and the core hand around: rows of one model class each.
 * dataVersion is the version stamp that a sync reply sends with the rows.
 */
public class POSDataContainer extends Vector {
	public long dataVersion = 0;

	public POSDataContainer() {
		super();
	}
}
