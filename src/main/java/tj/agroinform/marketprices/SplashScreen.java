/*
 * Runs at app start to make sure the local SQLite store has a user id, the product, market and
 * unit lists, and the product images before MainActivity opens. onCreate opens the database,
 * applies the saved language, and either starts server registration or loads the stored user id.
 * It then starts the first missing stage. Each AsyncTask reads an XML feed on a background thread,
 * writes the rows in onPostExecute and starts the next stage, in the fixed order products,
 * markets, units, images. The last stage, or a short delay when nothing is missing, opens
 * MainActivity and finishes this activity; a failed download or a server message ends the chain
 * with an alert instead. Separately, when Play Services are available and no GCM id is stored, the
 * device registers with GCM and reports the id to the server.
 */
package tj.agroinform.marketprices;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.InputSource;

import tj.agroinform.marketprices.lib.GeneralModel;
import tj.agroinform.marketprices.lib.MarketModel;
import tj.agroinform.marketprices.lib.MyDataBaseHelper;
import tj.agroinform.marketprices.lib.ProductModel;
import tj.agroinform.marketprices.lib.UnitModel;
import tj.agroinform.marketprices.lib.Utils;
import tj.agroinform.marketprices.lib.XMLParserGeneral;
import tj.agroinform.marketprices.lib.XMLParserMarket;
import tj.agroinform.marketprices.lib.XMLParserProduct;
import tj.agroinform.marketprices.lib.XMLParserUnit;

public class SplashScreen extends Activity {
    /**
     * Progress dialog shared by every stage: onCreate shows it, later stages retitle it with
     * setTitle and setMessage, and whichever step ends the chain dismisses it before an alert or
     * MainActivity.
     */
    public ProgressDialog dialog;
    String language;
    /**
     * Stays empty until a stored or server-issued id is set. The Play Services check and every
     * fetch in onCreate run only when it is non-empty, and the fetch URLs built inside the tasks
     * append it.
     */
    String user_id = "";
    /**
     * Opened in onCreate and read on background threads by FetchProductImageFromServer and
     * registerInBackground; the other tasks open their own database through a new
     * MyDataBaseHelper.
     */
    public SQLiteDatabase database;

    /**
     * Request code attached to the Play Services error dialog shown in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Passed to GoogleCloudMessaging.register in registerInBackground.
     */
    private String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * Created on the first registerInBackground run and reused after that.
     */
    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView on the layout below, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        MyDataBaseHelper myDataBaseHelper = new MyDataBaseHelper(this);
        database = myDataBaseHelper.getDatabase();

        // The saved language is applied before the layout is set and before any getString call
        // below, and is also sent as lang in every feed URL.
        language = Utils.getSettingsValue("language", getApplicationContext(), database);
        Utils.changeLanguage(this, language);
        setContentView(R.layout.splash_screen);

        /* Registering user at the first time it is requested */
        if(!Utils.doesUserIDExist(database))
        {
            // First launch: no id is stored yet, so a progress dialog covers the registration
            // request.
            dialog = ProgressDialog.show(SplashScreen.this, getString(R.string.registering_new_user), getString(R.string.please_wait_a_minute_registration));
            // This local shadows the user_id field, which stays empty, so the Play Services block
            // and the fetch chain below are skipped on this launch;
            // RegisterNewUserInServer.onPostExecute starts them once the server answers.
            String user_id = Utils.generateUserID();
            int api = Utils.getAPIVersion();
            // type=1 asks the server to register the user; with language "en" and API level 19 the
            // query ends in lang=en&user_id=<generated id>&android_version=19.
            String url = "http://marketprices.example/mmarketprices/android/index.php?type=1&lang=" + language + "&user_id=" + user_id + "&android_version=" + api;
            // doInBackground reads only url[0]; the id the app keeps is the one the server returns
            // in the reply's comment.
            new RegisterNewUserInServer().execute(url, user_id);

        }
        else
        {
            // Kept both in the static Utils.user_id and in this activity's field, which the checks
            // below read.
            Utils.user_id = Utils.getUserID(database);
            user_id = Utils.user_id;
        }


