/*
 * Shows one market's price list inside a tab. onCreateView reads market_id from the fragment
 * arguments, inflates the layout and starts ReadPricesFromDB. That task loads PriceModel rows
 * through Utils on a background thread while a progress dialog is shown. onPostExecute then either
 * shows an alert when there are no rows, or fills the list with a PricesItemAdapter. In the second
 * case it also writes a header with the currency and the first row's date. The task relies on
 * Utils.database, Utils.language and Utils.context being set before this fragment runs.
 */
package tj.agroinform.marketprices.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tj.agroinform.marketprices.R;

public class PriceFragment extends Fragment {
    /**
     * Filled from the "market_id" argument; TabsPagerAdapter puts that argument there.
     */
    public int market_id;
    /**
     * Created in onPreExecute and dismissed in onPostExecute; each task run replaces it.
     */
    public ProgressDialog dialog;
    public View rootView;
    public PriceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Arguments must be set before the view is created. A bundle without "market_id" yields 0
        // from getInt.
        market_id = getArguments().getInt("market_id");
        Log.d("TEST", "market_id="+market_id);
        rootView = inflater.inflate(R.layout.price_fragment, container, false);
        // A new read starts each time the view is created, so a page whose view is rebuilt reads
        // the database again.
        new ReadPricesFromDB().execute(market_id);

        return rootView;
    }
    /**
     * An inner, non-static class, so the task can reach the fragment's dialog and rootView fields
     * and call isAdded.
     */
    class ReadPricesFromDB extends AsyncTask<Integer, Void, ArrayList<PriceModel>> {
        @Override
        protected ArrayList<PriceModel> doInBackground(Integer ... args) {
            // Stays null when the read throws, which onPostExecute treats as "nothing to show".
            ArrayList<PriceModel> list = null;

            try {
                // Any exception is logged and leads to a null result, which only closes the
                // progress dialog.
                list = Utils.getListOfPricesForMarket(getActivity(), Utils.database, Utils.language, args[ 0 ]);
            } catch (Exception e) {
                Log.e(Utils.TAG, "Reading prices from the database failed", e);
            }
            return list;
        }

        @Override
        protected void onPreExecute() {
            // The dialog can be cancelled, but that does not stop the task. onPostExecute still
            // fills the list, unless the fragment has left its activity by then.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.please_wait_a_minute_reading_from_db));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.show();
        }

        protected void onPostExecute(ArrayList<PriceModel> myData) {
            if (!isAdded()) return; // rotated or left while reading: no activity to show it in
            if (myData != null) {
                // An empty result closes the progress dialog and shows an alert; the list view is
                // left untouched.
                if (myData.size() == 0) {
                    dialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.no_data_in_history_yet))
                            .setCancelable(false)
                            .setTitle(getString(R.string.message))
                            .setIcon(R.drawable.info)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        // Empty on purpose: an AlertDialog button closes the
                                        // dialog by itself.
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    PricesItemAdapter pricesItemAdapter = new PricesItemAdapter(myData);
                    ListView priceList = (ListView) rootView.findViewById(R.id.prices);
                    priceList.setAdapter(pricesItemAdapter);

                    // Only the first row's date is used for the header.
                    TextView header = (TextView) rootView.findViewById(R.id.header);
                    String year = null, month = null, day = null;
                    // Rearranges a "YYYY-MM-DD" date into "DD.MM.YYYY". A date that is too short
                    // throws partway through, so the parts not yet assigned stay null and are
                    // printed as "null" in full_date.
                    try {
                        String date = myData.get(0).getDate();
                        // An empty date leaves all three parts empty, so full_date becomes "..".
                        if (date.length() > 0) {
                            year  = date.substring(0, 4);
                            month = date.substring(5, 7);
                            day   = date.substring(8);
                        } else {
                            year  = "";
                            month = "";
                            day   = "";
                        }
                    } catch (Exception e) {
                        Utils.writeToLogFile("Неужели тут ошибка?");
                    }
                    String full_date = day + "." + month + "." + year;

                    // The stored currency code is mapped to a display name through Utils and shown
                    // in lower case.
                    String currency = Utils.getSettingsValue("currency", getActivity(), Utils.database);
                    currency = Utils.getCurrencyHumanReadable(Utils.context, currency);

                    header.setText(getString(R.string.price_in_kurs) + " " + currency.toLowerCase() +
                            " " + getString(R.string.za) + " " + full_date);
                    // The progress dialog is closed only after both the list and the header are
                    // filled.
                    dialog.dismiss();
                }
            } else { //myData == null
                // A null result means the read failed: the dialog is closed and nothing else is
                // shown.
                dialog.dismiss();
            }
        }
    }


}
