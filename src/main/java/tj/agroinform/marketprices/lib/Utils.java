/*
 * Static helpers for the market price app that read and write a local SQLite database (tables
 * system, products, markets, units, prices and settings) and turn its rows into model lists for
 * the screens. Price listings go through getSettingsValue and getKursValyut, so each price is
 * divided by the exchange rate of the currency chosen in settings before it is formatted. Settings
 * are cached in the static ApplicationSettings list, which the first getSettingsValue call fills
 * from readAllSettingsFromDB. The rest covers the user id kept in the system table, image download
 * and decoding, dialogs, and a file copy of the database.
 */
package tj.agroinform.marketprices.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import tj.agroinform.marketprices.R;

public class Utils {
	
	/**
	 * Shared handles; the methods of this class never read these two fields, because each one
	 * takes its database and context as parameters instead.
	 */
	public static SQLiteDatabase database = null;
	public static Context context = null;
	
	public static String TAG = "MarketPrices.App";
	
	public static final String SERVER = "http://prices-server.example/mmarketprices/android/";
	
	/**
	 * Process-wide state for other classes; no method here touches these fields, since the locals
	 * and parameters with the same names shadow them.
	 */
	public static String user_id;
	public static String language;
	public static ProductItemAdapter productItemAdapter = null;
	public static MarketItemAdapter marketItemAdapter 	= null;
	public static ArrayList<MarketModel>  PricesMarketList  = null;
	
	/**
	 * Filled once by the first getSettingsValue call and reused afterwards; updateSettings writes
	 * only to the table and leaves this list as it is.
	 */
	public static ArrayList<SettingModel> ApplicationSettings  = null; // basic settings of the application
	
	public static final String UPDATE_URL = "https://play.google.com/store/apps/details?id=tj.agroinform.marketprices";

	
	/**
	 * Reads Build.VERSION.SDK_INT; if that throws, the caught exception leaves the starting value
	 * of 0 as the result.
	 */
	public static int getAPIVersion() {
	    int currentapiVersion=0;
	    try{
	        currentapiVersion = Build.VERSION.SDK_INT;
	    }catch (Exception exception){
	    }
	    return currentapiVersion;
	}
	
	/**
	 * Lower-cases the code, puts it as the locale on the Resources' current Configuration and
	 * applies it with the current display metrics, so later string lookups through these Resources
	 * use that language; language_code must not be null.
	 */
	public static void changeLanguage(Context context, String language_code) {
		
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(language_code.toLowerCase());
        res.updateConfiguration(conf, dm); 
	}
	
    /**
     * Builds a 9-character id from "4", one random digit and the last 7 digits of the current time
     * in milliseconds; e.g. digit 3 and time 1234567890123 give "437890123".
     */
    public static String generateUserID() {
		    	
    	// generating random code
    	Random random = new Random();
    	int irnd = Math.abs(random.nextInt()) % 10;
    	    	
    	// generating current date representation
    	Date d = new Date();
    	long datetime = d.getTime();
    	
    	// user_id = '4' + random '0'..'9' + last 7 sign of (date in milliseconds)
    	String sdatetime = String.valueOf(datetime);
    	
    	String user_id = "4"+Integer.toString(irnd)+sdatetime.substring(sdatetime.length()-7, sdatetime.length());
    	return user_id;
    
    }
    
    
    /**
     * Reads every system row and keeps the user_id of the last one, so only that row decides;
     * returns false when the table is empty or that value is "", and a NULL column gives null,
     * which counts as existing.
     */
    public static boolean doesUserIDExist(SQLiteDatabase database) {
    	
    	String user_id = "";
    	
    	Cursor cursor = database.rawQuery("Select * from system", null);
    	if (cursor.moveToFirst()) {
			do { 
				user_id = cursor.getString(cursor.getColumnIndex("user_id"));
			} while (cursor.moveToNext());
		}
    	
    	// The cursor is closed here on every path so the query's resources are released before
    	// returning; the same check-and-close step ends every query method below.
    	if (cursor.isClosed() == false) {						    
			cursor.close();
		}		
    	
    	if ("".equals(user_id)) {
    		return false;
    	} else {
    		return true;
    	}
    	
    }
   
