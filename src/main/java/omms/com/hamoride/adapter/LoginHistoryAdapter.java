/*
 * Lists saved logins, one row each, showing the stored zone name and the account ID. Rows are
 * recycled through a ViewHolder kept in the view tag, and each call only rebinds the two texts.
 */
package omms.com.hamoride.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import omms.com.hamoride.R;
import omms.com.hamoride.entity.LoginHistory;
import omms.com.hamoride.language.LanguageManager;

public class LoginHistoryAdapter extends ArrayAdapter<LoginHistory> {

    private LayoutInflater mInflater;

    private List<LoginHistory> items;

    public LoginHistoryAdapter(Context context, int textViewResourceId, List<LoginHistory> objects) {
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
            convertView = mInflater.inflate(R.layout.login_row, null);
            viewHolder = new ViewHolder();

            viewHolder.account = (TextView) convertView.findViewById(R.id.account_text);
            viewHolder.user = (TextView) convertView.findViewById(R.id.user_id_text);
            /**
             * Bind the viewHolder pattern with the row.
             */
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Items come from the list passed to the constructor, so changes made to that list show up
        // once the view redraws. A null entry keeps the recycled row's old texts.
        LoginHistory loginHistory = items.get(position);
        if (loginHistory != null) {
            LanguageManager.getInstance();

            viewHolder.account.setText(loginHistory.getZoneName());
            viewHolder.user.setText(loginHistory.getOmmsId());
        }
        return convertView;
    }

    private class ViewHolder {
        TextView account;
        TextView user;
    }
}
