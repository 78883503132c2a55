package omms.com.hamoride.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import omms.com.hamoride.R;
import omms.com.hamoride.entity.SettingInfo;

/**
 * Row adapter for setting labels. Each row shows the setting's title and its status text (for
 * example ON/OFF or the current language name). Clicks are handled by the list's owner.
 */
public class SettingLabelAdapter extends ArrayAdapter<SettingInfo> {

    /**
     * Layout inflater of current activity.
     */
    private LayoutInflater mInflater;

    /**
     * Data list to display.
     */
    private List<SettingInfo> items;

    /**
     * Constructor.
     * @param context Adapter context.
     * @param textViewResourceId resource id of layout.
     * @param objects data to display.
     */
    public SettingLabelAdapter(Context context, int textViewResourceId,
            List<SettingInfo> objects) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        /**
         * Check the existing viewHolder pattern exists or not.
         */
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.setting_label_row, null);
            viewHolder = new ViewHolder();

            viewHolder.title = (TextView) convertView.findViewById(R.id.setting_label_title);
            viewHolder.status = (TextView) convertView.findViewById(R.id.setting_label_status);
            /**
             * Bind the viewHolder pattern with the row.
             */
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SettingInfo settingInfo = items.get(position);
        if (settingInfo != null) {
            viewHolder.title.setText(settingInfo.title);
            viewHolder.status.setText(settingInfo.status);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView title;
        TextView status;
    }
}
