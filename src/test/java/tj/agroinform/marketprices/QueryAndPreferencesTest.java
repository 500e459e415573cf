/*
 * Drives the app's screens as a person would: main menu and About, the price query with its
 * market, product and day choices, and the preferences. Most tests begin with firstStart against
 * the stub server and then check three things: which activity each step starts, what the screens
 * show, and what was written to the config and list tables. Screens pass choices through the
 * config table, so tests also write config rows directly to set up a case.
 */
package tj.agroinform.marketprices;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubserver.PricesServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main menu and About, price query, preferences. */
@RunWith(RobolectricTestRunner.class)
public class QueryAndPreferencesTest extends AppTest {

    @Test
    public void mainMenuOpensSettingsAndAboutWhosePolicyLinkOpensABrowser() {
        MainActivity main = firstStart("Русский", "Таджикистан");
        // With Russian chosen, the first page's first text is the price header in that language.
        assertEquals("Цены в сомони на 15.12.2026", texts(page(main, 0)).get(0));
        // The shadow fires the options-menu handler directly; the settings intent is only checked,
        // not opened.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(PrefActivity.class.getName(), nextStarted().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.menu_about);
        Activity about = open(nextStarted());
        assertEquals("Версия: 3.1.27", ((TextView) about.findViewById(R.id.version)).getText().toString());
        click(about, R.string.privacy_policy);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://"));
        // Back starts MainActivity rather than only finishing About.
        click(about, R.string.back);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // With active_language set to English and About started again, the policy link ends with
        // the English page, so the link follows the config language.
        db().execSQL("update config set value='en' where keys='active_language'");
        about = start(AboutProgramActivity.class);
        click(about, R.string.privacy_policy);
        assertTrue(nextStarted().getDataString().endsWith("/policy-en.html"));
    }

