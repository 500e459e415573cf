/*
 * Fills the settings list with one row per SettingModel, each showing a label, a readable value
 * and an image. Rows are recycled through a tagged view holder. There is no click handling here.
 * The label comes from getValue and the second line from getValueDBHumanText, both read again on
 * every bind.
 */
package tj.agroinform.marketprices.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tj.agroinform.marketprices.R;

public class SettingItemAdapter extends ArrayAdapter<SettingModel> {
    /**
     * Stored as the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView setting_name;
        public TextView setting_value;
        public ImageView setting_img;
    }
    /**
     * Holds the same model objects as the caller's list.
     */
    public ArrayList<SettingModel> settingModels = new ArrayList<SettingModel>();
    public SettingItemAdapter(Context context, int textViewResourceId, ArrayList<SettingModel> _settingModels) {
        super(context, textViewResourceId, _settingModels);
        settingModels.addAll(_settingModels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Views are looked up only when a row is first inflated; later binds reuse the holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_item, parent, false);

            holder = new ViewHolder();
            holder.setting_name  = (TextView) convertView.findViewById(R.id.setting_name);
            holder.setting_value = (TextView) convertView.findViewById(R.id.setting_value);
            holder.setting_img   = (ImageView) convertView.findViewById(R.id.setting_img);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs for every row, so recycled rows always show the model at position.
        SettingModel _settingModel = settingModels.get(position);
        // The text shown in setting_name comes from getValue.
        holder.setting_name.setText(_settingModel.getValue());
        holder.setting_value.setText(_settingModel.getValueDBHumanText());
        holder.setting_img.setImageBitmap(_settingModel.getImg());
        return convertView;
    }
}
