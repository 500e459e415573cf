/*
 * Downloads market prices for the stored selection, replaces the local price table with them, and
 * then moves on to the product screen. onCreate opens the database and starts the
 * getPriceFromServer task. Its onPreExecute shows a modal spinner, and doInBackground builds the
 * request path from config values and hands the request to OkHttp asynchronously. The OkHttp
 * callback does the real work: given a non-empty JSON array, it deletes and reinserts prices in
 * one transaction and opens GetProductsActivity. Network errors, empty or malformed replies and
 * failed inserts instead dismiss the spinner and show a Snackbar whose Retry starts a fresh task.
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
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePriceInfoActivity extends AppCompatActivity {

    /**
     * Base of every request; doInBackground appends the country, market, product, day and
     * change-status segments to it.
     */
    public String api_server = "http://data.prices-app.example/api";
    public SQLiteDatabase database;
    LinearLayout mRootView;
    int status_get_price = 0;//статус задачи
    private DataBaseHelper myDataBaseHelper;
    /**
     * Shared by the task and the OkHttp callback: onPreExecute creates it, and every outcome of
     * the request dismisses it.
     */
    private ProgressDialog pDialogGeneral;
    SharedPreferences sPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.get_info_to_server);
        mRootView = (LinearLayout) findViewById(R.id.my_root);

        myDataBaseHelper = new DataBaseHelper(this);

        database = myDataBaseHelper.getDatabase();

        // The spinner shown by this task blocks the screen until the reply has been handled.
        new getPriceFromServer().execute();

    }

    /**
     * Shows a Snackbar that stays until the user acts on it. Its Retry starts a new
     * getPriceFromServer task, which opens a new spinner and sends the request again using the
     * current config values.
     */
    public void ErrorsConnections() {
        Snackbar.make(mRootView, getResources().getString(R.string.NO_INTERNET_CONNECTIONS), Snackbar.LENGTH_INDEFINITE)
                .setAction(getResources().getString(R.string.Retry), new View.OnClickListener() {
                    public void onClick(View view) {
                        new getPriceFromServer().execute();
                    }
                }).show();
    }

    /**
     * Opens GetProductsActivity once prices are stored; this activity is not finished.
     */
    public void GoToActivity() {
        Intent childActivity = new Intent(this, GetProductsActivity.class);
        startActivity(childActivity);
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
     * Returns the config value for key. It gives an empty string when the key is missing or the
     * query fails, and the last matching row's value if there are several.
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
     * The background step only sends the request; the reply is handled in the OkHttp callback, not
     * in onPostExecute.
     */
    class getPriceFromServer extends AsyncTask<String, String, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialogGeneral = new ProgressDialog(ChangePriceInfoActivity.this);


            pDialogGeneral.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The message is looked up by resource name at run time, so the string resource must
            // keep the name loading_data_from_server.
            int stringId = getResources().getIdentifier("loading_data_from_server", "string", getPackageName());
            pDialogGeneral.setMessage(getString(stringId));
            // The spinner cannot be cancelled by the user; only the outcomes handled in the
            // callback close it.
            pDialogGeneral.setCancelable(false);
            pDialogGeneral.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialogGeneral.show();
        }


        @Override
        protected String doInBackground(String... f_url) {
            String server_name_get_products = "";

            // Keys missing from config come back as empty strings.
            String country_api = getConfigDB("country_id");
            String list_products = getConfigDB("list_products");
            String list_markets = getConfigDB("list_markets");
            String status_change_price = getConfigDB("status_change_price");
            String select_day = getConfigDB("select_day");

            // An empty product or market list becomes "0" so that neither path segment is empty.
            // Country, day and change status are used as stored, even when empty. For example,
            // country_id 2 with no stored markets or products gives the path 2/0/0/, followed by
            // select_day, status_change_price and price.
            if (list_products.length() < 1) {
                list_products = "0";
            }

            if (list_markets.length() < 1) {
                list_markets = "0";
            }

            //запрос на получение рыночной цены
            server_name_get_products = api_server + "/" + country_api + "/" + list_markets + "/" + list_products + "/" + select_day + "/" + status_change_price + "/price";

            OkHttpClient client = new OkHttpClient();

            sPref = getPreferences(MODE_PRIVATE);

            Request request = new Request.Builder()
                    .url(server_name_get_products)
                    .get()
                    .build();

            Call call = client.newCall(request);

            // enqueue returns at once and the reply arrives later on OkHttp's own thread. As a
            // result, doInBackground returns null before any result exists, and onPostExecute has
            // nothing to act on.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.d("errors", "" + e.getMessage());
                    pDialogGeneral.dismiss();
                    ErrorsConnections();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    Log.d("ObnovlenieTag", "Country");
                    // The whole body is read as one string. The code expects a JSON array;
                    // anything else goes to the JSONException branch below.
                    String jsonData = response.body().string();

                    try {

                        JSONArray Jarray = new JSONArray(jsonData);

                        if (Jarray.length() > 0) {

                            // The delete and the inserts form one transaction, so a reply
                            // that fails midway leaves the stored prices as they were.
                            database.beginTransaction();
                            try {
                                // Removes every stored price with a positive country_id, not only
                                // those of the current country, so after commit the table holds
                                // just this reply's rows.
                                database.execSQL("DELETE FROM prices WHERE country_id>0;");

                            } catch (Exception ex2) {
                                // A failed delete is only logged, and the inserts still run inside
                                // the transaction. The early return below is reached only if
                                // logging that error itself throws; it ends the transaction
                                // without committing.
                                try {
                                    Log.d("errors", ex2.getMessage());
                                } catch (Exception ex) {
                                    Log.d("errorsPrice", "Price: " + ex.getMessage());
                                    database.endTransaction();
                                    return;
                                }
                            }

                            try {
                                for (int i = 0; i < Jarray.length(); i++) {
                                    JSONObject Jobject = Jarray.getJSONObject(i);

                                    // Fields whose text is empty are left out of contentValues, so
                                    // those columns get whatever the table supplies for missing
                                    // values.
                                    ContentValues contentValues = new ContentValues();

                                    // A key missing from an object makes getString throw
                                    // JSONException, and a non-numeric id makes parseInt throw.
                                    // Either lands in the generic catch below: the transaction is
                                    // rolled back, so the old prices stay, and Retry is offered.
                                    if (!Jobject.getString("country_id").equals("") && Jobject.getString("country_id").length() != 0) {
                                        contentValues.put("country_id", Integer.parseInt(Jobject.getString("country_id")));
                                    }

                                    if (!Jobject.getString("market_id").equals("")) {
                                        contentValues.put("market_id", Integer.parseInt(Jobject.getString("market_id")));
                                    }


                                    if (!Jobject.getString("product_id").equals("") && Jobject.getString("product_id").length() != 0) {
                                        contentValues.put("product_id", Integer.parseInt(Jobject.getString("product_id")));
                                    }


                                    if (!Jobject.getString("price_retail").equals("") && Jobject.getString("price_retail").length() != 0) {
                                        // The reply's price_retail is stored in the price column
                                        // and change_price in diff, both as text.
                                        contentValues.put("price", Jobject.getString("price_retail"));
                                    }

                                    if (!Jobject.getString("change_price").equals("") && Jobject.getString("change_price").length() != 0) {
                                        contentValues.put("diff", Jobject.getString("change_price"));
                                    }

                                    //date
                                    if (!Jobject.getString("date").equals("") && Jobject.getString("date").length() != 0) {
                                        contentValues.put("date", Jobject.getString("date"));
                                    }


                                    Log.d("ObnovlenieTag Price: ", Jobject.getString("price_retail"));


                                    // insert reports a rejected row by returning -1 rather than
                                    // throwing. Such a row is skipped, the loop goes on, and the
                                    // transaction still commits.
                                    database.insert("prices", null, contentValues);
                                }

                                // Marking the transaction successful before endTransaction is what
                                // commits the delete and the inserts. Only after that is the
                                // spinner closed and the product screen opened.
                                database.setTransactionSuccessful();
                                database.endTransaction();
                                pDialogGeneral.dismiss();
                                /*получим список продуктов*/
                                GoToActivity();
                            } catch (Exception ex1) {
                                // The check handles an exception thrown after endTransaction has
                                // already run, for example in dismiss or GoToActivity, so the
                                // transaction is never ended twice.
                                if (database.inTransaction()) database.endTransaction();
                                Log.d("errorsPrice", "Price: " + ex1.getMessage());
                                pDialogGeneral.dismiss();
                                ErrorsConnections();
                            }

                        } else {
                            // An empty reply (no prices for that day) keeps the stored prices.
                            pDialogGeneral.dismiss();
                            ErrorsConnections();
                        }

                    } catch (JSONException e) {

                        // For a malformed reply the dialog is dismissed, and Retry is offered on
                        // this screen.
                        Log.d("errors_price", "" + e.getMessage().toString());
                        pDialogGeneral.dismiss();
                        ErrorsConnections();
                        e.printStackTrace();
                    }

                }
            });

            return null;
        }

        protected void onPostExecute(String file_url) {

            super.onPostExecute(file_url);

        }
    }


}
