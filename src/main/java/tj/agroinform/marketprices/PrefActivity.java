/*
 * Settings screen where the user can switch the interface language, go on to choose a country, and
 * reload six reference lists from a web API into a local SQLite database. A key/value table named
 * config holds the chosen language, the country and several flags; getConfigDB and setConfigDB
 * read and write it, and ChangeLoacle applies the stored language to the resources during
 * onCreate. Picking a language in the dialog saves its id and restarts the activity so the new
 * locale takes effect. RefreshSpravochnik shows a spinner and starts six AsyncTasks, and each of
 * those only queues an OkHttp request. Each request's callback refills one table inside a
 * transaction and reports to countStored. The spinner closes after the sixth report or at the
 * first failure.
 */
package tj.agroinform.marketprices;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tj.agroinform.marketprices.lib.SettingModel;

/**
 * One database handle serves the whole activity. The config helpers use it on the UI thread and on
 * AsyncTask threads, and the network callbacks use it on OkHttp threads.
 */
public class PrefActivity  extends Activity {
    /**
     * Set once in onCreate. Every helper and callback below dereferences it, so none of them may
     * run before onCreate.
     */
    public SQLiteDatabase database;
    /**
     * Base address for every request. The tasks append a path such as /unit-list, or
     * /{country_id}/market-list for the lists that depend on the selected country.
     */
    public String api_server = "http://data.prices-service.example/api";
    SharedPreferences sPref;
    public String language = "ru";

