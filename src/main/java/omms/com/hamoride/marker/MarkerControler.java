/*
 * Chooses the map-marker image for a station from its opening state, service flag, availability,
 * selection flag, the active filter and any EV reservation. The constructor loads every image
 * once, and getMarkerIcon and getMarkerIconSelect are the public entry points. Both start from
 * getCommonIcon, which gives a base image (reservation start or goal, selected, closed or
 * default). When the station has openingToday 1 and the filter or route mode calls for it, they
 * swap that base for getFilteredIcon's result. getFilteredIcon also lets reservation start and
 * goal images win before it judges availability.
 */
package omms.com.hamoride.marker;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import omms.com.hamoride.MapViewerFragment;
import omms.com.hamoride.R;
import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;

public class MarkerControler {

    /**
     * Picks which availability codes getFilteredIcon accepts: Car takes 1 or 3, Parking takes 2 or
     * 3, so a station with available 3 is highlighted under either judgment.
     */
    private enum MarkerJudgType{
        Car,
        Parking,
    }
    /**
     * Used only to query AppModel for login, filter and reservation state.
     */
    private Context mContext;

    //Marker
    public BitmapDescriptor defaultMarker;
    /**
     * Used for an unselected reservation departure station; when selected, the departure station
     * gets selectedFilteredDepStationMarker instead.
     */
    public BitmapDescriptor startMarker;
    public BitmapDescriptor goaldMarker;
    /**
     * Used when one station is both the reservation's departure and destination and is not
     * selected.
     */
    public BitmapDescriptor startAndGoalMarker;
    /**
     * Shown for a station with serviceFlag 1 or openingToday 0 or 2, and in getMarkerIconSelect's
     * fallback branch when cars are highlighted.
     */
    public BitmapDescriptor closeMaker;
    public BitmapDescriptor selectedMarker;
    /**
     * This pair highlights a station that passes the filter; a selected station that is not
     * highlighted gets the plain selectedMarker instead.
     */
    public BitmapDescriptor filteredStationMarker;//絞り込み
    public BitmapDescriptor selectedFilteredStationMarker;

    public BitmapDescriptor filteredDepDstStationMarker;//絞り込み・出発目的地
    public BitmapDescriptor selectedFilteredDepDstStationMarker;
    public BitmapDescriptor filteredDepStationMarker;//絞り込み・出発
    public BitmapDescriptor selectedFilteredDepStationMarker;
    public BitmapDescriptor filteredDestStationMarker;//絞り込み・目的地
    public BitmapDescriptor selectedFilteredDestStationMarker;


    /**
     * Builds every descriptor once from drawable resources, so each icon lookup just returns one
     * of these shared objects.
     */
    public MarkerControler(Context context){
        mContext = context;

        //マーカ画像
        defaultMarker = BitmapDescriptorFactory.fromResource(R.drawable.st_d);
        startMarker = BitmapDescriptorFactory.fromResource(R.drawable.st_start_d);
        goaldMarker = BitmapDescriptorFactory.fromResource(R.drawable.st_goal_d);
        startAndGoalMarker = BitmapDescriptorFactory.fromResource(R.drawable.st_start_goal_d);
        closeMaker = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_gray);
        selectedMarker =  BitmapDescriptorFactory.fromResource(R.drawable.st_s);
        filteredStationMarker = BitmapDescriptorFactory.fromResource(R.drawable.map_filter_car);
        selectedFilteredStationMarker = BitmapDescriptorFactory.fromResource(R.drawable.map_filter_car_selected);


        //絞り込み・出発目的地
        filteredDepDstStationMarker = BitmapDescriptorFactory.fromResource(R.drawable.map_departure_destination_filter_car);
        selectedFilteredDepDstStationMarker = BitmapDescriptorFactory.fromResource(R.drawable.map_departure_destination_filter_car_selected);

        //絞り込み・出発
        filteredDepStationMarker = BitmapDescriptorFactory.fromResource(R.drawable.map_departure_filter_car);
        selectedFilteredDepStationMarker = BitmapDescriptorFactory.fromResource(R.drawable.map_departure_filter_car_selected);

