/*
 * Downloads four reference lists (countries, languages, units and currencies) from the API server
 * and stores each in its own local SQLite table, then opens ChooseLanguageActivity. onCreate reads
 * the config flag status_obnovlenie_spravochnikov and skips the download when it is "1"; otherwise
 * ReloadPage starts one AsyncTask per list. Each task's doInBackground only enqueues an OkHttp
 * call, so the real work happens in the OkHttp callback. That callback replaces the table's rows
 * in a transaction and reports to countStored. The callback that completes the fourth list writes
 * the flag and starts the next screen, while any failure shows a Snackbar whose Retry runs
 * ReloadPage again.
 */
package tj.agroinform.marketprices;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen shown while the lists are downloaded; it holds the database handle, the counter and one
 * progress dialog per list, all shared by the four inner task classes.
 */
public class GetSpravochnikActivity extends AppCompatActivity {

    /**
     * Helper that provides the database; only its getDatabase result is used, once, in onCreate.
     */
    private DataBaseHelper myDataBaseHelper;

    // Database object
    public SQLiteDatabase database;

    SharedPreferences sPref;

    /**
     * Base address; each task appends its own path, such as /country-list, to build its request
     * URL.
     */
    public String api_server="http://data.pricesapi.example/api";

    /**
     * Number of lists stored since the last ReloadPage, from 0 to 4; it is changed only through
     * countStored and the reset in ReloadPage.
     */
    public int count_spravochnik_get=0;

    /**
     * One dialog per task, in the order country, language, unit, currency; each is created in its
     * task's onPreExecute and dismissed on every exit path of that task's callback.
     */
    private ProgressDialog pDialogGeneral,pDialogGeneral1,pDialogGeneral2,pDialogGeneral3;

