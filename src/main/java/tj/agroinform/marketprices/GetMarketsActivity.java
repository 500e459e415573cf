/*
 * Downloads the market list for the stored country, replaces the local markets rows with it and
 * then opens MainActivity. onCreate first checks a config flag, and when status_get_market is "1"
 * it skips the download. The AsyncTask only enqueues an OkHttp request. The callback parses the
 * JSON array, rewrites markets in one transaction, sets the flag and moves on. On any failure it
 * dismisses the spinner and shows a Snackbar whose Retry runs the task again. setConfigDB and
 * getConfigDB read and write key/value rows of the config table.
 */
package tj.agroinform.marketprices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMarketsActivity extends Activity {
    public SQLiteDatabase database;
    LinearLayout mRootView ;
    private DataBaseHelper myDataBaseHelper;
    private ProgressDialog pDialogGeneral;
    SharedPreferences sPref;

    /**
     * Base of the request URL; doInBackground appends the country id and the endpoint name.
     */
    public String api_server = "https://prices-server.example/api" ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_info_to_server);
        this.mRootView = (LinearLayout) findViewById(R.id.my_root);

        this.myDataBaseHelper = new DataBaseHelper(this);
        this.database = this.myDataBaseHelper.getDatabase();

        // Only the exact string "1" skips the download. getConfigDB gives "" for a missing key, so
        // a first launch downloads.
        if (getConfigDB("status_get_market").equals("1")) {
            GoToActivity();
        }else{
            new getMarketsFromServer().execute();
        }
    }

    public void ErrorsConnections() {
        // LENGTH_INDEFINITE keeps the bar on screen until Retry is pressed. Retry starts a fresh
        // task, which shows the spinner again and repeats the whole request.
        Snackbar.make(this.mRootView, getResources().getString(R.string.NO_INTERNET_CONNECTIONS), Snackbar.LENGTH_INDEFINITE)
                .setAction(getResources().getString(R.string.Retry), new View.OnClickListener() {
                    public void onClick(View view) {
                        new getMarketsFromServer().execute();
                    }
                }).show();
    }

    class getMarketsFromServer extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is built for each run, and the callbacks dismiss whichever dialog this
            // field holds at that moment.
            pDialogGeneral = new ProgressDialog(GetMarketsActivity.this);
            pDialogGeneral.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The message is looked up by resource name at run time instead of through an R
            // constant.
            int stringId = getResources().getIdentifier("loading_data_from_server", "string", getPackageName());
            pDialogGeneral.setMessage(getString(stringId));
            pDialogGeneral.setCancelable(false);
            pDialogGeneral.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialogGeneral.show();
        }

        /**
         * Returns null right after enqueue, because the request runs on OkHttp's own thread.
         * onPostExecute therefore fires before any response, and all results are handled in the
         * callback.
         */
        protected String doInBackground(String... args) {
            String country_id = getConfigDB("country_id");

            // With country_id 2 this gives the base followed by /2/market-list.
            String url_category = api_server +'/'+ country_id +'/'+ "market-list";

            OkHttpClient client = new OkHttpClient();

            sPref = GetMarketsActivity.this.getPreferences(MODE_PRIVATE);
            Request request = new Request.Builder()
                    .url(url_category)
                    .get()
                    .build();
            client.newCall(request).enqueue(new Callback() {
                // Only transport failures such as no connection or a timeout arrive here. HTTP
                // error statuses still reach onResponse, where a body that is not an array fails
                // parsing.
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("errors", e.getMessage());
                    pDialogGeneral.dismiss();
                    ErrorsConnections();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d("Obnovlenie","Market");

                    // string() reads the whole body into memory and can be called only once per
                    // response.
                    String jsonData = response.body().string();

                    try{
                        // A body that is not a JSON array throws JSONException and ends in the
                        // retry message at the bottom.
                        final JSONArray result = new JSONArray(jsonData);
                        // An empty array deletes nothing and leaves the status flag unset, so the
                        // next launch asks again; the retry message is shown.
                        if (result.length() > 0) {
                            try {
                                // The delete and every insert share this transaction.
                                // endTransaction in finally commits only if
                                // setTransactionSuccessful was reached; otherwise it rolls back.
                                database.beginTransaction();
                                try{
                                    // Removes markets of every country with a positive id, not
                                    // only the current one. If the delete fails, the error is only
                                    // logged and the inserts still run.
                                    database.execSQL("DELETE FROM markets WHERE country_id>0;");
                                }catch (Exception e){
                                    Log.d("errors", e.getMessage());
                                }
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject mainObject = result.getJSONObject(i);
                                    ContentValues values = new ContentValues();
                                    // A field is stored only when its string form is non-empty, so
                                    // an empty value leaves that column NULL. getString throws on
                                    // a missing key and getInt on a non-numeric value, and either
                                    // one aborts the whole batch.
                                    if (!mainObject.getString("language_id").equals("") && mainObject.getString("language_id").length() != 0) {
                                        values.put("lang_id", mainObject.getInt("language_id"));
                                    }
                                    if (!mainObject.getString("country_id").equals("") && mainObject.getString("country_id").length() != 0) {
                                        values.put("country_id", mainObject.getInt("country_id"));
                                    }
                                    if (!mainObject.getString("sort").equals("") && mainObject.getString("sort").length() != 0) {
                                        values.put("sort", mainObject.getInt("sort"));
                                    }
                                    if (!mainObject.getString("market_id").equals("") && mainObject.getString("market_id").length() != 0) {
                                        values.put("market_id", mainObject.getInt("market_id"));
                                    }
                                    if (!mainObject.getString("market_name").equals("") && mainObject.getString("market_name").length() != 0) {
                                        values.put("name", mainObject.getString("market_name"));
                                    }
                                    if (!mainObject.getString("city_name").equals("") && mainObject.getString("city_name").length() != 0) {
                                        values.put("city_name", mainObject.getString("city_name"));
                                    }
                                    // The inserts commit with the delete, once the whole array
                                    // is stored. If a later element fails, the transaction is
                                    // rolled back and the old rows stay.
                                    database.insert("markets", null, values);
                                }
                                database.setTransactionSuccessful();
                                // The flag is written before endTransaction, so it commits
                                // together with the new rows. Later launches then skip the
                                // download.
                                setConfigDB("status_get_market","1");
                                pDialogGeneral.dismiss();
                                // MainActivity is started on top, and this activity is not
                                // finished, so it stays in the back stack.
                                GoToActivity();
                            } catch (Exception e) {
                                Log.d("errors", "COUNTRY: " + e.getMessage());
                                pDialogGeneral.dismiss();
                                ErrorsConnections();
                            } finally {
                                database.endTransaction();
                            }
                        } else {
                            pDialogGeneral.dismiss();
                            ErrorsConnections();
                        }
                    } catch (JSONException e){
                        pDialogGeneral.dismiss();
                        ErrorsConnections();
                        e.printStackTrace();
                    }

                }
            });

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    public void GoToActivity(){
        Intent main = new Intent(GetMarketsActivity.this, MainActivity.class);
        startActivity(main);
    }

    /**
     * Works as an upsert: the first call for a key inserts, and later calls update. For example,
     * calling setConfigDB("status_get_market","1") twice leaves one row with value 1.
     */
    public void setConfigDB(String key,String value){

        // The insert fails on an existing key (UNIQUE), then the row is updated.
        try {
            this.database.execSQL("INSERT INTO config VALUES(?,?);", new Object[]{key, value});
        } catch (Exception e) {
            this.database.execSQL("Update config set value=? where keys=?;", new Object[]{value, key});
        }

    }

    /**
     * Returns the value stored under key, or "" when no row exists or the query fails. Because
     * keys is UNIQUE, at most one row is read.
     */
    public String getConfigDB(String key){
        Cursor cursor = null;
        String query = "select value from config where keys=?;";
        String value ="";
        try {
            cursor = this.database.rawQuery(query, new String[]{key});
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            value = cursor.getString(cursor.getColumnIndex("value"));
                        } catch (Exception e) {
                            Log.e("SQLERROR", "SQLQuery: " + query + " SQLError:" + e.getMessage());
                        }
                    } while (cursor.moveToNext());
                }
            }
            cursor.close();
            return value;
        } catch (Exception e) {
            Log.e("SQLERROR", "SQLQuery: " + query + " SQLError:" + e.getMessage());
        }
        return value;
    }
}