        //絞り込み・目的地
        filteredDestStationMarker = BitmapDescriptorFactory.fromResource(R.drawable.map_destination_filter_car);
        selectedFilteredDestStationMarker = BitmapDescriptorFactory.fromResource(R.drawable.map_destination_filter_car_selected);

    }

    /**
     * マーカ画像を判断する。
     *
     * @param station
     *      ステーション情報
     * @param hasHilightCars
     *      充電ステーションに車両があるか
     * @return
     *      マーカ画像
     */
    public BitmapDescriptor getMarkerIcon(Station station, boolean hasHilightCars) {
        BitmapDescriptor icon;
        //全部デフォルトアイコン
        icon = getCommonIcon(station,false);
        int openingToday = station.openingToday;
        int stationDisable = station.serviceFlag;
        if (openingToday == 1
                && AppModel.isFiltered(mContext)) {
            // filterIconGroup is read statically from MapViewerFragment and must be non-null here;
            // any checked id not listed leaves the base image.
            switch (MapViewerFragment.filterIconGroup.getCheckedRadioButtonId()) {
                case R.id.radio_pcom:
                case R.id.radio_tcom:
                case R.id.radio_iroad:
                    // 有効:車が停められる。
                    if (stationDisable == 0) {
                        icon = getFilteredIcon(station, MarkerJudgType.Car);
                    }
                    break;
                case R.id.radio_parking:
                    // 有効:駐車場のみに停められる。
                    if (stationDisable == 0) {
                        icon = getFilteredIcon(station, MarkerJudgType.Parking);
                        // 無効:車が停められる。
                    } else {
                        // A station with a nonzero serviceFlag is highlighted under the parking
                        // filter only when the caller reports highlighted cars there.
                        if (hasHilightCars) {
                            icon = getFilteredIcon(station, MarkerJudgType.Parking);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return icon;
    }

    /**
     * マーカ画像を判断する。
     *
     * @param station
     *      ステーション情報
     * @param hasHilightCars
     *      充電ステーションに車両があるか
     * @return
     *      マーカ画像
     */
    public BitmapDescriptor getMarkerIconSelect(Station station,
                                                boolean hasHilightCars,
                                                String stationOrgId,
                                                String polyMode) {
        BitmapDescriptor icon;
        int openingToday = station.openingToday;
        int stationDisable = station.serviceFlag;
        //Closeなし
        if (polyMode.equals("ORGALL") || polyMode.equals("DSTALL")) {
            //全部デフォルトアイコン
            icon = getCommonIcon(station,true);
        }
        else {
            //全部デフォルトアイコン
            icon = getCommonIcon(station,false);
            //(一般営業)
            if (openingToday == 1) {
                switch (polyMode) {
                    case "ORG": // 出発地から選択した場合
                        //有効:車が停められる。
                        if (stationDisable == 0) {
                            icon = getFilteredIcon(station,MarkerJudgType.Car);
                        }
                        break;
                    case "DST": //　目的地から選択した場合
                        //有効:車が停められる。
                        if (stationDisable == 0) {
                            // stationOrgId must be non-null here. Without an EV reservation, the
                            // station chosen as origin is highlighted whatever its availability.
                            // Other stations go through the Parking judgment; with no reservation,
                            // available 1 yields defaultMarker or selectedMarker.
                            if(stationOrgId.equals(station.stationId)
                                    && !AppModel.hasEvReservation(mContext)){
                                if(station.isSelect){
                                    icon = selectedFilteredStationMarker;
                                }else{
                                    icon = filteredStationMarker;
                                }
                            }else{
                                icon = getFilteredIcon(station,MarkerJudgType.Parking);
                            }
                        }
                        // 無効:車が停められる。
                        else {
                            if (hasHilightCars) {
                                icon = getFilteredIcon(station,MarkerJudgType.Parking);

                            }
                        }

                        break;
                    default:
                        // Any other mode logs an error and replaces even a reservation start or
                        // goal image: closeMaker when cars are highlighted, selectedMarker
                        // otherwise.
                        LogUtils.e("MarkerControler","無効なモード");
                        if(hasHilightCars){
                            icon = closeMaker;
                        }else{
                            icon = selectedMarker;
                        }
                        break;
                }
            }
        }
        return icon;
    }

    /**
     *  共通マーカ
     */
    private BitmapDescriptor getCommonIcon(Station station,Boolean isAllDefaultIcon){
        BitmapDescriptor icon;
        if(AppModel.isLogin(mContext)
                && AppModel.hasEvReservation(mContext)){
            //ご利用案内
            Reservation reservation = AppModel.getEvReserveInfo(mContext);
            // Filled in only when getEvReserveInfo returns a reservation, whose stationOrg and
            // stationDst must then be non-null.
            String stationDepartureId = "";
            String stationDestinationId = "";
            String curStationId = station.stationId;
            if(reservation!=null){
                stationDepartureId = reservation.stationOrg.stationId;
                stationDestinationId = reservation.stationDst.stationId;
            }
            //出発・目的地駐車場
            if(stationDepartureId.equals(curStationId)
                    && stationDestinationId.equals(curStationId)){
                if(station.isSelect){
                    icon = selectedFilteredDepDstStationMarker;
                }else{
                    icon = startAndGoalMarker;
                }
            }
            //出発駐車場
            else if(stationDepartureId.equals(curStationId)){
                if(station.isSelect){
                    icon = selectedFilteredDepStationMarker;
                }else{
                    icon = startMarker;
                }
            }
            //目的地駐車場
            else if(stationDestinationId.equals(curStationId)){
                if(station.isSelect){
                    icon = selectedFilteredDestStationMarker;
                }else{
                    icon = goaldMarker;
                }
            }
            else{
                // Example: isSelect false, isAllDefaultIcon false, serviceFlag 0, openingToday 2
                // gives closeMaker; with openingToday 1 instead it gives defaultMarker.
                icon = station.isSelect ? selectedMarker
                        : isAllDefaultIcon ? defaultMarker : station.serviceFlag == 1 ? closeMaker :  (station.openingToday == 0 || station.openingToday == 2) ? closeMaker :  defaultMarker;
            }

        }else{
            icon = station.isSelect ? selectedMarker
                    : isAllDefaultIcon ? defaultMarker : station.serviceFlag == 1 ? closeMaker :  (station.openingToday == 0 || station.openingToday == 2) ? closeMaker :  defaultMarker;

        }
        return icon;
    }

    /**
     *  絞り込みマーカ
     */
    private BitmapDescriptor getFilteredIcon(Station station,MarkerJudgType judgType){
        BitmapDescriptor icon = null;
        //出発・目的地駐車場
        if(AppModel.hasEvReservation(mContext)){
            //ご利用案内
            Reservation reservation = AppModel.getEvReserveInfo(mContext);
            String stationDepartureId = "";
            String stationDestinationId = "";
            String stationCurId = station.stationId;
            if(reservation!=null){
                stationDepartureId = reservation.stationOrg.stationId;
                stationDestinationId = reservation.stationDst.stationId;
            }
            //出発・目的地駐車場
            if(stationDepartureId.equals(stationCurId)
                    && stationDestinationId.equals(stationCurId)){
                if(station.isSelect){
                    icon = selectedFilteredDepDstStationMarker;
                }else{
                    icon = startAndGoalMarker;
                }
            }
            //出発駐車場
            else if(stationDepartureId.equals(stationCurId)){
                if(station.isSelect){
                    icon = selectedFilteredDepStationMarker;
                }else{
                    icon = startMarker;
                }
            }
            //目的地駐車場
            else if(stationDestinationId.equals(stationCurId)){
                if(station.isSelect){
                    icon = selectedFilteredDestStationMarker;
                }else{
                    icon = goaldMarker;
                }
            }
        }
        // Reached with no reservation or when this station is neither the reservation's departure
        // nor its destination; availability 3 passes for both judgment types.
        if(icon == null){
            //(i-ROAD、充電ステーション)
            if( judgType == MarkerJudgType.Car
                    &&(station.available == 1
                    ||station.available == 3)){
                //絞り込みアイコン
                if(station.isSelect){
                    icon = selectedFilteredStationMarker;
                }else{
                    icon = filteredStationMarker;
                }
            }
            //Parking
            else if( judgType == MarkerJudgType.Parking
                    &&(station.available == 2
                    ||station.available == 3)){
                //絞り込みアイコン
                if(station.isSelect){
                    icon = selectedFilteredStationMarker;
                }else{
                    icon = filteredStationMarker;
                }
            }
            else{
                //全部デフォルトアイコン
                 icon = station.isSelect ? selectedMarker

                                                 : defaultMarker;
            }
        }
        return icon;
    }
}
