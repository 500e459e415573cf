/*
 * Fills a list of setting choices with one row per SettingModel, showing only a label and an
 * image. It uses the list_setting_item layout and has no value line and no click handling. Rows
 * are recycled through a view holder kept in the row's tag.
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

public class SettingitemItemAdapter extends ArrayAdapter<SettingModel> {
    private class ViewHolder {
        TextView setting_name;
        public ImageView setting_img;
    }
    /**
     * Holds the same model objects as the caller's list; getView reads positions from here.
     */
    public ArrayList<SettingModel> settingModels = new ArrayList<SettingModel>();
    public SettingitemItemAdapter(Context context, int textViewResourceId, ArrayList<SettingModel> _settingModels) {
        super(context, textViewResourceId, _settingModels);
        settingModels.addAll(_settingModels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // The holder is built only on first inflation; recycled rows reuse it from their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_setting_item, parent, false);

            holder = new ViewHolder();
            holder.setting_name  = (TextView) convertView.findViewById(R.id.setting_name);
            holder.setting_img   = (ImageView) convertView.findViewById(R.id.setting_img);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Rebound on every call, so a recycled row never keeps the previous label or image.
        SettingModel _settingModel = settingModels.get(position);
        // The label shown in setting_name is taken from getValue.
        holder.setting_name.setText(_settingModel.getValue());
        holder.setting_img.setImageBitmap(_settingModel.getImg());
        return convertView;
    }
}
