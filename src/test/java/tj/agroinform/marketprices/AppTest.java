package tj.agroinform.marketprices;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.PricesServer;
import tj.agroinform.marketprices.lib.Utils;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: drives the app the way Android would. It starts activities, follows the ones
 * an activity starts, and waits for the downloads that OkHttp and AsyncTask finish on other
 * threads. Each test begins as a new process does, with the stub prices server running.
 */
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        PricesServer.start();
    }

    /** A new process starts with the app's static fields at their initial values. */
    @Before
    public void freshProcess() {
        ChooseLanguageActivity.country_id = 0;
        ChooseLanguageActivity.lang_id = 0;
        MainActivity.market_list.clear();
        MainActivity.market_id_list.clear();
        MainActivity.unit_list.clear();
        Utils.ApplicationSettings = null;
        Utils.productItemAdapter = null;
        Utils.marketItemAdapter = null;
        Utils.user_id = null;
        Utils.database = null;
        Utils.language = null;
    }

    static SQLiteDatabase db() {
        return new DataBaseHelper(RuntimeEnvironment.getApplication()).getDatabase();
    }

    static String config(String key) {
        Cursor c = db().rawQuery("select value from config where keys=?", new String[]{key});
        String value = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return value;
    }

    static int count(String table) {
        Cursor c = db().rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    static <T extends Activity> T start(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Starts the activity that the intent names. */
    static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after 20 s. */
    static void waitUntil(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call()) return;
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the next activity that the app starts and returns its intent. */
    static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        waitUntil("an activity to start", new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Follows the started activities, checking each one's class, and returns the last one. */
    static Activity follow(Class<?>... classes) {
        Activity activity = null;
        for (Class<?> cls : classes) {
            Intent intent = nextStarted();
            if (!cls.getName().equals(intent.getComponent().getClassName())) {
                fail("expected " + cls.getName() + " but " + intent.getComponent().getClassName() + " was started");
            }
            activity = open(intent);
        }
        return activity;
    }

    /** Clicks the view that shows the given text, as a person would. */
    static void click(Activity activity, int stringId) {
        shown(activity.getWindow().getDecorView(), activity.getString(stringId)).performClick();
        idle();
    }

    /** The view under the root that shows the text. */
    static TextView shown(View root, String text) {
        for (View view : views(root)) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        }
        throw new AssertionError("nothing shows " + text);
    }

    /** Every view under the root, the root first. */
    static List<View> views(View root) {
        List<View> all = new ArrayList<View>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int c = 0; c < group.getChildCount(); c++) all.add(group.getChildAt(c));
            }
        }
        return all;
    }

    /** The texts that the view tree shows, in order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<String>();
        for (View view : views(root)) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        fail("no item " + item);
    }

    /**
     * A first start of the current screens, as a person makes it: the reference lists download,
     * the language and country are chosen, and prices, products and markets download until the
     * main screen opens.
     */
    static MainActivity firstStart(String language, String country) {
        start(GetSpravochnikActivity.class);
        ChooseLanguageActivity choose = (ChooseLanguageActivity) follow(ChooseLanguageActivity.class);
        select((Spinner) choose.findViewById(R.id.language_spiner), language);
        select((Spinner) choose.findViewById(R.id.country_spiner), country);
        click(choose, R.string.next);
        return (MainActivity) follow(GetPriceInfoActivity.class, GetProductsActivity.class,
                GetMarketsActivity.class, MainActivity.class);
    }
}
