/*
 * Shows a checkable list of markets and keeps each row's checked state in its MarketModel rather
 * than in the view, so the state survives row recycling. getView binds a row to the model at its
 * position and stores that model in the checkbox tag; the click handler reads the tag back to know
 * which model to change. The model with id 0 acts as a select-all entry: clicking it sets every
 * model to the opposite of its current state and redraws the list. Other rows change only their
 * own model. Tapping a market name forwards to the checkbox handler.
 */
package tj.agroinform.marketprices.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import tj.agroinform.marketprices.R;

public class MarketItemAdapter extends ArrayAdapter<MarketModel> {
    /**
     * Holds one row's views and is stored as the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView market_name;
        public CheckBox market_id;
    }
    /**
     * Holds the same model objects as the caller's list, so selection changes made here are
     * visible through the caller's list too.
     */
    public ArrayList<MarketModel> marketModels = new ArrayList<MarketModel>();
    public MarketItemAdapter(Context context, int textViewResourceId, ArrayList<MarketModel> _marketModels) {
        super(context, textViewResourceId, _marketModels);
        marketModels.addAll(_marketModels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.market_list, parent, false);

            holder = new ViewHolder();
            holder.market_name = (TextView) convertView.findViewById(R.id.item_name);
            holder.market_id = (CheckBox) convertView.findViewById(R.id.item_id);
            convertView.setTag(holder);
            holder.market_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the checkbox first and then runs its click listener, so the handler
                    // sees the new checked state just as if the box itself had been tapped.
                    holder.market_id.setChecked(!holder.market_id.isChecked());
                    holder.market_id.callOnClick();
                }
            });
            holder.market_id.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v ;
                    // The tag is set at the end of getView, so the handler acts on whichever model
                    // the row currently shows, even after recycling.
                    MarketModel _marketModel = (MarketModel) checkBox.getTag();
                    if (_marketModel.getId() == 0) { //Select ALL is pressed
                        // The select-all model has not been updated yet at this point, so false
                        // means select-all is being switched on. Example: all models unselected,
                        // tap select-all, and every model, including select-all itself, becomes
                        // selected.
                        if (_marketModel.isSelected() == false) {
                            //Значит мы выбрали "Выделить все", не трогая других
                            ArrayList<MarketModel> marketList = marketModels;
                            for (int i = 0; i < marketList.size(); i++) {
                                marketList.get(i).setSelected(true);
                            }
                        } else {
                            //Значит мы сняли выбор с "Выделить все"
                            ArrayList<MarketModel> marketList = marketModels;
                            for (int i = 0; i < marketList.size(); i++) {
                                marketList.get(i).setSelected(false);
                            }
                        }
                        // Redraws so every visible row's checkbox picks up the new model states.
                        MarketItemAdapter.this.notifyDataSetChanged();
                    } else { //if any other product is pressed except Select ALL
                        // Only this model changes; the select-all model keeps whatever state it
                        // had.
                        _marketModel.setSelected(checkBox.isChecked());
                    }
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs for both new and recycled rows, so a reused row always shows the model at position.
        MarketModel _marketModel = marketModels.get( position );
        holder.market_name.setText( _marketModel.getShortName());
        holder.market_id.setChecked(_marketModel.isSelected());
        holder.market_id.setTag(_marketModel);

        return convertView;
    }
}
