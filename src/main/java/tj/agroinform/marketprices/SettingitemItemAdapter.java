/*
 * Renders each SettingModel as a list row showing its value text and bitmap, reusing recycled rows
 * through a tag-held holder so child views are looked up only once per inflated row.
 */
package tj.agroinform.marketprices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tj.agroinform.marketprices.lib.SettingModel;

public class SettingitemItemAdapter extends ArrayAdapter<SettingModel> {

	public ArrayList<SettingModel> settingModels;

	public SettingitemItemAdapter(Context context, int textViewResourceId,
			ArrayList<SettingModel> settingModels) {
		super(context, textViewResourceId, settingModels);
		// Copies into its own list, so later changes to the caller's list do not reach getView,
		// while the ArrayAdapter superclass still counts rows from the caller's list.
		this.settingModels = new ArrayList<SettingModel>();
		this.settingModels.addAll(settingModels);
	}

	private class ViewHolder {
		TextView setting_name;
		ImageView setting_img;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater vi = LayoutInflater.from(parent.getContext());
			// attachToRoot is false because the list view adds the returned row itself.
			convertView = vi.inflate(R.layout.list_setting_item, parent, false);

			holder = new ViewHolder();

			holder.setting_name = (TextView) convertView
					.findViewById(R.id.setting_name);
			holder.setting_img = (ImageView) convertView
					.findViewById(R.id.setting_img);

			convertView.setTag(holder);

		} else {
			// Recycled rows were inflated by the branch above, so their tag is always a
			// ViewHolder.
			holder = (ViewHolder) convertView.getTag();
		}

		// position indexes this adapter's own copy.
		SettingModel settingModel = settingModels.get(position);

		holder.setting_name.setText((settingModel.getValue()));
		holder.setting_img.setImageBitmap(settingModel.getImg());

		return convertView;

	}

}