    /**
     * Number of lists stored since the last refresh. RefreshSpravochnik resets it to 0, and only
     * countStored changes it otherwise.
     */
    public int count_spravochnik_get = 0;
    /**
     * Created by RefreshSpravochnik. Every network callback dismisses whichever dialog this field
     * holds, so the callbacks expect a refresh to have set it first.
     */
    private ProgressDialog pDialogGeneral;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper's database is kept in the field for the activity's lifetime. It has to be
        // open before ChangeLoacle, which reads config through it.
        DataBaseHelper myDbHelper = new DataBaseHelper(this);
        database = myDbHelper.getDatabase();
        // Runs before setContentView, so the strings inflated from the layout are resolved after
        // the stored language has been applied to the resources.
        ChangeLoacle();
        setContentView(R.layout.preferenses);
    }
    /**
     * Builds a dialog from three parallel string arrays: display names, the ids that get stored in
     * config, and drawable names used for the row icons.
     */
    private void showLanguageDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.list);
        ListView lv = (ListView) dialog.findViewById(R.id.lv);
        ArrayList<SettingModel> modelList = new ArrayList<SettingModel>();

        String[] array = getResources().getStringArray(R.array.settings_language_array);
        String[] array_id = getResources().getStringArray(R.array.settings_language_id);
        String[] array_img = getResources().getStringArray(R.array.settings_language_img);
        // i walks the id and image arrays in step with the for-each loop over the names. Those two
        // arrays must be at least as long as the names array, or indexing throws.
        int i=0;
        int id;
        Bitmap bitmap;
        for(String item: array){
            SettingModel sm = new SettingModel();
            // The model's name holds the id from settings_language_id and its value holds the
            // display text. The click handler later reads the id back through getName.
            sm.setName(array_id[i]);
            sm.setValue(item);
            // Resolves the drawable by name at run time: an entry such as "icon_a" becomes
            // <package>:drawable/icon_a. getIdentifier returns 0 when no drawable by that name
            // exists.
            id = getResources().getIdentifier(this.getApplicationContext().getPackageName() + ":drawable/" + array_img[i], null, null);
            bitmap = BitmapFactory.decodeResource(getResources(), id);
            sm.setImg(bitmap);
            modelList.add(sm);
            i++;
        }
        // The click handler gets each row back from the adapter's data as a SettingModel, so the
        // list handed in here must hold SettingModel objects.
        ListAdapter adapter = new SettingitemItemAdapter(this, R.layout.list, modelList);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's id, not its display text, is stored as active_language. ChangeLoacle
                // later turns that id into a Locale.
                SettingModel sm = (SettingModel) parent.getItemAtPosition(position);
                setConfigDB("active_language", sm.getName());
                if(dialog!=null){
                    dialog.dismiss();
                }
                // Finishing and restarting this activity runs onCreate again, so ChangeLoacle
                // applies the new language before the layout is inflated anew.
                finish();
                Intent intent = new Intent(getApplicationContext(), PrefActivity.class);
                startActivity(intent);
            }
        });
        // Back or an outside tap closes the dialog without storing anything.
        dialog.setCancelable(true);
        dialog.setTitle(getString(R.string.language));
        dialog.show();
    }
    /**
     * Opens the main screen; this activity is not finished here.
     */
    public void goBack(View target){
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }
    public void ChangeLanguage(View target){
        showLanguageDialog();
    }
    /**
     * Writes the change_country flag as "1" before starting ChooseLanguageActivity, so the flag is
     * already in config when that screen starts.
     */
    public void ChangeCountry(View target){
        setConfigDB("change_country", "1");
        Intent intent = new Intent(this, ChooseLanguageActivity.class);
        startActivity(intent);
    }
    /**
     * Removes five cached keys from config. All five deletes share one try block, so if one
     * throws, the deletes after it are skipped and the error is only logged.
     */
    public void ClearConfig(){
        try {
            database.execSQL("DELETE FROM config WHERE keys='status_get_price';");
            database.execSQL("DELETE FROM config WHERE keys='list_markets';");
            database.execSQL("DELETE FROM config WHERE keys='list_products';");
            database.execSQL("DELETE FROM config WHERE keys='status_get_market';");
            database.execSQL("DELETE FROM config WHERE keys='status_get_product';");
        } catch (Exception e) {
            Log.e("SQLERROR", "SQLError:" + e.getMessage());
        }
    }
    /**
     * Click handler for the refresh view; the View argument is not used.
     */
    public void RefreshSpravochnik(View v){
        pDialogGeneral = new ProgressDialog(this);
        pDialogGeneral.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Looks the message up by resource name instead of an R constant. getIdentifier returns 0
        // if the name is absent, and getString then throws.
        int id = getResources().getIdentifier("loading_data_from_server", "string", getPackageName());
        String loading_data_s = getString(id);
        pDialogGeneral.setMessage(loading_data_s);
        // Not cancelable, so only the network callbacks below can close it.
        pDialogGeneral.setCancelable(false);
        pDialogGeneral.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialogGeneral.show();

        // The dialog closes once all six reference lists have been loaded, an empty list counting
        // as loaded, or at the first failure
        count_spravochnik_get = 0;
        // Each task's doInBackground only queues an OkHttp call and returns. AsyncTask.execute
        // runs the tasks one after another, but the six requests are still in flight together.
        new getCountryListFromServer().execute();
        new getLanguageListFromServer().execute();
        new getUnitListFromServer().execute();
        new getMarketsFromServer().execute();
        new getProductFromServer().execute();
        new getCurrencyListFromServer().execute();
    }
    // The six callbacks run on OkHttp's threads at the same time, so each counts its list and
    // learns whether it was the sixth in one step.
    private synchronized boolean countStored() {
        // Increments first, then compares. With five lists already stored the count is 5; the next
        // call makes it 6 and returns true. Any later call sees 7 or more and returns false, so
        // only one caller dismisses the dialog for a completed refresh.
        return ++count_spravochnik_get == 6;
    }
    /**
     * The INSERT binds key then value by position, so config's columns must be in that order. If
     * the insert throws, the UPDATE rewrites the value of the row with that key; if no such row
     * exists, nothing changes. An exception from the UPDATE is not caught and reaches the caller.
     */
    public void setConfigDB(String key, String value) {
        try {
            database.execSQL("INSERT INTO config VALUES(?,?);", new Object[]{key, value});
        }catch (Exception e){
            database.execSQL("Update config set value=? where keys=?;", new Object[]{value, key});
        }
    }
    /**
     * Returns the value stored under key. It returns "" when there is no row or the query fails.
     * The loop visits every matching row, so with duplicate keys the last row read wins.
     */
    public String getConfigDB(String key) {
        String value = "";
        String query = "select value from config where keys=?;";
        try {
            Cursor cursor = database.rawQuery(query, new String[]{key});
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            // getColumnIndex returns -1 for a missing column, and getString then
                            // throws. That error is logged for the row, and value keeps what it
                            // held before.
                            value = cursor.getString(cursor.getColumnIndex("value"));
                        } catch (Exception e) {
                            Log.e("SQLERROR", "SQLQuery: " + query + " SQLError:" + e.getMessage());
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("SQLERROR", "SQLQuery: " + query + " SQLError:" + e.getMessage());
        }
        return value;
    }

    /**
     * Maps a language code to its lang_id in the languages table that getLanguageListFromServer
     * fills. Returns "" when the code is absent or the query fails, and the last row read when
     * several rows match.
     */
    public String getLanguageID(String code) {
        String value = "";
        String query = "select lang_id from languages where lang_code=?;";
        try {
            Cursor cursor = database.rawQuery(query, new String[]{code});
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            value = cursor.getString(cursor.getColumnIndex("lang_id"));
                        } catch (Exception e) {
                            Log.e("SQLERROR", "SQLQuery: " + query + " SQLError:" + e.getMessage());
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("SQLERROR", "SQLQuery: " + query + " SQLError:" + e.getMessage());
        }
        return value;
    }
    /**
     * Without a stored active_language, it keeps the locale the resources already use. With
     * active_language "en", for example, it builds new Locale("en") and stores the lang_id of the
     * languages row whose lang_code is "en", or "" if no such row exists.
     */
    public void ChangeLoacle(){

        Locale myLocale = getResources().getConfiguration().locale;
        if(!getConfigDB("active_language").equals("")) {
            myLocale = new Locale(getConfigDB("active_language"));
            // lang_id is recomputed on every onCreate, so it follows both a new language choice
            // and a refreshed languages table.
            setConfigDB("lang_id", getLanguageID(getConfigDB("active_language")));
        }
        setLocale(myLocale);
    }
    /**
     * Writes the locale into the Configuration object returned by getResources() and pushes it
     * back with updateConfiguration, so later resource lookups in this activity use it.
     */
    private void setLocale(Locale locale) {
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        // Configuration.setLocale exists from API 17; older versions only have the public locale
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }

        // From API 24 the updated configuration is applied to the base context's resources. Below
        // that it is applied to the Resources object it was read from.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getApplicationContext().createConfigurationContext(config);
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        } else {
            res.updateConfiguration(config, dm);

        }
    }
    /**
     * All six task classes share one shape. The others differ in URL, target table, delete
     * condition and JSON-to-column mapping, and the per-country ones also read country_id from
     * config.
     */
    class getCurrencyListFromServer extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloads the currency list and stores it in the local database
         * */
        protected String doInBackground(String... args) {
            // The currency list is global, so the path carries no country id.
            String url_get = api_server + "/currency-list";
            OkHttpClient client = new OkHttpClient();
            sPref = getPreferences(MODE_PRIVATE);

            // enqueue hands the call to OkHttp's dispatcher and returns at once. The callbacks run
            // later on OkHttp worker threads, not on the UI thread.
            Request request = new Request.Builder().url(url_get).get().build();
            (client.newCall(request)).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure closes the dialog without counting. The count stays below
                    // six, so this refresh never reaches countStored's true result.
                    Log.d("errors",e.getMessage());
                    if (pDialogGeneral.isShowing()) {
                        pDialogGeneral.dismiss();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read whatever the HTTP status is. A body that is not a JSON
                    // array makes the JSONArray constructor throw, which ends in the JSONException
                    // branch below.
                    final String result = response.body().string();
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        // An empty array leaves the stored rows as they are but still counts as
                        // one stored list.
                        if(jsonArray.length()>0) {

                            try {
                                // The delete and all inserts share one transaction. endTransaction
                                // in finally commits only if setTransactionSuccessful was reached,
                                // so any exception in the loop keeps the previous rows.
                                database.beginTransaction();
                                // A failing delete is only logged, and the inserts still run. Rows
                                // whose currency_id is 0, negative or NULL are not removed,
                                // because NULL > 0 is not true.
                                try{database.execSQL("DELETE FROM currency WHERE currency_id>0;");} catch (Exception ex ) { Log.d("errors",ex.getMessage());}
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    ContentValues cv = new ContentValues();
                                    // A field is copied only when its string form is non-empty. A
                                    // missing key makes getString throw, and a non-numeric id
                                    // makes getInt throw. Both land in the catch below and roll
                                    // the whole list back.
                                    if(!jsonObj.getString("currency_id").equals("") && jsonObj.getString("currency_id").length()!=0) {
                                        cv.put("currency_id", jsonObj.getInt("currency_id"));
                                    }
                                    if(!jsonObj.getString("language_id").equals("") && jsonObj.getString("language_id").length()!=0) {
                                        cv.put("lang_id", jsonObj.getInt("language_id"));
                                    }
                                    if(!jsonObj.getString("name").equals("") && jsonObj.getString("name").length()!=0) {
                                        cv.put("name", jsonObj.getString("name"));
                                    }

                                    // Columns left out of cv take the table's defaults. insert
                                    // reports a rejected row by returning -1 instead of throwing,
                                    // so that row is skipped and the loop goes on.
                                    database.insert("currency", null, cv);
                                }
                                database.setTransactionSuccessful();
                                // Counted after setTransactionSuccessful but before endTransaction
                                // in finally runs.
                                if (countStored()) {
                                    pDialogGeneral.dismiss();
                                }
                                Log.d("ObnovlenieTag", "currency");
                            } catch (Exception e) {
                                // Any failure while storing closes the dialog at once. isShowing
                                // keeps this from dismissing a dialog another callback has already
                                // closed.
                                if (pDialogGeneral.isShowing()) {
                                    pDialogGeneral.dismiss();
                                }
                                Log.d("errors", "COUNTRY: " + e.getMessage());
                            } finally {
                                database.endTransaction();
                            }
                        } else if (countStored()) {
                            pDialogGeneral.dismiss();
                        }
                    } catch (JSONException e) {
                        // Reached only when the response body itself is not a JSON array. Failures
                        // inside the loop are handled by the inner catch.
                        if (pDialogGeneral.isShowing()) {
                            pDialogGeneral.dismiss();
                        }
                        e.printStackTrace();
                    }
                }
            });
            // Returns before the response arrives, so onPostExecute runs while the request may
            // still be in flight.
            return null;

        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String result) {
            // Adds nothing to AsyncTask's default. Completion is tracked only in the OkHttp
            // callbacks.
            super.onPostExecute(result);
        }
    }
    /**
     * Products depend on the selected country. Otherwise the flow matches
     * getCurrencyListFromServer.
     */
    class getProductFromServer extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloads the product list of the selected country and stores it in the local database
         * */
        protected String doInBackground(String... args) {
            // Read from config on the AsyncTask thread. With no country stored it is "", and the
            // URL then ends in "//product-list".
            String country_id = getConfigDB("country_id");
            String url_get = api_server + "/" + country_id + "/product-list";
            OkHttpClient client = new OkHttpClient();
            sPref = getPreferences(MODE_PRIVATE);

            Request request = new Request.Builder().url(url_get).get().build();
            (client.newCall(request)).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // As with every task, a failed request leaves the count short of six and only
                    // closes the dialog.
                    Log.d("errors",e.getMessage());
                    if (pDialogGeneral.isShowing()) {
                        pDialogGeneral.dismiss();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String result = response.body().string();
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        if(jsonArray.length()>0) {

                            try {
                                database.beginTransaction();
                                // Clears the products of every country with a positive country_id,
                                // not only the selected one, before inserting the downloaded rows.
                                try{database.execSQL("DELETE FROM products WHERE country_id>0;");} catch (Exception ex ) { Log.d("errors",ex.getMessage());}
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    ContentValues cv = new ContentValues();
                                    // Each JSON key goes into the column of the same name, except
                                    // language_id, which is stored in lang_id.
                                    if(!jsonObj.getString("country_id").equals("") && jsonObj.getString("country_id").length()!=0) {
                                        cv.put("country_id", jsonObj.getInt("country_id"));
                                    }
                                    if(!jsonObj.getString("category_id").equals("") && jsonObj.getString("category_id").length()!=0) {
                                        cv.put("category_id", jsonObj.getInt("category_id"));
                                    }
                                    if(!jsonObj.getString("product_id").equals("") && jsonObj.getString("product_id").length()!=0) {
                                        cv.put("product_id", jsonObj.getInt("product_id"));
                                    }
                                    if(!jsonObj.getString("language_id").equals("") && jsonObj.getString("language_id").length()!=0) {
                                        cv.put("lang_id", jsonObj.getInt("language_id"));
                                    }
                                    if(!jsonObj.getString("unit_id").equals("") && jsonObj.getString("unit_id").length()!=0) {
                                        cv.put("unit_id", jsonObj.getInt("unit_id"));
                                    }
                                    if(!jsonObj.getString("name").equals("") && jsonObj.getString("name").length()!=0) {
                                        cv.put("name", jsonObj.getString("name"));
                                    }
                                    // The img value is stored as the string the server sends.
                                    if(!jsonObj.getString("img").equals("") && jsonObj.getString("img").length()!=0) {
                                        cv.put("img", jsonObj.getString("img"));
                                    }

                                    database.insert("products", null, cv);
                                }
                                database.setTransactionSuccessful();
                                if (countStored()) {
                                    pDialogGeneral.dismiss();
                                }
                                Log.d("ObnovlenieTag", "currency");
                            } catch (Exception e) {
                                if (pDialogGeneral.isShowing()) {
                                    pDialogGeneral.dismiss();
                                }
                                Log.d("errors", "COUNTRY: " + e.getMessage());
                            } finally {
                                database.endTransaction();
                            }
                        } else if (countStored()) {
                            pDialogGeneral.dismiss();
                        }
                    } catch (JSONException e) {
                        if (pDialogGeneral.isShowing()) {
                            pDialogGeneral.dismiss();
                        }
                        Log.d("errors", "COUNTRY: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            return null;

        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Markets for the selected country, following the same flow as the other tasks.
     */
    class getMarketsFromServer extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloads the market list of the selected country and stores it in the local database
         * */
        protected String doInBackground(String... args) {
            // Same country_id lookup as the product task. Both per-country lists use whatever
            // value config holds when the task runs.
            String country_id = getConfigDB("country_id");
            String url_get = api_server + "/" + country_id + "/market-list";
            OkHttpClient client = new OkHttpClient();
            sPref = getPreferences(MODE_PRIVATE);

            Request request = new Request.Builder().url(url_get).get().build();
            (client.newCall(request)).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("errors",e.getMessage());
                    if (pDialogGeneral.isShowing()) {
                        pDialogGeneral.dismiss();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String result = response.body().string();
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        if(jsonArray.length()>0) {

                            try {
                                database.beginTransaction();
                                // Removes the markets of every country with a positive country_id.
                                try{database.execSQL("DELETE FROM markets WHERE country_id>0;");} catch (Exception ex ) { Log.d("errors",ex.getMessage());}
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    ContentValues cv = new ContentValues();
                                    if(!jsonObj.getString("language_id").equals("") && jsonObj.getString("language_id").length()!=0) {
                                        cv.put("lang_id", jsonObj.getInt("language_id"));
                                    }
                                    if(!jsonObj.getString("country_id").equals("") && jsonObj.getString("country_id").length()!=0) {
                                        cv.put("country_id", jsonObj.getInt("country_id"));
                                    }
                                    // sort is stored as an integer. A non-numeric value throws in
                                    // getInt and rolls back the whole market list.
                                    if(!jsonObj.getString("sort").equals("") && jsonObj.getString("sort").length()!=0) {
                                        cv.put("sort", jsonObj.getInt("sort"));
                                    }
                                    if(!jsonObj.getString("market_id").equals("") && jsonObj.getString("market_id").length()!=0) {
                                        cv.put("market_id", jsonObj.getInt("market_id"));
                                    }
                                    // market_name is stored in the name column; city_name keeps
                                    // its own name.
                                    if(!jsonObj.getString("market_name").equals("") && jsonObj.getString("market_name").length()!=0) {
                                        cv.put("name", jsonObj.getString("market_name"));
                                    }
                                    if(!jsonObj.getString("city_name").equals("") && jsonObj.getString("city_name").length()!=0) {
                                        cv.put("city_name", jsonObj.getString("city_name"));
                                    }

                                    database.insert("markets", null, cv);
                                }
                                database.setTransactionSuccessful();
                                if (countStored()) {
                                    pDialogGeneral.dismiss();
                                }
                                Log.d("ObnovlenieTag", "currency");
                                Log.d("ObnovlenieTag", "Market");
                            } catch (Exception e) {
                                if (pDialogGeneral.isShowing()) {
                                    pDialogGeneral.dismiss();
                                }
                                Log.d("errors", "COUNTRY: " + e.getMessage());
                            } finally {
                                database.endTransaction();
                            }
                        } else if (countStored()) {
                            pDialogGeneral.dismiss();
                        }
                    } catch (JSONException e) {
                        if (pDialogGeneral.isShowing()) {
                            pDialogGeneral.dismiss();
                        }
                        Log.d("errors", "COUNTRY: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            return null;

        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Units are global. Their old rows are cleared by lang_id, not by unit_id.
     */
    class getUnitListFromServer extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloads the unit list and stores it in the local database
         * */
        protected String doInBackground(String... args) {
            String url_get = api_server + "/unit-list";
            OkHttpClient client = new OkHttpClient();
            sPref = getPreferences(MODE_PRIVATE);

            Request request = new Request.Builder().url(url_get).get().build();
            (client.newCall(request)).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("errors",e.getMessage());
                    if (pDialogGeneral.isShowing()) {
                        pDialogGeneral.dismiss();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String result = response.body().string();
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        if(jsonArray.length()>0) {

                            try {
                                database.beginTransaction();
                                // Only rows with lang_id > 0 are removed; rows with 0, negative or
                                // NULL lang_id stay.
                                try{database.execSQL("DELETE FROM units WHERE lang_id>0;");} catch (Exception ex ) { Log.d("errors",ex.getMessage());}
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    ContentValues cv = new ContentValues();
                                    if(!jsonObj.getString("unit_id").equals("") && jsonObj.getString("unit_id").length()!=0) {
                                        cv.put("unit_id", jsonObj.getInt("unit_id"));
                                    }
                                    if(!jsonObj.getString("language_id").equals("") && jsonObj.getString("language_id").length()!=0) {
                                        cv.put("lang_id", jsonObj.getInt("language_id"));
                                    }
                                    // short_name and full_name are copied separately. An empty one
                                    // leaves that column at its default for the row.
                                    if(!jsonObj.getString("short_name").equals("") && jsonObj.getString("short_name").length()!=0) {
                                        cv.put("short_name", jsonObj.getString("short_name"));
                                    }
                                    if(!jsonObj.getString("full_name").equals("") && jsonObj.getString("full_name").length()!=0) {
                                        cv.put("full_name", jsonObj.getString("full_name"));
                                    }
                                    database.insert("units", null, cv);
                                }
                                database.setTransactionSuccessful();
                                if (countStored()) {
                                    pDialogGeneral.dismiss();
                                }
                                Log.d("ObnovlenieTag", "currency");
                                Log.d("ObnovlenieTag", "units-list");
                            } catch (Exception e) {
                                if (pDialogGeneral.isShowing()) {
                                    pDialogGeneral.dismiss();
                                }
                                Log.d("errors", "COUNTRY: " + e.getMessage());
                            } finally {
                                database.endTransaction();
                            }
                        } else if (countStored()) {
                            pDialogGeneral.dismiss();
                        }
                    } catch (JSONException e) {
                        if (pDialogGeneral.isShowing()) {
                            pDialogGeneral.dismiss();
                        }
                        Log.d("errors", "COUNTRY: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            return null;

        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * The languages table filled here is what getLanguageID reads when ChangeLoacle maps
     * active_language to a lang_id.
     */
    class getLanguageListFromServer extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloads the language list and stores it in the local database
         * */
        protected String doInBackground(String... args) {
            String url_get = api_server + "/language-list";
            OkHttpClient client = new OkHttpClient();
            sPref = getPreferences(MODE_PRIVATE);

            Request request = new Request.Builder().url(url_get).get().build();
            (client.newCall(request)).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("errors",e.getMessage());
                    if (pDialogGeneral.isShowing()) {
                        pDialogGeneral.dismiss();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String result = response.body().string();
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        if(jsonArray.length()>0) {

                            try {
                                database.beginTransaction();
                                // Rows with a non-positive or NULL lang_id are kept through the
                                // refresh.
                                try{database.execSQL("DELETE FROM languages WHERE lang_id>0;");} catch (Exception ex ) { Log.d("errors",ex.getMessage());}
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    ContentValues cv = new ContentValues();
                                    if(!jsonObj.getString("language_id").equals("") && jsonObj.getString("language_id").length()!=0) {
                                        cv.put("lang_id", jsonObj.getInt("language_id"));
                                    }
                                    if(!jsonObj.getString("name").equals("") && jsonObj.getString("name").length()!=0) {
                                        cv.put("name", jsonObj.getString("name"));
                                    }
                                    // lang_code is the value getLanguageID matches against the
                                    // stored active_language.
                                    if(!jsonObj.getString("lang_code").equals("") && jsonObj.getString("lang_code").length()!=0) {
                                        cv.put("lang_code", jsonObj.getString("lang_code"));
                                    }

                                    database.insert("languages", null, cv);
                                }
                                database.setTransactionSuccessful();
                                if (countStored()) {
                                    pDialogGeneral.dismiss();
                                }
                                Log.d("ObnovlenieTag", "currency");
                                Log.d("ObnovlenieTag", "language-list");
                            } catch (Exception e) {
                                if (pDialogGeneral.isShowing()) {
                                    pDialogGeneral.dismiss();
                                }
                                Log.d("errors", "COUNTRY: " + e.getMessage());
                            } finally {
                                database.endTransaction();
                            }
                        } else if (countStored()) {
                            pDialogGeneral.dismiss();
                        }
                    } catch (JSONException e) {
                        if (pDialogGeneral.isShowing()) {
                            pDialogGeneral.dismiss();
                        }
                        Log.d("errors", "COUNTRY: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            return null;

        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
    /**
     * Countries are global and fetched without a country id.
     */
    class getCountryListFromServer extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Downloads the country list and stores it in the local database
         * */
        protected String doInBackground(String... args) {
            String url_get = api_server + "/country-list";
            OkHttpClient client = new OkHttpClient();
            sPref = getPreferences(MODE_PRIVATE);

            Request request = new Request.Builder().url(url_get).get().build();
            (client.newCall(request)).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("errors",e.getMessage());
                    if (pDialogGeneral.isShowing()) {
                        pDialogGeneral.dismiss();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String result = response.body().string();
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        if(jsonArray.length()>0) {

                            try {
                                database.beginTransaction();
                                // Clears every country with a positive country_id before the
                                // downloaded list is inserted.
                                try{database.execSQL("DELETE FROM countries WHERE country_id>0;");} catch (Exception ex ) { Log.d("errors",ex.getMessage());}
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    ContentValues cv = new ContentValues();
                                    if(!jsonObj.getString("country_id").equals("") && jsonObj.getString("country_id").length()!=0) {
                                        cv.put("country_id", jsonObj.getInt("country_id"));
                                    }
                                    // The JSON currency field holds a numeric id and is stored in
                                    // the currency_id column.
                                    if(!jsonObj.getString("currency").equals("") && jsonObj.getString("currency").length()!=0) {
                                        cv.put("currency_id", jsonObj.getInt("currency"));
                                    }
                                    if(!jsonObj.getString("language_id").equals("") && jsonObj.getString("language_id").length()!=0) {
                                        cv.put("lang_id", jsonObj.getInt("language_id"));
                                    }
                                    if(!jsonObj.getString("name").equals("") && jsonObj.getString("name").length()!=0) {
                                        cv.put("name", jsonObj.getString("name"));
                                    }

                                    database.insert("countries", null, cv);
                                }
                                // Marks the transaction for commit. The commit itself happens in
                                // endTransaction in the finally block.
                                database.setTransactionSuccessful();
                                if (countStored()) {
                                    pDialogGeneral.dismiss();
                                }
                                Log.d("ObnovlenieTag", "currency");
                                Log.d("ObnovlenieTag", "Country");
                            } catch (Exception e) {
                                if (pDialogGeneral.isShowing()) {
                                    pDialogGeneral.dismiss();
                                }
                                Log.d("errors", "COUNTRY: " + e.getMessage());
                            } finally {
                                database.endTransaction();
                            }
                        } else if (countStored()) {
                            pDialogGeneral.dismiss();
                        }
                    } catch (JSONException e) {
                        if (pDialogGeneral.isShowing()) {
                            pDialogGeneral.dismiss();
                        }
                        Log.d("errors", "COUNTRY: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
            return null;

        }

        /**
         * After completing background task
         * **/
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
