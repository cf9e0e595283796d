package DraneRel;

/**
 * The store's database: DraneRel's implementation of POSData on SQLite, loaded as the data module
 * DraneRelAccess.POSDataAccess. Its methods stand in the classes it extends, one group of tables each.
 */
public class POSDataSQLite extends POSDataSQLiteSales {
}
