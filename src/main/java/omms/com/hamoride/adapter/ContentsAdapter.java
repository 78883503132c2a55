/*
 * Drives a three-page pager for an existing reservation. Page 1 shows its details and has buttons
 * that move to page 2, where destination, date and time can be changed, or to page 0, where the
 * reservation is cancelled. Navigation goes out through an OnPreserveChangeListener. On page 2,
 * edits that differ from the reserved values start a station check request; its reply shows a
 * warning and enables or disables the confirm button. Confirm opens a PreserveConfirmFragment
 * whose OK sends the update request, while page 0 sends the delete request at once. View
 * references, the cached reservation, the warning text and the current alert live in fields shared
 * by all pages, so each page built overwrites them.
 */
package omms.com.hamoride.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import omms.com.hamoride.BaseApplication;
import omms.com.hamoride.LoginFragment;
import omms.com.hamoride.MainActivity;
import omms.com.hamoride.MapSelectFragment;
import omms.com.hamoride.PreserveConfirmFragment;
import omms.com.hamoride.PreserveEditFragment;
import omms.com.hamoride.R;
import omms.com.hamoride.cnst.OmmsCnst;
import omms.com.hamoride.entity.NoticeMessageInfo;
import omms.com.hamoride.entity.PreserveInfo;
import omms.com.hamoride.entity.PreserveUpdateErrorMessageInfo;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.entity.StationConfirmation;
import omms.com.hamoride.entity.User;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.utils.DateUtils;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.utils.OmmsAppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 予約・変更処理画面用一覧クラス.
 * 
 */
public class ContentsAdapter extends PagerAdapter {

    /** ロギング用TAG. */
    public static final String TAG = ContentsAdapter.class.getSimpleName();
    
    /** 予約・変更画面の項目数. */
    private static final int NUM_OF_VIEWS = 3;
    
    private static final String CONFIRM_ACCESS_TOKEN_EXECUTE = "1";
    
    /** 親Activity. */
    private Activity parentActivity;
    
    /** 駐車場リスト. */
    private List<Station> stationList;
    
    /** 目的地駐車場選択肢アダプター. */
    private ArrayAdapter<String> adapterDst;
    
    /** 目的地選択肢Spinner. */
    private Spinner spinnerDst;
    
    /** 変更前の目的地選択位置. */
    private int beforeStationPosition = 0;
    /** 警告メッセージ. */
    private String warningMessage;

    /** 予約開始日. */
    private EditText startDate;
    /**
     * Reserved date text, captured after the edit page is filled. The pickers and the spinner
     * listener compare against it to tell whether the user's date differs from the reservation.
     */
    private String beforeDateTxt = "";
    
    /** 予約開始時間. */
    private EditText startTime;
    /**
     * Reserved time text, captured together with beforeDateTxt and used the same way for the time
     * field.
     */
    private String beforeTimeTxt = "";

    /** ボタン. */
    private Button editConfirmButton;
    /**
     * OK button of page 0. It is always enabled, unlike the page 2 confirm button.
     */
    private Button cancelConfirmButton;

    /** 目的地地図表示ボタン. */
    private Button buttonDstMap;

    /** 予約確認・変更確認・解除フラグメント. */
    private PreserveConfirmFragment mFragment;

    /** アラートダイアログ. */
    private Dialog alertDialog;

    /** リスナー. */
    private OnPreserveChangeListener onPreserveChangeListener;

    /** エラーエリア. */
    private LinearLayout errorArea;
    
    /** エラーメッセージで表示するテキスト. */
    private TextView errorMessage;
    
    /** 予約済車輌情報. */
    private PreserveInfo currentPreserveInfo;

    /**
     * Shared by pages 0, 1 and 2. Each instantiateItem call reassigns the ones its layout has, so
     * they point at the views of the page built last. initPreserveInfo and initEditPreserveInfo
     * write into whatever they point at when called.
     */
    private TextView carTypeView, stationOrgTv, stationDstTv, startDateTime, extraInfo;

    /** 言語マネージャ. */
    private LanguageManager languageManager = LanguageManager.getInstance();
    
    /**
     * コンストラクタ.
     * 
     * @param context 親アクティビティ
     */
    public ContentsAdapter(Activity context) {
        // The activity is later cast to MainActivity in many handlers, so it must be one.
        parentActivity = context;
        // The station list is read once and used for id lookups by name and by index.
        // onSelectMapDstStation reads a fresh list with the same argument instead.
        stationList = AppModel.getStationList(parentActivity, 3);
    }

    /**
     * ビュー表示.
     * 
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        // The page count is fixed. Position 0 is the cancel page, 1 the summary page and 2 the
        // edit page, as chosen in instantiateItem.
        return NUM_OF_VIEWS;
    }

    /**
     * ビューとオブジェクトを比較.
     * 
     * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
     */
    @Override
    public boolean isViewFromObject(View v, Object obj) {
        // Matches because instantiateItem returns the inflated root view itself as the page key.
        return v == obj;
    }

    /**
     * リスナー設定.
     * 
     * @param listener リスナー
     */
    public void setOnPreserveChangeListener(OnPreserveChangeListener listener) {
        // Every page button and reply dialog navigates through this listener. It must be set
        // before the user can press anything that calls dismissFragment or moveToPage on it.
        this.onPreserveChangeListener = listener;
    }