    /**
     * Same last-row scan as doesUserIDExist, returning the value itself; an empty system table
     * yields "".
     */
    public static String getUserID(SQLiteDatabase database) {
    	
    	String user_id = "";
    	
    	Cursor cursor = database.rawQuery("Select * from system", null);
    	if (cursor.moveToFirst()) {
			do { 
				user_id = cursor.getString(cursor.getColumnIndex("user_id"));
			} while (cursor.moveToNext());
		}
    	
    	if (cursor.isClosed() == false) {						    
			cursor.close();
		}		
		
    	return user_id;
    	
    }
    
    /**
     * Inserts a new row instead of updating one, so the readers above see whichever row the cursor
     * returns last; returns the argument so a caller can store and use the id in one step.
     */
    public static String saveUserID(SQLiteDatabase database, String user_id) {
    	    	
    	database.execSQL("Insert into system(user_id) values(?)", new Object[] { user_id });
    	return user_id;
    	
    }
    
    /**
     * Fetches all product rows only to read getCount; returns true for one or more rows, closing
     * the cursor on both branches.
     */
    public static boolean doesProductTableHasData(SQLiteDatabase database) {
    		
    	Cursor countCursor = database.rawQuery("Select * from products", null);
        if(countCursor.getCount() == 0) {
        	if (countCursor.isClosed() == false) {						    
        		countCursor.close();
        	}		        		        	
        	return false;
        } else {
        	if (countCursor.isClosed() == false) {
        		countCursor.close();
        	}		    
        	return true;
        }
        
    }
    
    /**
     * Same row-count check as doesProductTableHasData, applied to markets.
     */
    public static boolean doesMarketTableHasData(SQLiteDatabase database) {
		
    	Cursor countCursor = database.rawQuery("Select * from markets", null);
        if(countCursor.getCount() == 0) {
        	if (countCursor.isClosed() == false) {						    
        		countCursor.close();
        	}		        		        	
        	return false;
        } else {
        	if (countCursor.isClosed() == false) {						    
        		countCursor.close();
        	}		    
        	return true;
        }
        
    }
    
    /**
     * Same row-count check, applied to units.
     */
    public static boolean doesUnitTableHasData(SQLiteDatabase database) {
		
    	Cursor countCursor = database.rawQuery("Select * from units", null);
        if(countCursor.getCount() == 0) {
        	if (countCursor.isClosed() == false) {											
        		countCursor.close();
        	}		        		        	
        	return false;
        } else {
        	if (countCursor.isClosed() == false) {											
        		countCursor.close();
        	}		    
        	return true;
        }
        
    }
    
    // check if all the images of products are downloaded and assured that they exist
    public static boolean doProductImagesExist(SQLiteDatabase database) {
		
    	// Only rows with lang 'ru' are counted, so a product's image state is judged by its
    	// Russian row; any row still at image_downloaded=0 makes the result false.
    	Cursor countCursor = database.rawQuery("Select * from products where image_downloaded=0 and lang='ru'", null);
        if(countCursor.getCount() > 0) {
        	if (countCursor.isClosed() == false) {
        		countCursor.close();
        	}		        		        	
        	return false;
        } else {
        	if (countCursor.isClosed() == false) {
        		countCursor.close();
        	}		    
        	return true;
        }
        
    }
    
    /**
     * Returns the same pending rows that doProductImagesExist counts, carrying product_id and img
     * file name so a caller can fetch each image; an empty list means nothing is pending.
     */
    public static ArrayList<ProductModel> getProductImages(SQLiteDatabase database) {
		
    	ArrayList<ProductModel> productModels = new ArrayList<ProductModel>();		    	
    	Cursor cursor = database.rawQuery("Select * from products where image_downloaded=0 and lang='ru'", null);
    	ProductModel _productModel = new ProductModel();
    	
		if (cursor.moveToFirst()) {						
			do {
				_productModel = new ProductModel();
				// product_id is read as text and parsed, so a non-numeric value throws
				// NumberFormatException out of this method.
				_productModel.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("product_id"))));
				_productModel.setImgName(cursor.getString(cursor.getColumnIndex("img")));						
								
