/*
 * Downloads the product list for the stored country, caches it in the local SQLite products table
 * and then opens GetMarketsActivity. onCreate reads a flag from the config table and skips the
 * download when it is already "1". The getProductFromServer task builds the request URL from the
 * stored country_id and sends it with OkHttp. The response callback replaces the old rows inside
 * one transaction, sets the flag and moves on. On a failed request, an empty array or unparsable
 * JSON, the progress dialog closes and a Snackbar offers a retry that runs the same task again.
 */
package tj.agroinform.marketprices;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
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

public class GetProductsActivity extends AppCompatActivity {


	/**
	 * Base address; doInBackground appends "/<country_id>/product-list" to it.
	 */
	public String api_server = "http://data.marketdata.example/api";
	private ProgressDialog pDialogGeneral;
	private DataBaseHelper myDataBaseHelper;
	/**
	 * Opened once in onCreate and shared by the response callback and the config helpers.
	 */
	public SQLiteDatabase database;
    SharedPreferences sPref;

	//for snackbar
	LinearLayout mRootView;

	public int count_spravochnik_get = 0;

	int status_get_price = 0;
	int status_get_market_and_product = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.get_info_to_server);
		mRootView =  findViewById(R.id.my_root);
		myDataBaseHelper =new DataBaseHelper(this);
		database =myDataBaseHelper.getDatabase();

        // getConfigDB returns "" for a missing key, so the first launch always takes the download
        // branch.
        if(getConfigDB("status_get_product").equals("1")){
			GoToActivity();
        } else {
			new getProductFromServer().execute();
		}
	}

	/**
	 * The Snackbar stays until dismissed. Retry creates a new task object because an AsyncTask
	 * instance can only be executed once.
	 */
	public void ErrorsConnections(){
		Snackbar snackbar = Snackbar
				.make(mRootView, getResources().getString(R.string.NO_INTERNET_CONNECTIONS), Snackbar.LENGTH_INDEFINITE)
				.setAction(getResources().getString(R.string.Retry), new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						new getProductFromServer().execute();
					}
				});
		snackbar.show();
	}

	public void  GoToActivity(){
		Intent i = new Intent(GetProductsActivity.this, GetMarketsActivity.class);
		startActivity(i);
	}


	class getProductFromServer extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialogGeneral = new ProgressDialog(GetProductsActivity.this);
			pDialogGeneral.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The message resource is looked up by name at runtime rather than through the R
			// constant.
			int stringId = getResources().getIdentifier("loading_data_from_server", "string", getPackageName());
			pDialogGeneral.setMessage(getString(stringId));
			pDialogGeneral.setCancelable(false);
			pDialogGeneral.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pDialogGeneral.show();
		}

		@Override
		protected String doInBackground(String... args) {
            // For example, a stored country_id of "3" gives api_server + "/3/product-list". A
            // missing key gives an empty segment, "//product-list".
            String URL = api_server+"/"+getConfigDB("country_id")+"/product-list";


            OkHttpClient client = new OkHttpClient();
            sPref = GetProductsActivity.this.getPreferences(Context.MODE_PRIVATE);
            Request request = new Request.Builder()
					.url(URL)
					.get()
					.build();
			// enqueue returns at once and runs the call on OkHttp's own thread, so doInBackground
			// returns null before any response arrives. The dialog is therefore dismissed inside
			// these callbacks, not in onPostExecute.
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.d("errors", e.getMessage());
					pDialogGeneral.dismiss();
					ErrorsConnections();
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					Log.d("ObnovlenieTag","Country");
					String responseData = response.body().string();
					try {
						JSONArray jsonArray = new JSONArray(responseData);
						if (jsonArray.length() > 0) {
							try {
								database.beginTransaction();
								try {
									// Old rows are cleared before the inserts. A failure here is
									// only logged, so the inserts still run.
									database.execSQL("DELETE FROM products WHERE country_id>0;");
								} catch (Exception e) {
									Log.d("errors", e.getMessage());
								}
								for (int j = 0; j <jsonArray.length(); j++) {
									JSONObject info = jsonArray.getJSONObject(j);
									ContentValues values = new ContentValues();

									// A field is stored only when its string form is non-empty. A
									// missing key makes getString throw, which the catch below
									// handles; the transaction then ends without being marked
									// successful, so the delete is rolled back as well.
									if (!info.getString("country_id").equals("") && info.getString("country_id").length() != 0) {
										values.put("country_id", info.getInt("country_id"));
									}
									if (!info.getString("category_id").equals("") && info.getString("category_id").length() != 0) {
										values.put("category_id", info.getInt("category_id"));
									}
									if (!info.getString("product_id").equals("") && info.getString("product_id").length() != 0) {
										values.put("product_id", info.getInt("product_id"));
									}

									if (!info.getString("language_id").equals("") && info.getString("language_id").length() != 0) {
										// The JSON key language_id is stored in the column
										// lang_id.
										values.put("lang_id", info.getInt("language_id"));
									}

									if (!info.getString("unit_id").equals("") && info.getString("unit_id").length() != 0) {
										values.put("unit_id", info.getInt("unit_id"));
									}
									if (!info.getString("name").equals("") && info.getString("name").length() != 0) {
										values.put("name", info.getString("name"));
									}
									if (!info.getString("img").equals("") && info.getString("img").length() != 0) {
										values.put("img", info.getString("img"));
									}

									Log.d("ObnovlenieTag Country: ",info.getString("name"));

									database.insert("products", null, values);
								}
								database.setTransactionSuccessful();
								// Setting this flag makes later launches skip the download in
								// onCreate.
								setConfigDB("status_get_product", "1");
								pDialogGeneral.dismiss();
								GoToActivity();
							} catch (Exception e) {
								pDialogGeneral.dismiss();
                                ErrorsConnections();
								Log.d("errors", "COUNTRY: " + e.getMessage());
							} finally {
								// Commits only if setTransactionSuccessful was reached; otherwise
								// it discards the delete and every insert.
								database.endTransaction();
							}
						} else {
							// An empty array leaves the existing products untouched and shows the
							// retry prompt.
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

		@Override
		protected void onPostExecute(String file_url) {
			super.onPostExecute(file_url);

		}
	}


	//---------------------------------------------------------------------
	//ToDatabase
	//---------------------------------------------------------------------
	public void setConfigDB(String keys,String value){
		try{
            // Tries to insert a new key first. If the insert throws, the existing row's value is
            // updated instead.
            database.execSQL("INSERT INTO config VALUES(+?,?);", new Object[]{keys, value});
        }catch (Exception e){
            database.execSQL("Update config set value=? where keys=?;", new Object[]{value, keys});
        }
	}

	/**
	 * Returns "" when the key is absent or the query fails. If several rows match, the value of
	 * the last one read wins.
	 */
	public String getConfigDB(String key){
		String result ="";
		String selectState = "select value from config where keys=?;";
		try {
			Cursor cursor = database.rawQuery(selectState, new String[]{key});
			if (cursor.moveToFirst()) {
				do {
                    try {
                        result=cursor.getString(cursor.getColumnIndex("value"));
                    } catch (Exception e) {
                        Log.e("SQLERROR", "SQLQuery: " + selectState + " SQLError:" + e.getMessage());
                    }
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			Log.e("SQLERROR", "SQLQuery: " + selectState + " SQLError:" + e.getMessage());
		}
		return result;
	}

}
