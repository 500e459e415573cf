/*
 * Shows the list of markets in a ListView. onCreate opens the database, reads and applies the
 * stored "language" setting, inflates the layout, and sets the action bar title on Honeycomb or
 * later. It then binds the list. The adapter is cached in the static Utils.marketItemAdapter, so
 * markets are read from the database only while that field is null, and every later instance of
 * this screen reuses the same adapter.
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

import tj.agroinform.marketprices.lib.MarketItemAdapter;
import tj.agroinform.marketprices.lib.MarketModel;
import tj.agroinform.marketprices.lib.MyDataBaseHelper;
import tj.agroinform.marketprices.lib.Utils;

public class SelectMarketsActivity extends Activity {

	public SQLiteDatabase database;
	private MyDataBaseHelper myDataBaseHelper;
	public String language;
	ListView marketList;
	public ProgressDialog dialog;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Database
		myDataBaseHelper = new MyDataBaseHelper(this);
		database = myDataBaseHelper.getDatabase();

		// Language
		language = Utils.getSettingsValue("language", getApplicationContext(), database);
		Utils.changeLanguage(this, language);

		// Set view from XML
		setContentView(R.layout.select_markets);

		// Header
		try {

			// Set title if the phone is running Android Honeycomb or later
			if (Utils.getAPIVersion() >= Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().setTitle(getString(R.string.market_list));
			}

		} catch (Exception e) {
			LinearLayout Form = (LinearLayout) findViewById(R.id.form);
			TextView TxtT = new TextView(getApplicationContext());
			TxtT.setText(getString(R.string.market_list));
			
		}
		// Header END

		LinearLayout Form = (LinearLayout) findViewById(R.id.form);
		TextView TxtT = new TextView(getApplicationContext());
		TxtT.setText(getString(R.string.market_list));
		
		
		// Must be found before readMarketsFromDB, which sets the adapter on it.
		marketList = (ListView) findViewById(R.id.market_list);

		readMarketsFromDB();
	}

	// Method on back
	public void onBack(View view) {
	    finish();
	}

	/**
	 * Once the cache is filled, a language change does not rebuild the list here, so markets stay
	 * in the language used at the first load.
	 */
	private void readMarketsFromDB() {
		if (Utils.marketItemAdapter == null) {			
			ArrayList<MarketModel> markets = Utils.getListOfMarkets(
					getApplicationContext(), database, language);
			// The adapter is kept in a static field beyond this activity's life, and it is built
			// with the application context rather than this activity.
			Utils.marketItemAdapter = new MarketItemAdapter(getApplicationContext(),
					R.layout.market_list, markets);
			marketList.setAdapter(Utils.marketItemAdapter);
		} else {
			marketList.setAdapter(Utils.marketItemAdapter);
		}

	}
}
