/*
 * Shows the app's settings screen as a list built from string-array resources, filled in with
 * current values from the SQLite settings table, and opens a dialog for whichever row is tapped.
 * Picking a currency or typing a rate writes the value through Utils.updateSettings, reloads
 * Utils.ApplicationSettings from the database and rebuilds the list so the row shows the new
 * value. Picking a language clears shared caches and relaunches SplashScreen. Refreshing products
 * runs two chained background tasks: the first downloads and parses the product XML feed and
 * replaces the products table, and the second downloads each product image into the app's data
 * directory. Both tasks report through the shared ProgressDialog field, which updateListOfProducts
 * creates before the first task starts.
 */
package tj.agroinform.marketprices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tj.agroinform.marketprices.lib.MyDataBaseHelper;
import tj.agroinform.marketprices.lib.ProductModel;
import tj.agroinform.marketprices.lib.SettingItemAdapter;
import tj.agroinform.marketprices.lib.SettingModel;
import tj.agroinform.marketprices.lib.SettingitemItemAdapter;
import tj.agroinform.marketprices.lib.Utils;
import tj.agroinform.marketprices.lib.XMLParserProduct;

public class SettingsActivity extends Activity{

	public ListView settingsList;
	public SettingItemAdapter settingsItemAdapter;
	/**
	 * Opened once in onCreate and used by every dialog handler and by the image download task.
	 */
	public SQLiteDatabase database;
	/**
	 * Stored language code, read in onCreate and also sent to the server when the product list is
	 * refreshed.
	 */
	public String language;
	/**
	 * One progress dialog stays open across both download phases: it is created in
	 * updateListOfProducts, given a new title and message between the tasks, and dismissed by
	 * whichever task ends the run.
	 */
	public ProgressDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The language is read and applied before the action bar title and layout are loaded, so
		// those resources are fetched after Utils.changeLanguage has run.
		MyDataBaseHelper myDataBaseHelper = new MyDataBaseHelper(this);
		database = myDataBaseHelper.getDatabase();
		language = Utils.getSettingsValue("language", getApplicationContext(), database);
		Utils.changeLanguage(this, language);
		
		// getActionBar exists only from API 11 (Honeycomb), so older devices skip the title
		// change.
		if ( Utils.getAPIVersion() >= Build.VERSION_CODES.HONEYCOMB){
			getActionBar().setTitle(getString(R.string.menu_settings));
		}
			
