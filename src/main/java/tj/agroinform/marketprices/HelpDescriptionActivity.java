/*
 * Shows a help screen whose heading and body text come from the "title" and "description" string
 * extras of the launching Intent. It first opens the database through the helper. It then reads
 * the stored "language" setting and applies it before the layout is inflated, so the layout's
 * strings follow that setting.
 */
package tj.agroinform.marketprices;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import tj.agroinform.marketprices.lib.MyDataBaseHelper;
import tj.agroinform.marketprices.lib.Utils;

public class HelpDescriptionActivity extends Activity {

	public SQLiteDatabase database;
	private MyDataBaseHelper myDataBaseHelper;
	public String language;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Database
		myDataBaseHelper = new MyDataBaseHelper(this);
		database = myDataBaseHelper.getDatabase();

		// Language
		language = Utils.getSettingsValue("language", getApplicationContext(), database);
		// Runs before setContentView, so the layout is inflated only after the language is
		// switched.
		Utils.changeLanguage(this, language);

		// Header
		try {

			// Set title if the phone is running Android Honeycomb or later
			if (Utils.getAPIVersion() >= Build.VERSION_CODES.HONEYCOMB) {
				getActionBar().setTitle(getString(R.string.forma_help));
			}

		} catch (Exception e) {
		}
		// Header END

		setContentView(R.layout.help_description);
		
		String description = getIntent().getStringExtra("description");
		String title = getIntent().getStringExtra("title");
		
		TextView titleTV = (TextView) findViewById(R.id.title);
		titleTV.setText(title);
		
		TextView descriptionTV = (TextView) findViewById(R.id.description);
		descriptionTV.setText(description);
	}
	
	// Method on back
		public void onBack(View view) {	    	
	    	// Ends this activity and returns to whichever screen started it.
	    	finish();
		}
}