        // Only the returning-user path reaches here with a non-empty id, so registerInBackground
        // is started either from here or from the registration reply, never both on one launch.
        if(user_id.length() > 0){
            // Check device for Play Services APK. If check succeeds, proceed with
            //  GCM registration.
            if (checkPlayServices()) {
                // Check if there is a GCM Registration ID from DB
                String regid = Utils.getSettingsValue("gcm_registration_id", getApplicationContext(), database);
                Log.d(Utils.TAG,  "Entering here");

                // An empty stored id means GCM registration never completed; registerInBackground
                // stores the id it receives, so later launches take the else branch.
                if ( regid.isEmpty() ) {
                    registerInBackground();
                }
                else
                {
                    Log.d(Utils.TAG,  "RegID found in DB");
                }

            }
        }

        /* Reading products from server and inserting into database */
        if(user_id.length() > 0 && !Utils.doesProductTableHasData(database)) {
            dialog = ProgressDialog.show(SplashScreen.this, getString(R.string.loading_data_from_server), getString(R.string.please_wait_a_minute_reading_listofproducts_from_server));
            String url = "http://marketprices.example/mmarketprices/android/index.php?type=2&lang=" + language + "&user_id=" + user_id;
            new FetchProductsFromServer().execute(url);
        }
        /* Reading markets from server and inserting into database */
        else if(user_id.length() > 0 && !Utils.doesMarketTableHasData(database)) {
            dialog = ProgressDialog.show(SplashScreen.this, getString(R.string.loading_data_from_server), getString(R.string.please_wait_a_minute_reading_listofmarkets_from_server));
            String url = "http://marketprices.example/mmarketprices/android/index.php?type=3&lang=" + language + "&user_id=" + user_id;
            new FetchMarketsFromServer().execute(url);
        }
        else if(user_id.length() > 0 && !Utils.doesUnitTableHasData(database)) {
            dialog = ProgressDialog.show(SplashScreen.this, getString(R.string.loading_data_from_server), getString(R.string.please_wait_a_minute_reading_listofmarkets_from_server));
            String url = "http://marketprices.example/mmarketprices/android/index.php?type=5&lang=" + language + "&user_id=" + user_id;
            new FetchUnitsFromServer().execute(url);
        }
        else if(user_id.length() > 0 && Utils.doesProductTableHasData(database) && !Utils.doProductImagesExist(database)) {
            dialog = ProgressDialog.show(SplashScreen.this, getString(R.string.loading_data_from_server), getString(R.string.please_wait_a_minute_downloading_product_images_from_server));

            String assets_path = null;

            try {
                // Images go under the app's private data directory, for example a dataDir of
                // /data/data/app gives /data/data/app/assets, which is created here if absent.
                assets_path = getApplicationContext().getApplicationInfo().dataDir + "/assets";
                File projDir = new File(assets_path);
                if (!projDir.exists()) {
                    projDir.mkdirs();
                }

            } catch (Exception ex) {        }

            // The folder path arrives as paths[0] in doInBackground, which writes every image
            // beneath it.
            new FetchProductImageFromServer().execute(assets_path);
        }
        else if(user_id.length() > 0) {
            // Nothing is missing: after half a second on a separate thread, MainActivity is opened
            // and this activity finishes, so Back does not lead here.
            Thread background = new Thread() {
                public void run() {

                    try {
                        // Thread will sleep for half a second
                        sleep(500);

                        // Afterwards redirect to another intent
                        Intent i = new Intent(getBaseContext(), MainActivity.class);
                        startActivity(i);

                        //Remove activity
                        finish();
                    } catch (Exception ex) {
                        // If the sleep or the start throws, it is only logged, and the splash
                        // screen stays as it is.
                        Log.e(Utils.TAG, "xatogi: " + ex.getMessage());
                    }
                }
            };

            // start thread
            background.start();
        }
    }


    /* Functions of Google Play Services (Push Notifications) */


    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false. Only user-recoverable codes also show the
        // Play Services dialog, which is tagged with request code 9000.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID in the settings database and sends it
     * to the server.
     */
    private void registerInBackground() {
        // GCM registration and the report to the server are network calls, so both run in
        // doInBackground off the UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
                    }
                    // Blocks until GCM answers or throws an IOException.
                    String regid = gcm.register(SENDER_ID);
                    Log.d(Utils.TAG, "Device registered");

                    // Stored before the server is told, so a later launch skips registration even
                    // if the report below fails.
                    Utils.updateSettings(getApplicationContext(), database, "gcm_registration_id", regid, false);

                    //  Sending registration ID to the server
                    String url = "http://marketprices.example/mmarketprices/android/index.php?type=6&gcm_registration_id=" + regid + "&user_id=" + user_id;
                    Log.d(Utils.TAG, "Sending gcm registration ID to server");
                    // type=6 reports the GCM id together with the user id. The response stream is
                    // opened and closed without being read, so only the request itself matters.
                    URL dataUrl = new URL(url);
                    InputStream stream = dataUrl.openStream();
                    InputSource is = new InputSource(stream);
                    stream.close();

                } catch (IOException ex) {
                    // Failures of either register or the report are only logged. If register
                    // failed, nothing was stored, so the next launch tries again.
                    Log.d(Utils.TAG, "Error :" + ex.getMessage());
                }
                return msg;
            }
        }.execute(null, null, null);
    }



    /**********************************************************************************
     *
     * CONNECTING TO SERVER FOR STORING NEW USER WHO USES THIS APPLICATION AT FIRST TIME
     *
     **********************************************************************************/


    class RegisterNewUserInServer extends AsyncTask<String,Void,List<GeneralModel>>
    {

        /**
         * Downloads and parses the registration reply from url[0]. Any exception becomes null,
         * which onPostExecute turns into the connection-error alert.
         */
        @Override
        protected List<GeneralModel> doInBackground(String... url) {
            try {
                XMLParserGeneral parser = new XMLParserGeneral();
                List<GeneralModel> featured = parser.processFeed(url[0]);

                return featured;
            } catch (Exception ex) {
                return null;
            }

        }
        @Override
        protected void onPostExecute(List<GeneralModel> myData) {

            // Runs on the UI thread after doInBackground returns.
            if(myData != null)
            {
                // This database local shadows the activity field and comes from a fresh helper.
                MyDataBaseHelper myDataBaseHelper = new MyDataBaseHelper(getApplicationContext());
                SQLiteDatabase database = myDataBaseHelper.getDatabase ();
                // Only the first element is read; the reply is expected to hold at least one item.
                GeneralModel _generalModel = myData.get(0);
                // Nothing is done for an empty status. A non-empty one is either "error", whose
                // comment is shown to the user, or success, whose comment carries the new user id.
                if(_generalModel.getStatus().length() > 0)
                {
                    if(_generalModel.getStatus().equalsIgnoreCase("error"))
                    {
                        dialog.dismiss();
                        String title = getString(R.string.error);
                        String message = _generalModel.getComment();
                        int icon = R.drawable.warning;
                        Utils.showSimpleAlertDialogOKButtonWithExit(SplashScreen.this, title, message, true, icon);
                    }
                    else
                    {

                        // Saved to the database so the next onCreate finds it and takes the
                        // returning-user branch.
                        Utils.user_id = _generalModel.getComment();
                        user_id = Utils.user_id;
                        Utils.saveUserID(database, user_id);

                        /* Registering GCM ID */
                        /* Functions of Google Play Services (Push Notifications) */
                        if(user_id.length() > 0 && checkPlayServices()){
                            //  GCM registration.
                            String regid = Utils.getSettingsValue("gcm_registration_id", getApplicationContext(), database);
                            // This is the GCM step that onCreate skipped on this first launch, run
                            // now that user_id is set.
                            if ( regid.isEmpty() ) {
                                Log.d(Utils.TAG, "Calling registerInBackground inside reg user function");
                                registerInBackground();
                            }
                        }

                        /* Reading products from server and inserting into database */
                        if(!Utils.doesProductTableHasData(database))
                        {
                            // The same dialog is retitled for the next stage rather than replaced
                            // by a new one.
                            dialog.setTitle(getString(R.string.loading_data_from_server));
                            dialog.setMessage(getString(R.string.please_wait_a_minute_reading_listofproducts_from_server));

                            // type=2 is the product feed.
                            String url = "http://marketprices.example/mmarketprices/android/index.php?type=2&lang=" + language + "&user_id=" + user_id;
                            new FetchProductsFromServer().execute(url);
                        }
                        /* Products already stored: on to markets, units and images, as onCreate goes */
                        else if(!Utils.doesMarketTableHasData(database))
                        {
                            dialog.setTitle(getString(R.string.loading_data_from_server));
                            dialog.setMessage(getString(R.string.please_wait_a_minute_reading_listofmarkets_from_server));
                            // Products are already stored, so the market feed (type=3) comes next.
                            new FetchMarketsFromServer().execute("http://marketprices.example/mmarketprices/android/index.php?type=3&lang=" + language + "&user_id=" + user_id);
                        }
                        else if(!Utils.doesUnitTableHasData(database))
                        {
                            dialog.setTitle(getString(R.string.loading_data_from_server));
                            dialog.setMessage(getString(R.string.please_wait_a_minute_reading_listofmarkets_from_server));
                            // Products and markets are stored, so the unit feed (type=5) comes
                            // next.
                            new FetchUnitsFromServer().execute("http://marketprices.example/mmarketprices/android/index.php?type=5&lang=" + language + "&user_id=" + user_id);
                        }
                        else
                        {
                            /* the images still missing, if any; that task then opens the main screen */
                            dialog.setTitle(getString(R.string.loading_data_from_server));
                            dialog.setMessage(getString(R.string.please_wait_a_minute_downloading_product_images_from_server));
                            String assets_path = getApplicationContext().getApplicationInfo().dataDir + "/assets";
                            // mkdirs changes nothing when the folder already exists.
                            new File(assets_path).mkdirs();
                            new FetchProductImageFromServer().execute(assets_path);
                        }

                    }
                }
            }
            else
            {
                // doInBackground returned null because the feed could not be read or parsed.
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
                // The alert cannot be cancelled, so the only way out is OK, which ends the whole
                // process through System.exit(0) rather than just this activity.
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



    /**********************************************************************************
     *
     * CONNECTING TO SERVER FOR FETCHING MARKETS
     *
     **********************************************************************************/



    class FetchMarketsFromServer extends AsyncTask<String,Void,List<MarketModel>>
    {

        /**
         * Parses the market feed from url[0]; any exception yields null.
         */
        @Override
        protected List<MarketModel> doInBackground(String... url) {
            try {
                XMLParserMarket parser = new XMLParserMarket();
                List<MarketModel> featured = parser.processFeed(url[0]);

                return featured;
            } catch (Exception ex) {
                return null;
            }

        }
        @Override
        protected void onPostExecute(List<MarketModel> myData) {

            if(myData != null)
            {
                MyDataBaseHelper myDataBaseHelper = new MyDataBaseHelper(getApplicationContext());
                SQLiteDatabase database = myDataBaseHelper.getDatabase ();
                // Data feeds use the first row's status as a flag: empty means data rows follow,
                // non-empty means the server sent a message instead.
                MarketModel _marketModel = myData.get(0);
                if(_marketModel.getStatus().length() > 0)
                {
                    // With a message the chain stops here. "error" gets the warning icon, any
                    // other status gets the info icon, and the server's comment becomes the text.
                    dialog.dismiss();
                    String title = "";
                    String message = "";
                    int icon = 0;
                    if(_marketModel.getStatus().equalsIgnoreCase("error"))
                    {
                        title = getString(R.string.error);
                        message = _marketModel.getComment();
                        icon = R.drawable.warning;
                    }
                    else
                    {
                        title = getString(R.string.message);
                        message = _marketModel.getComment();
                        icon = R.drawable.info;
                    }
                    Utils.showSimpleAlertDialogOKButtonWithExit(SplashScreen.this, title, message, true, icon);
                }
                else
                {
                    // Every stored market is deleted first, so the feed replaces the table instead
                    // of adding to it. Null entries from the parser are skipped.
                    database.execSQL("Delete from markets");
                    for (MarketModel xmlRowData : myData) {
                        if(xmlRowData != null)
                        {
                            // Id and sort order are written into the SQL text, while the strings
                            // are bound as parameters; id 4 with sort order 2 gives values(4, ?,
                            // ?, ?, 2).
                            database.execSQL("Insert into markets(market_id, name, short_name, lang, sort_order) values(" + xmlRowData.getId() + ", ?, ?, ?, " + xmlRowData.getSortOrder() + ")",
                                    new Object[]{xmlRowData.getName(), xmlRowData.getShortName(), xmlRowData.getLang()});
                        }
                    }

                    /* should read units */
                    if(!Utils.doesUnitTableHasData(database))
                    {
                        // Markets follow products, so units are next; the dialog keeps the text it
                        // already shows.
                        String url = "http://marketprices.example/mmarketprices/android/index.php?type=5&lang=" + language + "&user_id=" + user_id;
                        new FetchUnitsFromServer().execute(url);

                    }
                    /* units already stored: on to the images still missing, if any; that task opens the main screen */
                    else
                    {
                        // Units are already stored, so the image stage runs, and it ends by
                        // opening MainActivity.
                        String assets_path = getApplicationContext().getApplicationInfo().dataDir + "/assets";
                        new File(assets_path).mkdirs();
                        new FetchProductImageFromServer().execute(assets_path);
                    }

                }
            }
            else
            {
                // The same connection-error alert as the registration task: OK exits the process.
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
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


    /**********************************************************************************
     *
     * CONNECTING TO SERVER FOR FETCHING PRODUCT IMAGES
     *
     **********************************************************************************/
    class FetchProductImageFromServer extends AsyncTask<String,Integer,Integer>
    {

        /**
         * Walks the products Utils.getProductImages returns, downloads each image into paths[0]
         * and reports progress after each one. It returns 1 when the loop completes and 0 if
         * anything throws.
         */
        @Override
        protected Integer doInBackground(String... paths) {
            try {

                ArrayList<ProductModel> productModels = Utils.getProductImages(database);
                // One array is filled with the index and the total and handed to publishProgress
                // on every step.
                Integer arr[] = new Integer[2];
                for(int i=0;i<productModels.size(); i++)
                {
                    ProductModel _productModel = productModels.get(i);
                    String img_name = _productModel.getImgName();

                    // The server URL and the local file name both use the product's image name
                    // unchanged.
                    String download_url = "http://marketprices.example/mmarketprices/android/img/" + img_name;
                    String filename = paths[0] + "/" + img_name;
                    // getBitmap is called only when the file resolves inside the folder; otherwise
                    // the result is 0 and the row is left as it is.
                    int isDownloaded = isInsideFolder(paths[0], filename) ? Utils.getBitmap(download_url, filename) : 0;

                    // Only a result of 1 marks the product's image as stored. Any other result
                    // leaves image_downloaded at 0 without stopping the loop.
                    if(isDownloaded == 1)
                    {
                        database.execSQL("update products set image_downloaded=1 where product_id=" + _productModel.getId());
                    }
                    // The index is zero-based, so with 5 images the dialog shows 0 through 4 from
                    // 5.
                    arr[0] = i;
                    arr[1] = productModels.size();
                    publishProgress(arr);
                }

                // Reached even if some downloads failed. An empty list also gives 1 and opens
                // MainActivity.
                return 1;
            } catch (Exception ex)
            {
                return 0;
            }



        }
        /**
         * Resolves both paths with getCanonicalPath, which removes . and .. parts, then requires
         * the target to start with the folder plus a separator. Folder /a/assets with name
         * ../x.png resolves to /a/x.png and fails; /a/assets2/x.png fails too because of the
         * separator. An IOException counts as outside.
         */
        private boolean isInsideFolder(String folder, String filename) {
            try {
                String base = new File(String.valueOf(folder)).getCanonicalPath();
                String target = new File(filename).getCanonicalPath();
                return target.startsWith(base + File.separator);
            } catch (IOException ex) {
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the UI thread, so the dialog can be changed here.
            dialog.setMessage(getString(R.string.please_wait_a_minute_downloading_product_images_from_server) + "\n " +
                    getString(R.string.downloading_image) + " " + values[0] + " " + getString(R.string.from) + " " + values[1]
            );
        }
        @Override
        protected void onPostExecute(Integer intValue) {

            // A result of 1 from doInBackground leads to MainActivity; 0 leads to the exit alert.
            if(intValue > 0)
            {
                dialog.dismiss();
                // The dialog is dismissed first; finish then removes the splash screen once
                // MainActivity has been started.
                Intent i = new Intent(getBaseContext(), MainActivity.class);
                startActivity(i);

                //Remove activity
                finish();

            }
            else
            {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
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

    /**********************************************************************************
     *
     * CONNECTING TO SERVER FOR FETCHING PRODUCTS
     *
     **********************************************************************************/



    class FetchProductsFromServer extends AsyncTask<String,Void,List<ProductModel>>
    {

        protected List<ProductModel> doInBackground() throws Exception {
            return null;
        }

        /**
         * Parses the product feed from url[0]; any exception gives null.
         */
        @Override
        protected List<ProductModel> doInBackground(String... url) {
            try {
                XMLParserProduct parser = new XMLParserProduct();
                List<ProductModel> featured = parser.processFeed(url[0]);

                return featured;
            } catch (Exception ex) {
                return null;
            }

        }
        @Override
        protected void onPostExecute(List<ProductModel> myData) {

            if(myData != null)
            {
                MyDataBaseHelper myDataBaseHelper = new MyDataBaseHelper(getApplicationContext());
                SQLiteDatabase database = myDataBaseHelper.getDatabase ();
                // Follows the same first-row status rule as the market feed.
                ProductModel _productModel = myData.get(0);
                if(_productModel.getStatus().length() > 0)
                {
                    dialog.dismiss();
                    String title = "";
                    String message = "";
                    int icon = 0;
                    if(_productModel.getStatus().equalsIgnoreCase("error"))
                    {
                        title = getString(R.string.error);
                        message = _productModel.getComment();
                        icon = R.drawable.warning;
                    }
                    else
                    {
                        title = getString(R.string.message);
                        message = _productModel.getComment();
                        icon = R.drawable.info;
                    }
                    Utils.showSimpleAlertDialogOKButtonWithExit(SplashScreen.this, title, message, true, icon);
                }
                else
                {


                    // Every stored product is replaced. Each new row starts with image_downloaded
                    // 0 until the image stage sets it to 1.
                    database.execSQL("Delete from products");

                    for (ProductModel xmlRowData : myData) {
                        if(xmlRowData != null)
                        {
                            // The product id is written into the SQL text; name, image name and
                            // language are bound as parameters.
                            database.execSQL("Insert into products(product_id, name, img, lang, image_downloaded) values(" + xmlRowData.getId() + ", ?, ?, ?, 0)",
                                    new Object[]{xmlRowData.getName(), xmlRowData.getImgName(), xmlRowData.getLang()});
                        }
                    }

                    /* should read markets */
                    if(!Utils.doesMarketTableHasData(database))
                    {
                        // The dialog is retitled for the market stage.
                        dialog.setTitle(getString(R.string.loading_data_from_server));
                        dialog.setMessage(getString(R.string.please_wait_a_minute_reading_listofmarkets_from_server));

                        String url = "http://marketprices.example/mmarketprices/android/index.php?type=3&lang=" + language + "&user_id=" + user_id;
                        new FetchMarketsFromServer().execute(url);
                    }
                    /* markets already stored: on to units, else to the images */
                    else if(!Utils.doesUnitTableHasData(database))
                    {
                        // Markets are already stored, so units come next, or images when units are
                        // stored too.
                        new FetchUnitsFromServer().execute("http://marketprices.example/mmarketprices/android/index.php?type=5&lang=" + language + "&user_id=" + user_id);
                    }
                    else
                    {
                        String assets_path = getApplicationContext().getApplicationInfo().dataDir + "/assets";
                        new File(assets_path).mkdirs();
                        new FetchProductImageFromServer().execute(assets_path);
                    }

                }
            }
            else
            {
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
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


    class FetchUnitsFromServer extends AsyncTask<String,Void,List<UnitModel>>
    {

        /**
         * Parses the unit feed from url[0]; any exception gives null.
         */
        @Override
        protected List<UnitModel> doInBackground(String... url) {
            try {
                XMLParserUnit parser = new XMLParserUnit();
                List<UnitModel> featured = parser.processFeed(url[0]);

                return featured;
            } catch (Exception ex) {
                return null;
            }

        }
        @Override
        protected void onPostExecute(List<UnitModel> myData) {

            if(myData != null)
            {
                MyDataBaseHelper myDataBaseHelper = new MyDataBaseHelper(getApplicationContext());
                SQLiteDatabase database = myDataBaseHelper.getDatabase ();
                // Follows the same first-row status rule as the other data feeds.
                UnitModel _unitModel = myData.get(0);
                if(_unitModel.getStatus().length() > 0)
                {
                    dialog.dismiss();
                    String title = "";
                    String message = "";
                    int icon = 0;
                    if(_unitModel.getStatus().equalsIgnoreCase("error"))
                    {
                        title = getString(R.string.error);
                        message = _unitModel.getComment();
                        icon = R.drawable.warning;
                    }
                    else
                    {
                        title = getString(R.string.message);
                        message = _unitModel.getComment();
                        icon = R.drawable.info;
                    }
                    Utils.showSimpleAlertDialogOKButtonWithExit(SplashScreen.this, title, message, true, icon);
                }
                else
                {
                    // The unit table is replaced as a whole, skipping null entries.
                    database.execSQL("Delete from units");
                    for (UnitModel xmlRowData : myData) {
                        if(xmlRowData != null)
                        {
                            database.execSQL("Insert into units(unit_id, name, lang) values(" + xmlRowData.getId() + ", ?, ?)",
                                    new Object[]{xmlRowData.getName(), xmlRowData.getLang()});
                        }
                    }

                    /* Reading product images from server and storing them locally */
                    if(user_id.length() > 0 && Utils.doesProductTableHasData(database) && !Utils.doProductImagesExist(database)) {
                        String assets_path = null;
                        try {
                            assets_path = getApplicationContext().getApplicationInfo().dataDir + "/assets";
                            File projDir = new File(assets_path);
                            if (!projDir.exists()) {
                                projDir.mkdirs();
                            }
                        } catch (Exception ex) {

                        }

                        dialog.setTitle(getString(R.string.loading_data_from_server));
                        dialog.setMessage(getString(R.string.please_wait_a_minute_downloading_product_images_from_server));

                        // That task opens MainActivity when it finishes.
                        new FetchProductImageFromServer().execute(assets_path);
                    }
                    /* all images already stored: the main screen */
                    else
                    {
                        // Nothing is left to fetch, so the dialog is dismissed and MainActivity
                        // replaces this screen.
                        dialog.dismiss();
                        Intent i = new Intent(getBaseContext(), MainActivity.class);
                        startActivity(i);
                        finish();
                    }

                }
            }
            else
            {
                // Connection-error alert; OK exits the process.
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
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
