/*
 * Feeds a list of available cars into rows, each showing the car's code, trip distance, charge
 * gauge and a type icon. The constructor fetches both distance labels from LanguageManager once.
 * getView then reuses those strings for every row. Each recycled row carries a ViewHolder in its
 * tag, so later calls skip the findViewById lookups.
 */
package omms.com.hamoride.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import omms.com.hamoride.R;
import omms.com.hamoride.entity.Car;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.view.BatteryView;

public class CarItemAdapter extends ArrayAdapter<Car> {

    private LayoutInflater mInflater;

    private List<Car> items;
    /**
     * Label shown when a car has no trip value. It is looked up through LanguageManager once, in
     * the constructor, so a later language change reaches only adapters built after it.
     */
    private final String unknownDistance;
    /**
     * Template in which getView replaces every {%s1} with the car's trip value; if the template
     * has no {%s1}, it is shown unchanged.
     */
    private String distanceEnable;

    public CarItemAdapter(Context context, int textViewResourceId, List<Car> objects) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = objects;
        LanguageManager lm = LanguageManager.getInstance();
        unknownDistance = lm.getWord(getContext().getApplicationContext(), context.getString(R.string.label_disable_drive_distance));
        distanceEnable = lm.getWord(getContext().getApplicationContext(), context.getString(R.string.label_enable_drive));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        LanguageManager.getInstance();
        /**
         * Check the existing viewHolder pattern exists or not.
         */
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.available_car_item, null);
            viewHolder = new ViewHolder();

            viewHolder.carIcon = (ImageView) convertView.findViewById(R.id.car_icon);
            viewHolder.carCode = (TextView) convertView.findViewById(R.id.car_id);
            viewHolder.trip = (TextView) convertView.findViewById(R.id.distance);
            viewHolder.soc = (BatteryView) convertView.findViewById(R.id.battery_view);
            /**
             * Bind the viewHolder pattern with the row.
             */
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Car rowItem = items.get(position);

        viewHolder.carCode.setText(rowItem.availableCar.carCode);
        // The trip can be a real null or the literal text "null", and both show the
        // unknown-distance label.
        if (rowItem.availableCar.trip == null || rowItem.availableCar.trip.equals("null")) {
            viewHolder.trip.setText(unknownDistance);
        } else {
            // For example, a trip of "12" turns each {%s1} in the template into 12.
            String distanceText = distanceEnable.replace("{%s1}", rowItem.availableCar.trip);
            viewHolder.trip.setText(distanceText);
        }
        viewHolder.soc.setSoc(Integer.valueOf(rowItem.availableCar.soc));

        // Only car types 1, 2 and 3 set an icon. Any other type sets none, so a recycled row keeps
        // whatever icon it showed before.
        if (rowItem.carType == 2) {
            viewHolder.carIcon.setImageResource(R.drawable.ps_ready_iroad);
        } else if (rowItem.carType == 1) {
            viewHolder.carIcon.setImageResource(R.drawable.ps_ready_coms);
        } else if (rowItem.carType == 3) {
            viewHolder.carIcon.setImageResource(R.drawable.ps_ready_tandem);
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView carIcon;
        TextView carCode;
        TextView trip;
        BatteryView soc;
    }
}
