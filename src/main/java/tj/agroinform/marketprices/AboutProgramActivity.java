/*
 * Shows the about screen with a fixed version string, and lets the user open the privacy policy or
 * return to the main screen. onCreate opens the database through DataBaseHelper. ChangeLoacle then
 * reads the config table to choose and apply a locale before the layout is inflated, so the
 * screen's texts come out in that language. The language field set during that step later decides
 * which policy page openPolicy opens. getConfigDB, setConfigDB and getLanguageID are the key-value
 * and lookup helpers on the shared database that the locale step relies on.
 */
package tj.agroinform.marketprices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class AboutProgramActivity extends Activity {

    public ProgressDialog dialog;
    public SQLiteDatabase database;
    public String language = "ru";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DataBaseHelper myDataBaseHelper = new DataBaseHelper(this);
        database = myDataBaseHelper.getDatabase();

        // The locale has to be applied before setContentView, because the layout's strings are
        // resolved when it is inflated.
        ChangeLoacle();

        setContentView(R.layout.about_program);

        TextView versionView = (TextView) this.findViewById(R.id.version);

        // The number after the label is a literal in the code, not read from the package.
        versionView.setText(getString(R.string.version) + ": 3.1.27");
    }

    /**
     * Returns the value stored under key in config, or an empty string when no row matches or the
     * query fails. Errors are logged and never thrown. If several rows share the key, the loop
     * leaves the last row's value.
     */
    public String getConfigDB(String key) {
        String value = "";
        String sql = "select value from config where keys='" + key + "';";
        try {
            Cursor cursor = database.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                value = cursor.getString(cursor.getColumnIndex("value"));
                            } catch (Exception ex) {
                                Log.e("SQLERROR", "SQLQuery: " + sql + " SQLError:" + ex.getMessage());
                            }
                        } while (cursor.moveToNext());
                    }

                } catch (Exception ex) {
                    Log.e("SQLERROR", "SQLQuery: " + sql + " SQLError:" + ex.getMessage());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e("SQLERROR", "SQLQuery: " + sql + " SQLError:" + ex.getMessage());
        }
        return value;
    }

    /**
     * Tries an insert first, and if the insert throws, updates the row instead. An exception from
     * that update is not caught and reaches the caller.
     */
    public void setConfigDB(String keys, String value) {
        try {
            String sql = "INSERT INTO config VALUES(+'" + keys + "','" + value + "');";
            database.execSQL(sql);
        } catch (Exception ex) {
            String sql = "Update config set value='" + value + "' where keys='" + keys + "';";
            database.execSQL(sql);
        }
    }

    /**
     * Returns, as a string, the lang_id of the languages row whose lang_code matches. An unknown
     * code or a failed query gives an empty string.
     */
    public String getLanguageID(String lang_code) {
        String value = "";
        String sql = "select lang_id from languages where lang_code='" + lang_code + "';";
        try {
            Cursor cursor = database.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                value = cursor.getString(cursor.getColumnIndex("lang_id"));
                            } catch (Exception ex) {
                                Log.e("SQLERROR", "SQLQuery: " + sql + " SQLError:" + ex.getMessage());
                            }
                        } while (cursor.moveToNext());
                    }

                } catch (Exception ex) {
                    Log.e("SQLERROR", "SQLQuery: " + sql + " SQLError:" + ex.getMessage());
                }
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e("SQLERROR", "SQLQuery: " + sql + " SQLError:" + ex.getMessage());
        }

        return value;
    }

    /**
     * A non-empty active_language overrides the device locale and also rewrites lang_id to match
     * it. When it is empty, the current configuration locale is simply re-applied. Either way the
     * applied locale's language becomes the one the policy link opens.
     */
    public void ChangeLoacle() {

        Locale current = getResources().getConfiguration().locale;
        // For example, if active_language holds "en", the locale becomes English and lang_id in
        // config is set to the id of the languages row with code "en", or to empty text if there
        // is no such row.
        if (!getConfigDB("active_language").equals("")) {
            current = new Locale(getConfigDB("active_language"));
            setConfigDB("lang_id", getLanguageID(getConfigDB("active_language")));
        }

        language = current.getLanguage();
        setLocale(current);
    }

    @SuppressWarnings("deprecation")
    private void setLocale(Locale newLocale) {
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics display = res.getDisplayMetrics();

        // setLocale exists only from API 17; older releases offer just the public locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(newLocale);
        } else {
            config.locale = newLocale;
        }

        // On Android N and later the base context's resources receive the new configuration.
        // Before that, this activity's own Resources are updated together with its display
        // metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getApplicationContext().createConfigurationContext(config);
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else {
            res.updateConfiguration(config, display);
        }
    }

    public void openPolicy(View view){
        String url = "https://prices-app.example/privacy/policy.html";

        // Only an exact "en" selects the English page; every other language, including an empty
        // one, opens the default page.
        if (language.equals("en")) {
            url = "https://prices-app.example/privacy/policy-en.html";
        }

        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);

        startActivity(intent);

    }

    /**
     * Starts MainActivity without finishing this activity, so this screen stays on the back stack.
     */
    public void goBack(View view) {

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
}
