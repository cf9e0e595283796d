package DraneRel;

/**
 * The data methods on orders, their lines and tenders, resets and the reports drawn from them, sync
 * control, remote displays, terminals, delivery addresses and post-auth records.
 * Its schema steps are numbered 20.x.
 */
public abstract class POSDataSQLiteSales extends POSDataSQLiteSettings {
}
