/*
 * Lets the user choose which products to include. onCreate reads lang_id and country_id from
 * config and builds one CheckBox per product from selectProductList. It pre-ticks those whose
 * product_id appears in the saved list_products string. products_list, filled by
 * selectProductList, maps names back to ids for both pre-ticking and saving, so it must be filled
 * first. goBack, go_Back and the back key all call save_check_products before leaving, which
 * writes the ticked ids under list_products.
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

public class ProductActivity extends AppCompatActivity {
    private DataBaseHelper myDataBaseHelper;
    public SQLiteDatabase database;
    SharedPreferences sPref;
    private ViewPager viewPager;
    public static Integer country_id=0,lang_id=0;
    /**
     * Maps each product name shown on a CheckBox to its product_id. It is keyed by name, so
     * duplicate names keep only the id read last.
     */
    public HashMap<String, Integer> products_list=new HashMap<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_product);
        myDataBaseHelper = new DataBaseHelper(ProductActivity.this);
        database = myDataBaseHelper.getDatabase();
        // Both config values must be stored as integers, since Integer.parseInt throws on the
        // empty string getConfigDB returns for a missing key.
        lang_id=Integer.parseInt(getConfigDB("lang_id"));
        country_id=Integer.parseInt(getConfigDB("country_id"));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_pr);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        List<String> products = new ArrayList<>();
        // A missing or empty list_products splits to one empty element, which the checks below
        // detect through element 0.
        String[] checked_products_id = getConfigDB("list_products").split(",");
        products=selectProductList(lang_id,country_id);
        LinearLayout linly= (LinearLayout) findViewById(R.id.list_products);
        CheckBox chbox_all=(CheckBox) findViewById(R.id.all_products);
        for (int i=0;i<products.size();i++){
            CheckBox cb =new CheckBox(this);
            cb.setText(products.get(i));
            if(!checked_products_id[0].equals("")){
                for (int j=0;j<checked_products_id.length;j++) {
                    // The Integer from the map is unboxed against the parsed int, so with
                    // list_products "2,5" a box is ticked when its product_id is 2 or 5.
                    if (products_list.get(products.get(i)) == Integer.parseInt(checked_products_id[j])) {
                        cb.setChecked(true);
                    }
                }
            }
            cb.setTextAppearance(this,R.style.MyTheme);
            linly.addView(cb);
        }
        // The all-products box starts ticked only when the stored id count equals the number of
        // distinct product names.
        if (!checked_products_id[0].equals("") && products_list.size()==checked_products_id.length){
            chbox_all.setChecked(true);
        }
        // Attached after the initial state is set, so that setChecked does not cascade. Toggling
        // it later sets every CheckBox in the list to the same state.
        chbox_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LinearLayout linly= (LinearLayout) findViewById(R.id.list_products);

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
    /**
     * INSERT first, and on any exception an UPDATE of the row with this key; an exception from the
     * UPDATE reaches the caller.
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
     * Returns an empty string when no row matches or the query fails, and the last row's value
     * when several match.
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
     * Returns names in cursor order and also records each name with its product_id in
     * products_list. A row that fails to read is logged and skipped, and a failed query yields an
     * empty list.
     */
    public List<String> selectProductList(Integer lang_id,Integer country_id) {
        List<String> products = new ArrayList<String>();
        String query="select product_id,name from products where lang_id="+lang_id+" and country_id="+country_id;

        try {
            Cursor cursor=database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                if (cursor.moveToFirst()) {
                    while (true) {
                        try {
                            products.add(cursor.getString(cursor.getColumnIndex("name")));
                            products_list.put(cursor.getString(cursor.getColumnIndex("name")),cursor.getInt(cursor.getColumnIndex("product_id")));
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
        return products;

    }

    public void goBack(View view) {
        save_check_products();
        startActivity(new Intent(ProductActivity.this,PriceActivity.class));
    }

    /**
     * The selection is saved before the back press is handed on, so it is stored before the
     * activity finishes.
     */
    @Override
    public void onBackPressed() {
        save_check_products();
        super.onBackPressed();

    }

    /**
     * Collects the product_id of each ticked box whose text is a key in products_list and joins
     * them with commas, so ids 2 and 5 become "2,5".
     */
    public void save_check_products(){
        LinearLayout linly= (LinearLayout) findViewById(R.id.list_products);
        int count=linly.getChildCount();
        List<Integer>checked_products_id=new ArrayList<>();
        for (int i=0;i<count;i++){
            View button=linly.getChildAt(i);
            if(button instanceof CheckBox){
                CheckBox checkBox= (CheckBox) button;
                String test_p=checkBox.getText().toString();
                if(checkBox.isChecked()){
                    if (products_list.get(checkBox.getText())!=null)
                        checked_products_id.add(products_list.get(checkBox.getText()));
                }
            }
        }
        // When no box is ticked nothing is written, so list_products keeps its previous value.
        if (checked_products_id.size()>0) {
            String products_id_str="";
            for (int i = 0; i < checked_products_id.size(); i++) {
                if (i != checked_products_id.size() - 1) {
                    products_id_str = products_id_str + "" + checked_products_id.get(i) + ",";
                } else {
                    products_id_str = products_id_str + "" + checked_products_id.get(i);
                }
            }
            setConfigDB("list_products", products_id_str);
        }

    }

    /**
     * Same steps as goBack, without the View parameter, for calls from code.
     */
    public void go_Back() {
        save_check_products();
        startActivity(new Intent(ProductActivity.this,PriceActivity.class));
    }

}
