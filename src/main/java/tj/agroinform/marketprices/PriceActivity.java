/*
 * Hub screen for a price request. It applies the saved interface language and offers buttons that
 * open MarketActivity and ProductActivity. A radio group chooses last-day or picked-day prices,
 * backed by a date picker, and a checkbox is mirrored into the status_change_price config entry.
 * getPrices stores the chosen day under select_day and starts ChangePriceInfoActivity, so every
 * choice reaches the next screen through the config table rather than the Intent. A right swipe
 * over the scroll view, or goBack, starts MainActivity.
 */
package tj.agroinform.marketprices;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class PriceActivity extends AppCompatActivity {
    private DataBaseHelper myDataBaseHelper;
    public SQLiteDatabase database;
    private MainActivity.SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    Button btnDate;public DatePickerDialog datePickerDialog;
    /**
     * Holds the date offered by the picker and shown on the date button. It starts at the moment
     * the activity object is created, so before any pick the button shows that day.
     */
    Calendar dateAndTime=Calendar.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        myDataBaseHelper = new DataBaseHelper(this);
        database = myDataBaseHelper.getDatabase();
        // The locale is applied before setContentView so that the layout is inflated with
        // resources for the saved language.
        ChangeLocale();
        setContentView(R.layout.choose_pr_cn);
        // Reset on every creation, so the stored flag starts at 0 and becomes 1 only when the
        // checkbox is ticked on this screen.
        setConfigDB("status_change_price", "0");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_pr);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
         btnDate=(Button) findViewById(R.id.btnDate);
        ScrollView sl=(ScrollView) findViewById(R.id.scroll_show_price);
        CheckBox chb_change=(CheckBox) findViewById(R.id.status_change_price);
        RadioGroup grp_rd_for_data=(RadioGroup)findViewById(R.id.radio_date);
        // Only a right swipe does anything; the other directions are overridden with empty bodies.
        final OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(PriceActivity.this) {
            @Override
            public void onSwipeRight() {
                go_Back();
            }

            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeBottom() {
            }

            @Override
            public void onSwipeTop() {
            }
        };
        // Swipes are detected only over the scroll view that carries this listener.
        sl.setOnTouchListener(onSwipeTouchListener);
        final RadioButton rbt_checked=(RadioButton)grp_rd_for_data.findViewById(grp_rd_for_data.getCheckedRadioButtonId());
        grp_rd_for_data.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton checkedButton=(RadioButton) group.findViewById(checkedId);
                checkedButton.isChecked();
                // Picking the selected-day option shows the date button with the picker's date and
                // opens the picker at once, so a cancelled picker still leaves a date to send. Any
                // other option hides the button with INVISIBLE, so it keeps its layout space.
                if (checkedId==findViewById(R.id.show_price_for_selected_day).getId()){
                    btnDate.setVisibility(View.VISIBLE);
                    setInitialDateTime();
                    setDate();
                }else{
                    btnDate.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Writes "1" or "0" on every change, so the stored flag matches the box when getPrices
        // moves on.
        chb_change.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LinearLayout linly= (LinearLayout) findViewById(R.id.list_products);
                if(buttonView.isChecked()){
                    setConfigDB("status_change_price","1");
                }else {
                    setConfigDB("status_change_price","0");
                }
            }
        });

    }

    public void go_Back() {
        startActivity(new Intent(PriceActivity.this, MainActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    /**
     * Uses the active_language code from config if one is stored; otherwise it reapplies the
     * locale the configuration already had.
     */
    public void ChangeLocale() {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        Locale old_locale=conf.locale;
        String act_lng=getConfigDB("active_language");
        if (!act_lng.equals(""))
            setLocale(new Locale(act_lng));
        else
            setLocale(old_locale);
    }
    private void setLocale(Locale locale){
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();

        // API 17 and later set the locale through Configuration.setLocale, while older versions
        // assign the public locale field.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            conf.setLocale(locale);

        } else {
            conf.locale = locale;
        }
        // On API 24 and later the base context's resources receive the new configuration; earlier
        // versions update this activity's resources directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getApplicationContext().createConfigurationContext(conf);
            getBaseContext().getResources().updateConfiguration(conf,
                    getBaseContext().getResources().getDisplayMetrics());

        }else{
            res.updateConfiguration(conf, dm);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action, and other items fall through to the
        // default handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    public void chooseMarket(View view) {
        startActivity(new Intent(PriceActivity.this, MarketActivity.class));
    }
    public void chooseProduct(View view) {
        startActivity(new Intent(PriceActivity.this, ProductActivity.class));
    }
    /**
     * Stores select_day as "1" for last-day prices, or as the date button's yyyy-MM-dd text for a
     * picked day. If neither option is checked, nothing is written and the previous select_day
     * stays, but ChangePriceInfoActivity still starts.
     */
    public void getPrices(View view) {
        RadioGroup grp_rd_for_data=(RadioGroup)findViewById(R.id.radio_date);
        int selected_for_data=grp_rd_for_data.getCheckedRadioButtonId();
        switch (selected_for_data){
            case R.id.show_price_for_last_day:
                setConfigDB("select_day", "1");
                break;
            case R.id.show_price_for_selected_day:
                Button btn_select_day=(Button)findViewById(R.id.btnDate);
                setConfigDB("select_day", btn_select_day.getText().toString());
                break;
        }
        startActivity(new Intent(PriceActivity.this,ChangePriceInfoActivity.class));
    }
    public void Change_Date(View v) {
        setDate();
    }
    /**
     * The MM pattern prints the one-based month, so Calendar's zero-based month index 0 appears as
     * "01".
     */
    private void setInitialDateTime() {
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        btnDate.setText(fmt.format(dateAndTime.getTime()));
    }
    /**
     * Opens the picker at the date held in dateAndTime, so reopening it starts from the last date
     * picked.
     */
    public void setDate() {
        new DatePickerDialog(this, dateSetListener,
                dateAndTime.get(Calendar.YEAR),
                dateAndTime.get(Calendar.MONTH),
                dateAndTime.get(Calendar.DAY_OF_MONTH))
                .show();
    }
    /**
     * monthOfYear is zero-based like Calendar.MONTH, so it is stored without adjustment.
     * Cancelling the dialog never calls this, which leaves the previous date.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year,
                              int monthOfYear, int dayOfMonth) {
            dateAndTime.set(Calendar.YEAR, year);
            dateAndTime.set(Calendar.MONTH, monthOfYear);
            dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            setInitialDateTime();
        }
    };
    /**
     * Tries an INSERT first, and on any exception an UPDATE of the row with this key. An exception
     * from the UPDATE reaches the caller.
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
     * Returns an empty string when the key is absent or the query fails, and the last matching
     * row's value if several match.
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
     * Click-handler form of go_Back. It starts a new MainActivity rather than finishing this
     * screen.
     */
    public void goBack(View view) {
        go_Back();
    }

}