				productModels.add(_productModel);
			} while (cursor.moveToNext());
		}
		
		if (cursor.isClosed() == false) {						
			cursor.close();
		}		
		return productModels;
        
    }
    
    
    // store last query URL in database system.
    public static void storeLastQueryURLInDB(SQLiteDatabase database, String url) {
    	
    	// With no WHERE clause every system row gets the URL; if the table has no rows, nothing is
    	// stored.
    	database.execSQL("update system set last_query_url=?", new Object[] { url });
    	
    }
    
    /**
     * Returns the last row's last_query_url, "" when system is empty, and null when the column is
     * NULL.
     */
    public static String getLastQueryURL(SQLiteDatabase database) {
    	
    	String url = "";
    	
    	Cursor cursor = database.rawQuery("Select last_query_url from system", null);
    	if (cursor.moveToFirst()) {
			do { 
				url = cursor.getString(cursor.getColumnIndex("last_query_url"));
			} while (cursor.moveToNext());
		}
    	
    	if (cursor.isClosed() == false) {						    
			cursor.close();
		}		
		
    	return url;
    	
    }
    
    
    /**
     * Returns null when no market has this language, otherwise a list headed by an "all markets"
     * entry followed by the markets in sort_order; three markets give four entries.
     */
    public static ArrayList<MarketModel> getListOfMarkets(Context context, SQLiteDatabase database, String language) {
		    	
    	ArrayList<MarketModel> marketModels = new ArrayList<MarketModel>();	
    	
    	Cursor cursor = database.rawQuery("SELECT _id, market_id, short_name FROM markets where lang=? order by sort_order", new String[] { language });
				
		// Checking the count first lets the caller tell "no markets" (null) apart from a list that
		// would hold only the "all" entry.
		if (cursor.getCount() > 0) { 
			
			// add first item for ALL MARKETS
			MarketModel _marketModel = new MarketModel();
			// Id 0 marks the synthetic entry, which keeps it distinct from the rows below only
			// while no market_id is 0.
			_marketModel.setId(0);
			_marketModel.setShortName(context.getString(R.string.all_markets));
			_marketModel.setSelected(false);
			marketModels.add(_marketModel);
			
			if (cursor.moveToFirst()) {						
				do {
					_marketModel = new MarketModel();
					_marketModel.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("market_id"))));
					_marketModel.setShortName(cursor.getString(cursor.getColumnIndex("short_name")));
					_marketModel.setSelected(false);
					
					marketModels.add(_marketModel);
				} while (cursor.moveToNext());
			}
			
		} else {
			marketModels = null;
		}
		
		if (cursor.isClosed() == false) {						
			cursor.close();
		}
		
		return marketModels;
        
    }   
    
    
    /**
     * Unlike getListOfMarkets, the "all products" entry with a checkmark icon is added even when
     * no product matches, so the list is never empty or null.
     */
    public static ArrayList<ProductModel> getListOfProducts(Context context, SQLiteDatabase database, String language) {
    	
    	// Images are read as plain files from an "assets" folder under the app's data directory,
    	// not from the assets packed in the APK.
    	String ImgDir  = context.getApplicationInfo().dataDir + "/" + "assets";
    			
    	ArrayList<ProductModel> productModels = new ArrayList<ProductModel>();		    	
    	Cursor cursor = database.rawQuery("SELECT _id, product_id, name, img FROM products where lang=? order by name", new String[] { language });
		
    	Bitmap bitmap = null;    	
    	Bitmap icon;  
    	
		// add first item for ALL PRODUCTS
		ProductModel _productModel = new ProductModel();
		_productModel.setId(0);
		_productModel.setName(context.getString(R.string.all_products));
		
		icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.checkmark); 						
		_productModel.setImgBitmap(icon);						
		_productModel.setSelected(false);
		
		productModels.add(_productModel);
     
		if (cursor.moveToFirst()) {						
			do {
				_productModel = new ProductModel();
				_productModel.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("product_id"))));
				_productModel.setName(cursor.getString(cursor.getColumnIndex("name")));						
				_productModel.setSelected(false);
				// Each row's image is decoded as it is read; a missing or unreadable file leaves a
				// null bitmap on that model.
				bitmap = getBitmapFromAsset(context, ImgDir+"/"+cursor.getString(cursor.getColumnIndex("img")));					
				_productModel.setImgBitmap(bitmap);
				
				productModels.add(_productModel);
			} while (cursor.moveToNext());
		}
		
		if (cursor.isClosed() == false) {						
			cursor.close();
		}		
		return productModels;
        
    }
    
    /**
     * Works in two passes: it collects the distinct market ids in prices, then queries each
     * market's joined rows. The result is a flat list in which each market starts with a header
     * model (market name and date), followed by its items numbered from 1. Two markets with 3 and
     * 2 prices give 2 headers plus 5 items, 7 entries.
     */
    public static ArrayList<PriceModel> getListOfPrices(Context context, SQLiteDatabase database, String language) {
    	
    	ArrayList<PriceModel> priceModels = new ArrayList<PriceModel>();	
    	int nomer = 0;
    	// Starts empty, so when prices has no rows the loop below runs zero times and an empty
    	// list is returned.
    	int[] markets = new int[0];
    	int i = 0;
    	   	    	   	
   		Cursor cursor = database.rawQuery("select market_id from prices group by market_id", null); 

   		if (cursor.moveToFirst()) {						
   			i = 0;
			// The array is sized from the cursor count, so each distinct market_id gets exactly
			// one slot.
			markets = new int[cursor.getCount()];
   			do { 
   				markets[i] = Integer.parseInt(cursor.getString(cursor.getColumnIndex("market_id")));
   				i++;
   			} while (cursor.moveToNext());
   		}
   		
       	if (cursor.isClosed() == false) {						    
       		cursor.close();
       	}		        		        	
       			   	
       	// get current currency in settings
       	String current_currency = getSettingsValue("currency", context, database);
       	
       	// get current currency exchange rate
       	Double currency = getKursValyut(current_currency, context, database);
       	
   		for (i=0; i<markets.length; i++) {   			
   			
   			// Inner joins on products, markets and units in the same language drop any price that
   			// lacks one of those rows; a market left with no rows adds no header.
   			cursor = database.rawQuery("SELECT prices.date as date, products.name as product_name, markets.name as market_name, units.name as unit_name, prices.price as price, prices.diff FROM prices, products, markets, units where products.product_id = prices.product_id and products.lang=? and markets.market_id = prices.market_id and markets.lang=? and units.unit_id = prices.unit_id and units.lang=? and prices.market_id=? order by markets.sort_order, products.name",  new String[] { language, language, language, String.valueOf(markets[i]) });
   			
   			
			if (cursor.moveToFirst()) {						
				nomer = 0;
				do { 									
					// nomer is 0 only before the first row of each market, because it is reset to
					// 0 for every new cursor.
					if (nomer == 0) {
						PriceModel _priceModel = new PriceModel();
						_priceModel.setMarketName(cursor.getString(cursor.getColumnIndex("market_name")));
						// The header takes the date of the market's first row in this ordering.
						_priceModel.setDate(cursor.getString(cursor.getColumnIndex("date")));							
						priceModels.add(_priceModel);
					}
					PriceModel _priceModel = new PriceModel();
					// Pre-increment numbers the items 1, 2, 3 within each market.
					_priceModel.setNomer(++nomer);
											
					_priceModel.setProductName(cursor.getString(cursor.getColumnIndex("product_name")));
					// Item rows carry an empty market name, so only the header shows it.
					_priceModel.setMarketName("");
					
					Double priceDouble;
					
					String priceStr = cursor.getString(cursor.getColumnIndex("price"));
					
					try {
						// Double.parseDouble expects a dot as the decimal separator, so a comma is
						// turned into a dot first. When that form throws NumberFormatException, the
						// unchanged text is parsed instead, and a failure on that second parse is
						// not caught here.
						String priceStrNorm = priceStr.replace(",", ".");
						priceDouble = Double.parseDouble(priceStrNorm);
					} catch (NumberFormatException e) {
						priceDouble = Double.parseDouble(priceStr);
					}
					
					// Stored prices are divided by the rate from getKursValyut; e.g. "12,50"
					// becomes 12.5, and with a rate of 10.0 gives 1.25.
					Double finalPrice = priceDouble / currency;
					
					// String.format uses the default locale, so 1.25 may come out as "1,25" where
					// that locale uses a decimal comma.
					String new_price = String.format("%.2f", finalPrice);
					
					_priceModel.setPrice(new_price);
					// diff is passed on as stored, without currency conversion.
					_priceModel.setDiff(cursor.getString(cursor.getColumnIndex("diff")));
					_priceModel.setUnitName(cursor.getString(cursor.getColumnIndex("unit_name")));
																	
					priceModels.add(_priceModel);															
				} while (cursor.moveToNext());
			}
				
			if (cursor.isClosed() == false) {						    
			    cursor.close();
			}	   							
   		}
       			       	  
       	return priceModels;
        
    }
    
    /**
     * Single-market version of getListOfPrices: no header models, each item carries its own date,
     * and items are numbered from 1 in product-name order.
     */
    public static ArrayList<PriceModel> getListOfPricesForMarket(Context context, SQLiteDatabase database, String language, Integer market_id) {
    	
    	ArrayList<PriceModel> priceModels = new ArrayList<PriceModel>();	
    	int nomer = 0;
    	
       	// get current currency in settings
       	String current_currency = getSettingsValue("currency", context, database);
       	
       	// get current currency exchange rate
       	Double currency = getKursValyut(current_currency, context, database);
       	        			
		// The markets table is not joined here, so the rows depend only on product and unit
		// translations for the language.
		Cursor cursor = database.rawQuery("SELECT prices.date as date, products.name as product_name, units.name as unit_name, prices.price as price, prices.diff " +
											"FROM prices, products, units where products.product_id = prices.product_id and products.lang=? " +
											"and units.unit_id = prices.unit_id and units.lang=? " +
											"and prices.market_id=? " +
											"order by products.name", new String[] { language, language, String.valueOf(market_id) });
		
		if (cursor.moveToFirst()) {						
			nomer = 0;
			do { 									
												
				PriceModel _priceModel = new PriceModel();													
				_priceModel.setDate(cursor.getString(cursor.getColumnIndex("date")));							
				_priceModel.setNomer(++nomer);
				_priceModel.setProductName(cursor.getString(cursor.getColumnIndex("product_name")));
				_priceModel.setMarketName("");
				
				Double priceDouble;
				
				String priceStr = cursor.getString(cursor.getColumnIndex("price"));
				
				try {
					// Same comma-to-dot handling as in getListOfPrices.
					String priceStrNorm = priceStr.replace(",", ".");
					priceDouble = Double.parseDouble(priceStrNorm);
				} catch (NumberFormatException e) {
					priceDouble = Double.parseDouble(priceStr);
				}
				
				// Same conversion as above: a stored 21 with a rate of 10.5 gives 2.0, formatted
				// as "2.00".
				Double finalPrice = priceDouble / currency;
				
				String new_price = String.format("%.2f", finalPrice);
				
				_priceModel.setPrice(new_price);
				_priceModel.setDiff(cursor.getString(cursor.getColumnIndex("diff")));
				_priceModel.setUnitName(cursor.getString(cursor.getColumnIndex("unit_name")));
																
				priceModels.add(_priceModel);															
			} while (cursor.moveToNext());
		}
			
		if (cursor.isClosed() == false) {						    
		    cursor.close();
		}	   							
   		
       			       	  
       	return priceModels;
        
    }
    
    
    
    
    
    
    /**
     * Lists only markets that have at least one price, one entry per market_id and with no "all"
     * entry; returns null when none match, and without an ORDER BY the order is whatever SQLite's
     * grouping yields.
     */
    public static ArrayList<MarketModel> getListOfMarketsFromPriceTable(Context context, SQLiteDatabase database, String language) {
    	
    	ArrayList<MarketModel> marketModels = new ArrayList<MarketModel>();	
    	
		Cursor cursor = database.rawQuery("SELECT markets.short_name, markets.market_id FROM prices, markets where markets.market_id = prices.market_id and markets.lang=? " +
				"group by prices.market_id", new String[] { language });
		      
		if (cursor.getCount() > 0) { 
			
			MarketModel _marketModel;
			if (cursor.moveToFirst()) {						
				do {
					_marketModel = new MarketModel();
					_marketModel.setId(Integer.parseInt(cursor.getString(cursor.getColumnIndex("market_id"))));
					_marketModel.setShortName(cursor.getString(cursor.getColumnIndex("short_name")));
					_marketModel.setSelected(false);
					
					marketModels.add(_marketModel);
				} while (cursor.moveToNext());
			}
			
		} else {
			marketModels = null;
		}
		
		if (cursor.isClosed() == false) {						
			cursor.close();
		}
		
		return marketModels;
        
    }
    
    /**
     * Builds and shows a titled dialog whose OK listener does nothing, so pressing OK only closes
     * it; icon is a drawable resource id.
     */
    public static void showSimpleAlertDialogOKButton(Context ctx, String title, String message, boolean cancelable, int icon) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				
			builder.setMessage(message)
			   		.setCancelable(cancelable)
					.setTitle(title)
					.setIcon(icon)
			   
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			   
						public void onClick(DialogInterface dialog, int id) {
			   			}
			   		});
					
		AlertDialog alert = builder.create();
	    alert.show();
	}
    
    /**
     * Same dialog as showSimpleAlertDialogOKButton, but pressing OK ends the whole process.
     */
    public static void showSimpleAlertDialogOKButtonWithExit(Context ctx, String title, String message, boolean cancelable, int icon) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				
			builder.setMessage(message)
			   		.setCancelable(cancelable)
					.setTitle(title)
					.setIcon(icon)
			   
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			   
						public void onClick(DialogInterface dialog, int id) {
							// System.exit(0) stops the JVM at once, skipping any further activity
							// lifecycle callbacks.
							System.exit(0);					
			   			}
			   		});
					
		AlertDialog alert = builder.create();
	    alert.show();
	}
    
    /**
     * Copies the database file one byte per read to a file on external storage and reports the
     * outcome with a Toast. Any exception is caught and reported, and the finally block closes
     * both streams whichever branch ran. Since it shows a Toast, it must run on a thread that can
     * show one.
     */
    public static void doBackupOfDB(Context context) {
		
    	FileInputStream in = null;
    	FileOutputStream out = null;
    	try {
    		
    		File db = new File("/data/data/tj.agroinform.marketprices/databases/agroinform_marketprices.db");
        	
    		in = new FileInputStream(db);
        	out = new FileOutputStream("/mnt/sdcard/agroinform_marketprices.db");
        	
        	int c;
        	while ((c = in.read()) != -1) {
        		out.write(c);
        	}
        	
        	out.flush();        	
        	Toast.makeText(context, "DB dump OK", Toast.LENGTH_SHORT).show();
    	} catch (Exception e) {
        	e.printStackTrace();
        	Toast.makeText(context, "DB dump ERROR", Toast.LENGTH_SHORT).show();
        } finally {
        	try {
        		if (out != null) {
        			out.close();
        		}
        		if (in != null) {
        			in.close();
        		}
        	} catch (IOException e) {
        	}
        }
        
    }
    
    public static void writeToLogFile(String mess) {
    }
    
    /**
     * Downloads the image at src, decodes it and writes it as PNG to saveFileName, returning 1 on
     * success and 0 on any failure; the quality argument of 90 has no effect on PNG output.
     */
    public static int getBitmap(String src, String saveFileName) {
    	
    	try {
    		
    	    URL url = new URL(src);
    	    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    	    connection.setDoInput(true);
    	    connection.connect();
    	    InputStream input = connection.getInputStream();
    	    // decodeStream returns null for data it cannot decode; compress on that null then
    	    // throws inside the inner try, which turns it into a 0 result.
    	    Bitmap myBitmap = BitmapFactory.decodeStream(input);
    	    input.close();
    	    
    	    FileOutputStream out = null;
    	    try {
	    	    out = new FileOutputStream(saveFileName);
	    	    myBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
	    	   
    	    } catch (Exception e) {
	    	    e.printStackTrace();
    	    	// The finally block below still runs after this return, closing the output stream.
    	    	return 0;
    	    } finally {
	    	    try {
	    	        if (out != null) {
	    	            out.close();
	    	        }
	    	    } catch (IOException e) {
	    	    	e.printStackTrace();
	    	    }
	    	}
    	    
    	    return 1;
    	    
    	} catch (MalformedURLException e) {
    	    e.printStackTrace();
    	} catch (IOException e) {
    	    e.printStackTrace();
    	}
    	
    	// Reached when the URL is malformed or the connection or read throws IOException.
    	return 0;
    	
    }
    
    /**
     * Despite the name, strName is an absolute file path; a missing file (FileNotFoundException is
     * an IOException) or undecodable data leaves the result null.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName) {
    	 
    	Bitmap bitmap = null;
    	try {
    		FileInputStream fis = new FileInputStream(strName);
    		bitmap = BitmapFactory.decodeStream(fis);
    		fis.close();
    	} catch (IOException e) {
    	} 
    	
    	return bitmap;
    	
    }
    
    /**
     * Loads the cache on first use, then scans it for a case-insensitive name match and returns
     * that stored value; a name not present gives null.
     */
    public static String getSettingsValue(String name, Context context, SQLiteDatabase database) {
    	    	
    	if (ApplicationSettings == null) {    		
    		ApplicationSettings = readAllSettingsFromDB(context, database);
    	} 
    	
    	SettingModel _settingModel;
    	for (int k=0; k<ApplicationSettings.size(); k++) {    		
    		_settingModel = ApplicationSettings.get(k);
    		
    		if (_settingModel.getName().equalsIgnoreCase(name)) 
    			return _settingModel.getValueDB();    		
    	}
    	
    	return null;
    	
    }
    
    /**
     * Turns each settings row into a model with its stored value and, for known names, a display
     * text. Language and currency values are mapped through paired resource arrays, the three
     * exchange-rate names show their raw value, and other names get no display text. A synthetic
     * refresh entry is appended at the end, and the method returns null when the table is empty.
     */
    public static ArrayList<SettingModel> readAllSettingsFromDB(Context context, SQLiteDatabase database) {
    	
    	ArrayList<SettingModel> settingModels = new ArrayList<SettingModel>();
    	
    	SettingModel _settingModel;
    	
    	// read current language setting
	   	Cursor cursor_current_language = database.rawQuery("SELECT * FROM settings where name='language'", null);
		if (cursor_current_language.getCount() > 0) { 			
			if (cursor_current_language.moveToFirst()) {						
				do {
					cursor_current_language.getString(cursor_current_language.getColumnIndex("value"));
				} while (cursor_current_language.moveToNext());
			}			
		}
		
		if (cursor_current_language.isClosed() == false) {						    
			cursor_current_language.close();
		}
    	
    	
    	Cursor cursor = database.rawQuery("SELECT * FROM settings", null);
		      
		if (cursor.getCount() > 0) { 			
			
			if (cursor.moveToFirst()) {						
				do {
					_settingModel = new SettingModel();
					String settingName  = cursor.getString(cursor.getColumnIndex("name"));
					String settingValue = cursor.getString(cursor.getColumnIndex("value"));
																												
					_settingModel.setName(settingName);
					_settingModel.setValueDB(settingValue);
											
					if (settingName.equalsIgnoreCase("language")) {
						// The two arrays are paired by index, so entry i of the id array matches
						// label i; if no id matches, the display text stays unset.
						String[] settings_language_array    = context.getResources().getStringArray(R.array.settings_language_array);
						String[] settings_language_id_array = context.getResources().getStringArray(R.array.settings_language_id);
						for (int i=0; i<settings_language_id_array.length; i++){
							if (settings_language_id_array[i].equalsIgnoreCase(settingValue)) {
								_settingModel.setValueDBHumanText(settings_language_array[i]);
								break;
							}
						}						
					} else if (settingName.equalsIgnoreCase("currency")) {
						String[] settings_currency_array    = context.getResources().getStringArray(R.array.settings_currency_array);
						String[] settings_currency_id_array = context.getResources().getStringArray(R.array.settings_currency_id);
						for (int i=0; i<settings_currency_id_array.length; i++){
							if (settings_currency_id_array[i].equalsIgnoreCase(settingValue)) {
								_settingModel.setValueDBHumanText(settings_currency_array[i]);								
								break;
							}
						}						
					} else if (settingName.equalsIgnoreCase("rus_som")) {
						_settingModel.setValueDBHumanText(settingValue);
					} else if (settingName.equalsIgnoreCase("usd_som")) {
						_settingModel.setValueDBHumanText(settingValue);
					} else if (settingName.equalsIgnoreCase("eur_som")) {
						_settingModel.setValueDBHumanText(settingValue);
					} 
					
					settingModels.add(_settingModel);
				} while (cursor.moveToNext());
				// add to the end of list this option - special
				_settingModel = new SettingModel();
				_settingModel.setName("refresh_product_list");
				_settingModel.setValueDBHumanText(context.getString(R.string.settings_refresh_product_list));
				settingModels.add(_settingModel);
			}			
			
			
		} else {
			settingModels = null;
		}
		
		if (cursor.isClosed() == false) {						    
			cursor.close();
		}
		
		return settingModels;
        
    }
    
    /**
     * Writes the value by name; an unknown name updates no rows and raises no error, and the Toast
     * appears only when doAlertDialog is true.
     */
    public static void updateSettings(Context context, SQLiteDatabase database, String settingName, String settingValue, boolean doAlertDialog) {
    	
    	String sql = "UPDATE settings set value=? where name=?";
  	    database.execSQL(sql, new Object[] { settingValue, settingName });
  	    if (doAlertDialog)
  	    	Toast.makeText(context, context.getString(R.string.settings_updated), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Maps a currency key such as "dollar" to its localized label, case-insensitively; any other
     * key gives "N/A".
     */
    public static String getCurrencyHumanReadable(Context context, String currencyIndex) {
    	if      (currencyIndex.equalsIgnoreCase("somoni"))  return context.getString(R.string.somoni);
    	else if (currencyIndex.equalsIgnoreCase("rubl"))    return context.getString(R.string.rubl);
    	else if (currencyIndex.equalsIgnoreCase("dollar"))  return context.getString(R.string.dollar);
    	else if (currencyIndex.equalsIgnoreCase("euro"))    return context.getString(R.string.euro);
    	else 
    		return "N/A";
    }
    
    /**
     * Somoni is the base with rate 1.0, and other currencies read their rate from the rus_som,
     * usd_som or eur_som setting; e.g. "dollar" with usd_som "10.5" returns 10.5. An unknown key
     * returns 1.0, leaving prices unchanged.
     */
    public static Double getKursValyut(String currencyIndex, Context context, SQLiteDatabase database) {
    	if      (currencyIndex.equalsIgnoreCase("somoni"))  return 1.0;
    	else if (currencyIndex.equalsIgnoreCase("rubl"))    return Double.parseDouble(Utils.getSettingsValue("rus_som", context, database));
    	else if (currencyIndex.equalsIgnoreCase("dollar"))  return Double.parseDouble(Utils.getSettingsValue("usd_som", context, database));
    	else if (currencyIndex.equalsIgnoreCase("euro"))    return Double.parseDouble(Utils.getSettingsValue("eur_som", context, database));
    	else 
    		return 1.0;
    }
}
