/*
 * Shows a reservation confirmation panel for a shared car. Static factories copy the car, station,
 * text and button-listener values into a new instance, show() adds it over the activity's fragment
 * container on the back stack, and onCreateView builds the panel from those fields. One layout
 * serves several screens, and which point controls appear is chosen by comparing the localized
 * title with localized resource strings. On the registration screen the user picks how points
 * apply through three checkboxes that act as one choice, plus a number picker, and each choice is
 * written to AppModel as a use-point mode and unit. Analytics events carry the station and car ids
 * set through setGoogleAnalyticsStationId, and onDestroy resets the stored mode to 2 and shows the
 * action bar again.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.cnst.DivisionCnst;
import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.entity.User;
import omms.com.hamoride.entity.ZoneConfiguration;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.DateUtils;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.ReserveInfoView;

public class ReserveInfoFragment extends BaseFragment {
    /**
     * TAG is the transaction tag and back-stack name in show(), the lookup key in dismiss(), and
     * the log tag.
     */
    public static final String TAG = ReserveInfoFragment.class.getSimpleName();

    /**
     * The factory passes context in rather than taking it at attach time. onCreateView uses it for
     * the localized subtitles and the expiry label, so it must still be valid when the view is
     * built.
     */
    private Context context;
    /**
     * Holds the title already translated by the factory. onCreateView compares it with localized
     * resource strings to choose the point-area mode, while currentTitle keeps the untranslated
     * text for the analytics checks.
     */
    private String title;
    private int resId;
    private String header;
    private String sharingUid;
    private String carCode;
    private String org;
    private String distance;
    private String dst;
    private String footer;
    private int startSoc;
    private View rootView;

    /**
     * Each listener also decides whether its button is visible: a null listener hides the positive
     * or negative button. When exactly one of the three is non-null, the icon is wired to it as
     * well.
     */
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private View.OnClickListener extentionListener;

    /**
     * These titles replace the default localized OK and Cancel texts only when non-null. A null
     * extensionButtonTitle hides the extension button entirely.
     */
    private String positiveButtonTitle;
    private String negativeButtonTitle;
    private String extensionButtonTitle;

    private ReserveInfoView reserveInfo;

    /**
     * Only the Reservation overload of showReserveInfo sets this field. It is read only under the
     * cancel-confirm title, to show the points that reservation used.
     */
    private Reservation reservation;

    private LanguageManager languageManager = LanguageManager.getInstance();	// 言語切換チェック用

    private String currentTitle;

    private MainActivity.OmmsFragmentListener mOmmsFragmentListener;

    /**
     * When true, onCreateView shows the label built by DateUtils; when false, the start-date text
     * is hidden.
     */
    private boolean showExpiredDate;

    //GoogleAnalytics
    private GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();
    /**
     * This field is static, so it is shared by every instance and holds whichever activity last
     * built a view. All analytics calls pass it, so they depend on onCreateView having run.
     */
    private static Activity activity;

    // ポイント
    private int mTotalPoint = 0;

    //GoogleAnalyticsの為のステーションID
    private String stationOrgId = "";
    private String stationDstId = "";
    private String carId = "";

    /**
     * The number picker calls this with the chosen step. It checks the spinner option, unchecks
     * the other two, shows the amount, and stores mode 1 with the unit in AppModel.
     */
    private AlertManager.OnSetNumberListener setNumberListener = new AlertManager
            .OnSetNumberListener() {

        @Override
        public void setNumber(int number) {

            LogUtils.d(TAG, "setNumber(" + number + ")");
            
			/*
             * ポイント設定
			 */

            //ポイント利用のチェックを入れる
            ((CheckBox) rootView.findViewById(R.id.checkbox_point_spinner)).setChecked(true);
            ((CheckBox) rootView.findViewById(R.id.checkbox_point_using_expense)).setChecked(false);
            ((CheckBox) rootView.findViewById(R.id.checkbox_point_no_use)).setChecked(false);

            TextView usingPointText = (TextView) rootView.findViewById(R.id.using_point);
            // number is used as a zero-based count of minimum units. With a minimum of 100, number
            // 0 gives 100 and number 2 gives 300.
            int pointUnit = DivisionCnst.getDivisionPointMin() * (number + 1);
            String language = languageManager.getWord(getActivity()
                            .getApplicationContext(),
                    getString(R.string.label_point)
            );
            //ポイント{%s1}
            language = language.replace("{%s1}", String.valueOf(pointUnit));
            usingPointText.setText(language);

            //ポイント利用するを設定
            AppModel.setReserveUsePoint(getActivity(), 1);
            // The stored mode 1 and unit are the saved choice; the checkboxes only display it.
            // onDestroy later puts the mode back to 2.
            AppModel.setReserveUsePointUnit(getActivity(), pointUnit);
        }
    };

    /**
     * Handles all four point controls. pointDemand records the choice for analytics: "0" no use,
     * "1" apply to the expense, "2" pick an amount. Every click sends a HamoPointButtonClicked
     * event.
     */
    private View.OnClickListener pointSpinnerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            LogUtils.d(TAG, "onClick()");
            String pointDemand;

            switch (v.getId()) {
                case R.id.point_spinner_area:
                    LogUtils.d(TAG, "point_spinner_area");

                    pointDemand = "2";

                    // The picker's upper bound is the held points, raised to at least the minimum
                    // and capped at the division maximum. With minimum 100 and maximum 1000,
                    // holding 50 gives 100, and holding 5000 gives 1000.
                    AlertManager
                            .showNumberPicker(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.sub_title_point)),
                                    DivisionCnst.getDivisionPointMin(),
                                    Math.min(Math.max(mTotalPoint, DivisionCnst.getDivisionPointMin()), DivisionCnst.getDivisionPointMax()),setNumberListener)
                            .show(getFragmentManager(),"");

                    break;
                case R.id.checkbox_point_using_expense:

                    pointDemand = "1";
                    CheckBox earnPoint = (CheckBox)v;
                    // A CheckBox toggles itself before onClick runs, so forcing it checked stops a
                    // second tap from clearing it. The three options therefore behave like radio
                    // buttons.
                    earnPoint.setChecked(true);
                    LogUtils.d(TAG, "checkbox_point_using_expense:" + earnPoint.isChecked());
                    if (earnPoint.isChecked()) {
                        ((CheckBox) rootView.findViewById(R.id.checkbox_point_no_use)).setChecked(false);
                        ((CheckBox) rootView.findViewById(R.id.checkbox_point_spinner)).setChecked(false);

                        // Mode 0 marks applying points to the expense. No unit is written on this
                        // path.
                        AppModel.setReserveUsePoint(getActivity(), 0);
                    }
                    break;
                case R.id.checkbox_point_no_use:

                    pointDemand = "0";
                    CheckBox pointNotUse = (CheckBox)v;
                    pointNotUse.setChecked(true);
                    LogUtils.d(TAG, "checkbox_point_no_use:" + pointNotUse.isChecked());
                    if (pointNotUse.isChecked()) {
                        ((CheckBox) rootView.findViewById(R.id.checkbox_point_using_expense)).setChecked(false);
                        ((CheckBox) rootView.findViewById(R.id.checkbox_point_spinner)).setChecked(false);

                        // Mode 2 means points are not used. It is the same value set as the
                        // default in onCreateView and restored in onDestroy.
                        AppModel.setReserveUsePoint(getActivity(), 2);
                    }
                    break;
                // This case is the spinner checkbox itself. Its click has already toggled it, so
                // toggling again restores the previous state; it becomes checked only when
                // setNumberListener receives a picked number.
                default:
                    LogUtils.d(TAG, "checkbox_point_spinner");

                    pointDemand = "2";

                    if (((CheckBox) rootView.findViewById(R.id.checkbox_point_spinner)).isChecked()) {
                        ((CheckBox) rootView.findViewById(R.id.checkbox_point_spinner)).setChecked(false);
                    } else {
                        ((CheckBox) rootView.findViewById(R.id.checkbox_point_spinner)).setChecked(true);
                    }

                    AlertManager
                            .showNumberPicker(
                                    languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.sub_title_point)),
                                    DivisionCnst.getDivisionPointMin(),
                                    Math.min(Math.max(mTotalPoint, DivisionCnst.getDivisionPointMin()), DivisionCnst.getDivisionPointMax()),
                                    setNumberListener
                            ).show(getFragmentManager(), "");
                    break;
            }

            // Custom dimension slots 8, 9 and 12 carry the origin station id, destination station
            // id and car id; slot 13 carries pointDemand.
            Map<Integer, String> customDimensionList = new HashMap<Integer, String>();
            customDimensionList.put(8, stationOrgId);
            customDimensionList.put(9, stationDstId);
            customDimensionList.put(12, carId);
            customDimensionList.put(13, pointDemand);
            googleAnalyticsManager.sendEventTracking(activity, "HamoPointButtonClicked", customDimensionList);

        }

    };




    /**
     * Returns a bare instance with no title, texts or listeners. The showX factories are the ones
     * that fill the fields onCreateView reads.
     */
    public static ReserveInfoFragment newInstance() {
        LogUtils.d(TAG, "newInstance()");
        ReserveInfoFragment frag = new ReserveInfoFragment();
        return frag;
    }

    private View.OnClickListener clickWarningDialog = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LogUtils.d(TAG, "onClick()");

            // The alert dialog is dismissed before the activity listener is asked to return to the
            // home map.
            dismissAlertDialog();
            mOmmsFragmentListener.onMoveHomeMap();
        }
    };

    /**
     * Every public factory passes its values on to the private showReserveInfo; none supplies a
     * negative button title or an extension button. This overload shows the expiry label and keeps
     * the default OK text.
     */
    public static ReserveInfoFragment showReserveEvInfo(Context context, int resId,
                                                        String title, String header, String sharingUid, String carCode,
                                                        int startSoc, String distance, String org, String dst, String footer, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        return showReserveInfo(context, resId, title, header, sharingUid, carCode,
                startSoc, distance, org, dst, footer, true, null, positiveListener, null, negativeListener, null, null);
    }

    /**
     * Use variant: the expiry label is hidden and the positive button is titled with
     * okButtonString.
     */
    public static ReserveInfoFragment showReserveUseEvInfo(Context context, int resId,
                                                           String title, String header, String sharingUid, String carCode,
                                                           int startSoc, String distance, String org, String dst, String footer, String okButtonString,
                                                           View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        return showReserveInfo(context, resId, title, header, sharingUid, carCode,
                startSoc, distance, org, dst, footer, false, okButtonString, positiveListener, null, negativeListener, null, null);
    }

    /**
     * Change-complete variant: the caller chooses whether the expiry label shows, and the call
     * goes through showReserveChangeCompleteInfo.
     */
    public static ReserveInfoFragment showReserveChangeCompleteEvInfo(Context context, int resId,
                                                                      String title, String header, String sharingUid, String carCode,
                                                                      int startSoc, String distance, String org, String dst, String footer, boolean showExpiredDate, String okButtonString,
                                                                      View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        return showReserveChangeCompleteInfo(context, resId, title, header, sharingUid, carCode,
                startSoc, distance, org, dst, footer, showExpiredDate, okButtonString, positiveListener, negativeListener);
    }

    /**
     * Same as the other use variant but with no footer, so the footer view is hidden.
     */
    public static ReserveInfoFragment showReserveUseEvInfo(Context context, int resId,
                                                           String title, String header, String sharingUid, String carCode,
                                                           int startSoc, String distance, String org, String dst, String okButtonString,
                                                           View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        return showReserveInfo(context, resId, title, header, sharingUid, carCode,
                startSoc, distance, org, dst, null, false, okButtonString, positiveListener, null, negativeListener, null, null);
    }

    /**
     * No footer; the expiry label is shown and the default OK text is kept.
     */
    public static ReserveInfoFragment showReserveEvInfo(Context context, int resId,
                                                        String title, String header, String sharingUid, String carCode,
                                                        int startSoc, String distance, String org, String dst, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        return showReserveInfo(context, resId, title, header, sharingUid, carCode,
                startSoc, distance, org, dst, null, true, null, positiveListener, null, negativeListener, null, null);
    }

    public static ReserveInfoFragment showReserveChangeCompleteEvInfo(Context context, int resId,
                                                                      String title, String header, String sharingUid, String carCode,
                                                                      int startSoc, String distance, String org, String dst, boolean showExpiredDate, String
                                                                              okButtonString,
                                                                      View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        return showReserveChangeCompleteInfo(context, resId, title, header, sharingUid, carCode,
                startSoc, distance, org, dst, null, showExpiredDate, okButtonString, positiveListener, negativeListener);
    }

    /**
     * The caller chooses whether the expiry label shows; the button texts stay at their localized
     * defaults.
     */
    public static ReserveInfoFragment showReserveInfo(Context context, int resId, String title, String header, String sharingUid, String carCode, int startSoc, String distance, String org,
                                                      String dst, String footer, boolean showExpiredDate, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        return showReserveInfo(context, resId, title, header, sharingUid, carCode, startSoc, distance, org, dst, footer, showExpiredDate, null, positiveListener, null, negativeListener, null, null);
    }

    private static ReserveInfoFragment showReserveChangeCompleteInfo(Context context, int resId, String title, String header, String sharingUid, String carCode, int startSoc, String distance, String org,
                                                                     String dst, String footer, boolean showExpiredDate, String okButtonString, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        return showReserveInfo(context, resId, title, header, sharingUid, carCode, startSoc, distance, org, dst, footer, showExpiredDate, okButtonString, positiveListener, null, negativeListener, null, null);
    }

    /**
     * Cancel variant: the expiry label is hidden and the default OK and Cancel texts are used.
     */
    public static ReserveInfoFragment showCancelEvInfo(Context context, int resId, String title,
                                                       String header, String sharingUid, String carCode, int startSoc, String distance, String org,
                                                       String dst, String footer, View.OnClickListener positiveListener, View.OnClickListener negativeListener) {
        return showReserveInfo(context, resId, title, header, sharingUid, carCode,
                startSoc, distance, org, dst, footer, false, null, positiveListener, null, negativeListener, null, null);
    }

    /**
     * Takes the car and station names from rsv and keeps rsv itself, so the cancel-confirm screen
     * can show its points. stationOrg and stationDst are read directly and so must be non-null.
     * Only a positive listener is given, so the negative button is hidden and the icon triggers
     * the positive action.
     */
    public static ReserveInfoFragment showReserveInfo(Context context, int resId,
                                                      String title, String header, Reservation rsv, View.OnClickListener positiveListener) {
        ReserveInfoFragment frag = showReserveInfo(context, resId, title, header,
                rsv.sharingUid, rsv.carCode, rsv.startSoc, rsv.distance,
                rsv.stationOrg.stationName, rsv.stationDst.stationName, null, false, null, positiveListener, null, null, null, null);
        frag.reservation = rsv;
        return frag;
    }

    /**
     * Only the title is translated here, through LanguageManager with the given context. The
     * header, footer and button titles are shown exactly as passed. Nothing is displayed until
     * show() is called.
     */
    private static ReserveInfoFragment showReserveInfo(Context context, int resId, String title, String header, String sharingUid, String carCode, int startSoc, String distance, String org,
                                                       String dst, String footer, boolean showExpiredDate, String positiveButtonTitle, View.OnClickListener positiveListener, String negativeButtonTitle,
                                                       View.OnClickListener negativeListener, String extensionButtonTitle, View.OnClickListener extentionListener) {
        ReserveInfoFragment fragment = new ReserveInfoFragment();
        LanguageManager languageManager = LanguageManager.getInstance();
        fragment.context = context;
        fragment.resId = resId;
        fragment.title = languageManager.getWord(context, title);
        fragment.header = header;
        fragment.sharingUid = sharingUid;
        fragment.carCode = carCode;
        fragment.startSoc = startSoc;
        fragment.distance = distance;
        fragment.org = org;
        fragment.dst = dst;
        fragment.footer = footer;
        fragment.showExpiredDate = showExpiredDate;
        fragment.positiveButtonTitle = positiveButtonTitle;
        fragment.positiveListener = positiveListener;
        fragment.negativeButtonTitle = negativeButtonTitle;
        fragment.negativeListener = negativeListener;
        fragment.extensionButtonTitle = extensionButtonTitle;
        fragment.extentionListener = extentionListener;
        // Keeps the untranslated title so the analytics checks can compare it with raw getString
        // values.
        fragment.currentTitle = title;
        return fragment;
    }



    /**
     * Pops whichever entry is on top of the back stack, but only if a fragment with TAG is
     * present.
     */
    public void dismiss() {
        Fragment fragment = getActivity().getFragmentManager().findFragmentByTag(TAG);
        if (fragment != null) {
            getActivity().getFragmentManager().popBackStack();
        }
    }

    public void show(Activity act) {
        FragmentTransaction ft = act.getFragmentManager().beginTransaction();
        ft.add(R.id.fragment_container, this, TAG);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.addToBackStack(TAG);
        // Committing after the activity has saved its state throws IllegalStateException. The
        // commit is therefore skipped in that state, and the fragment is not shown for this call.
        if (!((BaseApplication) (act.getApplication())).getActivityManager().isOnSavedInstanceState) {
            ft.commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LogUtils.d(TAG, "onCreateView()");

        // Stores the host in the static field used by later analytics calls from the listeners and
        // from sendOnBackKeyEventTracking.
        activity = getActivity();

        rootView = inflater.inflate(R.layout.reservation, container, false);
        reserveInfo = (ReserveInfoView) rootView.findViewById(R.id.reserve_info);

        ImageButton icon = (ImageButton) rootView.findViewById(R.id.icon);
        TextView titleTv = (TextView) rootView.findViewById(R.id.title);
        TextView header = (TextView) rootView.findViewById(R.id.header);
        // Stays empty unless the read-only status branch below sets it. It is sent only with the
        // use-confirm screen tracking.
        String pointDemand = "";
        icon.setImageResource(resId);
        titleTv.setText(this.title);
        header.setText(this.header);
        // ReserveInfoView displays the car and station fields that the factory copied in.
        reserveInfo.setReservation(this.sharingUid, this.carCode, this.startSoc, this.distance,
                this.org, this.dst);

        // サブタイトル(利用車両)
        TextView riyosyaryo = (TextView) rootView.findViewById(R.id.sub_title_riyosyaryo);
        riyosyaryo.setText(languageManager.getWord(context.getApplicationContext(), getString(R.string.sub_title_riyosyaryo)));

        // サブタイトル(出発ステーション)
        TextView start = (TextView) rootView.findViewById(R.id.sub_title_start);
        start.setText(languageManager.getWord(context.getApplicationContext(), getString(R.string.sub_title_start)));
        // サブタイトル(到着ステーション)
        TextView end = (TextView) rootView.findViewById(R.id.sub_title_end);
        end.setText(languageManager.getWord(context.getApplicationContext(), getString(R.string.sub_title_end)));

        TextView totalPointArea = (TextView) rootView.findViewById(R.id.total_point);
        totalPointArea.setText(languageManager.getWord(context.getApplicationContext(), getString(R.string.sub_title_point)));

        // コメント
        TextView footer = (TextView) rootView.findViewById(R.id.footer);
        // Only a null footer hides the view; an empty string would still show it.
        if (this.footer != null) {
            footer.setVisibility(View.VISIBLE);
            footer.setText(this.footer);
        } else {
            footer.setVisibility(View.GONE);
        }

        LinearLayout startDtLayout = (LinearLayout) rootView.findViewById(R.id.start_dt_area);
        TextView startDtTv = (TextView) rootView.findViewById(R.id.start_dt);

        if (this.showExpiredDate) {
            ZoneConfiguration zone = AppModel.getZoneConfigurationData(getActivity());
            String message = DateUtils.getEvExpiredDateLabel(context);
            if (!TextUtils.isEmpty(message)) {
                // The label's {%s2} placeholder is replaced with the zone's localized car-start
                // message. An empty label hides the whole start-date row instead.
                message = message.replace("{%s2}", languageManager.getWord(getActivity().getApplication(), zone.uiComponentStrings.carStartMessage));
                startDtTv.setText(message);
                startDtLayout.setVisibility(View.VISIBLE);
            } else {
                startDtTv.setText("");
                startDtLayout.setVisibility(View.GONE);
            }
        } else {
            // Only the text view is hidden here; startDtLayout stays as the layout defines it.
            startDtTv.setVisibility(View.GONE);
        }

        Button positive = (Button) rootView.findViewById(R.id.positive_button);

        // The localized OK text is set first and replaced only by a non-null caller title. A null
        // listener hides the button whatever its title is.
        positive.setText(languageManager.getWord(getActivity().getApplicationContext(),
                getString(R.string.lable_OK)));
        if (positiveListener == null) {
            positive.setVisibility(View.GONE);
        } else {
            if (positiveButtonTitle != null) {
                positive.setText(positiveButtonTitle);
            }
            positive.setOnClickListener(positiveListener);
        }
        Button negative = (Button) rootView.findViewById(R.id.negative_button);

        negative.setText(languageManager.getWord(getActivity().getApplicationContext(),
                getString(R.string.lable_cancel)));

        if (negativeListener == null) {
            negative.setVisibility(View.GONE);
        } else {
            if (negativeButtonTitle != null) {
                negative.setText(negativeButtonTitle);
            }
            negative.setOnClickListener(negativeListener);
        }

        Button extension = (Button) rootView.findViewById(R.id.extension_button);
        // The extension button shows only when it has a title, and is enabled and wired only when
        // it also has a listener. Without a title it is hidden even if a listener exists.
        if (extensionButtonTitle != null) {
            extension.setText(extensionButtonTitle);
            extension.setEnabled(extentionListener != null);
            if (extension.isEnabled()) {
                extension.setOnClickListener(extentionListener);
            }
        } else {
            extension.setVisibility(View.GONE);
        }

        // The icon forwards clicks only when exactly one of the three listeners is set. With two
        // or more set, the icon has no click handler.
        if (positiveListener != null && negativeListener == null && extentionListener == null) {
            icon.setOnClickListener(positiveListener);
        } else if (positiveListener == null && negativeListener != null
                && extentionListener == null) {
            icon.setOnClickListener(negativeListener);
        } else if (positiveListener == null && negativeListener == null
                && extentionListener != null) {
            icon.setOnClickListener(extentionListener);
        }

        // The point-area setup runs inside a try. Any exception there is logged, and the view is
        // returned with whatever settings were applied before it.
        LinearLayout pointAreaView = (LinearLayout) rootView.findViewById(R.id.point_area);
        LogUtils.d(TAG, "title=" + title);
        try {
            User user = AppModel.getUserData(getActivity());

            boolean isShowPointArea = true;
            /*
             * ポイント利用エリア設定
             * 以下の点に留意
             * 0ポイント保有の場合、セレクトボックスが押下不可となる
             */
            if(title.equals(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.change_dialog_title))) ||
                    title.equals(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.change_confirm_dialog_title)))) {
                /*
                 * 予約変更時は設定項目を表示しない
                 */
                isShowPointArea = false;
            }
            boolean isAvailablePoint = false;
            mTotalPoint = 0;
            // Without pointInfo, isAvailablePoint stays false and the point panel is hidden.
            if (isShowPointArea && user.pointInfo != null) {
                isAvailablePoint = user.pointInfo.enable;
                mTotalPoint = user.pointInfo.value;
            }

            //マスタから取得したポイント利用フラグがtrueの場合
            if(isShowPointArea && isAvailablePoint) {
                //予約・変更画面の場合(登録ボタン：変更ボタン)
                if(title.equals(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.registrate_title)))) {
                    //予約・変更画面(表示エリア：登録画面)
                    pointAreaView.setVisibility(View.VISIBLE);
                    boolean isPointAreaEnable = true;
                    //ポイントが最小値未満の場合
                    if (mTotalPoint < DivisionCnst.getDivisionPointMin()) {
                        isPointAreaEnable = false;
                    }
                    rootView.findViewById(R.id.total_point).setVisibility(View.GONE);
                    //label_hamo_point_available
                    TextView pointHeader = (TextView)rootView.findViewById(R.id.point_header);
                    String language = languageManager.getWord(getActivity()
                                    .getApplicationContext(),
                            getString(R.string.label_hamo_point_available)
                    );
                    //ポイント{%s1}
                    language = language.replace("{%s1}", Integer.toString(user.pointInfo.value));
                    pointHeader.setText(language);
                    //using_point
                    TextView usingPointText = (TextView) rootView.findViewById(R.id.using_point);
                    language = languageManager.getWord(getActivity()
                                    .getApplicationContext(),
                            getString(R.string.label_point)
                    );
                    //ポイント{%s1}
                    language = language.replace("{%s1}", String.valueOf(DivisionCnst.getDivisionPointMin()));
                    usingPointText.setText(language);
                    //point_spinner_area
                    LinearLayout pointSpinnerArea = (LinearLayout)rootView.findViewById(R.id.point_spinner_area);
                    pointSpinnerArea.setOnClickListener(pointSpinnerListener);
                    pointSpinnerArea.setEnabled(isPointAreaEnable);
                    //checkbox_point_using_expense
                    CheckBox checkbox = (CheckBox)rootView.findViewById(R.id.checkbox_point_using_expense);
                    checkbox.setText(languageManager.getWord(context.getApplicationContext(),
                            getString(R.string.label_point_using_expense)
                    ));
                    checkbox.setOnClickListener(pointSpinnerListener);
                    if(mTotalPoint == 0) {
                        checkbox.setEnabled(false);
                    } else {
                        checkbox.setEnabled(true);
                    }
                    //checkbox_point_no_use
                    checkbox = (CheckBox)rootView.findViewById(R.id.checkbox_point_no_use);
                    checkbox.setText(languageManager.getWord(context.getApplicationContext(),
                            getString(R.string.label_point_no_use)
                    ));
                    checkbox.setOnClickListener(pointSpinnerListener);
                    // "No use" is checked by default every time the view is built, and mode 2 is
                    // stored so AppModel matches the screen.
                    checkbox.setChecked(true);
                    AppModel.setReserveUsePoint(getActivity(), 2);
                    //checkbox_point_spinner
                    checkbox = (CheckBox)rootView.findViewById(R.id.checkbox_point_spinner);
                    checkbox.setOnClickListener(pointSpinnerListener);
                    checkbox.setEnabled(isPointAreaEnable);
                } else {
                    //予約・変更画面(表示エリア：ポイント状態表示画面)
                    LogUtils.d(TAG, "\u3053\u3053\u306f\u72b6\u6cc1\u8868\u793a");
                    TextView pointTitle = (TextView)rootView.findViewById(R.id.point_header);
                    pointTitle.setText(languageManager.getWord(getActivity().getApplicationContext(),
                            getString(R.string.sub_title_point)));
                    TextView totalPointDisp = (TextView)rootView.findViewById(R.id.total_point);
                    totalPointDisp.setVisibility(View.VISIBLE);

                    Reservation reserve;
                    // The cancel-confirm screen reads the Reservation given to the factory. Other
                    // screens read the reservation stored in AppModel.
                    if (title.equals(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.change_cancel_confirm_title)))) {
                        //予約を解除する場合
                        reserve = this.reservation;
                    } else {
                        //予約を解除する場合以外
                        reserve = AppModel.getEvReserveInfo(getActivity());
                    }

                    // Mode 2 shows "no use" and sends "0". Mode 1 shows the unit and sends "2".
                    // Any other value, including 0, shows apply-to-expense and sends "1". These
                    // codes match those in pointSpinnerListener.
                    if(reserve.usePoint == 2) {
                        //ポイントを利用しない
                        totalPointDisp.setText(languageManager.getWord(getActivity()
                                        .getApplicationContext(),
                                getString(R.string.label_point_no_use)
                        ));
                        pointDemand = "0";
                    } else if(reserve.usePoint == 1) {
                        //ポイントのみ利用
                        String language = languageManager.getWord(getActivity()
                                        .getApplicationContext(),
                                getString(R.string.label_point_using)
                        );
                        //ポイント{%s1}
                        language = language.replace("{%s1}", String.valueOf(reserve.unit));
                        totalPointDisp.setText(language);
                        pointDemand = "2";
                    } else {
                        //支払いに充当
                        totalPointDisp.setText(languageManager.getWord(getActivity()
                                        .getApplicationContext(),
                                getString(R.string.label_point_using_expense)
                        ));
                        pointDemand = "1";
                    }
                    LinearLayout pointCheckArea = (LinearLayout) rootView.findViewById(R.id.point_check_area);
                    // The read-only status view hides the checkbox rows and shows only the stored
                    // choice.
                    pointCheckArea.setVisibility(View.GONE);
                }
            } else {
                //無効化・非表示設定
                pointAreaView.setVisibility(View.GONE);
                TextView totalPointArea2 = (TextView) rootView.findViewById(R.id.total_point);
                totalPointArea2.setVisibility(View.VISIBLE);
                totalPointArea2.setText(languageManager.getWord(getActivity().getApplicationContext(),
                        getString(R.string.label_point_no_use)));
                LinearLayout pointCheckArea = (LinearLayout) rootView.findViewById(R.id.point_check_area);
                pointCheckArea.setVisibility(View.GONE);
            }

            // These checks compare currentTitle with raw getString values, not with the localized
            // title. Registration sends ReservationConfirmation without slot 13; use-confirm sends
            // ReservationCompletion with pointDemand.
            if (currentTitle.equals(getString(R.string.registrate_title))) {
                //Google Analytics
                Map<Integer, String> customDimensionList = new HashMap<Integer, String>();
                customDimensionList.put(8, stationOrgId);
                customDimensionList.put(9, stationDstId);
                customDimensionList.put(12, carId);
                googleAnalyticsManager.sendScreenTracking(activity, GoogleAnalyticsCnst.getScreenName("ReservationConfirmation"), customDimensionList);
            } else if (currentTitle.equals(getString(R.string.use_confirm_title))) {
                //Google Analytics
                Map<Integer, String> customDimensionList = new HashMap<Integer, String>();
                customDimensionList.put(8, stationOrgId);
                customDimensionList.put(9, stationDstId);
                customDimensionList.put(12, carId);
                customDimensionList.put(13, pointDemand);
                googleAnalyticsManager.sendScreenTracking(activity, GoogleAnalyticsCnst.getScreenName("ReservationCompletion"), customDimensionList);
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }

        return rootView;
    }


    public void invalidateReservation() {
        try {
            // Runs the login check and discards its result; a NullPointerException from the call
            // is caught and dropped.
            AppModel.isLogin(getActivity());
        } catch (NullPointerException e) {

        }

    }

    /**
     * Call this before the view is built so the screen tracking in onCreateView carries the ids.
     * Later clicks and the back key read whatever values are current.
     */
    public void setGoogleAnalyticsStationId(String setstationOrgId, String setStationDstId, String setCarId) {
        this.stationOrgId = setstationOrgId;
        this.stationDstId = setStationDstId;
        this.carId = setCarId;
    }

    public void sendOnBackKeyEventTracking() {
        //Google Analytics
        if (currentTitle.equals(getString(R.string.registrate_title))) {
            Map<Integer, String> customDimensionList = new HashMap<Integer, String>();
            customDimensionList.put(8, stationOrgId);
            customDimensionList.put(9, stationDstId);
            customDimensionList.put(12, carId);
            //GA:予約キャンセルボタン押下
            googleAnalyticsManager.sendEventTracking(activity, "CancelButtonClicked", customDimensionList);
            //GA:車両予約
            googleAnalyticsManager.sendScreenTracking(activity, GoogleAnalyticsCnst.getScreenName("VehicleReservation"), null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        ((MainActivity)getActivity()).hideActionBar(true);
    }

    @Override
    public void onStart() {
        LogUtils.d(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        LogUtils.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        LogUtils.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onStop() {
        LogUtils.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "onDestroy()");
        super.onDestroy();

        //ポイント利用設定を「利用しない」に戻す
        AppModel.setReserveUsePoint(getActivity(), 2);

        ((MainActivity)getActivity()).hideActionBar(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // this method is called when hidden or shown.
        LogUtils.d(TAG, "onHiddenChanged(" + hidden + ")");
        super.onHiddenChanged(hidden);

        // getActivity() is null once the fragment is detached, so the login check runs only while
        // attached.
        if (getActivity() != null) {
            if (AppModel.isLogin(getActivity())) {
            }

        }

    }

}
