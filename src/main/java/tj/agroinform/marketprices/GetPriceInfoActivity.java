/*
 * Downloads retail prices for the stored country, replaces the prices rows with them and then
 * opens GetProductsActivity. onCreate reads status_get_price from the config table and starts the
 * download unless the flag parses to 1. The AsyncTask enqueues an OkHttp GET. The callback parses
 * a JSON array, rewrites prices in one transaction, records the flag and moves on. On any failure
 * it dismisses the spinner and shows a Snackbar whose Retry restarts the task. Config values live
 * as key/value rows reached through setConfigDB and getConfigDB.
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

public class GetPriceInfoActivity extends AppCompatActivity {
    public SQLiteDatabase database;
    LinearLayout mRootView;
    private DataBaseHelper myDataBaseHelper;
    private ProgressDialog pDialogGeneral;
    SharedPreferences sPref;

    /**
     * Base URL; doInBackground appends the country id, fixed path segments and the price endpoint.
     */
    public String api_server = "https://prices-server.example/api";
    public int count_spravochnik_get = 0;
    int status_get_price = 0;
    int status_get_market_and_product = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_info_to_server);

        this.mRootView = (LinearLayout) findViewById(R.id.my_root);

        this.myDataBaseHelper = new DataBaseHelper(this);
        this.database = this.myDataBaseHelper.getDatabase();
        // An absent flag reads as "" and is not parsed, so status_get_price keeps its initial 0
        // and the download runs.
        String lokal_get_price = getConfigDB("status_get_price");
        if (!lokal_get_price.equals("")) {
            // The flag is read a second time here. The only value this class ever writes is "1",
            // which parses to 1.
            status_get_price = Integer.parseInt(getConfigDB("status_get_price"));
        }
        // Any value other than 1 downloads the prices again, while 1 goes straight to
        // GetProductsActivity.
        if (status_get_price != 1) {
            new getPriceFromServer().execute();
        } else {
            GoToActivity();
        }
    }

    public void ErrorsConnections() {
        // The bar stays until Retry is pressed. Retry launches a new task, which shows the spinner
        // again and repeats the request from the start.
        Snackbar.make(this.mRootView, getResources().getString(R.string.NO_INTERNET_CONNECTIONS), Snackbar.LENGTH_INDEFINITE)
                .setAction(getResources().getString(R.string.Retry), new View.OnClickListener() {
                    public void onClick(View view) {
                        new getPriceFromServer().execute();
                    }
                }).show();
    }

    class getPriceFromServer extends AsyncTask<String, String, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is created for each run, and the callbacks dismiss whichever dialog
            // this field holds when they finish.
            pDialogGeneral = new ProgressDialog(GetPriceInfoActivity.this);
            pDialogGeneral.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The loading message is found by resource name at run time.
            int stringId = getResources().getIdentifier("loading_data_from_server", "string", getPackageName());
            pDialogGeneral.setMessage(getString(stringId));
            pDialogGeneral.setCancelable(false);
            pDialogGeneral.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialogGeneral.show();
        }

        /**
         * Returns null as soon as the call is enqueued, since OkHttp runs it on its own thread.
         * onPostExecute fires before any response arrives, and all handling happens in the
         * callback.
         */
        protected String doInBackground(String... args) {

            String country_id = getConfigDB("country_id");
            // With country_id 2 the path after the base becomes /2/0/0/1/0/price. The fixed
            // segments are sent as they stand.
            String url_category = api_server + '/' + country_id + '/'+ "0" + '/' + "0" + '/' +"1"+ '/' +"0"+ '/' +"price";

            OkHttpClient client = new OkHttpClient();

            sPref = GetPriceInfoActivity.this.getPreferences(MODE_PRIVATE);
            Request request = new Request.Builder()
                    .url(url_category).get().build();
            client.newCall(request).enqueue(new okhttp3.Callback() {
                // Only transport failures such as no connection or a timeout come here. HTTP error
                // statuses go to onResponse, where a non-array body fails parsing.
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("errors", e.getMessage());
                    pDialogGeneral.dismiss();
                    ErrorsConnections();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.d("ObnovlenieTag", "Country");
                    // The body is read fully into memory, and only once.
                    String jsonData = response.body().string();
                    try {
                        // A body that is not a JSON array throws JSONException and reaches the
                        // retry message below.
                        final JSONArray result = new JSONArray(jsonData);
                        // An empty array keeps the old prices and leaves status_get_price unset;
                        // the retry message is shown.
                        if (result.length() > 0) {
                            try {
                                // The delete and all inserts run in this one transaction. The
                                // finally block commits it only if setTransactionSuccessful ran,
                                // and otherwise rolls back.
                                database.beginTransaction();
                                try{
                                    // Clears prices for every country with a positive id, not just
                                    // the current one. A failing delete is only logged, and the
                                    // inserts continue.
                                    database.execSQL("DELETE FROM prices WHERE country_id>0;");
                                }catch (Exception e){
                                    Log.d("errors", e.getMessage());
                                }
                                for (int i = 0; i < result.length(); i++) {
                                    JSONObject mainObject = result.getJSONObject(i);
                                    ContentValues values = new ContentValues();
                                    // Ids are parsed with Integer.parseInt from their string form.
                                    // A non-numeric id throws NumberFormatException, which the
                                    // catch below handles as Exception, rolling the whole batch
                                    // back. Empty fields are left out and stay NULL.
                                    if (!mainObject.getString("country_id").equals("") && mainObject.getString("country_id").length() != 0) {
                                        values.put("country_id", Integer.parseInt(mainObject.getString("country_id")));
                                    }
                                    // This field is tested for emptiness through equals("") alone,
                                    // which gives the same result as the two-part test used on the
                                    // other fields.
                                    if (!mainObject.getString("market_id").equals("")) {
                                        values.put("market_id", Integer.parseInt(mainObject.getString("market_id")));
                                    }
                                    if (!mainObject.getString("product_id").equals("") && mainObject.getString("product_id").length() != 0) {
                                        values.put("product_id", Integer.parseInt(mainObject.getString("product_id")));
                                    }
                                    if (!mainObject.getString("price_retail").equals("") && mainObject.getString("price_retail").length() != 0) {
                                        // Price, change and date are stored as the server's
                                        // strings in TEXT columns, without any parsing.
                                        values.put("price", mainObject.getString("price_retail"));
                                    }
                                    if (!mainObject.getString("change_price").equals("") && mainObject.getString("change_price").length() != 0) {
                                        values.put("diff", mainObject.getString("change_price"));
                                    }
                                    if (!mainObject.getString("date").equals("") && mainObject.getString("date").length() != 0) {
                                        values.put("date", mainObject.getString("date"));
                                    }

                                    Log.d("ObnovlenieTag Price: ", mainObject.getString("price_retail"));
                                    // Inserts share one transaction with the delete. After a
                                    // mid-loop failure it is rolled back and the old prices stay.
                                    database.insert("prices", null, values);
                                }
                                // The flag write and GoToActivity come before endTransaction, so
                                // the flag is committed together with the new prices.
                                database.setTransactionSuccessful();
                                setConfigDB("status_get_price","1");
                                pDialogGeneral.dismiss();
                                GoToActivity();
                            } catch (Exception e) {
                                pDialogGeneral.dismiss();
                                ErrorsConnections();
                                Log.d("errorsPrice", "Price: " + e.getMessage());
                            } finally {
                                database.endTransaction();
                            }
                        } else {
                            pDialogGeneral.dismiss();
                            ErrorsConnections();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pDialogGeneral.dismiss();
                        ErrorsConnections();
                    }

                }
            });

            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Opens the product screen. This activity is not finished, so it remains in the back stack.
     */
    public void GoToActivity(){
        Intent main = new Intent(GetPriceInfoActivity.this, GetProductsActivity.class);
        startActivity(main);
    }

    /**
     * Behaves as an upsert: the first call for a key inserts, and later calls update. For example,
     * setConfigDB("status_get_price","1") on a key that already holds 1 leaves a single row with
     * 1.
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
     * Returns the value stored under key, or "" when no row matches or the query throws. Because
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