    /**
     * Builds one page by position, inflating its layout and translating each label through
     * LanguageManager. It binds the shared view fields, fills them from the cached reservation,
     * and wires the buttons. Every page then gets the same points area handling, and the view is
     * added to the container. The header icon of PreserveEditFragment gets the back listener of
     * the page built last.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // レイアウト変更
        LayoutInflater inflater = (LayoutInflater) parentActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewGroup = null;
        
        LogUtils.d(TAG, "instantiateItem(position=" + position + ")");
        // Cleared on every page build. On page 2 it then holds only the text of the latest station
        // check or completed update.
        warningMessage = "";
        if (position == 1) {
        	// Summary page. It shows the reservation read-only and offers modify, delete and back.
        	viewGroup = inflater.inflate(R.layout.preserve_contents, null);
        	((TextView)viewGroup.findViewById(R.id.header)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_edit_info_01)));
        	((TextView)viewGroup.findViewById(R.id.sub_title_riyosyaryo)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_riyosyasyu)));
        	((TextView)viewGroup.findViewById(R.id.sub_title_start)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_start)));
        	((TextView)viewGroup.findViewById(R.id.sub_title_end)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_end)));
        	((TextView)viewGroup.findViewById(R.id.sub_title_start_dt)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_start_dt)));
        	((TextView)viewGroup.findViewById(R.id.sub_title_point)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_point)));
        	
        	extraInfo = (TextView)viewGroup.findViewById(R.id.extra_info);
        	stationOrgTv = (TextView)viewGroup.findViewById(R.id.start_station);
        	stationDstTv = (TextView)viewGroup.findViewById(R.id.end_station);
        	carTypeView = (TextView)viewGroup.findViewById(R.id.car_type);
        	startDateTime = (TextView)viewGroup.findViewById(R.id.start_dt);
        	
        	// Must run after the five view fields above are bound, since it writes only into
        	// non-null fields.
        	initPreserveInfo();
        	Button btn = (Button) viewGroup.findViewById(R.id.modify_button);
        	btn.setText(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_edit_modify_button)));
        	btn.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			if (null != onPreserveChangeListener) {
        				// 予約変更画面へ
        				onPreserveChangeListener.moveToPage(2);
        				// The static title text also serves as navigation state. cancelListener
        				// compares it with the edit title to choose between closing everything and
        				// going back to page 1, so each page switch must set it.
        				PreserveEditFragment.mTitle.setText(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_edit_modify_title)));
        			}
        		}
        	});
        	

        	btn = (Button)viewGroup.findViewById(R.id.delete_button);
        	btn.setText(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_edit_delete_button)));
        	btn.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			if (null != onPreserveChangeListener) {
        				// 予約解除画面へ
        				onPreserveChangeListener.moveToPage(0);
        				PreserveEditFragment.mTitle.setText(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_edit_delete_title)));
        			}
        		}
        	});
        	btn = (Button) viewGroup.findViewById(R.id.negative_button);
        	btn.setText(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.lable_back)));
        	View.OnClickListener l = new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			if (null != onPreserveChangeListener) {
        				// Back from the summary closes the whole fragment, since no earlier page
        				// exists.
        				onPreserveChangeListener.dismissFragment();
        				PreserveEditFragment.mTitle.setText(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_edit_title)));
        			}
        			((MainActivity)parentActivity).sendScreenTracking();
        		}
        	};
        	btn.setOnClickListener(l);
        	// The icon shares this listener only while the summary page was the last page built.
        	// Building page 0 or 2 replaces it with cancelListener.
        	PreserveEditFragment.mIcon.setOnClickListener(l);
        	
        } else if (position == 2) {
        	// Edit page. The destination comes from a spinner or the map, and the date and time
        	// from pickers.
        	viewGroup = inflater.inflate(R.layout.preserve_edit_contents, null);

        	((TextView)viewGroup.findViewById(R.id.sub_title_riyosyaryo)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_riyosyasyu)));
        	((TextView)viewGroup.findViewById(R.id.sub_title_start)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_start)));
        	((TextView)viewGroup.findViewById(R.id.sub_title_end)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_end)));
        	
        	stationOrgTv = (TextView)viewGroup.findViewById(R.id.start_station);
			spinnerDst = (Spinner)viewGroup.findViewById(R.id.end_station);
			TextView mStationDstText = (TextView) viewGroup.findViewById(R.id.dst_station);

			PreserveInfo newPreserveInfo = AppModel.getPreserveInfo(parentActivity);
			// With carType 2 the destination is shown as fixed text and the spinner is hidden. The
			// spinner is still filled and selected below, and its position is still read by
			// confirm and by the checks.
			if (newPreserveInfo != null && newPreserveInfo.carType == 2) {
				spinnerDst.setVisibility(View.GONE);
				mStationDstText.setText(newPreserveInfo.stationNameDst);
				mStationDstText.setVisibility(View.VISIBLE);
			} else {
				mStationDstText.setVisibility(View.GONE);
				spinnerDst.setVisibility(View.VISIBLE);
			}
			
			// Filled by AppModel.setStationAdapterData. Confirm and station checks look the
			// selected text up in stationList by name, so the items must be the station names.
			adapterDst = new SpinnerAdapter(parentActivity, android.R.layout.simple_spinner_item);
			adapterDst.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
			AppModel.setStationAdapterData(parentActivity, adapterDst, null, 3);
			spinnerDst.setAdapter(adapterDst);
			// The listener is attached before initEditPreserveInfo sets the reserved selection.
			// Any onItemSelected call for that position then compares equal to
			// beforeStationPosition.
			spinnerDst.setOnItemSelectedListener(spinnerItemSelectedListener);
			
			buttonDstMap = (Button) viewGroup.findViewById(R.id.button_dst_map);
			buttonDstMap.setText(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.label_map_select)));
			buttonDstMap.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					LogUtils.d(TAG, "目的地ステーション選択画面へ遷移");
					// The choice comes back through mapSelectStationListener, which only moves the
					// spinner. The spinner listener then runs the check.
					MapSelectFragment mapSelectFragment = MapSelectFragment.newInstance(TAG,
							"DSTALL", "", null);
					mapSelectFragment.setMapSelectStationListener(mapSelectStationListener);
					mapSelectFragment.show(parentActivity);
				}
			});

			((TextView)viewGroup.findViewById(R.id.sub_title_start_dt)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_start_dt)));
        	((TextView)viewGroup.findViewById(R.id.sub_title_point)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_point)));
        	
			carTypeView = (TextView)viewGroup.findViewById(R.id.car_type);
			errorArea = (LinearLayout) viewGroup.findViewById(R.id.error_area);
			errorMessage = (TextView) viewGroup.findViewById(R.id.error_message);
			// The warning area starts hidden and appears only when a station check returns notice
			// text.
			initErrorArea(false);

			startDate = (EditText) viewGroup.findViewById(R.id.start_dt);
			startDate.setHint(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.start_date)));
			startDate.setOnClickListener(inputDateClickListener);

			startTime = (EditText) viewGroup.findViewById(R.id.start_time);
			startTime.setHint(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.start_time)));
			startTime.setOnClickListener(inputTimeClickListener);
			
			// It fills the date and time fields and sets beforeStationPosition. It must run before
			// the baselines below are captured.
			initEditPreserveInfo();
			
			// These texts are the reference for "unchanged". Returning all three inputs to them
			// disables confirm again.
			beforeDateTxt = startDate.getText().toString();
			beforeTimeTxt = startTime.getText().toString();
			
        	Button btn = (Button) viewGroup.findViewById(R.id.negative_button);
        	btn.setText(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.lable_back)));
        	btn.setOnClickListener(cancelListener);
        	PreserveEditFragment.mIcon.setOnClickListener(cancelListener);
        	
        	editConfirmButton = (Button) viewGroup.findViewById(R.id.positive_button);
        	editConfirmButton.setText(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.lable_confirm)));
        	// Confirm stays disabled until a station check reply enables it.
        	changeConfirmButtonStatus(editConfirmButton, false);
			editConfirmButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String title = languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_edit_modify_title_confirm));
					String message = languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_info_02));
					String carType = currentPreserveInfo.carName;
					String orgStation = currentPreserveInfo.stationNameOrg;
					// The spinner position is used directly as an index into stationList here.
					// clickConfirmChangePreserveListener instead finds the station by its name.
					int destIndex = spinnerDst.getSelectedItemPosition();
					Station station = stationList.get(destIndex);
					String dstStation = station.stationName;
					String dateTxt = startDate.getText().toString();
					String timeTxt = startTime.getText().toString();
					// Date and time are joined with one space for display in the confirm dialog.
					// The server format is built only on the final OK.
					String dateTime =  dateTxt + " " + timeTxt;
					View.OnClickListener negClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mFragment.dismiss();
						}
					};
					
					// Any confirm dialog still shown under the same tag is closed first, so two
					// are never stacked.
					mFragment = (PreserveConfirmFragment)parentActivity.getFragmentManager()
							.findFragmentByTag(PreserveConfirmFragment.TAG);
					if (null != mFragment) {
						mFragment.dismiss();
					}
					// The dialog also carries the notice text of the last station check, and its
					// OK runs clickConfirmChangePreserveListener.
					mFragment = PreserveConfirmFragment.newInstance(parentActivity,
							title, message, carType, orgStation, dstStation,
							dateTime, null, warningMessage,
							clickConfirmChangePreserveListener, negClickListener);
					mFragment.show(parentActivity);
				}
			});

        } else if (position == 0) {
    		// Cancel page. It shows the reservation read-only and asks for confirmation.
    		viewGroup = inflater.inflate(R.layout.preserve_delete_contents, null);
    		((TextView)viewGroup.findViewById(R.id.header)).setText(
    				languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_delete_info_01)));
    		((TextView)viewGroup.findViewById(R.id.sub_title_riyosyaryo)).setText(
    				languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_riyosyasyu)));
        	((TextView)viewGroup.findViewById(R.id.sub_title_start)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_start)));
        	((TextView)viewGroup.findViewById(R.id.sub_title_end)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_end)));
        	((TextView)viewGroup.findViewById(R.id.sub_title_start_dt)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_start_dt)));
        	((TextView)viewGroup.findViewById(R.id.sub_title_point)).setText(
        			languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.sub_title_point)));
        	
        	stationOrgTv = (TextView)viewGroup.findViewById(R.id.start_station);
        	stationDstTv = (TextView)viewGroup.findViewById(R.id.end_station);
        	carTypeView = (TextView)viewGroup.findViewById(R.id.car_type);
        	startDateTime = (TextView)viewGroup.findViewById(R.id.start_dt);
    		
        	// With no extraInfo view on this page, the committed-date text is built but set only
        	// if extraInfo still points at a view from an earlier page.
        	initPreserveInfo();
        	Button btn = (Button) viewGroup.findViewById(R.id.negative_button);
        	btn.setText(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.lable_cancel)));
        	btn.setOnClickListener(cancelListener);
        	PreserveEditFragment.mIcon.setOnClickListener(cancelListener);
        	
        	cancelConfirmButton = (Button) viewGroup.findViewById(R.id.positive_button);
        	cancelConfirmButton.setText(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.lable_OK)));
        	// Always enabled, since cancelling needs no check beforehand.
        	changeConfirmButtonStatus(cancelConfirmButton, true);
        	cancelConfirmButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// The progress opened here is closed in
        			// deletePreserveTaskListener.onPostExecute.
        			showProgress();
        			ServiceTask task = new ServiceTask(deletePreserveTaskListener, parentActivity);
        			task.execute();	//in:なし
        		}
        	});
        }

        // Both branches need a view with id point_area in the inflated layout. If reading the user
        // data throws JSONException, the error is logged and the area stays as laid out.
        LinearLayout pointArea = (LinearLayout) viewGroup.findViewById(R.id.point_area);
		try {
			User user = AppModel.getUserData(parentActivity);
			if (!user.pointInfo.enable) {
				pointArea.setVisibility(View.GONE);
			} else {
				
				// The reservation may not be cached yet when the points area is filled first. It
				// is loaded here so usePoint can be read.
				if (currentPreserveInfo == null) {
					currentPreserveInfo = AppModel.getPreserveInfo(parentActivity);
				}
				pointArea.setVisibility(View.VISIBLE);
				TextView pointModeText = (TextView) viewGroup.findViewById(R.id.point_mode_text);
				// usePoint 0, 1 and 2 pick three different labels; any other value leaves the text
				// as laid out. For 1 the unit is put into {%s1}, so a unit of 500 turns the
				// template into its text with 500 in that place.
				switch (currentPreserveInfo.usePoint) {
				case 0:
					pointModeText.setText(languageManager.getWord(parentActivity.getApplicationContext(),
							parentActivity.getString(R.string.label_point_using_expense)));
					break;
				case 1:
					PreserveInfo thisPreserveInfo = AppModel.getPreserveInfo(parentActivity.getApplicationContext());
					String using = languageManager.getWord(parentActivity.getApplicationContext(), parentActivity.getString(R.string.label_point_using));
					using = using.replace("{%s1}", String.valueOf(thisPreserveInfo.unit));
					pointModeText.setText(using);
					break;
				case 2:
					pointModeText.setText(languageManager.getWord(parentActivity.getApplicationContext(),
							parentActivity.getString(R.string.label_point_no_use)));
					break;
				default:
					break;
				}
			}
		} catch (JSONException e1) {
			LogUtils.printStackTrace(e1);
		}

		// The root is added to the container and also returned, which is how isViewFromObject
		// recognises it by identity.
		container.addView(viewGroup);
        return viewGroup;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Pages are only detached. The shared fields keep pointing at their views until another
        // page build reassigns them.
        container.removeView((View) object);
    }

    /**
     * キャンセルリスナー.
     *
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The title text chooses the target. Showing the plain edit title means the user is on
            // the summary, so the fragment closes; any other title means page 0 or 2, so the pager
            // returns to page 1. In both cases the title is reset to the plain edit title.
            if(onPreserveChangeListener != null) {
    			if (PreserveEditFragment.mTitle.getText().equals(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_edit_title)))) {
    				onPreserveChangeListener.dismissFragment();
    				((MainActivity)parentActivity).sendScreenTracking();
    			} else
    				onPreserveChangeListener.moveToPage(1);
    			PreserveEditFragment.mTitle.setText(languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_edit_title)));
            }
        }
    };
    
	/**
	 * 閉じるリスナー.
	 * 確認での閉じる, エラー系での閉じる
	 */
	private View.OnClickListener dismissParentClickListener = new View.OnClickListener() {
		// Used where the flow cannot go on. It closes the alert and any confirm dialog, then the
		// whole fragment through the listener, and sends screen tracking.
		@Override
		public void onClick(View v) {
			//ダイアログの破棄
			dismissAlertDialog();

			mFragment = (PreserveConfirmFragment)(parentActivity).
					getFragmentManager().findFragmentByTag(PreserveConfirmFragment.TAG);
			if (null != mFragment) {
				mFragment.dismiss();
			}
			
			onPreserveChangeListener.dismissFragment();
			((MainActivity)parentActivity).sendScreenTracking();
		}
	};

