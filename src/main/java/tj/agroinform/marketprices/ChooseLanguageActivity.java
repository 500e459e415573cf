/*
 * Lets the user pick an interface language and a country, stores the choice in config and in the
 * activity's preferences, and then opens GetPriceInfoActivity. onCreate applies any saved language
 * and reads the stored ids. It goes straight to the price screen when both ids are already set and
 * no country change was requested. The language spinner is filled from the languages table; each
 * selection saves its code and refills the country spinner from the countries table, using
 * name-to-id maps kept in fields. NextPricePage turns the two selections into ids, clears the
 * download status flags when the country changes, saves everything, applies the locale and leaves
 * the screen.
 */
package tj.agroinform.marketprices;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ChooseLanguageActivity extends AppCompatActivity {

    /**
     * Static, so the ids read in onCreate are reachable through the class itself, without an
     * instance.
     */
    public static Integer country_id = 0;
    public static Integer lang_id = 0;
    public static HashMap<Integer, String> market_list = new HashMap<Integer, String>();
    public static HashMap<String, Integer> market_id_list = new HashMap<String, Integer>();
    public static SQLiteDatabase database1;
    public SQLiteDatabase database;
    SharedPreferences sPref;
    String language = "ru";
    /**
     * Maps each displayed language name to its lang_id. Because names are the keys, two languages
     * with the same name keep only the later row's id.
     */
    public HashMap<String, Integer> language_list = new HashMap<String, Integer>();
    /**
     * Maps each displayed name to its lang_code; it is filled in the same pass as language_list.
     */
    public HashMap<String, String> language_list_code = new HashMap<String, String>();
    /**
     * Maps each displayed name to its country_id. selectCountryList adds to it without clearing,
     * so names from earlier language choices stay mapped.
     */
    public HashMap<String, Integer> country_list = new HashMap<String, Integer>();
    private DataBaseHelper myDataBaseHelper;
    private ViewPager mViewPager;
    private ProgressDialog pDialogGeneral;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        myDataBaseHelper = new DataBaseHelper(this);

        database = myDataBaseHelper.getDatabase();

        // The saved active_language must be applied before setContentView so that the layout comes
        // up in that language.
        ChangeLoacle();
        setContentView(R.layout.language_list);

        // Stored ids are parsed as integers; a stored value that is not a number makes parseInt
        // throw out of onCreate.
        if (!getConfigDB("country_id").equals("")) {
            country_id = Integer.parseInt(getConfigDB("country_id"));
        }
        if (!getConfigDB("lang_id").equals("")) {
            lang_id = Integer.parseInt(getConfigDB("lang_id"));
        }

        // With no pending country change and both ids positive, the price screen opens at once.
        // This activity is not finished and still builds its spinners below.
        if (getConfigDB("change_country").equals("")) {
            if (country_id > 0 && lang_id > 0) {

                Intent childActivity = new Intent(this, GetPriceInfoActivity.class);

                startActivity(childActivity);
            }
        }

        // language ends up as the saved lang_code preference, or an empty string when none was
        // saved, because getCustomPreference returns "" for a missing key.
        language = Locale.getDefault().getLanguage();
        try {
            language = getCustomPreference("lang_code");
        } catch (Exception ex) {
        }

        Spinner spinner = (Spinner) findViewById(R.id.language_spiner);
        List<String> categories = new ArrayList<>();
        // Also fills language_list and language_list_code, which the listener and NextPricePage
        // read.
        categories = selectLanguageList();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categories);
        Log.d("language_spiner_select", this.toString());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Android also reports the initial selection after layout, so the country spinner is
        // filled for the first language without any user action.
        spinner.setOnItemSelectedListener(

                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {

                        Spinner spinner = (Spinner) findViewById(R.id.language_spiner);

                        String selected = spinner.getSelectedItem().toString();
                        // This local lang_id shadows the static field, so choosing a language does
                        // not change the stored id; only NextPricePage changes it.
                        Integer lang_id = language_list.get(selected);
                        String lang_code = language_list_code.get(selected);

                        // Only lang_code is saved here; NextPricePage later copies it into
                        // active_language.
                        setConfigDB("lang_code", lang_code);


                        Spinner spinner1 = (Spinner) findViewById(R.id.country_spiner);
                        List<String> categories = new ArrayList<>();
                        categories = selectCountryList(lang_id);

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(arg0.getContext(),
                                android.R.layout.simple_spinner_item, categories);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner1.setAdapter(adapter);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
    }


    /**
     * Returns language names in query order; rows whose columns cannot be read are logged and
     * skipped. The list is empty when the table is empty or the query fails.
     */
    public List<String> selectLanguageList() {
        List<String> categories = new ArrayList<>();

        String sql = "SELECT lang_id,name,lang_code from languages";

        try {
            Cursor cursor = database.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                categories.add(cursor.getString(cursor.getColumnIndex("name")));
                                language_list.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("lang_id")));
                                language_list_code.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("lang_code")));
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

        return categories;
    }


    /**
     * Returns the names of countries for lang_id and records each name's country_id in
     * country_list. A null lang_id puts "null" into the SQL, which matches no rows.
     */
    public List<String> selectCountryList(Integer lang_id) {
        List<String> categories = new ArrayList<>();

        String sql = "SELECT country_id,name from countries where lang_id=" + lang_id;

        try {
            Cursor cursor = database.rawQuery(sql, null);

            if (cursor.moveToFirst()) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            try {
                                categories.add(cursor.getString(cursor.getColumnIndex("name")));
                                country_list.put(cursor.getString(cursor.getColumnIndex("name")), cursor.getInt(cursor.getColumnIndex("country_id")));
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

        return categories;
    }


    /**
     * Tries an insert first, and if it throws, updates the row instead. An error from the update
     * reaches the caller.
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
     * Returns the stored value for key, or an empty string when the key is missing or the query
     * fails. With several matches, the last row wins.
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
     * Any exception, such as a spinner with no selection or a name missing from the maps, is
     * caught and logged, and the user stays on this screen.
     */
    public void NextPricePage(View view) {

        try {
            Spinner spinner = (Spinner) findViewById(R.id.language_spiner);

            String selected = spinner.getSelectedItem().toString();
            Integer lang_id = language_list.get(selected);

            // The language id is written both to the activity preferences and to config.
            setCustomPreference("lang_id", lang_id.toString());
            setConfigDB("lang_id", lang_id.toString());

            Spinner spinner1 = (Spinner) findViewById(R.id.country_spiner);


            String selected1 = spinner1.getSelectedItem().toString();
            Integer selcountry_id = country_list.get(selected1);

            // A missing stored country counts as 0. For example, a stored "3" and a chosen country
            // 5 differ, so the three status flags are set to empty text. Choosing 3 again leaves
            // them as they are.
            if (!Integer.valueOf(!getConfigDB("country_id").equals("") ? Integer.parseInt(getConfigDB("country_id")) : 0).equals(selcountry_id)) {
                //удаление очередей
                setConfigDB("status_get_price", "");
                setConfigDB("status_get_product", "");
                setConfigDB("status_get_market", "");

            }

            setCustomPreference("country_id", selcountry_id.toString());
            setConfigDB("country_id", selcountry_id.toString());

            // The spinner listener saved lang_code. Copying it into active_language makes
            // ChangeLoacle switch to that language and rewrite lang_id from the languages table.
            String lang_code = getConfigDB("lang_code");
            setConfigDB("active_language", lang_code);

            ChangeLoacle();

            Intent childActivity = new Intent(this, GetPriceInfoActivity.class);
            startActivity(childActivity);
            // finish removes this screen, so Back from the price screen does not return here.
            finish();
        } catch (Exception ex) {
            Log.e("ERRORs", " " + ex.getMessage());
        }


    }

    /**
     * Returns the device's SDK level, or 0 from the catch.
     */
    public static int getAPIVersion() {
        try {
            int currentapiVersion = Build.VERSION.SDK_INT;
            return currentapiVersion;
        } catch (Exception e) {
            return 0;
        }

    }

    /**
     * Saves the value in this activity's private preferences from getPreferences; commit writes
     * synchronously before returning.
     */
    public void setCustomPreference(String name, String values) {

        sPref = getPreferences(MODE_PRIVATE);

        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(name, values);
        ed.commit();
    }

    /**
     * Returns the saved string, or an empty string when name was never saved.
     */
    public String getCustomPreference(String name) {
        String savedText = "";
        sPref = getPreferences(MODE_PRIVATE);

        if (sPref.contains(name)) {
            savedText = sPref.getString(name, "");
        }

        return savedText;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The settings item is reported as handled but does nothing.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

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
     * Applies the given language code as the locale without touching config.
     */
    public void ChangeLanguageLocale(String lang) {
        setLocale(new Locale(lang));
    }

    /**
     * A non-empty active_language replaces the current locale and rewrites lang_id to the matching
     * languages row. Otherwise the current configuration locale is re-applied unchanged.
     */
    public void ChangeLoacle() {

        Locale current = getResources().getConfiguration().locale;
        if (!getConfigDB("active_language").equals("")) {
            current = new Locale(getConfigDB("active_language"));
            setConfigDB("lang_id", getLanguageID(getConfigDB("active_language")));
        }

        setLocale(current);
    }

    @SuppressWarnings("deprecation")
    private void setLocale(Locale newLocale) {
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics display = res.getDisplayMetrics();

        // setLocale exists only from API 17; earlier releases offer just the locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(newLocale);
        } else {
            config.locale = newLocale;
        }

        // From Android N the new configuration goes to the base context's resources. Earlier
        // versions update this activity's Resources together with its display metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getApplicationContext().createConfigurationContext(config);
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } else {
            res.updateConfiguration(config, display);
        }
    }

    /**
     * Every key press clears change_country, so a later visit to this screen may jump straight to
     * the price screen. Back additionally calls onRestart directly, before the superclass handles
     * the key.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setConfigDB("change_country", "");
            onRestart();
        }
        setConfigDB("change_country", "");
        return super.onKeyDown(keyCode, event);

    }


}
