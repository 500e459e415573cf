/*
 * Adapter for the read-only price list. It keeps the list it was given rather than a copy. Each
 * row shows the number and product name, then the price with its difference and unit, coloured by
 * the sign found in the difference text.
 */
package tj.agroinform.marketprices.lib;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import tj.agroinform.marketprices.R;

public class PricesItemAdapter extends BaseAdapter {
    private ArrayList<PriceModel> items = new ArrayList<PriceModel>();
    public PricesItemAdapter(ArrayList<PriceModel> _prices) {
        items = _prices;
    }

    public int getCount() {
        return items.size();
    }
    public Object getItem(int i) {return items.get(i); }
    /**
     * The position doubles as the row id.
     */
    public long getItemId(int i) { return i; }

    public View getView(int i, View view, ViewGroup viewGroup) {
        // A view is inflated only when none is recycled; text, style and colour are set on every
        // call, so a reused row keeps no old values.
        if (view == null) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.price_list, viewGroup, false);

        }

        PriceModel priceModel = items.get(i);
        TextView productView = (TextView)view.findViewById(R.id.product_name);
        productView.setText(priceModel.getNomer()+". "+priceModel.getProductName());
        productView.setTextAppearance(view.getContext(),R.style.price_list_text);

        TextView priceView = (TextView)view.findViewById(R.id.price);
        // Joined without separators: price, then diff, then "/" and the unit name.
        priceView.setText(priceModel.getPrice()+priceModel.getDiff()+"/"+ priceModel.getUnitName());
        // The test is > 0, so a sign counts only after the first character. Example: diff "+1" has
        // "+" at 0 and is drawn black, while " +1" has it at 1 and is drawn red. "+" is checked
        // before "-".
        if (priceModel.getDiff().indexOf("+") > 0 ) {
            priceView.setTextColor(Color.RED);
        } else if (priceModel.getDiff().indexOf("-") > 0 ){
            priceView.setTextColor(Color.GREEN);
        } else {
            priceView.setTextColor(Color.BLACK);
        }
        return view;
    }
}
