/*
 * Creates or opens the app's SQLite database through an inner SQLiteOpenHelper and holds one
 * writable connection for callers. The constructor opens the database at once, so the schema from
 * onCreate exists before getDatabase returns. onCreate runs only when the database file is first
 * created, and onUpgrade does nothing.
 */
package tj.agroinform.marketprices;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBaseHelper {
    private static final String DATABASE_NAME = "marketprices.db";
    /**
     * Changing this number makes SQLiteOpenHelper call the empty onUpgrade on existing databases
     * instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    private Context context;
    private SQLiteDatabase database;
    private MyOpenHelper openHelper;

    private class MyOpenHelper extends SQLiteOpenHelper {
        public MyOpenHelper(Context context) {
            super(context, DataBaseHelper.DATABASE_NAME, null, DATABASE_VERSION);
        }

        public void onCreate(SQLiteDatabase database) {
            // Each table has its own _id key. The server ids such as lang_id or market_id are
            // plain columns with no uniqueness.
            database.execSQL("CREATE TABLE IF NOT EXISTS languages (_id INTEGER PRIMARY KEY,lang_id INTEGER, name TEXT,lang_code TEXT);");
            database.execSQL("CREATE TABLE IF NOT EXISTS currency (_id INTEGER PRIMARY KEY,currency_id INTEGER,lang_id INTEGER, name TEXT);");
            database.execSQL("CREATE TABLE IF NOT EXISTS categories (_id INTEGER PRIMARY KEY, category_id INTEGER,lang_id INTEGER, name TEXT, sort INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS countries (_id INTEGER PRIMARY KEY, country_id INTEGER, currency_id INTEGER, lang_id INTEGER, name TEXT);");
            database.execSQL("CREATE TABLE IF NOT EXISTS products (_id INTEGER PRIMARY KEY, product_id INTEGER, name TEXT, img TEXT, lang_id INTEGER,unit_id INTEGER, country_id INTEGER, category_id INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS units (_id INTEGER PRIMARY KEY, unit_id INTEGER, short_name TEXT,full_name TEXT, lang_id INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS markets (_id INTEGER PRIMARY KEY, market_id INTEGER, name TEXT, city_name TEXT, lang_id INTEGER,country_id INTEGER,sort INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS prices (_id INTEGER PRIMARY KEY, product_id INTEGER, market_id INTEGER, unit_id INTEGER, price TEXT, diff TEXT, date TEXT, country_id INTEGER);");
            database.execSQL("CREATE TABLE IF NOT EXISTS currencies(_id INTEGER PRIMARY KEY, name TEXT);");
            // keys is UNIQUE, and the activities' setConfigDB relies on that: a second insert of
            // the same key fails and becomes an update.
            database.execSQL("CREATE TABLE IF NOT EXISTS config(keys TEXT UNIQUE, value TEXT);");
            // These three currency rows are seeded once, when the file is created.
            database.execSQL("INSERT INTO currencies(name) VALUES('Сомони');");
            database.execSQL("INSERT INTO currencies(name) VALUES('Доллар США');");
            database.execSQL("INSERT INTO currencies(name) VALUES('Российский Рубль');");
        }

        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) { }
    }

    public DataBaseHelper(Context context) {
        this.context = context;
        this.openHelper = new MyOpenHelper(this.context);
        // Opening here creates the file and runs onCreate if needed.
        this.database = this.openHelper.getWritableDatabase();
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }
}