	/**
     * 閉じるリスナー.
     */
    private View.OnClickListener dismissParentResumePreserveClickListener = new View.OnClickListener() {
        // Shown after result code 36, once the stored reservation has been cleared. It closes the
        // alert, any confirm dialog and the whole fragment.
        @Override
        public void onClick(View v) {
            //ダイアログの破棄
            dismissAlertDialog();
            
            mFragment = (PreserveConfirmFragment)(parentActivity).
                    getFragmentManager().findFragmentByTag(PreserveConfirmFragment.TAG);
            if (null != mFragment) {
                mFragment.dismiss();
            }
            
            onPreserveChangeListener.dismissFragment();
			((MainActivity)parentActivity).sendScreenTracking();
        }
    };	

	/**
	 * エラーの時の閉じるボタン (確認画面は表示なし).
	 */
	private View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
		// For recoverable errors only the alert and the confirm dialog close, so the user stays on
		// the current page to change the input.
		@Override
		public void onClick(View v) {
			//ダイアログの破棄
			dismissAlertDialog();
			
			mFragment = (PreserveConfirmFragment)(parentActivity).
					getFragmentManager().findFragmentByTag(PreserveConfirmFragment.TAG);
			if (null != mFragment) {
				mFragment.dismiss();
			}
		}
	};
	
	/**
	 * セッション切れ画面でのOKボタン押下処理.
	 */
	private View.OnClickListener clickSessionLostDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reached after result code 98. The alert is closed before the login dialog opens.
			dismissAlertDialog();
			
			// ログイン履歴の保存
			try {
			    // A failure to save the login history is logged and does not stop the login
			    // dialog.
			    AppModel.saveLoginHistory(parentActivity.getApplicationContext());
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}
			
			FragmentManager fm = parentActivity.getFragmentManager();
			// Guards against a second login dialog when several replies report the same lost
			// session.
			if (null != fm.findFragmentByTag(LoginFragment.TAG)) {
				LogUtils.d(TAG, "ログイン画面は既に表示中");
				return;
			}
			LoginFragment fragment = LoginFragment.newInstance(true);
			fragment.setLoginFragmentListener(loginListener);
			fragment.setOmmsFragmentListener(null);
			fragment.show(parentActivity);
		}
	};

	/**
	 * ログインダイアログでの処理.
	 */
    private LoginFragment.LoginDialogListener loginListener = new LoginFragment.LoginDialogListener() {

        // After a fresh login the pager goes back to the summary page rather than retrying the
        // request.
        @Override
        public void onSuccessLogin(Bundle args) {
            LogUtils.d(TAG, "loginListener.onSuccessLogin()");
            ((MainActivity)parentActivity).hideActionBar(true);
            onPreserveChangeListener.moveToPage(1);
        }

        // A cancelled login leaves the reservation screen for the logged-out home.
        @Override
        public void onCancelLogin(Bundle bundle) {
            LogUtils.d(TAG, "loginListener.onCancelLogin()");
            ((MainActivity)parentActivity).changeLogoutHome();
        }
    };

    /**
     * 予約変更処理.
     */
    private ServiceTask.ServiceTaskListener changePreserveTaskListener = new ServiceTask.ServiceTaskListener() {
        // Sends the change request and maps its reply to a completion dialog or an error alert.
        // The parameter order must match task.execute in clickConfirmChangePreserveListener:
        // destination station id, server-zone start time, zone id.
        @Override
        public void onPreExecute() {
        }

        @Override
        public ServiceResponse doInBackground(String... param) {
			List<ServiceManager.KeyValuePair> pairList = new ArrayList<ServiceManager.KeyValuePair>();
			pairList.add(new ServiceManager.KeyValuePair("station_id_dst", param[0]));
			String reserveTime = param[1];
			pairList.add(new ServiceManager.KeyValuePair("plan_start_dt", reserveTime));
			pairList.add(new ServiceManager.KeyValuePair("zone_id", param[2]));
			// All three values go to /advance_reserve/update as key-value pairs. A null station id
			// is passed through as is.
			return ServiceManager.send(parentActivity, "/advance_reserve/update", pairList);
        }

        @Override
        public void onPostExecute(ServiceResponse result) {
			// Any earlier alert and the progress from showProgress are closed before this reply is
			// shown.
			dismissAlertDialog();
            dismissProgress();
            // A null reply opens the generic error dialog whose close ends the whole fragment. It
            // returns before the try block, so the background check in finally does not run.
            if (null == result) {
                alertDialog = AlertManager.showErrorDialog(parentActivity,
                		result, dismissParentClickListener);
                alertDialog.show();
                return;
            }
            String title;
            try {
                JSONObject resultJson = result.json;
                int errorCode;
                
                // On success the reply becomes the stored reservation and is read back. Names and
                // times for the completion dialog then come from the server's data, not from the
                // input fields.
                if (result.check()) {
                    AppModel.setPreserveInfo(parentActivity, resultJson);
                    PreserveInfo info = AppModel.getPreserveInfo(parentActivity);
                    if (info != null) {
						String preserveCompleteInfo02 = languageManager.getWord(parentActivity.getApplicationContext(), parentActivity.getString(R.string.preserve_complete_info_02));
						// {%s1} receives the committed datetime, formatted for display.
						preserveCompleteInfo02 = preserveCompleteInfo02.replace("{%s1}", DateUtils.formatDateTimeOS(parentActivity.getApplicationContext(), info.commitedDatetime));
						StringBuilder sb = new StringBuilder();
						// Notice lines are added only when the reply's notice flag is 1. The
						// origin line comes first, then the destination line.
						int noticeFlag = AppModel.getNoticeFlag(resultJson);
						if (noticeFlag == 1) {
							NoticeMessageInfo noticeMessageInfoOrg = AppModel.getNoticeMessageInfo(parentActivity.getApplicationContext(), resultJson, "notice_message_org");
							NoticeMessageInfo noticeMessageInfoDst = AppModel.getNoticeMessageInfo(parentActivity.getApplicationContext(), resultJson, "notice_message_dst");
							if (!TextUtils.isEmpty(noticeMessageInfoOrg.noticeMessageKey)) {
								String noticeMessage = languageManager.getWord(parentActivity.getApplicationContext(), noticeMessageInfoOrg.noticeMessageKey);
								String noticeTime = DateUtils.formatDateHHmmOS(parentActivity.getApplicationContext(), noticeMessageInfoOrg.noticeMessageTime);
								noticeMessage = noticeMessage.replace("{%s1}", info.stationNameOrg);
								noticeMessage = noticeMessage.replace("{%s2}", noticeTime);
								sb.append(noticeMessage);
							}
							// The destination line is skipped when origin and destination names
							// are equal, so a round trip gets one line. An empty key skips its
							// line.
							if (!info.stationNameOrg.equals(info.stationNameDst) && !TextUtils.isEmpty(noticeMessageInfoDst.noticeMessageKey)) {
								String noticeMessage = languageManager.getWord(parentActivity.getApplicationContext(), noticeMessageInfoDst.noticeMessageKey);
								String noticeTime = DateUtils.formatDateHHmmOS(parentActivity.getApplicationContext(), noticeMessageInfoDst.noticeMessageTime);
								noticeMessage = noticeMessage.replace("{%s1}", info.stationNameDst);
								noticeMessage = noticeMessage.replace("{%s2}", noticeTime);
								// A newline is added only between two lines. With both present the
								// text is "origin notice\ndestination notice"; with only the
								// destination it has no leading newline.
								sb.append(sb.length() == 0 ? "" : "\n");
								sb.append(noticeMessage);
							}
						}
						// The shared warning is overwritten with the update's notices, which
						// replaces the text of the last station check.
						warningMessage = sb.toString();
						
                        String carName = info.carName;
                        String stationNameOrg = info.stationNameOrg;
                        String stationNameDst = info.stationNameDst;
                        View.OnClickListener onPosListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // OK on the completion dialog closes it and then the whole
                                // fragment.
                                mFragment.dismiss();
                                onPreserveChangeListener.dismissFragment();
    							((MainActivity)parentActivity).sendScreenTracking();
                            }
                        };

                        dismissAlertDialog();
                        mFragment = (PreserveConfirmFragment)(parentActivity).getFragmentManager().findFragmentByTag(
                                PreserveConfirmFragment.TAG);
                        if (null != mFragment) {
                            mFragment.dismiss();
                        }

						// Shown without a negative button (null listener), so OK is its only way
						// to close.
						mFragment = PreserveConfirmFragment.newInstance(parentActivity, languageManager.getWord(parentActivity.getApplicationContext(), parentActivity.getString(R.string.preserve_edit_complete_title)),
								languageManager.getWord(parentActivity.getApplicationContext(), parentActivity.getString(R.string.preserve_edit_complete_info_01)),
								carName, stationNameOrg, stationNameDst,
								DateUtils.formatDateTimeOS(parentActivity.getApplicationContext(), info.planReservedDatetime),
								preserveCompleteInfo02, warningMessage,
								onPosListener, null);
						mFragment.show(parentActivity);
                    }
                    // The finally block still runs after this return, so in the background the
                    // completion dialog is closed again at once.
                    return;
                }
                // Only reached when check() fails. The result code then picks the alert.
                errorCode = AppModel.getResultCode(resultJson);
                switch (errorCode) {
                    case 32:
						// Arguments -1 and the spinner position plus one are passed with
						// stationList to build the message. For spinner position 0 the second
						// argument is 1.
						String message = OmmsAppUtils.buildStationTimeoutMessage(parentActivity, -1, spinnerDst.getSelectedItemPosition() + 1, stationList);
						
						title = languageManager.getWord(parentActivity.getApplicationContext(), parentActivity.getString(R.string.error_title));
						alertDialog = AlertManager.show(parentActivity, R.drawable.dg_alert, title, message,  dismissDialogClickListener, null);
                        alertDialog.show();
                    	break;
                    case 33:
						// The origin open-time text with the origin name in {%s1} goes first. A
						// newline and the same station timeout message as for code 32 follow.
						StringBuffer msg3 = new StringBuffer();
						msg3.append(languageManager.getWord(parentActivity.getApplicationContext(), parentActivity.getString(R.string.error_timeout_open))
								.replace("{%s1}", currentPreserveInfo.stationNameOrg));
						msg3.append("\n");
						
						message = OmmsAppUtils.buildStationTimeoutMessage(parentActivity, -1, spinnerDst.getSelectedItemPosition() + 1, stationList);
						msg3.append(message);

						title = languageManager.getWord(parentActivity.getApplicationContext(), parentActivity.getString(R.string.error_title));
						alertDialog = AlertManager.show(parentActivity, R.drawable.dg_alert, title, msg3.toString(),  dismissDialogClickListener, null);
						alertDialog.show();
						break;
                    // Codes 34 and 37 show the same error_timeout_open text with the origin name,
                    // and close only the alert.
                    case 34:								
						title = languageManager.getWord(parentActivity.getApplicationContext(), parentActivity.getString(R.string.error_title));
						String errorMessageOpenTime = languageManager.getWord(parentActivity.getApplicationContext(), parentActivity.getString(R.string.error_timeout_open));
						errorMessageOpenTime = errorMessageOpenTime.replace("{%s1}", currentPreserveInfo.stationNameOrg);
						alertDialog = AlertManager.show(parentActivity, R.drawable.dg_alert, title, errorMessageOpenTime,  dismissDialogClickListener, null);
						alertDialog.show();
						break;						
				    case 37:								
						title = languageManager.getWord(parentActivity.getApplicationContext(), parentActivity.getString(R.string.error_title));
						String errorMessageEnterCar = languageManager.getWord(parentActivity.getApplicationContext(), parentActivity.getString(R.string.error_timeout_open));
						errorMessageEnterCar = errorMessageEnterCar.replace("{%s1}", currentPreserveInfo.stationNameOrg);
						alertDialog = AlertManager.show(parentActivity, R.drawable.dg_alert, title, errorMessageEnterCar,  dismissDialogClickListener, null);
						alertDialog.show();
						break;	                
                    case 38:
						title = languageManager.getWord(parentActivity.getApplicationContext(), parentActivity.getString(R.string.warning_title));
						// The reply supplies the message key and three values. {%s1} gets the
						// lowest minute as sent, {%s2} the max date and {%s3} the max time, both
						// formatted for display.
						PreserveUpdateErrorMessageInfo errorMessageInfo = AppModel.getPreserveUpdateErrorMessageInfo(parentActivity.getApplicationContext(), resultJson, "error_message_key");
						String errorMessageStockDatetime = languageManager.getWord(parentActivity.getApplicationContext(), errorMessageInfo.errorMessageKey);
						String errorMinute = errorMessageInfo.errorMessageLowestMinute;
						String errorMaxDate = DateUtils.formatDateOS(parentActivity.getApplicationContext(), errorMessageInfo.errorMessageMaxDate);
						String errorMaxTime = DateUtils.formatDateHHmmOS(parentActivity.getApplicationContext(), errorMessageInfo.errorMessageMaxTime);
						errorMessageStockDatetime = errorMessageStockDatetime.replace("{%s1}", errorMinute);
						errorMessageStockDatetime = errorMessageStockDatetime.replace("{%s2}", errorMaxDate);
						errorMessageStockDatetime = errorMessageStockDatetime.replace("{%s3}", errorMaxTime);
						
						String mOKLabel = languageManager.getWord(parentActivity.getApplicationContext(), parentActivity.getString(R.string.lable_close));
						alertDialog = AlertManager.show(parentActivity, R.drawable.dg_alert, title, errorMessageStockDatetime, mOKLabel, dismissDialogClickListener, null, null, null, null);
						alertDialog.show();
						break;
                    case 36:
						// The stored reservation is cleared first, so the closing listener leaves
						// a screen with no reservation data.
						AppModel.setPreserveInfo(parentActivity, null);
						alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissParentResumePreserveClickListener);
						alertDialog.show();
						break;
                    case 98:
                        alertDialog = AlertManager.show(parentActivity,
                                R.drawable.dg_alert,
                                languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.error_title)),
                                languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.error_98)),
                                languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.lable_close)),
                                clickSessionLostDialog, null, null, null, null);
                        alertDialog.show();
                        break;
                    case 99:
                        alertDialog = AlertManager.show(parentActivity,
                                R.drawable.dg_alert,
                                languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.error_title)),
                                languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.error_other)),
                                dismissParentClickListener, null);
                        alertDialog.show();
                        break;
                    // Unlisted codes show nothing. The progress is already closed and confirm
                    // keeps its state.
                    default:
                        break;
                }
            } catch (JSONException e) {
				LogUtils.printStackTrace(TAG, e); 
				// A parse failure or a null field in the reply is recorded on the response and
				// shown through the same error dialog that closes the fragment.
				result.exception = e;
				alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissParentClickListener);
				alertDialog.show();
            } catch (java.lang.NullPointerException e) {
                LogUtils.printStackTrace(TAG, e); 
				result.exception = e;
				alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissParentClickListener);
				alertDialog.show();
            } finally {
                // Shared by the success return and both exception handlers: in the background
                // state, whatever alertDialog holds is dismissed right after it was created.
                if (((BaseApplication) parentActivity.getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
                    dismissAlertDialog();
                }
            }
        }
    };
    
    /**
     * 変更確定リスナー.
     */
    private View.OnClickListener clickConfirmChangePreserveListener = new View.OnClickListener() {
        // OK of the change confirm dialog. It closes that dialog, resolves the destination id and
        // sends the update.
        @Override
        public void onClick(View v) {
        	mFragment = (PreserveConfirmFragment)(parentActivity).
                    getFragmentManager().findFragmentByTag(PreserveConfirmFragment.TAG);
            if (null != mFragment) {
                mFragment.dismiss();
            }
        	
            showProgress();
            ServiceTask task = new ServiceTask(changePreserveTaskListener, parentActivity);
            // The destination id comes from the first stationList entry whose name equals the
            // spinner text. If none matches, stationId stays null and is sent that way.
            String stationName = (String) spinnerDst.getSelectedItem();		//目的地駐車場
            String stationId = null;
            for (int i = 0; i < stationList.size(); i++) {
                if (stationList.get(i).stationName.equals(stationName)) {
                    stationId = stationList.get(i).stationId;
                    break;
                }
            }
            //予約開始日
            String date = startDate.getText().toString();
            //予約開始時間
            String time = startTime.getText().toString();

            // The display date and time are joined with one space, converted to the server's
            // format, and then moved to the server time zone with the pattern yyyy-MM-dd HH:mm:ss.
            String serverFormatDatetime = DateUtils.formatDateTimeServer(parentActivity.getApplicationContext(), date + " " + time);
            String zoneDatetime = DateUtils.changeTimeZoneServer(parentActivity.getApplicationContext(), serverFormatDatetime, "yyyy-MM-dd HH:mm:ss");
            
            // The argument order is the one changePreserveTaskListener.doInBackground reads by
            // index.
            task.execute(stationId, zoneDatetime, AppModel.getZoneId(parentActivity));
        }
    };

	/**
	 * 予約解除処理.
	 */
	private ServiceTask.ServiceTaskListener deletePreserveTaskListener = new ServiceTask.ServiceTaskListener() {
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public ServiceResponse doInBackground(String... params) {
			// The delete request carries no parameters of its own, and any params passed are
			// ignored.
			return ServiceManager.send(parentActivity, "/advance_reserve/delete");
		}

		@Override
		public void onPostExecute(ServiceResponse result) {
			dismissAlertDialog();
			dismissProgress();
			// On success the stored reservation is cleared, and a completion dialog is built whose
			// close ends the whole fragment.
			if (result.check()) {
				View.OnClickListener dismissListener = new View.OnClickListener() {
					/**
					 * 閉じるボタン押下時処理
					 */
					@Override
					public void onClick(View v) {
						// 現在表示中のダイアログを閉じる
						dismissAlertDialog();
						onPreserveChangeListener.dismissFragment();
						((MainActivity)parentActivity).sendScreenTracking();
					}
				};
	            // 予約車輛データをnullにする
	            AppModel.setPreserveInfo(parentActivity, null);
                // The completion dialog appears only when the app is not in the background. There the
                // deletion still happens silently.
                if (((BaseApplication) parentActivity.getApplication()).getActivityManager().getAppState() != OmmsCnst.STATE_BACKGROUND) {
                    alertDialog = AlertManager.show(parentActivity, R.drawable.dg_complete, languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_delete_complete_title)), languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_delete_complete_info_01)), languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.lable_close)), 
                            dismissListener, null, null, null, null);
                    alertDialog.show();
                }
			} else {
                JSONObject resultJson = result.json;
                int errorCode;
				try {				
					// A failed reply without JSON goes to the generic error dialog that closes the
					// fragment.
					if (resultJson != null) {						
						errorCode = AppModel.getResultCode(resultJson);
						switch (errorCode) {
						    case 36:
								AppModel.setPreserveInfo(parentActivity, null);
								alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissParentResumePreserveClickListener);
								alertDialog.show();
						        break;
						    case 98:
						        alertDialog = AlertManager.show(parentActivity,
                                        R.drawable.dg_alert,
                                        languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.error_title)),
                                        languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.error_98)),
                                        languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.lable_close)),
                                        clickSessionLostDialog, null, null, null, null);
						        alertDialog.show();
						        break;
						    case 99:
						        alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissParentClickListener);
						        alertDialog.show();
						        break;
						    // Unlisted codes use the error dialog that closes only itself, so the
						    // cancel page stays open.
						    default:
						        alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissDialogClickListener);
						        alertDialog.show();
						        break;
						}
					} else {
						// レスポンスがnullの場合レスポンス以外の例外の場合
						alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissParentClickListener);
						alertDialog.show();
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(TAG, e); 
					result.exception = e;
					alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissParentClickListener);
					alertDialog.show();
				} catch (java.lang.NullPointerException e) {
					LogUtils.printStackTrace(TAG, e); 
					result.exception = e;
					alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissParentClickListener);
					alertDialog.show();
				} finally {
                    // Only the error path has this check. The success path above decides before
                    // showing anything instead.
                    if (((BaseApplication) parentActivity.getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
                        dismissAlertDialog();
                    }
                }
			}
		}
	};
	
	/**
	 * Handles the station check started by checkStationStatus. Its reply sets the warning area and
	 * decides whether the confirm button of page 2 is enabled.
	 */
	private ServiceTask.ServiceTaskListener checkOpenStationTaskListener = new ServiceTask.ServiceTaskListener() {
		
		// Kept in this listener instance between doInBackground and onPostExecute. The reply
		// handler uses the two station ids to look up names.
		String reserveTime = "";
		String startStationId = "";
		String endStationId = "";
		
		@Override
		public void onPreExecute() {
		}
		
		@Override
		public ServiceResponse doInBackground(String... params) {
			List<ServiceManager.KeyValuePair> pairList = new ArrayList<ServiceManager.KeyValuePair>();
			pairList.add(new ServiceManager.KeyValuePair("station_id_org", params[0]));
			// The ids are saved as sent, so the names in the notices belong to the stations
			// actually checked.
			startStationId = params[0];
			pairList.add(new ServiceManager.KeyValuePair("station_id_dst", params[1]));
			endStationId = params[1];
			reserveTime = params[2];
			pairList.add(new ServiceManager.KeyValuePair("plan_start_dt", reserveTime));
			pairList.add(new ServiceManager.KeyValuePair("zone_id", params[3]));
			// Parameter order is origin id, destination id, server-zone time, zone id, as passed
			// by checkStationStatus.
			return ServiceManager.send(parentActivity, "/station/confirmation", pairList);
		}
		
		@Override
		public void onPostExecute(ServiceResponse result) {
			dismissAlertDialog();
			dismissProgress();
			// A null reply opens the error dialog that closes the fragment, and confirm keeps its
			// current state.
			if (result == null) {
				alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissParentClickListener);
				alertDialog.show();
				return;
			} else {
				dismissProgress();
				JSONObject resultJson = result.json;
				try {
					if (result.check()) {
						StationConfirmation stationStatus = AppModel.getStationConfirmation(parentActivity.getApplicationContext(), resultJson);
						// Starts enabled. Notice flag 1 on either side only adds text, while flag
						// 2 also disables confirm. With origin flag 1 and destination flag 2 at
						// different stations, the message has both lines and confirm is disabled.
						boolean isAvailable = true;//確認ボタンを有効にするか
						StringBuilder message = new StringBuilder();
						String stationNameOrg = AppModel.getStationName(startStationId, parentActivity.getApplicationContext(), 3);
						String stationNameDst = AppModel.getStationName(endStationId, parentActivity.getApplicationContext(), 3);
	
						//出発ステーションが利用できない
						if ((stationStatus.noticeFlagOrg == 1 ||
						     stationStatus.noticeFlagOrg == 2) &&
						     !TextUtils.isEmpty(stationStatus.noticeMessageOrgKey.noticeMessageKey)) {
						    String noticeMessage = languageManager.getWord(parentActivity.getApplicationContext(), stationStatus.noticeMessageOrgKey.noticeMessageKey);
							noticeMessage = noticeMessage.replace("{%s1}", stationNameOrg);
							// {%s2} is filled only when the notice carries a time. Otherwise the
							// template keeps that placeholder as it is.
							if (!TextUtils.isEmpty(stationStatus.noticeMessageOrgKey.noticeMessageTime)) {
								String noticeTime = DateUtils.formatDateHHmmOS(parentActivity.getApplicationContext(), stationStatus.noticeMessageOrgKey.noticeMessageTime);
								noticeMessage = noticeMessage.replace("{%s2}", noticeTime);
							}
							message.append(noticeMessage);
							if (stationStatus.noticeFlagOrg == 2)
							    isAvailable = false;
						}
						//目的地ステーションが利用できない
						if ((stationStatus.noticeFlagDst == 1 ||
						     stationStatus.noticeFlagDst == 2) &&
						     !stationNameOrg.equals(stationNameDst) &&
						     !TextUtils.isEmpty(stationStatus.noticeMessageDstKey.noticeMessageKey)) {
						    String noticeMessage = languageManager.getWord(parentActivity.getApplicationContext(), stationStatus.noticeMessageDstKey.noticeMessageKey);
							noticeMessage = noticeMessage.replace("{%s1}", stationNameDst);
							if (!TextUtils.isEmpty(stationStatus.noticeMessageDstKey.noticeMessageTime)) {
								String noticeTime = DateUtils.formatDateHHmmOS(parentActivity.getApplicationContext(), stationStatus.noticeMessageDstKey.noticeMessageTime);
								noticeMessage = noticeMessage.replace("{%s2}", noticeTime);
							}
							message.append(message.length() == 0 ? "" : "\n");
							message.append(noticeMessage);
							if (stationStatus.noticeFlagDst == 2)
							    isAvailable = false;
						}
						
						// Saved for the confirm dialog as well as for the warning area. An empty
						// text hides the area.
						warningMessage = message.toString();
						if (!TextUtils.isEmpty(warningMessage)) {
							initErrorArea(true);
							errorMessage.setText(warningMessage);
						} else {
							initErrorArea(false);
						}
						
						changeConfirmButtonStatus(editConfirmButton, isAvailable);
					} else {
						int errorCode = AppModel.getResultCode(resultJson);
						// Confirm is disabled before any error alert, so a failed check never
						// leaves it enabled.
						changeConfirmButtonStatus(editConfirmButton, false);
						switch (errorCode) {
							//セッション切れ
							case 98:
						        alertDialog = AlertManager.show(parentActivity,
                                        R.drawable.dg_alert,
                                        languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.error_title)),
                                        languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.error_98)),
                                        languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.lable_close)),
                                        clickSessionLostDialog, null, null, null, null);
						        alertDialog.show();
						        break;
						    case 99:
						        alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissParentClickListener);
						        alertDialog.show();
						        break;
						    // Codes other than 98 show the same dialog as 99, closing the whole
						    // fragment.
						    default:
						        alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissParentClickListener);
						        alertDialog.show();
						        break;
						}
					}
				} catch (JSONException e) {
					LogUtils.printStackTrace(TAG, e);
					result.exception = e;
					alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissParentClickListener);
					alertDialog.show();
				} catch (java.lang.NullPointerException e) {
					LogUtils.printStackTrace(TAG, e); 
					result.exception = e;
					alertDialog = AlertManager.showErrorDialog(parentActivity, result, dismissParentClickListener);
					alertDialog.show();
				} finally {
				    if (((BaseApplication) parentActivity.getApplication()).getActivityManager().getAppState() == OmmsCnst.STATE_BACKGROUND) {
				        dismissAlertDialog();
				    }
				}
			}
		}
	};
	
	/**
	 * A null button is ignored. The state changes both setEnabled and the background, orange when
	 * enabled and gray when disabled.
	 */
	private void changeConfirmButtonStatus(Button button, boolean isAvailable) {
		if (button != null) {
			if (isAvailable) {
				button.setEnabled(true);
				button.setBackgroundResource(R.drawable.orange_button_stateful);
			} else {
				button.setEnabled(false);
				button.setBackgroundResource(R.drawable.gray_button_stateful);
			}
		}
	}
    
    /**
     * 目的地ステーション選択時処理.
     */
	private AdapterView.OnItemSelectedListener spinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		// Fires when the destination changes, whether picked from the spinner or set by the map.
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// beforeStationPosition changes only in initEditPreserveInfo, so this compares against
			// the reserved station, not the previous choice. Going back to it with unchanged date
			// and time clears the warning and disables confirm. If the date or time has changed,
			// the station is checked again.
			if (beforeStationPosition != position) {
				checkStationStatus();
			} else {
				if (beforeDateTxt.equals(startDate.getText().toString()) &&
					beforeTimeTxt.equals(startTime.getText().toString())) {
					initErrorArea(false);
					changeConfirmButtonStatus(editConfirmButton, false);
				} else {
					checkStationStatus();
				}
			}
		}

		// Nothing to do here. The last selection stays as it was.
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
    /** 選択日時の反映処理. */
    private AlertManager.OnSetTimeListener setDatetimeDialogClickListener = new AlertManager.OnSetTimeListener() {
        
    	/**
    	 * (non-Javadoc)
    	 * @see omms.com.hamoride.manager.AlertManager.OnSetTimeListener#setTime(int, int)
    	 */
        public void setTime(int hour, int min) {
            // The picked time is written to the field first, so later checks read the new text.
            String timeTxt = DateUtils.getPreserveTime(hour, min);
            startTime.setText(timeTxt);
            
            // Example with a reserved time of 10:00: picking 10:30 starts a check. Picking 10:00
            // again, with date and station also at their reserved values, hides the warning and
            // disables confirm. Picking 10:00 with the date changed does nothing, so the state of
            // the last check stays.
            if (!beforeTimeTxt.equals(timeTxt)) {
            	checkStationStatus();
            } else {
            	if (beforeDateTxt.equals(startDate.getText().toString()) && beforeStationPosition == spinnerDst.getSelectedItemPosition()) {
            		changeConfirmButtonStatus(editConfirmButton, false);
            		initErrorArea(false);
            	}
            }
        }

    	/**
    	 * (non-Javadoc)
    	 * @see omms.com.hamoride.manager.AlertManager.OnSetTimeListener#setDate(int, int, int)
    	 */
        public void setDate(int year, int month, int date) {
            // Same rule as setTime, with the date compared first. Picking the reserved date again
            // resets only when time and station are also unchanged.
            String dateTxt = DateUtils.getPreserveDate(year, month, date, parentActivity.getApplication());
            startDate.setText(dateTxt);
            if (!beforeDateTxt.equals(dateTxt)) {
            	checkStationStatus();
            } else {
            	if (beforeTimeTxt.equals(startTime.getText().toString()) && beforeStationPosition == spinnerDst.getSelectedItemPosition()) {
        			changeConfirmButtonStatus(editConfirmButton, false);
        			initErrorArea(false);
            	}
        	}
        }
    };

    /** 予約開始日選択クリックリスナー. */
    private View.OnClickListener inputDateClickListener = new View.OnClickListener() {
        
    	/**
    	 * @see android.view.View.OnClickListener#onClick(android.view.View)
    	 */
    	@Override
        public void onClick(View v) {
            // The picker opens at the date now in the field. If the text cannot be parsed, it
            // opens at the current date.
            String datetxt = startDate.getText().toString();
            Calendar cal = DateUtils.convertStrToDate(datetxt, parentActivity.getApplicationContext());
            if (cal == null) {
                cal = Calendar.getInstance();
            }
            AlertManager.DatePickerDialog dpd = AlertManager.showDatePicker(cal, setDatetimeDialogClickListener);
            // Not cancelable, so the dialog closes only through its own buttons.
            dpd.setCancelable(false);
            dpd.show(parentActivity.getFragmentManager(), "");
        }
    };
    
    /** 予約開始時間選択クリックリスナー */
    private View.OnClickListener inputTimeClickListener = new View.OnClickListener() {
        
    	/**
    	 * (non-Javadoc)
    	 * @see android.view.View.OnClickListener#onClick(android.view.View)
    	 */
        public void onClick(View v) {
            // Like the date field, the picker opens at the time now in the field. It falls back to
            // the current time when the text cannot be parsed.
            String timetxt = startTime.getText().toString();
            Calendar cal = DateUtils.convertStrToTime(timetxt, parentActivity.getApplicationContext());
            if (cal == null) {
                cal = Calendar.getInstance();
            }
            AlertManager.TimePickerDialog tpd = AlertManager.showTimePicker(cal,setDatetimeDialogClickListener);
            tpd.setCancelable(false);
            tpd.show(parentActivity.getFragmentManager(), "");
        }
    };
    
    /**
     * Sends the check for the reserved origin, the selected destination and the entered start
     * time. It returns without any request or progress when either field is empty.
     */
    private void checkStationStatus() {
    	
    	if (currentPreserveInfo == null) {
    		currentPreserveInfo = AppModel.getPreserveInfo(parentActivity);
    	}
    	// The origin always comes from the cached reservation, since only the destination can
    	// change on page 2.
    	String stationIdOrg = String.valueOf(currentPreserveInfo.stationIdOrd);
    	String dateTxt = startDate.getText().toString();
    	String timeTxt =startTime.getText().toString();
        String stationName = (String) spinnerDst.getSelectedItem();		//目的地駐車場
        String stationIdDst = null;
        
		if (TextUtils.isEmpty(dateTxt) || TextUtils.isEmpty(timeTxt)) {
			return;
		}

        // The first station whose name equals the spinner text gives the destination id. If none
        // matches, null is sent.
        for (int i = 0; i < stationList.size(); i++) {
			if (stationList.get(i).stationName.equals(stationName)) {
				stationIdDst = stationList.get(i).stationId;
				break;
			}
		}
        
		String reserveTime = dateTxt + " " + timeTxt;
		// The same conversion as in clickConfirmChangePreserveListener, so the check and the
		// update send the time in one format.
		String formattedReserveTimestamp = DateUtils.formatDateTimeServer(parentActivity.getApplicationContext(), reserveTime);
		String zoneDatetime = DateUtils.changeTimeZoneServer(parentActivity.getApplicationContext(), formattedReserveTimestamp, "yyyy-MM-dd HH:mm:ss");
        
		// The progress shown here is closed in checkOpenStationTaskListener.onPostExecute.
		showProgress();
		ServiceTask task = new ServiceTask(checkOpenStationTaskListener, parentActivity);
		task.execute(stationIdOrg, stationIdDst, zoneDatetime, AppModel.getZoneId(parentActivity));
    }
    
    /**
     * Only destination picks matter here. Origin picks and cancel are ignored, since page 2 cannot
     * change the origin.
     */
    private MapSelectFragment.MapSelectStationListener mapSelectStationListener = new MapSelectFragment.MapSelectStationListener() {
		
		@Override
		public void onSelectMapOrgStation(String stationId) {
		}
		
		@Override
		public void onSelectMapDstStation(String stationId) {
			List<Station> stations = AppModel.getStationList(parentActivity, 3);
			
    		// A null id leaves the selection as it is. Otherwise the station is found by id, then
    		// the adapter item with the same name, and the spinner moves there.
    		if (null != stationId) {
    			for (int i = 0; i < stations.size(); i++) {
    				final Station station = stations.get(i);
    				if (station.stationId.equals(stationId)) {
    					for (int j = 0; j < adapterDst.getCount(); j++) {
    						String item = adapterDst.getItem(j);
    						if (item.equals(station.stationName)) {
    							// Changing the position this way makes the spinner listener run,
    							// which then decides whether to check.
    							spinnerDst.setSelection(j);
    							break;
    						}
    					}
    					break;
    				}
    			}
    		}
		}
		
		@Override
		public void onSelectMapCancel() {
		}
	};
    
    /**
     * 予約済車輛データを元にビューに設定する。.
     */
    private void initEditPreserveInfo() {
    	// The reservation is read only if it is not cached yet. Later calls reuse the first copy.
    	if (currentPreserveInfo == null) {
    		currentPreserveInfo = AppModel.getPreserveInfo(parentActivity);
    	}

        if (currentPreserveInfo != null) {
            //車輌種
        	if (carTypeView != null) {
        		carTypeView.setText(currentPreserveInfo.carName);
        	}

            //出発ステーション
        	if (stationOrgTv != null) {
        		stationOrgTv.setText(currentPreserveInfo.stationNameOrg);
        	}

            //目的地ステーション
        	if (spinnerDst != null) {
	        	String stationIdDst = String.valueOf(currentPreserveInfo.stationIdDst);
    			for (int i = 0; i < stationList.size(); i++) {
                    final Station station = stationList.get(i);
                    // The stored destination id is compared as a string with each station id. If
                    // none matches, beforeStationPosition stays 0 and the spinner keeps its
                    // default.
                    if (station.stationId.equals(stationIdDst)) {
	    				spinnerDst.setSelection(i);
	    				beforeStationPosition = i;
	    				break;
    				}
    			}
        	}
            //占有開始日付、時間
            if (startDate != null && startTime != null) {
            	// The reserved start is split into year, month and day for the date text and hour
            	// and minute for the time text. If it cannot be parsed, both fields stay empty,
            	// and checks are skipped until both are picked.
            	Calendar planReservedStartTime = DateUtils.convertDatetime(currentPreserveInfo.planReservedDatetime);
            	
            	if (planReservedStartTime != null) {
            		String dateTxt = DateUtils.getPreserveDate(planReservedStartTime.get(Calendar.YEAR), planReservedStartTime.get(Calendar.MONTH), planReservedStartTime.get(Calendar.DATE),parentActivity.getApplicationContext());
            		String timeTxt = DateUtils.getPreserveTime(planReservedStartTime.get(Calendar.HOUR_OF_DAY), planReservedStartTime.get(Calendar.MINUTE));
            		startDate.setText(dateTxt);
            		startTime.setText(timeTxt);
            	}
            }
        }
    }
    
    /**
     * 予約済車輛データを元にビューに設定する。.
     */
    private void initPreserveInfo() {
    	// Like initEditPreserveInfo, this fills only the view fields that are non-null. On page 0
    	// that may include views left from another page.
    	if (currentPreserveInfo == null) {
    		currentPreserveInfo = AppModel.getPreserveInfo(parentActivity);
    	}
        if (currentPreserveInfo != null) {
            //予約開始日時
        	String preserveEditInfo02 = languageManager.getWord(parentActivity.getApplicationContext(),parentActivity.getString(R.string.preserve_edit_info_02));
			// {%s1} receives the committed datetime formatted for display, shown above the
			// summary.
			preserveEditInfo02 = preserveEditInfo02.replace("{%s1}", DateUtils.formatDateTimeOS(parentActivity.getApplicationContext(), currentPreserveInfo.commitedDatetime));
			if (extraInfo != null) {
				extraInfo.setText(preserveEditInfo02);
			}
            //車輌種
        	if (carTypeView != null) {
        		carTypeView.setText(currentPreserveInfo.carName);
        	}

            //出発ステーション
        	if (stationOrgTv != null) {
        		stationOrgTv.setText(currentPreserveInfo.stationNameOrg);
        	}

            //目的地ステーション
        	if (stationDstTv != null) {
        		stationDstTv.setText(currentPreserveInfo.stationNameDst);
        	}

            //占有開始日付、時間
            if (startDateTime != null) {
            	startDateTime.setText(DateUtils.formatDateTimeOS(parentActivity.getApplicationContext(), currentPreserveInfo.planReservedDatetime));
            }
        }
    }
    
    //=====================================================================================
	//ユーティリティ
	//=====================================================================================
	
	private void showProgress() {
		// The progress is skipped once the activity is gone, so late replies do not touch a
		// destroyed MainActivity.
		if (null != parentActivity && !parentActivity.isDestroyed()) {
			((MainActivity)parentActivity).showProgress();
		}
	}
	
	/** アラートダイアログ非表示処理. */
	protected void dismissAlertDialog() {
		// Only the dialog the field holds now is closed. The reference is kept, so getAlertDialog
		// may return a dismissed dialog.
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}
	
	protected void dismissProgress() {
		// Same guard as showProgress, so a reply arriving after the activity is destroyed does
		// nothing here.
		if (null != parentActivity && !parentActivity.isDestroyed()) {
			((MainActivity)parentActivity).dismissProgress();
		}
	}

	/**
	 * エラーレイアウト初期化.
	 * 
	 * @param visibility エラーレイアウト表示／非表示フラグ
	 */
	private void initErrorArea(boolean visibility) {
	    
		// Layout and background are reset on every call. setMargins takes pixels, so the area sits
		// 50 px below the view above it. errorArea and errorMessage are bound only on page 2, so
		// this must run after that page is built.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		
		errorArea.setBackgroundResource(R.color.background_blue_2);
    	params.setMargins(0, 50, 0, 0);
		errorArea.setLayoutParams(params);
    	if (visibility) {
    		errorArea.setVisibility(View.VISIBLE);
    		errorMessage.setVisibility(View.VISIBLE);
    		// Red text is set only when shown. Hiding leaves the color as it was.
    		errorMessage.setTextColor(parentActivity.getResources().getColor(R.color.text_red));
    	} else {
    		errorArea.setVisibility(View.GONE);
    		errorMessage.setVisibility(View.GONE);
    	}
    }

	/**
	 * アラートダイアログ取得処理.
	 * 
	 * @return 生成されたアラートダイアログのインスタンスを返す
	 */
	public Dialog getAlertDialog() {
		// This is the alert most recently created by any handler, or null before the first one. It
		// may already be dismissed.
		return alertDialog;
	}

    /** ViewPager通信イベント. */
    public interface OnPreserveChangeListener {
        
    	/**
         * フラグメントを閉じる処理.
         */
        void dismissFragment();

        /**
         * 移動.
         * 
         * @param page 移動先ページ
         */
        void moveToPage(int page);
    }
}
