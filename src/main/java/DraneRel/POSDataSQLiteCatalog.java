package DraneRel;

/**
 * The data methods on items and the catalogue around them: menu keys, choices, categories, units of measure, sale prices,
 * follow-ons, flex groups, attributes, vendors and the inventory, receiving and price-change sessions.
 * Its schema steps are numbered 18.x.
 */
public abstract class POSDataSQLiteCatalog extends POSDataSQLiteBase {
}
