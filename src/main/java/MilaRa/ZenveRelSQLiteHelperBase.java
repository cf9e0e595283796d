package MilaRa;

import DraneRel.POSDataSQLite;

import android.database.sqlite.SQLiteDatabase;

/**
 * Android SQLite helper contract with a POSDataSQLite parent. onCreate and onUpgrade receive the
 * database, onUpgrade also gets the old and new versions, and getWritableDatabase returns it.
 */
public interface ZenveRelSQLiteHelperBase {

    public void setParent(POSDataSQLite parent);

    public void onCreate(SQLiteDatabase database);

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    public SQLiteDatabase getWritableDatabase();

}