    @Test
    public void aQueryForChosenMarketsAndProductsShowsOnlyThemWithTheirChangeColoured() {
        MainActivity main = firstStart("English", "Tajikistan");
        main.findViewById(R.id.fab).performClick();
        PriceActivity price = (PriceActivity) follow(PriceActivity.class);
        click(price, R.string.choose_markets);
        Activity markets = follow(MarketActivity.class);
        // The back click below stores the ticked markets' ids joined by commas; ticking two
        // markets gives "1,3".
        check(markets, R.id.list_markets, "Mehrgon", "Bokhtar Central");
        click(markets, R.string.back);
        assertEquals("1,3", config("list_markets"));
        // Leaving a list starts PriceActivity anew, so the test follows the new instance instead
        // of reusing the old one.
        price = (PriceActivity) follow(PriceActivity.class);
        click(price, R.string.choose_products);
        Activity products = follow(ProductActivity.class);
        check(products, R.id.list_products, "Potato", "Apple");
        click(products, R.string.back);
        assertEquals("1,3", config("list_products"));
        price = (PriceActivity) follow(PriceActivity.class);
        ((CheckBox) price.findViewById(R.id.status_change_price)).setChecked(true);
        click(price, R.string.show_prices);
        // The query runs through ChangePriceInfoActivity and then through the same product and
        // market downloads as a first start.
        main = (MainActivity) follow(ChangePriceInfoActivity.class, GetProductsActivity.class,
                GetMarketsActivity.class, MainActivity.class);

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        // Only the two chosen markets get tabs, and the pager has one page per tab.
        assertEquals(2, tabs.getTabCount());
        assertEquals("Bokhtar", tabs.getTabAt(1).getText().toString());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.container)).getAdapter().getCount());
        View dushanbe = page(main, 0);
        // A page lists the header, then a number, product name and price with change and unit for
        // each chosen product.
        assertEquals("[Prices are in somoni for 15.12.2026, 1., Potato, 3.75 (0.25)/kg, 2., Apple, 11.25 (-1.25)/kg]",
                texts(dushanbe).toString());
        // A rise is coloured colorItemRed and a fall colorPrimaryDark.
        assertEquals(ContextCompat.getColor(main, R.color.colorItemRed), shown(dushanbe, "3.75 (0.25)/kg").getCurrentTextColor());
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimaryDark), shown(dushanbe, "11.25 (-1.25)/kg").getCurrentTextColor());
    }

    @Test
    public void aDayPickedInTheQueryShowsThatDaysPrices() {
        MainActivity main = firstStart("English", "Tajikistan");
        main.findViewById(R.id.fab).performClick();
        PriceActivity price = (PriceActivity) follow(PriceActivity.class);
        // Picking a single day shows btnDate and opens a DatePickerDialog at once.
        click(price, R.string.show_price_for_selected_day);
        assertEquals(View.VISIBLE, price.findViewById(R.id.btnDate).getVisibility());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker counts months from 0, so 11 is the twelfth month, as the button text checked
        // below shows.
        picker.updateDate(2026, 11, 10);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's listener write the picked day onto the button.
        idle();
        assertEquals("2026-12-10", ((TextView) price.findViewById(R.id.btnDate)).getText().toString());
        click(price, R.string.show_prices);
        // Show prices stores the button's text as select_day before the query starts.
        assertEquals("2026-12-10", config("select_day"));
        main = (MainActivity) follow(ChangePriceInfoActivity.class, GetProductsActivity.class,
                GetMarketsActivity.class, MainActivity.class);
        List<String> texts = texts(page(main, 0));
        assertEquals("Prices are in somoni for 10.12.2026", texts.get(0));
        // This price belongs to the picked day's answer, not to the default day's.
        assertTrue(texts.toString(), texts.contains("3.50/kg"));
    }

    @Test
    public void aCancelledDatePickerStillSendsTheDateTheButtonShows() {
        // Without firstStart the query screen starts on an empty config.
        PriceActivity price = start(PriceActivity.class);
        click(price, R.string.show_price_for_selected_day);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(price, R.string.show_prices);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), config("select_day"));
    }

    @Test
    public void aQueryThatFindsNothingOrFailsKeepsThePricesAndOffersRetry() {
        firstStart("English", "Tajikistan");
        // The row count is kept so the failed queries can be shown to leave the prices untouched.
        int prices = count("prices");
        // The first query asks for a day that yields no rows and must still end offering Retry.
        db().execSQL("insert or replace into config values('select_day','2026-12-01')");
        retryOffered(start(ChangePriceInfoActivity.class));
        // A reply whose rows lack the price fields: the country list.
        ActivityController<ChangePriceInfoActivity> bad = Robolectric.buildActivity(ChangePriceInfoActivity.class);
        // get() gives the instance before onCreate, so the overridden server address is in place
        // when setup starts the download.
        bad.get().api_server = "http://data.prices-app.example/api/country-list?";
        retryOffered(bad.setup().get());
        assertEquals(prices, count("prices"));
        // With the server down the third query fails on connection.
        PricesServer.stop();
        try {
            ChangePriceInfoActivity query = retryOffered(start(ChangePriceInfoActivity.class));
            startServer();
            // select_day is changed before Retry so the retried query reads the new value,
            // succeeds and moves on to the product download.
            db().execSQL("update config set value='1' where keys='select_day'");
            click(query, R.string.Retry);
            follow(GetProductsActivity.class);
        } finally {
            startServer();
        }
    }

    /** Waits until the query screen's dialog is gone and its snackbar offers Retry. */
    static ChangePriceInfoActivity retryOffered(ChangePriceInfoActivity query) {
        // The Retry label appears among the shown texts only once the snackbar is up.
        waitUntil("Retry", () -> texts(query.getWindow().getDecorView()).contains(query.getString(R.string.Retry)));
        // The latest dialog is the query's progress dialog, which must be dismissed by then.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return query;
    }

    @Test
    public void closingTheMarketListWithNothingCheckedKeepsTheStoredList() {
        firstStart("English", "Tajikistan");
        // A stored list makes the market screen tick that market when it opens.
        db().execSQL("insert into config values('list_markets','2')");
        Activity markets = start(MarketActivity.class);
        CheckBox khujand = box(markets, R.id.list_markets, "Panjshanbe");
        assertTrue(khujand.isChecked());
        CheckBox all = (CheckBox) markets.findViewById(R.id.all_markets);
        // Checking all ticks every market, and unchecking it clears every box, the stored one too.
        all.setChecked(true);
        assertTrue(box(markets, R.id.list_markets, "Mehrgon").isChecked());
        all.setChecked(false);
        assertFalse(khujand.isChecked());
        // Back with nothing ticked keeps the stored "2" rather than writing an empty list.
        click(markets, R.string.back);
        assertEquals("2", config("list_markets"));
    }

    @Test
    public void preferencesChangeTheLanguageRefreshTheListsAndGoBack() {
        firstStart("English", "Tajikistan");
        PrefActivity pref = start(PrefActivity.class);
        click(pref, R.string.change_language);
        Dialog languages = ShadowDialog.getLatestDialog();
        ListView list = (ListView) languages.findViewById(R.id.lv);
        // The row view is built from the adapter only to pass it as the clicked view; position 1
        // sets Russian.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("ru", config("active_language"));
        // The preference screen finishes and starts itself again, so the test follows the new one,
        // whose texts are in Russian.
        assertTrue(pref.isFinishing());
        pref = (PrefActivity) follow(PrefActivity.class);
        assertEquals("2", config("lang_id"));
        assertTrue(texts(pref.getWindow().getDecorView()).contains("Сменить язык"));

        // With the markets deleted, the counts below can only come from the refresh downloading
        // them again.
        db().execSQL("delete from markets");
        click(pref, R.string.refresh_lists);
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog closes when the downloads end; the lambda needs the dialog in a
        // final variable.
        waitUntil("the lists", () -> !progress.isShowing());
        assertEquals(6, count("markets"));
        assertEquals(8, count("products"));

        click(pref, R.string.back);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aRefreshWhoseMarketAndProductListsComeBackEmptyStillClosesItsDialog() {
        firstStart("English", "Tajikistan");
        // A country whose market and product lists come back empty; the old products stay and the
        // dialog must still close.
        db().execSQL("update config set value='3' where keys='country_id'");
        PrefActivity pref = start(PrefActivity.class);
        click(pref, R.string.refresh_lists);
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitUntil("the lists", () -> !progress.isShowing());
        assertEquals(8, count("products"));
    }

    @Test
    public void changingTheCountryStaysOnTheChoiceAndANewCountryDownloadsAgain() {
        firstStart("English", "Tajikistan");
        PrefActivity pref = start(PrefActivity.class);
        click(pref, R.string.change_country);
        ChooseLanguageActivity choose = (ChooseLanguageActivity) follow(ChooseLanguageActivity.class);
        // Nothing starts after the choice screen, so it stays until a country is picked.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        select((android.widget.Spinner) choose.findViewById(R.id.country_spiner), "Kyrgyzstan");
        click(choose, R.string.next);
        // A new country clears status_get_product, so products download again.
        assertEquals("", config("status_get_product"));
        MainActivity main = (MainActivity) follow(GetPriceInfoActivity.class, GetProductsActivity.class,
                GetMarketsActivity.class, MainActivity.class);
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        // The tabs now show the new country's markets in order.
        assertEquals("Bishkek", tabs.getTabAt(0).getText().toString());
        assertEquals("Osh", tabs.getTabAt(1).getText().toString());
    }

    static CheckBox box(Activity activity, int listId, String name) {
        // A market or product checkbox is found by its text inside the given list.
        return (CheckBox) shown(activity.findViewById(listId), name);
    }

    static void check(Activity activity, int listId, String... names) {
        for (String name : names) box(activity, listId, name).setChecked(true);
    }

    /** The view of the main screen's page at that position. */
    static View page(MainActivity main, int position) {
        // Pages are fragments whose section_number argument counts from 1, so position 0 matches
        // 1.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("section_number") == position + 1) return fragment.getView();
        }
        throw new AssertionError("no page " + position);
    }
}