		setContentView(R.layout.settings_layout);
		// readSettingsList reads this static list, so it must be filled before the call at the end
		// of onCreate.
		Utils.ApplicationSettings = Utils.readAllSettingsFromDB(getApplicationContext(), database);
		settingsList = (ListView) findViewById(R.id.settings_list);
		settingsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// Rows are told apart by their ID from settings_array_id, compared ignoring case,
				// not by their shown text; a row whose ID matches none of these branches does
				// nothing when tapped.
				SettingModel settingModel = (SettingModel) adapterView.getItemAtPosition(position);
				if ( settingModel.getName().equalsIgnoreCase("language") ){
					showLanguageDialog();
				}
				else if ( settingModel.getName().equalsIgnoreCase("currency") ){
					showCurrencyDialog();
				}
				else if ( settingModel.getName().equalsIgnoreCase("rus_som") ){
					showCurrencyRUSDialog();
				}
				else if ( settingModel.getName().equalsIgnoreCase("usd_som") ){
					showCurrencyUSDDialog();
				}
				else if ( settingModel.getName().equalsIgnoreCase("eur_som") ){
					showCurrencyEURDialog();
				}
				else if ( settingModel.getName().equalsIgnoreCase("refresh_product_list") ){
					
					// A product refresh replaces the whole products table, so it asks first; "no"
					// only closes the question.
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setMessage(getString(R.string.do_you_want_to_refresh_list_of_products))
					.setCancelable(true)
					.setTitle(getString(R.string.message))
					.setIcon(R.drawable.vopros)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			            	updateListOfProducts();
			            }
			        })
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				           }
				       });
					AlertDialog alert = builder.create();
					alert.show();
					
					
				}
				
				
			}
		}); 
		
		readSettingsList();
	}
	
	/**
	 * Builds one row per entry in settings_array, taking the ID and image name at the same index
	 * from settings_array_id and settings_array_img, so those two arrays must be at least as long.
	 * Each row then takes its human-readable value from the matching entry in
	 * Utils.ApplicationSettings. Called after every saved change so the list shows fresh values.
	 */
	public void readSettingsList() {
		
		ArrayList<SettingModel> settingModels = new ArrayList<SettingModel>();
		ArrayList<SettingModel> ApplicationSettings = Utils.ApplicationSettings;
		String[] settingsArray = getResources().getStringArray(R.array.settings_array);
		String[] settingsArrayID = getResources().getStringArray(R.array.settings_array_id);
		
		
		
		String[] settingsArrayIMG = getResources().getStringArray(R.array.settings_array_img);
		
		for (int i = 0; i < settingsArray.length; i++) {
			SettingModel _settingModel = new SettingModel();
			_settingModel.setName(settingsArrayID[i]);
			_settingModel.setValue(settingsArray[i]);
			
			// String arrays can hold only names, so the drawable is looked up by its
			// "package:drawable/name" form to get a resource ID.
			int imgID = getResources().getIdentifier(getPackageName()+":drawable/"+settingsArrayIMG[i], null,null);
			_settingModel.setImg(BitmapFactory.decodeResource(getResources(),imgID));
			
			// Linear search by name, ignoring case; the first match wins, and a row with no stored
			// setting is left without a value.
			for (int j = 0; j < ApplicationSettings.size(); j++) {
				SettingModel applicationSetting = ApplicationSettings.get(j);
				if ( applicationSetting.getName().equalsIgnoreCase(_settingModel.getName()) ){
					_settingModel.setValueDBHumanText(applicationSetting.getValueDBHumanText());
					break;
				}
			}
			
			settingModels.add(_settingModel);
			
		}
		
		// A new adapter is built on each call rather than updating the old one, so the whole list
		// is redrawn.
		settingsItemAdapter = new SettingItemAdapter(this,R.layout.setting_item, settingModels);
		settingsList.setAdapter(settingsItemAdapter);
   }
	
	
	
	/**
	 * Has a View parameter so it can serve as a click handler; it only closes this screen.
	 */
	public void goBack(View view){
		this.finish();
	}
	
	/**
	 * Lists the currencies from the settings_currency_* arrays in a plain Dialog. Tapping one
	 * saves its ID under "currency", reloads the cached settings, redraws the main list and closes
	 * the dialog.
	 */
	private void showCurrencyDialog(){
		final Dialog dialog = new Dialog(this);
		
		dialog.setContentView(R.layout.list);
		
		
		final ListView lv = (ListView) dialog.findViewById(R.id.lv); 
		
		
		ArrayList<SettingModel> settingModels = new ArrayList<SettingModel>();
		String[] settingsArray = getResources().getStringArray(R.array.settings_currency_array);
		String[] settingsArrayID = getResources().getStringArray(R.array.settings_currency_id);
		
		
		String[] settingsArrayIMG = getResources().getStringArray(R.array.settings_currency_img);
		
		for (int i = 0; i < settingsArray.length; i++) {
			SettingModel _settingModel = new SettingModel();
			_settingModel.setName(settingsArrayID[i]);
			_settingModel.setValue(settingsArray[i]);
			
			int imgID = getResources().getIdentifier(getApplicationContext().getPackageName()+":drawable/"+settingsArrayIMG[i], null,null);
			_settingModel.setImg(BitmapFactory.decodeResource(getResources(),imgID));
			
			settingModels.add(_settingModel);
			
		}
		
		SettingitemItemAdapter settingitemItemAdapter = new SettingitemItemAdapter(this,R.layout.list, settingModels);
		
		lv.setAdapter(settingitemItemAdapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				SettingModel settingModel = (SettingModel) adapterView.getItemAtPosition(position);
				String name = "currency";
				// The item's ID (its name field), not its shown label, is what gets stored.
				String value = settingModel.getName();
				Utils.updateSettings(getApplicationContext(), database, name, value, true);
				Utils.ApplicationSettings = Utils.readAllSettingsFromDB(getApplicationContext(), database);
				readSettingsList();
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		
		
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.valyuta));
		dialog.show();
		
	
		
	}
	
	/**
	 * Lists the languages from the settings_language_* arrays. Choosing one saves it and restarts
	 * the app from SplashScreen instead of redrawing the list.
	 */
	private void showLanguageDialog(){
		final Dialog dialog = new Dialog(this);
		
		dialog.setContentView(R.layout.list);
		
		
		final ListView lv = (ListView) dialog.findViewById(R.id.lv); 
		
		ArrayList<SettingModel> settingModels = new ArrayList<SettingModel>();
		String[] settingsArray = getResources().getStringArray(R.array.settings_language_array);
		String[] settingsArrayID = getResources().getStringArray(R.array.settings_language_id);
		
		
		String[] settingsArrayIMG = getResources().getStringArray(R.array.settings_language_img);
		
		for (int i = 0; i < settingsArray.length; i++) {
			SettingModel _settingModel = new SettingModel();
			_settingModel.setName(settingsArrayID[i]);
			_settingModel.setValue(settingsArray[i]);
			
			int imgID = getResources().getIdentifier(getApplicationContext().getPackageName()+":drawable/"+settingsArrayIMG[i], null,null);
			_settingModel.setImg(BitmapFactory.decodeResource(getResources(),imgID));
			
			settingModels.add(_settingModel);
			
		}
		
		SettingitemItemAdapter settingitemItemAdapter = new SettingitemItemAdapter(this,R.layout.list, settingModels);
		
		lv.setAdapter(settingitemItemAdapter);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				SettingModel settingModel = (SettingModel) adapterView.getItemAtPosition(position);
				String name = "language";
				String value = settingModel.getName();
				// Unlike the currency handlers, this one passes false as the last argument and
				// does not reload the settings, because the screen is about to close.
				Utils.updateSettings(getApplicationContext(), database, name, value, false);
				if (dialog != null) {
					dialog.dismiss();
				}
				// These shared static caches are set to null so that nothing built under the old
				// language is reused after the restart.
				Utils.ApplicationSettings = null;
				Utils.productItemAdapter = null;
				Utils.marketItemAdapter = null;
				Toast.makeText(getApplicationContext(), getString(R.string.restarting_app), Toast.LENGTH_SHORT).show();
				// This activity finishes before SplashScreen starts, so going back does not return
				// to the old-language settings screen.
				finish();
				Intent intent = new Intent(getApplicationContext(),SplashScreen.class);
			    startActivity(intent);
				
			}
		});
		
		
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.language));
		dialog.show();
		
	
		
	}
	
	/**
	 * Edits the RUB rate in a numeric field filled with the stored value. The input type allows
	 * only digits and a decimal point.
	 */
	private void showCurrencyRUSDialog() {
		final EditText input = new EditText(this);
		
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		final String setting_value = Utils.getSettingsValue("rus_som", getApplicationContext(), database);
		
		input.setText(setting_value);
		
		new AlertDialog.Builder(this)
        .setTitle(getString(R.string.settings_rus_som))
        .setView(input)
        .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText(); 
                String new_value;
                // Blank or all-space input keeps the stored value. For example, "   " saves the
                // old rate, while " 7.5" is saved as typed, untrimmed.
                if (value.toString().trim().length() == 0) { new_value = setting_value; } else { new_value = value.toString(); }
                Utils.updateSettings(getApplicationContext(), database, "rus_som", new_value, true);
                Utils.ApplicationSettings = Utils.readAllSettingsFromDB(getApplicationContext(), database);
				// The list is redrawn only after the cache reload, because readSettingsList reads
				// Utils.ApplicationSettings.
				readSettingsList();
            }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
	}
	
	/**
	 * Same flow as the RUB dialog, but for the "usd_som" setting.
	 */
	private void showCurrencyUSDDialog() {
		final EditText input = new EditText(this);
		
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		final String setting_value = Utils.getSettingsValue("usd_som", getApplicationContext(), database);
		
		input.setText(setting_value);
		
		new AlertDialog.Builder(this)
        .setTitle(getString(R.string.settings_usd_som))
        .setView(input)
        .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText(); 
                String new_value;
                // Blank input falls back to the value that was stored when the dialog opened.
                if (value.toString().trim().length() == 0) { new_value = setting_value; } else { new_value = value.toString(); }
                Utils.updateSettings(getApplicationContext(), database, "usd_som", new_value, true);
                Utils.ApplicationSettings = Utils.readAllSettingsFromDB(getApplicationContext(), database);
				readSettingsList();
            }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
	}
	
	/**
	 * Same flow as the RUB dialog, but for the "eur_som" setting.
	 */
	private void showCurrencyEURDialog() {
		final EditText input = new EditText(this);
		
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		
		final String setting_value = Utils.getSettingsValue("eur_som", getApplicationContext(), database);
		
		input.setText(setting_value);
		
		new AlertDialog.Builder(this)
        .setTitle(getString(R.string.settings_eur_som))
        .setView(input)
        .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Editable value = input.getText(); 
                String new_value;
                // Blank input falls back to the value that was stored when the dialog opened.
                if (value.toString().trim().length() == 0) { new_value = setting_value; } else { new_value = value.toString(); }
                Utils.updateSettings(getApplicationContext(), database, "eur_som", new_value, true);
                Utils.ApplicationSettings = Utils.readAllSettingsFromDB(getApplicationContext(), database);
				readSettingsList();
            }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
	}
	

	
	public void updateListOfProducts(){
		String user_id = Utils.getUserID(database);
		// The progress dialog is assigned before the task starts, because both tasks' callbacks
		// call methods on this field.
		dialog = ProgressDialog.show(SettingsActivity.this, getString(R.string.loading_data_from_server),getString(R.string.please_wait_a_minute_reading_listofproducts_from_server));
		
		// The request asks for the product list (type=2) in the current language for this user.
		String url = "http://prices-server.example/mmarketprices/android/index.php?type=2&lang="+language+"&user_id="+user_id;
		new FetchProductsFromServer().execute(url);	
	}
	
	/**
	 * Downloads and parses the product feed off the UI thread. onPostExecute then either shows a
	 * server message, or replaces the products table and starts the image download.
	 */
	class FetchProductsFromServer extends AsyncTask<String, Void,List<ProductModel> > {
		
		@Override
		protected List<ProductModel> doInBackground(String... url) {
			List<ProductModel> list = null;
			try{
				XMLParserProduct handler = new XMLParserProduct();
				// Any exception while fetching or parsing leaves list null, which onPostExecute
				// handles as a connection error.
				list = handler.processFeed(url[0]);
			}
			catch(Exception e){

			}
			return list;
		}
		
		protected List<ProductModel> doInBackground() throws Exception {
			return null;
		}
		
		@Override
		protected void onPostExecute(List<ProductModel> myData) {
			
			
			if ( myData != null ){  	
				
				MyDataBaseHelper myDataBaseHelper = new MyDataBaseHelper(getApplicationContext());
				// A separate connection is opened here; the inserts below go through it, while the
				// image task uses the activity's field.
				SQLiteDatabase database = myDataBaseHelper.getDatabase();
				
				// The first parsed item carries the server's status. A non-empty status means the
				// reply is a message rather than a product list.
				ProductModel _productModel = myData.get(0);
				if ( _productModel.getStatus().length() > 0 ){
					dialog.dismiss();
					String title;
					String message;
					int icon;
					
					// "ERROR", compared ignoring case, gets the error title and warning icon; any
					// other non-empty status is shown as an info message.
					if (_productModel.getStatus().equalsIgnoreCase("ERROR")){
						title = getString(R.string.error);
						message = _productModel.getComment();
						icon = R.drawable.warning;
					}
					else{
						title = getString(R.string.message);
						message = _productModel.getComment();
						icon = R.drawable.info;
					}
					
					
					Utils.showSimpleAlertDialogOKButtonWithExit(SettingsActivity.this,title,message,true,icon);
				}
				
				else {
					// All existing products are deleted first, so the table holds only this
					// download. Null entries in the parsed list are skipped.
					database.execSQL("Delete from products");

					for ( ProductModel xmlRowData : myData){
				
						if ( xmlRowData != null){
						
							// Each new row starts with image_downloaded 0; the image task sets it
							// to 1 after that product's image is saved.
							database.execSQL("Insert into products(product_id, name, img, lang, image_downloaded) values(?, ?, ?, ?, 0)",
									new Object[]{ xmlRowData.getId(), xmlRowData.getName(), xmlRowData.getImgName(), xmlRowData.getLang() });	
						}
					}
				
					String dirPath = null;
					try{
						// Images go into an "assets" folder under the app's data directory, which
						// is created if it is missing.
						dirPath = getApplicationContext().getApplicationInfo().dataDir + "/assets";
						File projDir = new File(dirPath);
						if ( !projDir.exists() ){
							projDir.mkdirs();
						}
					}
					catch(Exception e){
					
					}
				
					// The dialog is reworded rather than dismissed, so one progress dialog covers
					// both phases.
					dialog.setTitle(getString(R.string.loading_data_from_server));
					dialog.setMessage(getString(R.string.please_wait_a_minute_downloading_product_images_from_server));
					new FetchProductImageFromServer().execute(dirPath);
				}
			
			}
			
			else {
				
				// A null result means fetching or parsing failed. The alert cannot be cancelled,
				// and its OK button ends the process.
				dialog.dismiss();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setMessage(getString(R.string.error_connecting_to_server))
				.setCancelable(false)
				.setTitle(getString(R.string.error))
				.setIcon(R.drawable.warning)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                System.exit(0);
		           }
		       });
				AlertDialog alert = builder.create();
				alert.show();
				
			}
			
		}
	}
	
	
	/**
	 * For each product returned by Utils.getProductImages, downloads its image into the folder
	 * passed as assetPath[0] and marks the row as downloaded when Utils.getBitmap returns 1.
	 * Progress is published after each item.
	 */
	class FetchProductImageFromServer extends AsyncTask<String, Integer,Integer > {

		@Override
		protected Integer doInBackground(String... assetPath) {
			Integer status = 0;
			try{
				ArrayList<ProductModel> productModels = Utils.getProductImages(database);
				
	    		for ( int i = 0; i < productModels.size(); i++ ){
	    			
	    			ProductModel _productModel = productModels.get(i);
	    			String img_name = _productModel.getImgName(); 
	    			String download_url = "http://prices-server.example/mmarketprices/android/img/"+img_name;
	    			String filename = assetPath[0]+"/"+img_name;
	    			// The image name comes from the server, so a file is written only if its
	    			// resolved path stays inside the target folder. For example, "../x.png"
	    			// resolves outside and is skipped, though it still counts toward progress.
	    			if ( isInsideDirectory(new File(String.valueOf(assetPath[0])), new File(filename)) ){
	    				int result = Utils.getBitmap(download_url, filename);
	    				if ( result == 1 ){
	    					database.execSQL("update products set image_downloaded=1 where product_id=?", new Object[]{ _productModel.getId() });
	    				}
	    			}
	    			// Publishes the zero-based index and the total. With 10 products, the last
	    			// update reads 9 from 10.
	    			publishProgress(i, productModels.size());
	    		}
				// Reaching this line means the loop finished. Downloads that failed do not change
				// the status; only an exception sets it to 0.
				status = 1;
			}
			catch(Exception e){
				status = 0;
			}
			return status;
		}
		
		/**
		 * Both paths are made canonical, which resolves ".." and symbolic links, before the prefix
		 * test.
		 */
		private boolean isInsideDirectory(File dir, File file) throws IOException {
			String base = dir.getCanonicalPath();
			if ( !base.endsWith(File.separator) ){
				// The trailing separator stops a sibling folder from matching. For example,
				// ".../assets2/a.png" starts with ".../assets" but not with ".../assets/".
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		
		@Override
	    protected void onProgressUpdate(Integer... values) {
			// The base wait text is repeated with the counter appended, so the message shows the
			// current count and the total.
			dialog.setMessage(getString(R.string.please_wait_a_minute_downloading_product_images_from_server)+"\n "+getString(R.string.downloading_image) +" "+values[0] +" "+getString(R.string.from)+" "+values[1]);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// 1 means the download loop ran to the end; 0 means an exception stopped it. In that
			// case the same non-cancellable exit alert as the feed task is shown.
			if (result > 0){
				dialog.dismiss();
				Toast.makeText(getApplicationContext(), getString(R.string.list_of_products_updated), Toast.LENGTH_LONG).show();
			}
			else{
				dialog.dismiss();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				builder.setMessage(getString(R.string.error_connecting_to_server))
				.setCancelable(false)
				.setTitle(getString(R.string.error))
				.setIcon(R.drawable.warning)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                System.exit(0);
		           }
		       });
				AlertDialog alert = builder.create();
				alert.show();
			}
			
		}
	}
	   
	
}
