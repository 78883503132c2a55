/*
 * Lists the supported languages and shows a check box only on the row whose code matches the
 * language code passed in. That code is fixed at construction, so after picking a new language a
 * fresh adapter is needed to move the mark.
 */
package omms.com.hamoride.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import omms.com.hamoride.R;
import omms.com.hamoride.entity.SupportLanguage;

public class SettingLanguageLabelAdapter extends ArrayAdapter<SupportLanguage> {

    /**
     * Data list to display.
     */
    private List<SupportLanguage> mSupportLanguages;

    /**
     * Layout inflater of current activity.
     */
    private LayoutInflater mInflater;

    /**
     * Code of the language to mark, compared by equals with each entry's code.
     */
    private String mLanguageCode;

    /**
     * Constructor.
     * @param context Adapter context.
     * @param textViewResourceId resource id of layout.
     * @param supportLanguages data to display.
     * @param languageCode current language code.
     */
    public SettingLanguageLabelAdapter(Context context, int textViewResourceId,
            List<SupportLanguage> supportLanguages, String languageCode) {
        super(context, textViewResourceId, supportLanguages);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSupportLanguages = supportLanguages;
        mLanguageCode = languageCode;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Every call inflates a new row and ignores any recycled view passed in, so no holder or
        // old state carries over between rows.
        view = mInflater.inflate(R.layout.setting_language_label_row, null);
        TextView title = (TextView) view.findViewById(R.id.title_text);
        CheckBox status = (CheckBox) view.findViewById(R.id.status);

        SupportLanguage supportLanguages = mSupportLanguages.get(position);
        if (supportLanguages != null) {
            title.setText(supportLanguages.name);
            // INVISIBLE rather than GONE keeps the check box's space on rows without the mark, so
            // titles stay aligned.
            if (supportLanguages.code.equals(mLanguageCode)) {
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }
}
