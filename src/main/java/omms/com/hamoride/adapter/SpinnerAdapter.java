package omms.com.hamoride.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * String adapter for the app's spinners (zones, stations). It starts empty; callers add the items
 * and set the drop-down layout themselves.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    /**
     * Constructor.
     * @param context Adapter context.
     * @param resource resource id of the item layout, e.g. android.R.layout.simple_spinner_item.
     */
    public SpinnerAdapter(Context context, int resource) {
        super(context, resource);
    }
}
