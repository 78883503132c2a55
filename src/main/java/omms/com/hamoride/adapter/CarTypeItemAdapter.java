/*
 * Shows car types as text rows, with an icon drawn left of the name for types 1 to 3 and padding
 * only for type 0. The three icons are loaded once in the constructor and get fixed bounds there,
 * so every row shares the same Drawable objects. getView reuses row views through a ViewHolder
 * kept in each view's tag.
 */
package omms.com.hamoride.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import omms.com.hamoride.R;
import omms.com.hamoride.entity.CarType;
import omms.com.hamoride.utils.OmmsAppUtils;

public class CarTypeItemAdapter extends ArrayAdapter<CarType> {

    private List<CarType> items;

    protected Context context;

    private Drawable comsIcon;

    private Drawable iroadIcon;

    private Drawable tcomIcon;

    public CarTypeItemAdapter(Context context, List<CarType> objects) {
        super(context, 0, objects);
        this.context = context;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The icon size is 48 dp in pixels; at density 2.0 that gives 96 px. The bounds must be
        // set here because setCompoundDrawables draws each drawable at its own bounds and does not
        // measure it.
        int imageWidth = (int) (48 * dm.density);

        comsIcon = OmmsAppUtils.getDrawable(context, R.drawable.ps_ready_coms);
        comsIcon.setBounds(0, 0, imageWidth, imageWidth);
        iroadIcon = OmmsAppUtils.getDrawable(context, R.drawable.ps_ready_iroad);
        iroadIcon.setBounds(0, 0, imageWidth, imageWidth);
        tcomIcon = OmmsAppUtils.getDrawable(context, R.drawable.ps_ready_tandem);
        tcomIcon.setBounds(0, 0, imageWidth, imageWidth);

        this.items = objects;
    }

    /**
     * Turns dip into pixels, rounding to the nearest pixel by adding 0.5 before truncating. At
     * density 2.75, 10 dip gives 27.5 + 0.5 = 28 px.
     */
    private static int getPixel(Context context, float dip) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dip * scale + 0.5f);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        /**
         * Check the existing viewHolder pattern exists or not.
         */
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.available_car_type_item, null);
            viewHolder = new ViewHolder();

            viewHolder.carType = (TextView) convertView.findViewById(R.id.car_type);

            /**
             * Bind the viewHolder pattern with the row.
             */
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CarType rowItem = getItem(position);

        // A null item leaves the row exactly as it was recycled, text included.
        if (rowItem != null) {
            int ct = rowItem.carType;

            // Types 1 to 3 set an icon and clear the padding, and type 0 removes the icon and adds
            // padding. Any other value changes neither, so the recycled row's icon and padding
            // stay.
            if (ct == 1) {
                viewHolder.carType
                        .setCompoundDrawables(comsIcon, null, null, null);
                viewHolder.carType.setPadding(0, 0, 0, 0);

            } else if (ct == 2) {
                viewHolder.carType.setCompoundDrawables(iroadIcon, null, null,
                        null);
                viewHolder.carType.setPadding(0, 0, 0, 0);

            } else if (ct == 3) {
                viewHolder.carType.setCompoundDrawables(tcomIcon, null, null,
                        null);
                viewHolder.carType.setPadding(0, 0, 0, 0);

            } else if (ct == 0) {
                viewHolder.carType.setCompoundDrawables(null, null, null,
                        null);
                // Type 0 pads all four sides by 10 dp, which is 20 px at density 2.0.
                int px = getPixel(context, 10);
                viewHolder.carType.setPadding(px, px, px, px);
            }

            viewHolder.carType.setText(rowItem.carName);
        }

        return convertView;
    }

    private class ViewHolder {
        TextView carType;
    }
}
