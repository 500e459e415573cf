/*
 * Shows market prices from a local SQLite database as one tab and one pager page per market.
 * onCreate opens two handles on the database, an instance one and a static one. It applies the
 * stored language before inflating the layout, builds the tabs from ListMarkets and sets
 * SectionsPagerAdapter, whose page count is the static market_list. Each PlaceholderFragment reads
 * config values, the currency, the price date and its market's prices through static methods on
 * database_static, then fills a table using unit_list from ListUnits. Settings live in a key/value
 * config table, and swipes on the price list show or hide the button and banner through static
 * references.
 */
package tj.agroinform.marketprices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;
    BottomNavigationView bottomNavigationView;
    private ViewPager mViewPager;
    SharedPreferences sPref;
    private DataBaseHelper myDataBaseHelper;
    public SQLiteDatabase database;
    public String api_server="http://data.example/api";
    public int count_spravochnik_get=0;
    String language="ru";
    Locale locale = new Locale("en");
    public HashMap<String,Integer> language_list=new HashMap<String,Integer>();
    public HashMap<String,String> language_list_code=new HashMap<String,String>();
    public HashMap<String,Integer> country_list=new HashMap<String,Integer>();
    /**
     * Static copies of the config ids, read by getPrices. They stay 0 until onCreate parses them
     * from config.
     */
    public static Integer lang_id=0;
    public static Integer country_id=0;
    /**
     * Second helper and database kept static so fragments and static methods can run queries
     * without an activity instance.
     */
    public static DataBaseHelper myDataBaseHelper_static;
    public static SQLiteDatabase database_static;
    /**
     * Keys are 1-based positions in query order and values are city names. They match the section
     * numbers that getItem hands to the fragments.
     */
    public  static HashMap<Integer,String> market_list=new HashMap<Integer,String>();
    /**
     * Maps a city name to its market id. Two markets with the same city name would share one
     * entry, and the later row wins.
     */
    public   static HashMap<String,Integer> market_id_list=new HashMap<String,Integer>();
    /**
     * Maps a unit id to its short name for the price column.
     */
    public   static HashMap<Integer,String> unit_list=new HashMap<Integer,String>();
    private Tracker mTracker;
    private ProgressDialog pDialogGeneral;
    public LinearLayout myLinearLayout;
    public  AdView mAdView;
    /**
     * fab and myAdView are static so that the static setVisibility, called from a fragment's swipe
     * listener, can reach them. They hold the views of the most recently created activity.
     */
    private static FloatingActionButton fab;
    private static AdView myAdView;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        MenuItem item1 = menu.findItem(R.id.action_settings);
        MenuItem item2=menu.findItem(R.id.menu_about);

        String settings=getLocaleStringResource(new Locale(getConfigDB("active_language")),R.string.menu_settings,this);

        String about=getLocaleStringResource(new Locale(getConfigDB("active_language")),R.string.menu_about,this);
        item1.setTitle(settings);
        item2.setTitle(about);
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myDataBaseHelper = new DataBaseHelper(this);
        database = myDataBaseHelper.getDatabase();
        myDataBaseHelper_static = new DataBaseHelper(this);
        database_static = myDataBaseHelper_static.getDatabase();
        // Must run before setContentView so the inflated layout uses the chosen locale. It also
        // writes lang_id into config, which later queries in onCreate read.
        ChangeLoacle();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTracker = ((AnalyticsApplication) getApplication()).getDefaultTracker();
        // The dispatch period is in seconds, so 86400 sends queued analytics hits once a day.
        GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(86400);
        mTracker.setScreenName("Main Screen");
        mTracker.send((new HitBuilders.ScreenViewBuilder()).build());

        // The layout title gets the country name in parentheses, e.g. "Prices" and country "X"
        // give "Prices(X)". An unknown country gives "Prices()".
        String title=String.valueOf(toolbar.getTitle());
        String active_country=getActiveCountry(getConfigDB("country_id"),getConfigDB("lang_id"));
        title+="("+active_country+")";
        toolbar.setTitle(title);
        // Inflated with no parent, so this layout is never attached to the window.
        myLinearLayout=(LinearLayout)(getLayoutInflater().inflate(R.layout.fragment_main, null)).findViewById(R.id.constraintLayout);
        fab = (FloatingActionButton) findViewById(R.id.fab);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The banner that is actually shown comes from the layout. The listener shows it when an
        // ad loads and removes it from the layout when loading fails.
        mAdView=(AdView) findViewById(R.id.adView);
        // Static copy for setVisibility.
        myAdView=mAdView;
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(errorCode);
                mAdView.setVisibility(View.GONE);
            }
        });

        setSupportActionBar(toolbar);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        // ListMarkets also refills market_list, which the adapter below counts, so it must run
        // before the adapter is set.
        List<String> market_names = ListMarkets();
        for(int i=0;i<market_names.size();i++)
        {
            // The layout must already contain at least one tab: the first market renames it and
            // the others are appended. With no markets, that tab keeps its layout text while the
            // pager has zero pages.
            if(i==0)
            {
                tabLayout.getTabAt(0).setText(market_names.get(i)) ;
            }
            else
            {
                addTab(market_names.get(i));
            }

        }
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The two listeners keep tabs and pages in step in both directions: swiping selects the
        // tab, and tapping a tab moves the pager.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));

        // parseInt throws if the config value is empty or not numeric, so config must hold numeric
        // lang_id and country_id here. getPrices reads these static fields when fragments build
        // their tables.
        lang_id= Integer.parseInt(getConfigDB("lang_id"));
        country_id=Integer.parseInt(getConfigDB("country_id"));
        ListUnits();
    }
    private void addTab(String value)
    {
        TabLayout  tabLayout = (TabLayout) findViewById(R.id.tabs);
        TabLayout.Tab tab= tabLayout.newTab().setText(value);
        tabLayout.addTab(tab);
    }
    /**
     * Returns market names in query order. As a side effect, it refills the static market_list and
     * market_id_list used by the pager and the fragments.
     */
    public List<String> ListMarkets()
    {
        List<String> data=new ArrayList<String>();
        market_list.clear();
        market_id_list.clear();
        // Joins prices with markets for the configured country and language. GROUP BY market_id
        // lists each market once even though it has many price rows.
        String sql="select prices.market_id, markets.city_name from prices, markets where markets.market_id=prices.market_id and prices.country_id="+getConfigDB("country_id")+" and markets.lang_id="+getConfigDB("lang_id")+" GROUP by markets.market_id;";
        Log.d("sql=",sql);
        try {
            Cursor cursor = database.rawQuery(sql, null);
            // m counts rows from 1, so three markets get keys 1, 2 and 3. A row that throws still
            // uses up its number, leaving a gap in market_list.
            int m=0;
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst())
                    do {
                        m++;
                        try {
                            data.add(cursor.getString(cursor.getColumnIndex("city_name")));
                            market_list.put(m,cursor.getString(cursor.getColumnIndex("city_name")));
                            market_id_list.put(cursor.getString(cursor.getColumnIndex("city_name")),cursor.getInt(cursor.getColumnIndex("market_id")));
                        } catch (Exception e) {
                            Log.e("SQLERROR", "SQLQuery: " + sql + " SQLError:" + e.getMessage());
                        }
                    } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

            // On a query failure the error is logged and the names collected so far are returned,
            // possibly none.
            Log.e("SQLERROR=", "SQLQuery: " + sql + " SQLError:" + e.getMessage());
        }



        return data;
    }

    /**
     * Fills the static unit_list for the configured language. The map is not cleared, so entries
     * from an earlier call stay unless the same unit id overwrites them.
     */
    public void ListUnits()
    {
        List<String> data=new ArrayList<String>();
        String sql="select unit_id,short_name from units where lang_id="+getConfigDB("lang_id")+";";
        Log.d("sql=",sql);
        try {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst())
                    do {
                        try {
                            unit_list.put(cursor.getInt(cursor.getColumnIndex("unit_id")),cursor.getString(cursor.getColumnIndex("short_name")));

                        } catch (Exception e) {
                            Log.e("SQLERROR", "SQLQuery: " + sql + " SQLError:" + e.getMessage());
                        }
                    } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

            Log.e("SQLERROR=", "SQLQuery: " + sql + " SQLError:" + e.getMessage());
        }

    }

    /**
     * Unlike the other readers, this method does not catch query errors; they reach the caller,
     * which logs them. Every column is stored as a string, including unit_id, which the fragment
     * later reads with getInt. A NULL column removes that key from its object, so the fragment's
     * getString on it throws and that row is skipped. No matching rows give an empty array.
     */
    public static JSONArray getPrices(int market_id)
    {
        String sql="select pr.img,pr.unit_id,pr.name,p.price,p.diff from prices as p,products as pr WHERE p.market_id="+market_id+" AND pr.product_id=p.product_id AND pr.lang_id="+lang_id+" and pr.country_id="+country_id+";";
        Cursor cursor = database_static.rawQuery(sql, null);

        JSONArray json = new JSONArray();
        if (cursor.moveToFirst()) {

                do {
                    // Для каждой строки создаем объект
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("img",cursor.getString(cursor.getColumnIndex("img")));
                        obj.put("name",cursor.getString(cursor.getColumnIndex("name")));
                        obj.put("price",cursor.getString(cursor.getColumnIndex("price")));
                        obj.put("diff",cursor.getString(cursor.getColumnIndex("diff")));
                        obj.put("unit_id",cursor.getString(cursor.getColumnIndex("unit_id")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // В массив возвращаемых данных
                    json.put(obj);
                } while (cursor.moveToNext());


        }
        cursor.close();

        return json;
    }
    /**
     * LIMIT 1 means the loop takes at most one name. Both tables are filtered by language, and an
     * empty string comes back when nothing matches.
     */
    public static String getCurrency(int country_id,int lang_id)
    {
        String currency="";
        String sql="Select c.name from currency as c,countries as cn where c.currency_id=cn.currency_id and cn.country_id="+country_id+" and c.lang_id="+lang_id+" and cn.lang_id="+lang_id+" LIMIT 1";

        Cursor cursor = database_static.rawQuery(sql, null);
        if (cursor.moveToFirst()) {
                do {
                    try {
                        currency = cursor.getString(cursor.getColumnIndex("name"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
        }
        cursor.close();

        return currency;
    }
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }




        @Override
        public int getCount() {
            // One page per market
            return MainActivity.market_list.size();
        }
    }

    /**
     * Opens PriceActivity. The View parameter matches the signature layouts use for click
     * handlers.
     */
    public void ListChange(View view)
    {
        Intent intent = new Intent(this, PriceActivity.class);
        startActivity(intent);
    }
    /**
     * Static twin of getConfigDB that reads through database_static, so fragments can use it. If
     * several rows match, the last one wins. A missing key or a query error gives an empty string.
     */
    public static String getConfigDB1(String keys)
    {
        String result="";
        String sql="select value from config where keys='"+keys+"';";
        try {
            Cursor cursor = database_static.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst())
                    do {
                        try {
                            result = cursor.getString(cursor.getColumnIndex("value"));
                        } catch (Exception e) {
                            Log.e("SQLERROR",  "SQLQuery: " + sql + " SQLError:" + e.getMessage());
                        }
                    } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

            Log.e("SQLERROR",  "SQLQuery: " + sql + " SQLError:" + e.getMessage());
        }

        return result;

    }
    /**
     * Tries to insert a new key/value row and assumes the config table has exactly those two
     * columns in that order. If the insert throws, for instance because a table constraint rejects
     * a key that already exists, the existing row is updated instead. An error from the update
     * itself is not caught.
     */
    public  void setConfigDB(String keys, String value)
    {
        try
        {
            String sql="INSERT INTO config VALUES(+'"+keys+"'"+",'"+value+"');";
            database.execSQL(sql);
        }
        catch(Exception e)
        {

            database.execSQL("Update config set value='"+value+"' where keys='"+keys+"';");

        }

    }
    /**
     * Returns the value of the last matching config row. A missing key or a failed query gives an
     * empty string, which callers that parse numbers cannot accept.
     */
    public  String getConfigDB(String keys)
    {
        String result="";
        String sql="select value from config where keys='"+keys+"';";
        try {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst())
                do {
                    try {
                        result = cursor.getString(cursor.getColumnIndex("value"));
                    } catch (Exception e) {
                        Log.e("SQLERROR",  "SQLQuery: " + sql + " SQLError:" + e.getMessage());
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

            Log.e("SQLERROR",  "SQLQuery: " + sql + " SQLError:" + e.getMessage());
        }

       return result;

    }
    /**
     * Returns the date of the last row the grouping produces, which is the only date when all
     * prices share one. With no prices it returns an empty string, and convertPriceDate cannot
     * parse that.
     */
    public static String getPriceDateDB()
    {
        String result ="";
        String sql="select date from prices group by date;";
        try {
            Cursor cursor = database_static.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst())
                    do {
                        try {
                            result = cursor.getString(cursor.getColumnIndex("date"));
                        } catch (Exception e) {
                            Log.e("SQLERROR",  "SQLQuery: " + sql + " SQLError:" + e.getMessage());
                        }
                    } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

            Log.e("SQLERROR",  "SQLQuery: " + sql + " SQLError:" + e.getMessage());
        }

        return result;
    }
    /**
     * Takes the ids as strings straight from config and returns the last matching country name, or
     * an empty string.
     */
    public String getActiveCountry(String country_id,String lang_id)
    {
        String result="";
        String sql="SELECT name from countries WHERE country_id="+country_id+" and lang_id="+lang_id+";";
        try {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst())
                    do {
                        try {
                            result = cursor.getString(cursor.getColumnIndex("name"));
                        } catch (Exception e) {
                            Log.e("SQLERROR",  "SQLQuery: " + sql + " SQLError:" + e.getMessage());
                        }
                    } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

            Log.e("SQLERROR",  "SQLQuery: " + sql + " SQLError:" + e.getMessage());
        }

        return result;
    }
    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */

        private static final String ARG_SECTION_NUMBER = "section_number";

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Each page inflates its own copy of the fragment layout and fills its table from the
            // database every time its view is created.
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);

            // Both ids are parsed from config, so an empty value throws here before any row is
            // built.
            String currency=MainActivity.getCurrency(Integer.parseInt(MainActivity.getConfigDB1("country_id")),Integer.parseInt(MainActivity.getConfigDB1("lang_id")));
            TableLayout tl = (TableLayout) rootView.findViewById(R.id.myTableLayout);
            // The section number is formatted through the section_format resource and parsed back
            // to an int. That int picks the city name in market_list, and the city name picks the
            // market id. If any step finds nothing, num_market is null.
            Integer num_market=MainActivity.market_id_list.get(MainActivity.market_list.get(Integer.parseInt(getString(R.string.section_format, getArguments().getInt(ARG_SECTION_NUMBER)))));
            JSONArray prices=new JSONArray();
            // The value "1" turns on showing the price change next to each price.
            String status_change_price=MainActivity.getConfigDB1("status_change_price");
            try {
                // A null num_market throws when it is unboxed for getPrices. The catch below logs
                // it and leaves the empty array, so the page shows only its header.
                prices = MainActivity.getPrices(num_market);
            }
            catch (Exception e)
            {
                Log.d("onCreateView",e.getMessage());
            }

            ScrollView myView=(ScrollView)rootView.findViewById(R.id.scrollViewPrice);
            // Swiping down shows the floating button and ad banner and swiping up hides them.
            // Horizontal swipes do nothing in this listener.
            myView.setOnTouchListener(new OnSwipeTouchListener(rootView.getContext()) {
                @Override
                public void onSwipeBottom() {
                    setVisibility("true");

                }

                @Override
                public void onSwipeTop() {
                    setVisibility("false");
                }

                @Override
                public void onSwipeRight() {
                }

                @Override
                public void onSwipeLeft() {
                }
            });

            // One-pixel divider drawn under the header line.
            View v = new View(rootView.getContext());
            v.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            v.setBackgroundColor(getResources().getColor(R.color.colorDivider));
            TableRow tr_head = new TableRow(rootView.getContext());
            TextView label_date = new TextView(rootView.getContext());
            label_date.setPadding(0,5,0,5);
            // Header text is built from two localized strings, the currency name and the
            // reformatted price date, e.g. "<Prices_are_in> <currency> <for1> DD.MM.YYYY".
            String all_texts=getLocaleStringResource(new Locale(MainActivity.getConfigDB1("active_language")),R.string.Prices_are_in,rootView.getContext());

            all_texts+=" "+currency+" "+getLocaleStringResource(new Locale(MainActivity.getConfigDB1("active_language")),R.string.for1,rootView.getContext())+" "+convertPriceDate(MainActivity.getPriceDateDB());
            label_date.setText(all_texts);
            tl.addView(label_date);
            tl.addView(v);
            for(int i=0;i<prices.length();i++) {
                try {
                    // Numbering follows the array index, not the rows shown. If the second product
                    // has price 0, the visible rows read 1, 3 and so on.
                    Integer num = i + 1;
                    JSONObject row = prices.getJSONObject(i);
                    String name = row.getString("name");
                    String price = row.getString("price");
                    Integer unit_id=row.getInt("unit_id");
                    // A non-numeric price throws, and the catch at the end of the loop skips that
                    // row.
                    Float price_f = Float.parseFloat(price);
                    String diff=row.getString("diff");
                    // Only products with a positive price get a row.
                    if (price_f > 0) {

                        View v1 = new View(rootView.getContext());
                        v1.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        v1.setBackgroundColor(getResources().getColor(R.color.colorDivider));
                        // Для каждого продукта создаем строку таблицы
                        TableRow tr = new TableRow(rootView.getContext());

                        TextView label_row = new TextView(rootView.getContext());
                        label_row.setPadding(0,5,0,5);
                        label_row.setText(num.toString()+".");
                        tr.addView(label_row);
                        // Название продукта
                        TextView textView = new TextView(rootView.getContext());
                        textView.setPadding(0,5,0,5);
                        textView.setText(name);
                        tr.addView(textView);
                        // Цена продукта
                        TextView textView1 = new TextView(rootView.getContext());
                        textView1.setPadding(0,5,0,5);
                        // With change display on, the diff is shown in parentheses: positive in
                        // red, negative in colorPrimaryDark, zero not at all. For example, price
                        // "12", diff "1.5" and unit "kg" give "12 (1.5)/kg" in red. A unit id
                        // missing from unit_list prints as "null".
                        if(status_change_price.equals("1")) {
                            Float f_diff=Float.parseFloat(diff);
                            if (f_diff > 0) {


                                textView1.setText(price + " (" + diff + ")" + "/" + unit_list.get(unit_id));
                                textView1.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorItemRed));
                            } else if (f_diff < 0) {

                                textView1.setText(price + " (" + diff + ")" + "/" + unit_list.get(unit_id));
                                textView1.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorPrimaryDark));
                            } else {
                                textView1.setText(price + "/" + unit_list.get(unit_id));
                            }
                        }
                        else
                        {
                            textView1.setText(price + "/" + unit_list.get(unit_id));
                        }
                        // Right-aligns the price column so amounts line up against the table edge.
                        textView1.setGravity(Gravity.RIGHT);
                        tr.addView(textView1);
                        tl.addView(tr);
                        tl.addView(v1);
                    }
                }
                catch (Exception e)
                {
                    Log.d("onCreateView",e.getMessage().toString());
                }

          }

             return rootView;
        }
    }

    /**
     * Starts from the current configuration locale. When active_language is set, it switches to
     * that language and stores its lang_id in config. An unknown language code stores an empty
     * lang_id, which makes the later parseInt calls fail.
     */
    public void ChangeLoacle()
    {

        Locale locale = getResources().getConfiguration().locale;
        if (!getConfigDB("active_language").equals("")) {
            locale = new Locale(getConfigDB("active_language"));
            setConfigDB("lang_id", getLanguageID(getConfigDB("active_language")));
        }

        setLocale(locale);

    }

    /**
     * Writes the locale into the resources' configuration and pushes it back with
     * updateConfiguration, so later string lookups and layout inflation use it. API 17 and newer
     * use setLocale; older versions set the locale field directly.
     */
    private void setLocale(Locale locale) {
        Resources sysRes = getResources();
        Configuration sysConf = sysRes.getConfiguration();
        DisplayMetrics dm = sysRes.getDisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sysConf.setLocale(locale);
        } else {
            sysConf.locale = locale;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getApplicationContext().createConfigurationContext(sysConf);
            getBaseContext().getResources().updateConfiguration(sysConf, getBaseContext().getResources().getDisplayMetrics());
        } else {
            sysRes.updateConfiguration(sysConf, dm);
        }
    }

    /**
     * Returns the lang_id of the last row matching the language code, as a string, or an empty
     * string when the code is unknown.
     */
    public String getLanguageID(String lang_code)
    {
        String id="";
        String sql="select lang_id from languages where lang_code='"+lang_code+"';";
        try {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst())
                    do {
                        try {
                            id = cursor.getString(cursor.getColumnIndex("lang_id"));
                        } catch (Exception e) {
                            Log.e("SQLERROR", "SQLQuery: " + sql + " SQLError:" + e.getMessage());
                        }
                    } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

            Log.e("SQLERROR", "SQLQuery: " + sql + " SQLError:" + e.getMessage());
        }

        return id;
    }
    /**
     * Expects at least ten characters laid out as YYYY?MM?DD and returns DD.MM.YYYY. The
     * separators at positions 4 and 7 are ignored. A shorter string, such as the empty result of
     * getPriceDateDB, throws StringIndexOutOfBoundsException.
     */
    public static String convertPriceDate(String date)
    {
        String year=date.substring(0,4);
        String month=date.substring(5,7);
        String day=date.substring(8,10);
        String new_date=day+"."+month+"."+year;
        return new_date;
    }
    /**
     * Not calling super means pressing back does not finish this activity.
     */
    @Override
    public void onBackPressed() {

    }
    /**
     * Returns the platform SDK level. The catch returns 0.
     */
    public static int getAPIVersion() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Any mode other than the exact string "true" hides the button and banner. Both static views
     * must have been set by onCreate before this is called.
     */
    public  static void setVisibility(String mode)
    {
        if(mode.equals("true")) {
            fab.show();
            myAdView.setVisibility(View.VISIBLE);
        }
        else
        {
            fab.hide();
            myAdView.setVisibility(View.GONE);
        }
    }
    /**
     * getPreferences gives a file private to this activity. commit writes synchronously, and its
     * success result is ignored.
     */
    public void setCustomPreference(String key,String value)
    {
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(key, value);
        ed.commit();
    }
    /**
     * Returns an empty string when the key is absent, the same value the getString default would
     * give.
     */
    public String getCustomPreference(String key)
    {
        String value="";
        sPref = getPreferences(MODE_PRIVATE);
        if(sPref.contains(key)) {
            value = sPref.getString(key, "");
            return value;
        }
        else
        {
            return value;
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the settings or about screen. The call always falls through to super, so the
        // framework still sees every item.
        int id = item.getItemId();
        if(id==R.id.action_settings)
        {
            Intent intent = new Intent(this, PrefActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.menu_about)
        {
            Intent intent = new Intent(this, AboutProgramActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Returns the resource text in the requested locale without changing the context's own
     * language on API 17 and newer, by reading from a context created with a copied configuration.
     * Older versions switch the locale of the shared Resources, read the string, then switch it
     * back. Passing null metrics keeps the current display metrics.
     */
    public static String getLocaleStringResource(Locale requestedLocale, int resourceId, Context context) {
        String result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // use latest api
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(requestedLocale);
            result = context.createConfigurationContext(config).getText(resourceId).toString();
        } else { // support older android versions
            Resources resources = context.getResources();
            Configuration conf = resources.getConfiguration();
            Locale savedLocale = conf.locale;
            conf.locale = requestedLocale;
            resources.updateConfiguration(conf, null);

            // retrieve resources from desired locale
            result = resources.getString(resourceId);

            // restore original locale
            conf.locale = savedLocale;
            resources.updateConfiguration(conf, null);
        }

        return result;
    }
}
