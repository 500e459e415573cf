/*
 * Tests the older start path, which works on a second database opened through MyDataBaseHelper. It
 * covers SplashScreen registering the user and push id and downloading lists and images, as well
 * as the settings screen, the market and product check lists, help and restart. Helpers read
 * single values from that database, find image files saved under the app's data folder and wait
 * for alert dialogs. They also read or tap list rows, either as the adapter builds them or as they
 * are laid out on screen. Most tests first run olderStart, so the older database is filled before
 * the screen under test opens.
 */
package tj.agroinform.marketprices;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.PricesServer;
import tj.agroinform.marketprices.lib.MyDataBaseHelper;
import tj.agroinform.marketprices.lib.PriceFragment;
import tj.agroinform.marketprices.lib.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The older start, its settings, the market and product check lists, help and restart. */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest extends AppTest {

    /**
     * Opens the older database on each call through its own helper, separate from the database
     * that AppTest.db opens.
     */
    static SQLiteDatabase oldDb() {
        return new MyDataBaseHelper(RuntimeEnvironment.getApplication()).getDatabase();
    }

    /** The first column of the first row that the query on the older database gives. */
    static String value(String sql) {
        Cursor c = oldDb().rawQuery(sql, null);
        // Gives null when the query returns no row, where AppTest.config gives an empty string.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }

    static File image(String name) {
        // Downloaded images are looked for in an assets folder under the app's data directory.
        return new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "assets/" + name);
    }

    /** The older start on a fresh install, until it starts MainActivity (which is not opened). */
    static void olderStart() {
        start(SplashScreen.class);
        // Only the started intent is checked; MainActivity is never created, so the test continues
        // with a filled database and no main screen.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Waits for an alert dialog that shows the message, and returns it. */
    static AlertDialog alert(String message) {
        // contentEquals compares the message whatever CharSequence type the dialog holds it as.
        waitUntil("a dialog saying " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The texts of all the list's rows, each row as its adapter makes it. */
    static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds a fresh row for every position, so rows that
            // are not laid out are read too.
            for (View view : views(list.getAdapter().getView(i, null, list))) {
                if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                    texts.add(((TextView) view).getText().toString());
                }
            }
        }
        return texts;
    }

    static void tapRow(ListView list, int position) {
        // The row is built fresh for the click, and its position also serves as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** The check boxes of the rows on screen; the check lists fit on it. */
    static String checks(ListView list) {
        idle();
        // The check boxes are read from the laid-out children, so this asserts that every row is
        // on screen; a longer list fails here.
        assertEquals(list.getAdapter().getCount(), list.getChildCount());
        List<Boolean> checks = new ArrayList<Boolean>();
        for (int i = 0; i < list.getChildCount(); i++) {
            checks.add(((CheckBox) list.getChildAt(i).findViewById(R.id.item_id)).isChecked());
        }
        return checks.toString();
    }

    static void tap(ListView list, int position, int viewId) {
        // The view is taken from the laid-out row, so its own click listener runs, unlike tapRow,
        // which goes through the list's item click.
        list.getChildAt(position).findViewById(viewId).performClick();
        idle();
    }

    @Test
    public void freshInstallRegistersTheUserAndPushIdDownloadsTheListsAndImagesAndOpensMain() {
        // The current first start runs first, and then the older splash screen runs on the same
        // install.
        firstStart("English", "Tajikistan");
        start(SplashScreen.class);
        follow(MainActivity.class);
        String user = value("select user_id from system");
        // The registered user id is expected to be nine digits beginning with 4.
        assertTrue(user, user.matches("4\\d{8}"));
        String pushId = value("select value from settings where name='gcm_registration_id'");
        assertTrue(pushId, pushId.startsWith("reg-"));
        // The push id reaches the server in the background, so the test polls the stub until it
        // has recorded it for this user.
        waitUntil("the push id to reach the server", () -> pushId.equals(PricesServer.pushIdOf(user)));
        assertEquals("Картофель", value("select name from products where product_id=1 and lang='ru'"));
        // Every product the stub serves must have its image marked as downloaded.
        assertEquals("8", value("select count(*) from products where image_downloaded=1"));
        assertEquals("Bokhtar", value("select short_name from markets where market_id=3 and lang='en'"));
        assertEquals("шт", value("select name from units where unit_id=2 and lang='ru'"));
        assertTrue(image("potato.png").length() > 0);
    }

    @Test
    public void aLaterStartThatFindsSomeListsStoredGoesOnToMain() {
        olderStart();
        // each time one part is missing: the user, the products, the markets, the units
        for (String table : new String[]{"system", "products", "markets", "units"}) {
            // Each start finds one table empty and the others filled, and must still go on to
            // MainActivity.
            oldDb().execSQL("delete from " + table);
            start(SplashScreen.class);
            assertEquals(table, MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
        // After the products table was emptied and filled again, every product is again marked as
        // having its image.
        assertEquals("8", value("select count(*) from products where image_downloaded=1"));
    }

    @Test
    public void priceFragmentLeftWhileItReadsDoesNotCrash() {
        olderStart();
        // The fragment reads the shared database and language from Utils, which freshProcess
        // clears, so they are set by hand here.
        Utils.database = oldDb();
        Utils.language = "en";
        // A bare FragmentActivity hosts the fragment, so it runs without MainActivity.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        PriceFragment prices = new PriceFragment();
        Bundle market = new Bundle();
        market.putInt("market_id", 1);
        prices.setArguments(market);
        // commitNow attaches the fragment at once, which starts its read and shows its dialog.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, prices).commitNow();
        prices.dialog.cancel(); // the user cancels the dialog and leaves while the read runs
        host.pause().stop().destroy();
        AtomicBoolean read = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> read.set(true)); // runs after the fragment's read
        waitUntil("the read to end", read::get);
        // A last idle runs whatever the read posted back to the main thread; the test passes if
        // nothing throws.
        idle();
    }

    @Test
    public void noServerAndAnErrorAnswerEachShowTheirDialog() {
        PricesServer.stop();
        try {
            start(SplashScreen.class);
            // With no server, the splash screen must show the connection error alert.
            alert(RuntimeEnvironment.getApplication().getString(R.string.error_connecting_to_server));
        } finally {
            startServer();
        }
        // a user id that the server does not know
        oldDb().execSQL("insert into system(user_id) values('400000001')");
        // A nine-digit id the stub does not know makes it answer with an error status and an
        // "Unknown user" comment.
        start(SplashScreen.class);
        assertEquals("Error", shadowOf(alert("Unknown user")).getTitle().toString());
        // After the error answer, no products are stored.
        assertEquals("0", value("select count(*) from products"));
    }

    @Test
    public void settingsShowTheirValuesAndTheCurrencyAndRateDialogsStoreThem() {
        SettingsActivity settings = start(SettingsActivity.class);
        ListView list = settings.settingsList;
        // rowTexts gives each row's label and then its value: six rows, twelve texts.
        assertEquals("[Language, English, Currency, Somoni, Rouble rate, 0.1065, Dollar rate, 5.0848, Euro rate, 6.3286, "
                + "Refresh the product list, Tap to download the list again]", rowTexts(list).toString());

        // Row 1 is the currency, and item 2 of its chooser is the US dollar.
        tapRow(list, 1);
        tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv), 2);
        assertEquals("dollar", value("select value from settings where name='currency'"));
        // The list shows the new currency without the screen being reopened.
        assertEquals("[Currency, US dollar]", rowTexts(list).subList(2, 4).toString());

        tapRow(list, 3);
        // Row 3 is the dollar rate, whose dialog holds one text field.
        saveRate("7.25");
        assertEquals("7.25", value("select value from settings where name='usd_som'"));
        assertEquals("[Dollar rate, 7.25]", rowTexts(list).subList(6, 8).toString());
        tapRow(list, 3);
        // A blank entry is not stored, so the earlier rate stays.
        saveRate("  ");
        assertEquals("7.25", value("select value from settings where name='usd_som'"));
    }

    static void saveRate(String typed) {
        // The latest alert dialog is the rate dialog that tapRow just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void refreshInALaterProcessDownloadsTheProductsAndImagesAgain() {
        olderStart();
        // Emptying the products and deleting one image leaves the refresh with work to do.
        oldDb().execSQL("delete from products");
        image("potato.png").delete();
        // Utils.database and the language are null again, so SettingsActivity has to set them up
        // on its own.
        freshProcess(); // Android starts the settings in a new process
        SettingsActivity settings = start(SettingsActivity.class);
        // Row 5 is the product refresh, which asks for confirmation first.
        tapRow(settings.settingsList, 5);
        alert(settings.getString(R.string.do_you_want_to_refresh_list_of_products))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast appears once products and images have been downloaded again.
        waitUntil("the toast", () -> settings.getString(R.string.list_of_products_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("8", value("select count(*) from products where image_downloaded=1"));
        assertTrue(image("potato.png").exists());
    }

    @Test
    public void choosingALanguageStoresItAndRestartsThroughTheSplashScreen() {
        olderStart();
        SettingsActivity settings = start(SettingsActivity.class);
        // Row 0 is the language, and item 1 of its chooser is Russian.
        tapRow(settings.settingsList, 0);
        tapRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv), 1);
        assertEquals("ru", value("select value from settings where name='language'"));
        // Choosing a language finishes the settings screen and starts the splash screen, which
        // then goes on to main.
        assertTrue(settings.isFinishing());
        Intent splash = nextStarted();
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        open(splash);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void marketListChecksAllOrOneAndItsNameTogglesTheBox() {
        olderStart();
        ListView list = (ListView) start(SelectMarketsActivity.class).findViewById(R.id.market_list);
        assertEquals("[All markets, Dushanbe, Khujand, Bokhtar]", rowTexts(list).toString());
        // Row 0 is "All markets": checking its box checks every row, and unchecking it clears them
        // all.
        tap(list, 0, R.id.item_id);
        assertEquals("[true, true, true, true]", checks(list));
        tap(list, 0, R.id.item_id);
        assertEquals("[false, false, false, false]", checks(list));
        // A single market's box checks only that row.
        tap(list, 2, R.id.item_id);
        assertEquals("[false, false, true, false]", checks(list));
        // Tapping a market's name toggles its box as well.
        tap(list, 3, R.id.item_name);
        assertEquals("[false, false, true, true]", checks(list));
    }

    @Test
    public void productListShowsTheDownloadedImagesAndAllChecksAndClearsEveryRow() {
        olderStart();
        ListView list = (ListView) start(SelectProductsActivity.class).findViewById(R.id.product_list);
        assertEquals("[All products, Apple, Egg, Onion, Potato]", rowTexts(list).toString());
        // Every laid-out row, the "All products" row included, must show a bitmap.
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = (ImageView) list.getChildAt(i).findViewById(R.id.item_img);
            assertNotNull("image of row " + i, ((BitmapDrawable) image.getDrawable()).getBitmap());
        }
        // Here, tapping the "All" row's name checks every row, and its box then clears them all.
        tap(list, 0, R.id.item_name);
        assertEquals("[true, true, true, true, true]", checks(list));
        tap(list, 0, R.id.item_id);
        assertEquals("[false, false, false, false, false]", checks(list));
        tap(list, 4, R.id.item_name);
        assertEquals("[false, false, false, false, true]", checks(list));
    }

    @Test
    public void helpShowsWhatItIsGivenAndBackClosesItAndRestartOpensMain() {
        // The help screen shows only the title and description extras it is given.
        HelpDescriptionActivity help = (HelpDescriptionActivity) open(new Intent(RuntimeEnvironment.getApplication(),
                HelpDescriptionActivity.class).putExtra("title", "Prices").putExtra("description", "Tap a market."));
        assertEquals("Prices", ((TextView) help.findViewById(R.id.title)).getText().toString());
        assertEquals("Tap a market.", ((TextView) help.findViewById(R.id.description)).getText().toString());
        click(help, R.string.back);
        assertTrue(help.isFinishing());
        // RestartActivity must start MainActivity as soon as it opens.
        start(RestartActivity.class);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
