/*
 * Opens the app's SQLite database and creates its schema on first use. The constructor asks the
 * inner SQLiteOpenHelper for a writable database. That call makes SQLiteOpenHelper run onCreate
 * when the database file does not exist yet. The handle it returns is kept and handed out by
 * getDatabase. onCreate builds six tables: products, units, markets, system, prices and settings.
 * It then seeds settings with name/value rows for language, currency, three rate entries and an
 * empty gcm_registration_id.
 */
package tj.agroinform.marketprices.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class MyDataBaseHelper {
	
    /**
     * File name under the app's database directory; changing it makes SQLiteOpenHelper create a
     * fresh, empty database.
     */
    private static final String DATABASE_NAME = "agroinform_marketprices.db";
    /**
     * Passed to SQLiteOpenHelper, which compares it with the version stored in the file when the
     * database is opened.
     */
    private static final int DATABASE_VERSION = 84;
    private SQLiteDatabase database;
    private MyOpenHelper openHelper;

    public MyDataBaseHelper(Context context) {
        openHelper = new MyOpenHelper(context);
        // Opening here means constructing this helper does disk work, and on a first run it
        // executes all of onCreate before returning.
        database = openHelper.getWritableDatabase();
    }
    
    private class MyOpenHelper extends SQLiteOpenHelper {

        public MyOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database) {

            // In products, units and markets, each row has a lang column next to its own id
            // column; the row key is the separate _id.
            String products = "CREATE TABLE IF NOT EXISTS products ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "product_id INTEGER, "
                    + "name TEXT, "
                    + "img TEXT, "
                    + "lang TEXT, "
                    + "image_downloaded INTEGER" +
                    ");";
            database.execSQL(products);

            String units = "CREATE TABLE IF NOT EXISTS units ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "unit_id INTEGER, "
                    + "name TEXT, "
                    + "lang TEXT" +
                    ");";
            database.execSQL(units);

            String markets = "CREATE TABLE IF NOT EXISTS markets ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "market_id INTEGER, "
                    + "name TEXT, "
                    + "short_name TEXT, "
                    + "lang TEXT, "
                    + "sort_order INTEGER" +
                    ");";
            database.execSQL(markets);

            String system = "CREATE TABLE IF NOT EXISTS system ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "user_id TEXT, "
                    + "last_query_url TEXT" +
                    ");";
            database.execSQL(system);

            // price, diff and date are all stored as TEXT; PriceFragment later cuts date at fixed
            // positions 0-4, 5-7 and 8 onward.
            String prices = "CREATE TABLE IF NOT EXISTS prices ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "product_id INTEGER, "
                    + "market_id INTEGER, "
                    + "unit_id INTEGER, "
                    + "price TEXT, "
                    + "diff TEXT, "
                    + "date TEXT" +
                    ");";
            database.execSQL(prices);

            // A name/value store in which every value is TEXT, numbers included.
            String settings = "CREATE TABLE IF NOT EXISTS settings("
                    + "_id INTEGER PRIMARY KEY, "
                    + "name TEXT, "
                    + "value TEXT" +
                    ");";
            database.execSQL(settings);
            // default language: the system one if it is ru or en, otherwise en
            String userLanguage = "";
            // If reading the locale throws, userLanguage stays "" and the check below falls back
            // to "en".
            try {
                userLanguage = Locale.getDefault().getLanguage();
            } catch (Exception e) {

            }
            String language;
            // The comparison ignores case, but the stored value is the language code exactly as
            // returned. Example: "de" is stored as "en", and "ru" is kept.
            if (userLanguage.equalsIgnoreCase("ru") || userLanguage.equalsIgnoreCase("en")) {
                language = userLanguage;
            } else {
                language = "en";
            }
            // The value joined into this SQL can only be the system code that matched ru or en, or
            // the literal "en".
            String init_language = "INSERT INTO settings(name, value) VALUES('language', '"+language+"');";
            database.execSQL(init_language);

            String init_currency = "INSERT INTO settings(name, value) VALUES('currency', 'somoni');";
            database.execSQL(init_currency);

            // The rate rows are stored as fixed text. Since they are inserted only in onCreate,
            // they are written once for each freshly created database.
            String init_rus_som = "INSERT INTO settings(name, value) VALUES('rus_som', '0.1065');";
            database.execSQL(init_rus_som);

            String init_usd_som = "INSERT INTO settings(name, value) VALUES('usd_som', '5.0848');";
            database.execSQL(init_usd_som);

            String init_eur_som = "INSERT INTO settings(name, value) VALUES('eur_som', '6.3286');";
            database.execSQL(init_eur_som);

            // Seeds the row with an empty value, so it exists before any registration id is known.
            String init_gcm_registration_id = "INSERT INTO settings(name, value) VALUES('gcm_registration_id', '');";
            database.execSQL(init_gcm_registration_id);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

    }
    
    /**
     * Returns the single handle opened in the constructor; every caller of this helper instance
     * shares it.
     */
    public SQLiteDatabase getDatabase() {
        return database;
    }
}