    /**
     * Root layout the retry Snackbar attaches to; it is set in onCreate before any task can fail.
     */
    LinearLayout mRootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_info_to_server);
        mRootView = (LinearLayout) findViewById(R.id.my_root);

        myDataBaseHelper = new DataBaseHelper(this);
        // The handle is stored before any task starts, since getConfigDB below and every callback
        // read this field.
        database = myDataBaseHelper.getDatabase();

        // Returns "" when the key has no row, for instance on the first start, so the check below
        // fails and the download runs.
        String get_status_obnovlenie=getConfigDB("status_obnovlenie_spravochnikov");

        // With the flag set, the lists are already stored, so the activity closes and goes
        // straight to language choice. finish() does not return early, so the next lines still run
        // and start ChooseLanguageActivity.
        if(get_status_obnovlenie.equals("1")){
            GetSpravochnikActivity.this.finish();
            Intent myIntent = new Intent(GetSpravochnikActivity.this, ChooseLanguageActivity.class);
            startActivity(myIntent);
        }
        else{
            ReloadPage();
        }
    }

    //refresh page
    public void ReloadPage(){
        // The four tasks run independently and can finish in any order. Each one counts itself
        // toward the total of 4 when it finishes storing its list. The count starts again at 0, so
        // a retry after a partial failure goes on only once all four are stored again.
        count_spravochnik_get=0;
        // Each task shows its dialog in onPreExecute on the calling thread and then only enqueues
        // its request, so all four requests are in flight together.
        new getCountryListFromServer().execute();
        new getLanguageListFromServer().execute();
        new getUnitListFromServer().execute();
        new getCurrencyListFromServer().execute();
    }

    //If not internet
    public void ErrorsConnections(){
        // LENGTH_INDEFINITE keeps the message until Retry is pressed. Each failing task calls this
        // method and makes its own Snackbar. One Retry restarts all four tasks, including lists
        // already stored, whose tables are then replaced again.
        final Snackbar snackbar = Snackbar.make(mRootView, getResources().getString(R.string.NO_INTERNET_CONNECTIONS), Snackbar.LENGTH_INDEFINITE)
                .setAction(getResources().getString(R.string.Retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //reload page
                        ReloadPage();
                    }
                });
        snackbar.show();
    }

    // The callbacks run on OkHttp's threads at the same time, so each counts its list and learns
    // whether it was the fourth in one step; only that one marks the update and goes on.
    private synchronized boolean countStored(){
        // Example: after three stored lists the field is 3, and the next call raises it to 4 and
        // returns true. Any further call before ReloadPage resets the field returns false, so the
        // flag and navigation happen once per round.
        return ++count_spravochnik_get==4;
    }

   //go to activity
    public void GoToActivity(){
        // Only starts the next screen; unlike the path in onCreate, which calls finish first, this
        // activity stays in the back stack.
        Intent myIntent = new Intent(GetSpravochnikActivity.this, ChooseLanguageActivity.class);
        startActivity(myIntent);
    }

    //set value in config
    public void setConfigDB(String key,String value){
        try{
            // Writes the key and value as a new row; if this INSERT throws for any reason, the
            // catch writes the value onto the key's existing row with an UPDATE instead.
            String sql= "INSERT INTO config VALUES(+?,?);";
            database.execSQL(sql, new Object[]{key, value});
        }
        catch (Exception e){
            // Exceptions from this UPDATE reach the caller; in the task callbacks that is their
            // catch block, which shows the retry Snackbar.
            String sql= "Update config set value=? where keys=?;";
            database.execSQL(sql, new Object[]{value, key});
        }
    }

    //get value from config
    public String getConfigDB(String key){
        // Default result: it stays "" when no row matches or the query fails, and callers compare
        // the result against "1".
        String mydata="";
        //подготовка к запросу для локальной База Данных
        String sql= "select value from config where keys=?;";
        Cursor c = null;
        try {
            c = database.rawQuery(sql, new String[]{key});
            //если находит, то значит снимает параметры
            if (c.moveToFirst()) {
                if (c.moveToFirst()) {
                    // If several rows share the key, each pass overwrites mydata, so the last row
                    // returned wins.
                    do {
                        try {
                            mydata = c.getString(c.getColumnIndex("value"));
                        } catch (Exception e) {
                            Log.e("SQLERROR", "SQLQuery: " + sql + " SQLError:" + e.getMessage());
                        }
                    } while (c.moveToNext());
                }

            }
            c.close();
        } catch (Exception e) {
            Log.e("SQLERROR", "SQLQuery: " + sql + " SQLError:" + e.getMessage());
        }
        return mydata;

    }

    //get country`s list from server
    class getCountryListFromServer extends AsyncTask<String, String, String> {


        /**
         * Runs on the main thread before doInBackground and creates this task's own dialog;
         * setCancelable(false) keeps the dialog on screen until the callback dismisses it.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            pDialogGeneral = new ProgressDialog(GetSpravochnikActivity.this);
            pDialogGeneral.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // The message string is looked up by name at run time; getIdentifier returns 0 when no
            // string has that name, and getString(0) then throws.
            int loading_data_from_server = getResources().getIdentifier("loading_data_from_server", "string", getPackageName());
            pDialogGeneral.setMessage(getString(loading_data_from_server));

            pDialogGeneral.setCancelable(false);
            pDialogGeneral.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialogGeneral.show();

        }

        /**
         * Runs on a worker thread but does not wait for the answer: enqueue hands the call to
         * OkHttp's own threads, and the method returns null at once.
         */
        protected String doInBackground(String... args) {

            String url = api_server + "/country-list";
            // A new client is built for each call; the four tasks do not share one.
            OkHttpClient client = new OkHttpClient();

            sPref = getPreferences(MODE_PRIVATE);
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("errors",e.getMessage());
                    pDialogGeneral.dismiss();
                    ErrorsConnections();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d("ObnovlenieTag", "Country");
                    String body = response.body().string();
                    try {
                        // Example: a body of {} or an HTML error page throws JSONException here,
                        // which dismisses the dialog and shows the retry Snackbar.
                        JSONArray body_sp=new JSONArray(body);
                        // An empty array leaves the stored rows and the counter as they are, and
                        // shows the retry message.
                        if(body_sp.length()>0){
                            try {
                                database.beginTransaction();
                                try {
                                    // Removes the rows with a positive country_id before the new
                                    // ones go in; an error here is only logged, so inserting still
                                    // goes on.
                                    database.execSQL("DELETE FROM countries WHERE country_id>0;");
                                }catch (Exception e){
                                    Log.d("errors",e.getMessage());
                                }
                                // The rows are inserted one by one in array order, in one
                                // transaction with the delete.
                                for (int i=0 ; i<body_sp.length() ; i++){
                                    // getJSONObject and getString throw JSONException for a
                                    // missing item or key. The catch (Exception) below takes
                                    // those, not the outer JSONException catch, so the whole batch
                                    // is rolled back.
                                    JSONObject allrespone = body_sp.getJSONObject(i);
                                    ContentValues values = new ContentValues();
                                    // Each field is copied only when its text is non-empty.
                                    // Example: "country_id": "" leaves that column out of the row,
                                    // while "country_id": "abc" makes getInt throw and rolls the
                                    // batch back.
                                    if(!allrespone.getString("country_id").equals("") && allrespone.getString("country_id").length()!=0){
                                        values.put("country_id", allrespone.getInt("country_id"));
                                    }
                                    if(!allrespone.getString("currency").equals("") && allrespone.getString("currency").length()!=0){
                                        values.put("currency_id", allrespone.getInt("currency"));
                                    }

                                    if(!allrespone.getString("language_id").equals("") && allrespone.getString("language_id").length()!=0){
                                        values.put("lang_id", allrespone.getInt("language_id"));
                                    }

                                    if(!allrespone.getString("name").equals("") && allrespone.getString("name").length()!=0){
                                        values.put("name", allrespone.getString("name"));
                                    }
                                    Log.d("ObnovlenieTag Country: ", allrespone.getString("name"));
                                    // insert returns -1 instead of throwing when a row cannot be
                                    // stored; the result is not read, so such a row does not stop
                                    // the loop.
                                    database.insert("countries", null, values);

                                }
                                // If an item fails partway through, this line is not reached and
                                // the transaction is rolled back, so the old rows stay.
                                database.setTransactionSuccessful();
                                // The list is counted only after the transaction is marked
                                // successful; endTransaction in the finally block then commits the
                                // delete and the inserts together.
                                boolean allStored = countStored();
                                pDialogGeneral.dismiss();

                                // The branch is taken by the callback whose count made 4,
                                // whichever of the four lists that is.
                                if(allStored){
                                    setConfigDB("status_obnovlenie_spravochnikov", "1");

                                    GoToActivity();
                                }
                            }
                            catch (Exception e){
                                // Any exception inside the transaction block lands here before the
                                // finally block, including one from setConfigDB or GoToActivity
                                // after the success mark; in that case the rows are kept and
                                // counted even though the retry Snackbar is shown.
                                pDialogGeneral.dismiss();
                                ErrorsConnections();
                                Log.d("errors","COUNTRY: "+e.getMessage());
                            }
                            finally {
                                // Runs on every path that began the transaction; it commits or
                                // rolls back depending on whether setTransactionSuccessful was
                                // reached.
                                database.endTransaction();
                            }
                        } else {
                            pDialogGeneral.dismiss();
                            ErrorsConnections();
                        }
                    } catch (JSONException e) {
                        // Only a failure to parse the whole body reaches this catch; errors in
                        // single items are taken by the inner catch.
                        pDialogGeneral.dismiss();
                        ErrorsConnections();
                        e.printStackTrace();
                    }
                }
            });
            // Returned before the response arrives, so onPostExecute receives no result.
            return null;
        }
        /**
         * Runs on the main thread right after the request is enqueued, not when the list is
         * stored, and adds nothing to the base behavior.
         */
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
        }

    }

    //get language`s list from server
    class getLanguageListFromServer extends AsyncTask<String, String, String> {

        /**
         * Same setup as the country task, but with its own dialog pDialogGeneral1, so each list's
         * dialog is dismissed independently.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            pDialogGeneral1 = new ProgressDialog(GetSpravochnikActivity.this);
            pDialogGeneral1.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            int loading_data_from_server = getResources().getIdentifier("loading_data_from_server", "string", getPackageName());
            pDialogGeneral1.setMessage(getString(loading_data_from_server));

            pDialogGeneral1.setCancelable(false);
            pDialogGeneral1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialogGeneral1.show();

        }

        /**
         * Fetches /language-list the same way: the call is enqueued, and the method returns at
         * once.
         */
        protected String doInBackground(String... args) {
            String url = api_server + "/language-list";
            OkHttpClient client = new OkHttpClient();

            sPref = getPreferences(MODE_PRIVATE);
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Only this list's dialog is closed. The other tasks keep running and may
                    // still store their lists, but without a retry the counter stays below 4 in
                    // this round.
                    Log.d("errors",e.getMessage());
                    pDialogGeneral1.dismiss();
                    ErrorsConnections();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // As in the country callback, a non-array body fails in the JSONArray
                    // constructor, and an empty array shows the retry Snackbar without touching
                    // the table.
                    Log.d("ObnovlenieTag", "language-list");
                    String body = response.body().string();
                    try {
                        JSONArray body_sp=new JSONArray(body);
                        if(body_sp.length()>0){
                            try {
                                database.beginTransaction();
                                try {
                                    // Clears the rows with a positive lang_id; a logged error here
                                    // does not stop the inserts.
                                    database.execSQL("DELETE FROM languages WHERE lang_id>0;");
                                }catch (Exception e){
                                    Log.d("errors",e.getMessage());
                                }
                                for (int i=0 ; i<body_sp.length() ; i++){
                                    JSONObject allrespone = body_sp.getJSONObject(i);
                                    ContentValues values = new ContentValues();
                                    // Maps language_id to lang_id and copies name and lang_code as
                                    // text. A key given as "" is left out of the row, while a
                                    // missing key throws and rolls back the whole list.
                                    if(!allrespone.getString("language_id").equals("") && allrespone.getString("language_id").length()!=0){
                                        values.put("lang_id", allrespone.getInt("language_id"));
                                    }
                                    if(!allrespone.getString("name").equals("") && allrespone.getString("name").length()!=0){
                                        values.put("name", allrespone.getString("name"));
                                    }

                                    if(!allrespone.getString("lang_code").equals("") && allrespone.getString("lang_code").length()!=0){
                                        values.put("lang_code", allrespone.getString("lang_code"));
                                    }
                                    Log.d("ObnovlenieTag Country: ", allrespone.getString("name"));
                                    // A rejected row makes insert return -1 without throwing, so
                                    // the loop carries on.
                                    database.insert("languages", null, values);

                                }
                                // From here the order matches the country task: mark success,
                                // count, dismiss, and, if this was the fourth list, write the flag
                                // and open the next screen. The finally block then commits.
                                database.setTransactionSuccessful();
                                boolean allStored = countStored();
                                pDialogGeneral1.dismiss();
                                if(allStored){
                                    setConfigDB("status_obnovlenie_spravochnikov", "1");

                                    GoToActivity();
                                }
                            }
                            catch (Exception e){
                                // Reached for any error in the transaction block, such as a
                                // missing key or a non-numeric language_id.
                                pDialogGeneral1.dismiss();
                                ErrorsConnections();
                                Log.d("errors","COUNTRY: "+e.getMessage());
                            }
                            finally {
                                database.endTransaction();
                            }
                        } else {
                            pDialogGeneral1.dismiss();
                            ErrorsConnections();
                        }
                    } catch (JSONException e) {
                        pDialogGeneral1.dismiss();
                        ErrorsConnections();
                        e.printStackTrace();
                    }
                }
            });
            return null;
        }
        /**
         * Runs right after the enqueue, before the language list arrives.
         */
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
        }

    }

    //get unit`s list from server
    class getUnitListFromServer extends AsyncTask<String, String, String> {

        /**
         * Sets up pDialogGeneral2 for the unit list; the spinner style is set once, above.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            pDialogGeneral2 = new ProgressDialog(GetSpravochnikActivity.this);
            pDialogGeneral2.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            int loading_data_from_server = getResources().getIdentifier("loading_data_from_server", "string", getPackageName());
            pDialogGeneral2.setMessage(getString(loading_data_from_server));

            pDialogGeneral2.setCancelable(false);

            pDialogGeneral2.show();

        }

        /**
         * Fetches /unit-list and hands the call to OkHttp without waiting.
         */
        protected String doInBackground(String... args) {
            String url = api_server + "/unit-list";
            OkHttpClient client = new OkHttpClient();

            sPref = getPreferences(MODE_PRIVATE);
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("errors",e.getMessage());
                    pDialogGeneral2.dismiss();
                    ErrorsConnections();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d("ObnovlenieTag", "language-list");
                    String body = response.body().string();
                    try {
                        JSONArray body_sp=new JSONArray(body);
                        if(body_sp.length()>0){
                            try {
                                database.beginTransaction();
                                try {
                                    // Clears the unit rows whose lang_id is positive before the
                                    // new list is inserted; an error is logged, and the inserts
                                    // still run.
                                    database.execSQL("DELETE FROM units WHERE lang_id>0;");
                                }catch (Exception e){
                                    Log.d("errors",e.getMessage());
                                }
                                for (int i=0 ; i<body_sp.length() ; i++){
                                    JSONObject allrespone = body_sp.getJSONObject(i);
                                    ContentValues values = new ContentValues();
                                    // Copies unit_id and language_id (the latter into lang_id) as
                                    // numbers, and short_name and full_name as text. Example: an
                                    // item with "short_name": "" gets no short_name value, while
                                    // one without a full_name key throws and the list is rolled
                                    // back.
                                    if(!allrespone.getString("unit_id").equals("") && allrespone.getString("unit_id").length()!=0){
                                        values.put("unit_id", allrespone.getInt("unit_id"));
                                    }
                                    if(!allrespone.getString("language_id").equals("") && allrespone.getString("language_id").length()!=0){
                                        values.put("lang_id", allrespone.getInt("language_id"));
                                    }

                                    if(!allrespone.getString("short_name").equals("") && allrespone.getString("short_name").length()!=0){
                                        values.put("short_name", allrespone.getString("short_name"));
                                    }

                                    if(!allrespone.getString("full_name").equals("") && allrespone.getString("full_name").length()!=0){
                                        values.put("full_name", allrespone.getString("full_name"));
                                    }
                                    Log.d("ObnovlenieTag name: ", allrespone.getString("full_name"));
                                    database.insert("units", null, values);

                                }
                                // The commit order is the same as for the other lists; the unit
                                // list counts toward 4 only after this point.
                                database.setTransactionSuccessful();
                                boolean allStored = countStored();
                                pDialogGeneral2.dismiss();

                                if(allStored){
                                    setConfigDB("status_obnovlenie_spravochnikov", "1");

                                    GoToActivity();
                                }
                            }
                            catch (Exception e){
                                // Shows the retry message; the finally block below then ends the
                                // transaction.
                                pDialogGeneral2.dismiss();
                                ErrorsConnections();
                                Log.d("errors","COUNTRY: "+e.getMessage());
                            }
                            finally {
                                database.endTransaction();
                            }
                        } else {
                            pDialogGeneral2.dismiss();
                            ErrorsConnections();
                        }
                    } catch (JSONException e) {
                        pDialogGeneral2.dismiss();
                        ErrorsConnections();
                        e.printStackTrace();
                    }
                }
            });
            // Returned before the response arrives.
            return null;
        }
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
        }

    }

    //get currency`s list from server
    class getCurrencyListFromServer extends AsyncTask<String, String, String> {

        /**
         * Creates pDialogGeneral3 for the currency list; it stays on screen until its callback
         * dismisses it.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            pDialogGeneral3 = new ProgressDialog(GetSpravochnikActivity.this);
            pDialogGeneral3.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            int loading_data_from_server = getResources().getIdentifier("loading_data_from_server", "string", getPackageName());
            pDialogGeneral3.setMessage(getString(loading_data_from_server));

            pDialogGeneral3.setCancelable(false);
            pDialogGeneral3.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialogGeneral3.show();

        }

        /**
         * Fetches /currency-list and returns as soon as the call is enqueued.
         */
        protected String doInBackground(String... args) {

            String url = api_server + "/currency-list";
            OkHttpClient client = new OkHttpClient();

            sPref = getPreferences(MODE_PRIVATE);
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // No data was stored; the Snackbar's Retry starts all four tasks again.
                    Log.d("errors",e.getMessage());
                    pDialogGeneral3.dismiss();
                    ErrorsConnections();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d("ObnovlenieTag", "Country");
                    String body = response.body().string();
                    try {
                        JSONArray body_sp=new JSONArray(body);
                        if(body_sp.length()>0){
                            try {
                                database.beginTransaction();
                                try {
                                    // Clears the rows with a positive currency_id; a logged error
                                    // does not stop the inserts.
                                    database.execSQL("DELETE FROM currency WHERE currency_id>0;");
                                }catch (Exception e){
                                    Log.d("errors",e.getMessage());
                                }
                                for (int i=0 ; i<body_sp.length() ; i++){
                                    JSONObject allrespone = body_sp.getJSONObject(i);
                                    ContentValues values = new ContentValues();
                                    // Copies currency_id, language_id (into lang_id) and name;
                                    // unlike the other lists, no item is logged here.
                                    if(!allrespone.getString("currency_id").equals("") && allrespone.getString("currency_id").length()!=0){
                                        values.put("currency_id", allrespone.getInt("currency_id"));
                                    }
                                    if(!allrespone.getString("language_id").equals("") && allrespone.getString("language_id").length()!=0){
                                        values.put("lang_id", allrespone.getInt("language_id"));
                                    }

                                    if(!allrespone.getString("name").equals("") && allrespone.getString("name").length()!=0){
                                        values.put("name", allrespone.getString("name"));
                                    }
                                    database.insert("currency", null, values);

                                }
                                // Counted after the success mark; if the three other lists are
                                // already stored, this call returns true and the flag is written.
                                database.setTransactionSuccessful();
                                boolean allStored = countStored();
                                pDialogGeneral3.dismiss();
                                if(allStored){
                                    setConfigDB("status_obnovlenie_spravochnikov", "1");

                                    GoToActivity();
                                }
                            }
                            catch (Exception e){
                                pDialogGeneral3.dismiss();
                                ErrorsConnections();
                                Log.d("errors","COUNTRY: "+e.getMessage());
                            }
                            finally {
                                // Commits or rolls back, as in the other tasks.
                                database.endTransaction();
                            }
                        } else {
                            pDialogGeneral3.dismiss();
                            ErrorsConnections();
                        }
                    } catch (JSONException e) {
                        pDialogGeneral3.dismiss();
                        ErrorsConnections();
                        e.printStackTrace();
                    }
                }
            });
            return null;
        }
        /**
         * Runs on the main thread right after the enqueue; it does not wait for the currency list.
         */
        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
        }

    }

}
