/*
 * Shows the list of products in a ListView, using the same steps as the market list. It opens the
 * database, applies the stored "language" setting, inflates select_products, sets the action bar
 * title on Honeycomb or later, and then binds the list. The adapter lives in the static
 * Utils.productItemAdapter, so Utils.getListOfProducts is queried only while that field is null,
 * and later instances reuse the adapter.
 */
package tj.agroinform.marketprices;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tj.agroinform.marketprices.lib.MyDataBaseHelper;
import tj.agroinform.marketprices.lib.ProductItemAdapter;
import tj.agroinform.marketprices.lib.ProductModel;
import tj.agroinform.marketprices.lib.Utils;

public class SelectProductsActivity extends Activity {

	public SQLiteDatabase database;
	private MyDataBaseHelper myDataBaseHelper;
	public String language;
	ListView productList;
	public ProgressDialog dialog;
	ProductItemAdapter productItemAdapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Database
		myDataBaseHelper = new MyDataBaseHelper(this);
		// Opened before the language lookup, which reads its value from this database.
		database = myDataBaseHelper.getDatabase();

		// Language
		language = Utils.getSettingsValue("language", getApplicationContext(), database);
		Utils.changeLanguage(this, language);

		// Set view from XML
		setContentView(R.layout.select_products);

		// Header
		try {

			// Set title if the phone is running Android Honeycomb or later
			if (Utils.getAPIVersion() >= Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().setTitle(getString(R.string.product_list));
			}

		} catch (Exception e) {
			LinearLayout Form = (LinearLayout) findViewById(R.id.form);
			TextView TxtT = new TextView(getApplicationContext());
			TxtT.setText(getString(R.string.product_list));
			
		}
		// Header END
		
		LinearLayout Form = (LinearLayout) findViewById(R.id.form);
		TextView TxtT = new TextView(getApplicationContext());
		TxtT.setText(getString(R.string.product_list));
		
		
		// Assigned before readProductsFromDB, which calls setAdapter on it.
		productList = (ListView) findViewById(R.id.product_list);

		readProductsFromDB();
	}

	// Method on back
	public void onBack(View view) {
	    finish();
	}

	/**
	 * Products keep the language in effect when the cache was first filled, since a later language
	 * setting does not clear Utils.productItemAdapter here.
	 */
	private void readProductsFromDB() {
		if (Utils.productItemAdapter == null) {
			ArrayList<ProductModel> products = Utils.getListOfProducts(
					getApplicationContext(), database, language);
			// The adapter is stored statically beyond this screen's life, and it is given the
			// application context rather than the activity.
			Utils.productItemAdapter = new ProductItemAdapter(getApplicationContext(),
					R.layout.product_list, products);
			productList.setAdapter(Utils.productItemAdapter);
		} else {
			productList.setAdapter(Utils.productItemAdapter);
		}

	}
}
