/*
 * Tests the first-start screens against the stub prices server. Each test drives the screens with
 * AppTest's helpers, then checks the rows and config flags that the downloads left in the
 * database. Tests that stop the server restart it in a finally block, so a failed assert does not
 * leave later tests without it. The swipe helper fakes a short vertical fling to check that
 * scrolling the prices hides and then shows the floating button.
 */
package tj.agroinform.marketprices;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import stubserver.PricesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start, language and country, downloads, prices per market. */
@RunWith(RobolectricTestRunner.class)
public class CurrentScreensTest extends AppTest {

    @Test
    public void firstStartDownloadsTheReferenceListsAndOpensTheLanguageScreen() {
        start(GetSpravochnikActivity.class);
        follow(ChooseLanguageActivity.class);
        // Every dialog shown so far, the download progress among them, must be closed once the
        // language screen is open.
        for (Dialog progress : ShadowDialog.getShownDialogs()) assertFalse(progress.isShowing());
        // These counts are the reference rows the stub serves; changing its data means changing
        // them.
        assertEquals(6, count("countries"));
        assertEquals(2, count("languages"));
        assertEquals(6, count("units"));
        assertEquals(6, count("currency"));
        // The config flag records that the reference lists were downloaded and stored.
        assertEquals("1", config("status_obnovlenie_spravochnikov"));
    }

    @Test
    public void withoutTheServerTheSnackbarOffersRetryWhichCompletesTheDownloads() {
        // The server is down before the first screen starts, so its first download fails.
        PricesServer.stop();
        try {
            GetSpravochnikActivity activity = start(GetSpravochnikActivity.class);
            // The lambda polls the screen's visible texts until the no-connection snackbar shows.
            waitUntil("the snackbar", () -> texts(activity.getWindow().getDecorView())
                    .contains(activity.getString(R.string.NO_INTERNET_CONNECTIONS)));
            // A failed download must not set the flag; config gives "" both for a missing row and
            // for an empty value.
            assertEquals("", config("status_obnovlenie_spravochnikov"));
            // The server is back before Retry is tapped, so the retried download succeeds.
            startServer();
            click(activity, R.string.Retry);
            follow(ChooseLanguageActivity.class);
            assertEquals(6, count("countries"));
        } finally {
            startServer();
        }
    }

    @Test
    public void choosingLanguageAndCountryStoresThemAndOpensThePriceDownload() {
        start(GetSpravochnikActivity.class);
        ChooseLanguageActivity choose = (ChooseLanguageActivity) follow(ChooseLanguageActivity.class);
        Spinner languages = (Spinner) choose.findViewById(R.id.language_spiner);
        Spinner countries = (Spinner) choose.findViewById(R.id.country_spiner);
        // The stub offers two languages.
        assertEquals(2, languages.getCount());
        select(languages, "Русский");
        // After Russian is chosen, the country list must show its names in Russian.
        assertEquals("Таджикистан", countries.getItemAtPosition(0));
        select(countries, "Кыргызстан");
        click(choose, R.string.next);
        // Next must open the price download screen.
        assertEquals(GetPriceInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The chosen language and country are stored by id, and the language is stored as its code
        // as well.
        assertEquals("2", config("lang_id"));
        assertEquals("2", config("country_id"));
        assertEquals("ru", config("active_language"));
    }

    @Test
    public void mainScreenShowsOneTabPerMarketWithItsPricesAndSwipesHideTheButtons() {
        MainActivity main = firstStart("English", "Tajikistan");
        assertEquals("1", config("status_get_price"));
        assertEquals("1", config("status_get_product"));
        assertEquals("1", config("status_get_market"));
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The toolbar title names the chosen country in the chosen language.
        assertEquals("Market prices(Tajikistan)", toolbar.getTitle().toString());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        // One tab per market the stub serves for this country.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Dushanbe", tabs.getTabAt(0).getText().toString());
        assertEquals("Bokhtar", tabs.getTabAt(2).getText().toString());

        ViewPager pager = (ViewPager) main.findViewById(R.id.container);
        // The pager's first child is taken as the first market's page.
        View page = pager.getChildAt(0);
        List<String> texts = texts(page);
        // Texts come in view order: the heading, then each row's number, product and price with
        // its unit.
        assertEquals("Prices are in somoni for 15.12.2026", texts.get(0));
        assertEquals(texts.subList(1, 4).toString(), "[1., Potato, 3.75/kg]");
        assertTrue(texts.toString(), texts.contains("Egg") && texts.contains("1.30/pcs"));

        View fab = main.findViewById(R.id.fab);
        View ad = main.findViewById(R.id.adView);
        // The ad view starts hidden and is expected to be visible once the table has been swiped
        // both ways.
        assertEquals(View.GONE, ad.getVisibility());
        ScrollView table = (ScrollView) page.findViewById(R.id.scrollViewPrice);
        // Moving the finger up from 300 to 100 scrolls the table down, which must hide the button.
        // Moving back down shows it again.
        swipe(table, 300, 100);
        assertEquals(View.GONE, fab.getVisibility());
        swipe(table, 100, 300);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(View.VISIBLE, ad.getVisibility());
    }

    @Test
    public void aLaterStartGoesStraightToThePricesWithoutTheServer() {
        // The first start stores everything, so this later start has to reach the main screen from
        // stored data alone.
        firstStart("English", "Tajikistan");
        PricesServer.stop();
        try {
            start(GetSpravochnikActivity.class);
            // Even with stored data, the chain passes through every download screen in the same
            // order as on the first start.
            follow(ChooseLanguageActivity.class, GetPriceInfoActivity.class, GetProductsActivity.class,
                    GetMarketsActivity.class, MainActivity.class);
        } finally {
            startServer();
        }
    }

    @Test
    public void anEmptyListLeavesTheStoredRowsAndTheFlagAloneAndOffersRetry() {
        firstStart("English", "Tajikistan");
        // The stored country is changed so that the following downloads get an empty list from the
        // stub.
        db().execSQL("update config set value='3' where keys='country_id'");
        String[][] lists = {{"prices", "status_get_price"}, {"products", "status_get_product"}, {"markets", "status_get_market"}};
        Class<?>[] screens = {GetPriceInfoActivity.class, GetProductsActivity.class, GetMarketsActivity.class};
        for (int i = 0; i < lists.length; i++) {
            int rows = count(lists[i][0]);
            // Clearing the flag makes each screen download its list again instead of going
            // straight on.
            db().execSQL("update config set value='' where keys=?", new Object[]{lists[i][1]});
            Activity activity = start(screens[i].asSubclass(Activity.class));
            // The progress dialog is captured right after start, while the download still runs.
            Dialog progress = ShadowDialog.getLatestDialog();
            waitUntil("the retry offer", () -> !progress.isShowing()
                    && texts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.Retry)));
            // An empty answer must keep the first start's rows, leave the flag cleared and start
            // no next screen.
            assertEquals(rows, count(lists[i][0]));
            assertEquals("", config(lists[i][1]));
            assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    /** A quick vertical fling on the view, from one height to another. */
    static void swipe(View view, float fromY, float toY) {
        // Down, a halfway move and up, 20 ms apart, make a fast fling. The looper then runs for a
        // second so the scroll and any animation settle.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
