/*
 * Shows a reservation's ID, car, starting charge, driving distance and start and end stations in
 * the reserve_info layout. The no-argument setReservation reads the stored reservation through
 * AppModel and passes its fields to the six-argument form. That form looks up each label text
 * through LanguageManager and fills the matching views.
 */
package omms.com.hamoride.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import omms.com.hamoride.R;
import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.model.AppModel;

public class ReserveInfoView extends TableLayout {
	private LanguageManager languageManager;
	private LinearLayout layout;
	private String unknownDistance;
	private String distanceEnable;

	public ReserveInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.languageManager = LanguageManager.getInstance();
		// With this view as the parent, inflate attaches the layout and returns this view itself.
		// So layout is this TableLayout (a LinearLayout subclass), and lookups through it search
		// the inflated children.
		this.layout = (LinearLayout) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.reserve_info, this);
	}
	public void setReservation() {
		// Expects AppModel to hold a reservation with both stations set; only the station names
		// are passed on.
		Reservation reservation = AppModel.getEvReserveInfo(getContext());
		setReservation(reservation.sharingUid, reservation.carCode, reservation.startSoc, reservation.distance, reservation.stationOrg.stationName, reservation.stationDst.stationName);
	}
	public void setReservation(String sharingUid, String carCode, int startSoc, String distance, String stationOrgName, String stationDstName) {
		// Both distance labels are fetched again on each call, so the placeholder replacement
		// below always starts from the unfilled text.
		unknownDistance = languageManager.getWord(getContext().getApplicationContext(), getContext().getString(R.string.label_disable_drive_distance));
		distanceEnable = languageManager.getWord(getContext().getApplicationContext(), getContext().getString((R.string.label_enable_drive)));

		TextView subTitleId = (TextView) this.layout.findViewById(R.id.sub_title_id);
		TextView sharingUidText = (TextView) this.layout.findViewById(R.id.sharing_uid);
		// Without a sharing UID, the whole sub_title section is hidden instead of showing an empty
		// ID.
		if(sharingUid != null){
			subTitleId.setText(languageManager.getWord(getContext().getApplicationContext(), getContext().getString(R.string.sub_title_id)));
			sharingUidText.setText(sharingUid);
		}else{
			this.findViewById(R.id.sub_title).setVisibility(View.GONE);
		}

		TextView subTitleRiyosyaryo = (TextView) this.layout.findViewById(R.id.sub_title_riyosyaryo);
		subTitleRiyosyaryo.setText(languageManager.getWord(getContext().getApplicationContext(), getContext().getString(R.string.sub_title_riyosyaryo)));
		TextView carCodeText = (TextView) this.layout.findViewById(R.id.car_code);
		BatteryView startSocView = (BatteryView) this.layout.findViewById(R.id.battery_view);
		TextView distanceText = (TextView) this.layout.findViewById(R.id.distance);

		carCodeText.setText(carCode);
		// The first call here also inflates the battery view's own layout.
		startSocView.setSoc(startSoc);
		if(distance != null){
			// Each {%s1} in the label is replaced by the distance, so distance "12" turns "{%s1}"
			// into "12"; a null distance shows the unknown-distance label instead.
			distanceEnable = distanceEnable.replace("{%s1}", distance);
			distanceText.setText(distanceEnable);
		}else{
			distanceText.setText(unknownDistance);
		}

		TextView subTitleStart = (TextView) this.layout.findViewById(R.id.sub_title_start);
		subTitleStart.setText(languageManager.getWord(getContext().getApplicationContext(), getContext().getString(R.string.sub_title_start)));
		TextView stationNameOrg = (TextView) this.layout.findViewById(R.id.station_name_org);
		stationNameOrg.setText(stationOrgName);

		TextView subTitleEnd = (TextView) this.layout.findViewById(R.id.sub_title_end);
		subTitleEnd.setText(languageManager.getWord(getContext().getApplicationContext(), getContext().getString(R.string.sub_title_end)));
		TextView stationNameDst = (TextView) this.layout.findViewById(R.id.station_name_dst);
		stationNameDst.setText(stationDstName);
	}
}
