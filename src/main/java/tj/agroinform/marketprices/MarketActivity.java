/*
 * Lets the user pick which markets to include. onCreate reads lang_id, country_id and the saved
 * list_markets string from the config table. It builds one CheckBox per market name returned by
 * selectMarketList and pre-ticks those whose id appears in the saved list. selectMarketList fills
 * markets_list, the name-to-id map that pre-ticking and saving both depend on, so it must run
 * before either. The back key and goBack call save_check_markets before leaving, which turns the
 * ticked boxes into a comma-separated id string under list_markets.
 */
package tj.agroinform.marketprices;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarketActivity extends AppCompatActivity {
    private DataBaseHelper myDataBaseHelper;
    public SQLiteDatabase database;
    SharedPreferences sPref;
    private ViewPager viewPager;
    /**
     * Maps each market name shown on a CheckBox to its market_id, since a box carries only its
     * text. It is keyed by name, so two markets with the same name keep only the id read last.
     */
    public HashMap<String, Integer>markets_list=new HashMap<>();
    public static Integer country_id=0,lang_id=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_markets);
        myDataBaseHelper = new DataBaseHelper(MarketActivity.this);
        database = myDataBaseHelper.getDatabase();
        // Both config values must be stored as integers: getConfigDB returns an empty string for a
        // missing key, and Integer.parseInt throws NumberFormatException on that.
        lang_id=Integer.parseInt(getConfigDB("lang_id"));
        country_id=Integer.parseInt(getConfigDB("country_id"));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_pr);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        List<String> markets = new ArrayList<>();
        // A missing or empty list_markets splits to a single empty element, which is why the
        // checks below test element 0 rather than the array length; "3,7" splits to ["3","7"].
        String[] checked_markets_id = getConfigDB("list_markets").split(",");
        markets=selectMarketList(lang_id,country_id);
        LinearLayout linly= (LinearLayout) findViewById(R.id.list_markets);
        CheckBox chbox_all=(CheckBox) findViewById(R.id.all_markets);
        for (int i=0;i<markets.size();i++){
            CheckBox cb =new CheckBox(this);
            cb.setText(markets.get(i));
            if(!checked_markets_id[0].equals("")){
                for (int j=0;j<checked_markets_id.length;j++) {
                    // The map's Integer is unboxed against the parsed int, so ids compare by
                    // value; with list_markets "3,7", a box is ticked when its market_id is 3 or
                    // 7.
                    if (markets_list.get(markets.get(i)) == Integer.parseInt(checked_markets_id[j])) {
                        cb.setChecked(true);
                    }
                }
            }
            linly.addView(cb);
        }
        // The all-markets box starts ticked only when the count of stored ids equals the count of
        // distinct names, for example 4 ids and 4 names.
        if (!checked_markets_id[0].equals("") && markets_list.size()==checked_markets_id.length){
            chbox_all.setChecked(true);
        }
        // The listener is attached after the initial state is set, so the setChecked above does
        // not cascade. From then on, toggling it forces every CheckBox in the list to the same
        // state.
        chbox_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LinearLayout linly= (LinearLayout) findViewById(R.id.list_markets);

                if(buttonView.isChecked()){
                    int count=linly.getChildCount();
                    for (int i=0;i<count;i++){
                        View button=linly.getChildAt(i);
                        if(button instanceof CheckBox){
                            CheckBox checkBox= (CheckBox) button;
                            checkBox.setChecked(true);
                        }
                    }

                }else {
                    int count=linly.getChildCount();
                    for (int i=0;i<count;i++){
                        View button=linly.getChildAt(i);
                        if(button instanceof CheckBox){
                            CheckBox checkBox= (CheckBox) button;
                            checkBox.setChecked(false);
                        }
                    }
                }
            }
        });
    }
    private void go_Back(){
        save_check_markets();
        startActivity(new Intent(MarketActivity.this, PriceActivity.class));
    }
    /**
     * Tries an INSERT of key and value first. If that throws for any reason, it runs an UPDATE of
     * the row with that key instead. An exception from the UPDATE reaches the caller.
     */
    public void setConfigDB(String key, String value) {
        String query = "";
        try {
            query = "INSERT INTO config VALUES(+'" + key + "','" + value + "');";
            database.execSQL(query);
        } catch (Exception e) {
            query = "Update config set value='" + value + "' where keys='"+key+"';";
            database.execSQL(query);
        }

    }

    /**
     * Returns the value for the key, or an empty string when no row matches or the query fails. If
     * several rows match, the value of the last row read is kept.
     */
    public String getConfigDB(String key) {
        String value = "";
        String query="select value from config where keys='"+key+"';";
        try {
            Cursor cursor=database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst()) {
                    while (true) {
                        try {
                            value = cursor.getString(cursor.getColumnIndex("value"));
                        } catch (Exception e) {
                            Log.e("SQLERROR", "SQLQuery: " + query + " SQLError:" + e.getMessage());
                        }
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("SQLERROR", "SQLQuery: " + query + " SQLError:" + e.getMessage());
        }
        return value;
    }
    /**
     * Returns names in cursor order and also adds each name with its market_id to markets_list. A
     * row that fails to read is logged and skipped, and a failed query yields an empty list.
     */
    public List<String> selectMarketList(Integer lang_id,Integer country_id) {
        List<String> markets = new ArrayList<String>();
        String query="select market_id,name from markets where lang_id="+lang_id+" and country_id="+country_id;

        try {
            Cursor cursor=database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst()) {
                    while (true) {
                        try {
                            markets.add(cursor.getString(cursor.getColumnIndex("name")));
                            markets_list.put(cursor.getString(cursor.getColumnIndex("name")),cursor.getInt(cursor.getColumnIndex("market_id")));
                        } catch (Exception e) {
                            Log.e("SQLERROR", "SQLQuery: " + query + " SQLError:" + e.getMessage());
                        }
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("SQLERROR", "SQLQuery: " + query + " SQLError:" + e.getMessage());
        }
        return markets;

    }

    @Override
    public void onBackPressed() {
        save_check_markets();
        super.onBackPressed();
    }

    /**
     * Takes a View so it can serve as a click handler. It saves, then starts a new PriceActivity
     * instead of finishing this one.
     */
    public void goBack(View view) {
        save_check_markets();
        startActivity(new Intent(MarketActivity.this,PriceActivity.class));
    }
    /**
     * Collects the market_id of each ticked box whose text is found in markets_list and joins them
     * with commas, so ids 3 and 7 become "3,7".
     */
    public void save_check_markets(){
        LinearLayout linly= (LinearLayout) findViewById(R.id.list_markets);
        int count=linly.getChildCount();
        List<Integer>checked_markets_id=new ArrayList<>();
        for (int i=0;i<count;i++){
            View button=linly.getChildAt(i);
            if(button instanceof CheckBox){
                CheckBox checkBox= (CheckBox) button;
                if(checkBox.isChecked()){
                    if (markets_list.get(checkBox.getText())!=null)
                        checked_markets_id.add(markets_list.get(checkBox.getText()));
                }
            }
        }
        // When no box is ticked nothing is written, so list_markets keeps its previous value.
        if (checked_markets_id.size()>0) {
            String markets_id_str="";
            for (int i = 0; i < checked_markets_id.size(); i++) {
                if (i != checked_markets_id.size() - 1) {
                    markets_id_str = markets_id_str + "" + checked_markets_id.get(i) + ",";
                } else {
                    markets_id_str = markets_id_str + "" + checked_markets_id.get(i);
                }
            }
            setConfigDB("list_markets", markets_id_str);
        }

    }
}
