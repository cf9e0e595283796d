package DraneRel;

/**
 * The data methods on customers, users and their groups, tills, tender codes, taxes, the store's settings
 * (company, receipts, bar codes, backup, gratuity, pricing), reasons, messages, tables and stations, and the
 * database itself.
 * Its schema steps are numbered 19.x.
 */
public abstract class POSDataSQLiteSettings extends POSDataSQLiteCatalog {
}
