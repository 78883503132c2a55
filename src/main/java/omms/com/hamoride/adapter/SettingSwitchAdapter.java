/*
 * Shows setting rows that each have a title and a Switch, and sends any user toggle to AppModel.
 * getView reuses rows through a ViewHolder in the view tag. Every row's Switch shares one
 * listener, which stores the checked state through AppModel.setBluetoothSettingConfirmDisable no
 * matter which row changed.
 */
package omms.com.hamoride.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import omms.com.hamoride.R;
import omms.com.hamoride.entity.SettingInfo;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;

public class SettingSwitchAdapter extends ArrayAdapter<SettingInfo> {

    public static final String TAG = "SettingSwitchAdapter";

    private LayoutInflater mInflater;

    private List<SettingInfo> items;

    private Context mContext;

    public SettingSwitchAdapter(Context context, int textViewResourceId,
            List<SettingInfo> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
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
            convertView = mInflater.inflate(R.layout.setting_switch_row, null);
            viewHolder = new ViewHolder();

            viewHolder.title = (TextView) convertView.findViewById(R.id.title_text);
            viewHolder.switchStatus = (Switch) convertView.findViewById(R.id.status_switch);
            /**
             * Bind the viewHolder pattern with the row.
             */
            convertView.setTag(viewHolder);
            // The shared listener is attached once, when a row is created, and getView re-attaches
            // it after each rebind.
            viewHolder.switchStatus.setOnCheckedChangeListener(checkedChangeListener);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SettingInfo settingInfo = items.get(position);
        if (settingInfo != null) {
            viewHolder.title.setText(settingInfo.title);
            // The listener is detached while the bound value is applied, so setChecked does not
            // write the bound value through AppModel.
            viewHolder.switchStatus.setOnCheckedChangeListener(null);
            viewHolder.switchStatus.setChecked(settingInfo.switchStatus);
            viewHolder.switchStatus.setOnCheckedChangeListener(checkedChangeListener);
        }
        return convertView;
    }

    /**
     * Gets only the new checked state, not the row, so every switch writes the same stored
     * setting.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            LogUtils.d(TAG, "onCheckedChanged(" + isChecked + ")");
            AppModel.setBluetoothSettingConfirmDisable(mContext, isChecked);
        }
    };


    private class ViewHolder {
        TextView title;
        Switch switchStatus;
    }
}
