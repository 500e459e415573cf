/*
 * Shows a checkable list of products with a name and a picture per row. Each row's checked state
 * is kept in its ProductModel rather than in the view, so it survives row recycling. getView binds
 * a row to the model at its position and stores that model in the checkbox tag; the click handler
 * reads the tag to find the model to change. The model with id 0 acts as select-all: clicking it
 * sets every model to the opposite of its current state and redraws the list. Tapping the name or
 * the picture forwards to the checkbox handler.
 */
package tj.agroinform.marketprices.lib;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tj.agroinform.marketprices.R;

public class ProductItemAdapter extends ArrayAdapter<ProductModel> {
    /**
     * Holds one row's views and is kept as the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView product_name;
        public CheckBox product_id;
        public ImageView product_img;
    }
    /**
     * Holds the same model objects as the caller's list, so selection changes are visible through
     * that list too.
     */
    public ArrayList<ProductModel> productModels = new ArrayList<ProductModel>();
    public ProductItemAdapter(Context context, int textViewResourceId, ArrayList<ProductModel> _productModels) {
        super(context, textViewResourceId, _productModels);
        productModels.addAll(_productModels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_list, parent, false);

            holder = new ViewHolder();
            holder.product_id   = (CheckBox) convertView.findViewById(R.id.item_id);
            holder.product_name = (TextView) convertView.findViewById(R.id.item_name);
            holder.product_img  = (ImageView) convertView.findViewById(R.id.item_img);
            convertView.setTag(holder);
            holder.product_name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the box and then runs its listener, so a tap on the name behaves like
                    // a tap on the checkbox itself.
                    holder.product_id.setChecked(!holder.product_id.isChecked());
                    holder.product_id.callOnClick();
                }
            });
            holder.product_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picture uses the same forwarding as the name, so both give the same
                    // result as tapping the box.
                    holder.product_id.setChecked(!holder.product_id.isChecked());
                    holder.product_id.callOnClick();
                }
            });

            holder.product_id.setOnClickListener( new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(Utils.TAG, "test called");
                    CheckBox checkBox = (CheckBox) v ;
                    // The tag set at the end of getView ties this recycled row to the model it
                    // currently shows.
                    ProductModel _productModel = (ProductModel) checkBox.getTag();
                    if (_productModel.getId() == 0) { //this is Select ALL
                        // Still the pre-click state, because the select-all model is never updated
                        // from the checkbox. False means select-all is being turned on. Example:
                        // with some items unchecked and select-all off, one tap checks every
                        // model.
                        if (_productModel.isSelected() == false) {
                            //Значит мы выбрали "Выделить все", не трогая других
                            ArrayList<ProductModel> productList = productModels;
                            for (int i = 0; i < productList.size(); i++) {
                                productList.get(i).setSelected( true );
                            }
                        } else {
                            //Значит мы сняли выбор с "Выделить все"
                            ArrayList<ProductModel> productList = productModels;
                            for (int i = 0; i < productList.size(); i++) {
                                productList.get(i).setSelected( false );
                            }
                        }
                        // Redraws so every visible checkbox picks up the new model states.
                        ProductItemAdapter.this.notifyDataSetChanged();
                    } else { //any other product
                        // Only this model changes; select-all keeps its state.
                        _productModel.setSelected(checkBox.isChecked());
                    }
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs for new and recycled rows alike, so every field is rebound from the model at
        // position.
        ProductModel _productModel = productModels.get(position);
        holder.product_name.setText(_productModel.getName());
        holder.product_id.setChecked(_productModel.isSelected());
        holder.product_id.setTag(_productModel);
        // The bitmap comes from the model; getImgBitmap is called on every bind.
        holder.product_img.setImageBitmap(_productModel.getImgBitmap());

        return convertView;
    }
}
