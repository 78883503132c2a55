/*
 * Builds a settings screen from three lists: a label list with the licence entry and a Bluetooth
 * beacon status, a switch list with one confirm-disable option, and a language entry shown only to
 * logged-in users whose zone supports more than one language. A tapped row is matched by its
 * localized title to decide whether to open the licence screen or the language screen. show
 * records the calling screen's tag in tagFrom, which is saved across recreation. dismiss pops the
 * back stack and then uses tagFrom to send the matching analytics screen view.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import omms.com.hamoride.adapter.SettingLabelAdapter;
import omms.com.hamoride.adapter.SettingSwitchAdapter;
import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.cnst.OmmsCnst;
import omms.com.hamoride.entity.SettingInfo;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;

public class SettingFragment extends BaseFragment {
	/**
	 * Used as both the fragment tag and the back-stack entry name, and dismiss checks for it
	 * before popping.
	 */
	public static final String TAG = "SettingFragment";
	/**
	 * Set in onCreateView and passed to the analytics calls in dismiss.
	 */
	private Activity activity;
	/** 前画面タグ */
	private String tagFrom;

	/** ライセンスラベルListController */
	private List<SettingInfo> settingInfoLabelList;
	/** 言語ラベルListController */
	private List<SettingInfo> settingInfoLanguageLabelList;
	/** 選択肢表示ラベルListController */
	private List<SettingInfo> settingInfoSwitchList;
	private View.OnClickListener onClickButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	private View rootView;
	private LanguageManager languageManager = LanguageManager.getInstance();
	 //google analyticsマネージャー
    GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();

	public static SettingFragment newInstance() {
		SettingFragment df = new SettingFragment();
		Bundle args = new Bundle();
		df.setArguments(args);
		return df;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getArguments();
		// tagFrom arrives only through show, never through the arguments bundle, so after
		// recreation it is read back from the key written in onSaveInstanceState. On a fresh
		// create it keeps the value that show set before the commit.
		if (savedInstanceState != null) {
			tagFrom = savedInstanceState.getString("tagFrom");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onCreate, or tagFrom is lost when the fragment is
		// recreated.
		outState.putString("tagFrom", tagFrom);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((MainActivity) getActivity()).hideActionBar(true);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);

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
		// Drops the licence list, and the call that follows shows again the bar hidden in
		// onActivityCreated.
		settingInfoLabelList = null;
		((MainActivity) getActivity()).hideActionBar(false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		LogUtils.d(TAG, "onHiddenChanged(" + hidden + ")");

		super.onHiddenChanged(hidden);

		if (getActivity() != null && AppModel.isLogin(getActivity())) {

		}
	}

	/**
	 * Fragmentを終了する
	 */
	public void dismiss() {
		// Fragmentを削除する
		if (getActivity().getFragmentManager().findFragmentByTag(TAG) != null) {
			getActivity().getFragmentManager().popBackStack();
		}

        // valueOf maps tagFrom to the enum constant with the same name. It throws
        // IllegalArgumentException for a name with no constant and NullPointerException for null.
        // Only MapViewerFragment and useContainerFragment send a screen view; any other constant
        // sends nothing.
        switch (OmmsCnst.tagName.valueOf(tagFrom)) {
            case MapViewerFragment:
                googleAnalyticsManager.sendScreenTracking(activity, GoogleAnalyticsCnst.getScreenName("Home"), null);
                break;
            case useContainerFragment:
                //予約がない場合にGoogleAnalyticsに送信する
                if (!AppModel.hasEvReservation(getActivity().getApplicationContext())) {
                    // For useContainerFragment, the vehicle reservation screen is tracked only
                    // while no EV reservation exists.
                    googleAnalyticsManager.sendScreenTracking(activity, GoogleAnalyticsCnst.getScreenName("VehicleReservation"), null);
                }
                break;
        }
	}

	/**
	 * Fragmentを表示する
	 */
	public void show(Activity activity, String cTagFrom) {
		// Must be set before the commit so that onCreate and onSaveInstanceState see the caller's
		// tag.
		tagFrom = cTagFrom;

		//fragment_container に Fragmentを差し込む
		FragmentTransaction ft = activity.getFragmentManager()
				.beginTransaction();
		// The fragment is added on top of whatever fills the container rather than replacing it,
		// so the screen beneath stays in place and reappears when this entry is popped.
		ft.add(R.id.fragment_container, this, TAG);
		//Fragment遷移時のアニメーション効果無効
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);

		ft.addToBackStack(TAG); // Fragmentの遷移情報を記憶

		ft.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreateView()");

		activity = getActivity();

		this.rootView = inflater.inflate(R.layout.setting_fragment, container, false);

        // The header icon acts as the back button and calls dismiss.
        ImageButton icon = (ImageButton) rootView.findViewById(R.id.icon);
        icon.setOnClickListener(onClickButtonListener);

        setLabel();

        return rootView;
    }
    /** スイッチリストリスナー */
    private AdapterView.OnItemClickListener mSettingSwitchListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Taps on the switch row are only logged here.
            LogUtils.d(TAG, "onItemClick(" + position + ")");
        }
    };

    /** ライセンスリストリスナー */
    private AdapterView.OnItemClickListener mSettingLabelListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            LogUtils.d(TAG, "onItemClick(" + position + ")");

            // The row is identified by comparing its title with the same localized licence label
            // that setLabel used, so the two lookups must produce the same word. The beacon row
            // never matches, so tapping it does nothing.
            if (settingInfoLabelList.get(position).title.equals(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.setting_licence_label)))) {
                SettingLicenceFragment frag = SettingLicenceFragment.newInstance();
                frag.show(SettingFragment.this.getActivity());
            }
        }
    };

    /** 言語候補の選択を表示するクラスリスナー */
    private AdapterView.OnItemClickListener mSettingLabelLanguageListListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // Any exception during the lookup or the transition is logged and the tap is dropped.
            try {
                LogUtils.d(TAG, "onItemClick(" + position + ")");

                //言語選択処理
                if (settingInfoLanguageLabelList.get(position).title.equals(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.setting_language_label)))) {

                    SettingLanguageFragment frag = SettingLanguageFragment.newInstance();
                    // tagFrom is passed on, so the language screen learns which screen originally
                    // opened the settings.
                    frag.show(SettingFragment.this.getActivity(), tagFrom, true);
                }

            } catch (Exception e) {
                LogUtils.printStackTrace(TAG, e);
            }
        }
    };

    /**
     * Needs rootView to be inflated first. If any step throws, everything after it is skipped and
     * the exception is only logged, which leaves the later lists empty or still visible without
     * adapters.
     */
    public void setLabel() {

        try {
            ((TextView)rootView.findViewById(R.id.title)).setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.setting_title)));

            settingInfoLabelList = new ArrayList<SettingInfo>();
            settingInfoLabelList.add(new SettingInfo(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.setting_licence_label)), ""));

            int beaconSettingVal = AppModel.getBluetoothStatus(getActivity());
            //ラベルの初期値はOFF
            String beaconSettingMsg = languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.setting_beacon_off_label));

            // Worked case: status 0 with the beacon service running shows ON. Status 0 with the
            // service stopped, or any non-zero status, keeps the default OFF.
            if (beaconSettingVal == 0) {
                //サービス起動しているかチェック
                boolean isServiceRunning = AppModel.isRunningBeaconService(getActivity());
                if (isServiceRunning) {
                    //ラベルをONにする
                    beaconSettingMsg = languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.setting_beacon_on_label));
                }
            }

            //BEACON表示ラベル
            settingInfoLabelList.add(new SettingInfo(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.setting_beacon_label)), beaconSettingMsg));
            SettingLabelAdapter labelAdapter = new SettingLabelAdapter(
                    getActivity(),
                    R.layout.setting_label_row,
                    settingInfoLabelList);

            ListView listView = (ListView) rootView.findViewById(R.id.setting_label_list);
            //アダプター設定
            listView.setAdapter(labelAdapter);
            //リスナー
            listView.setOnItemClickListener(mSettingLabelListListener);

            //BLE接続前の選択肢コントローラ作成
            settingInfoSwitchList = new ArrayList<SettingInfo>();
            // The row's value is the stored confirm-disable setting that was read when the screen
            // was built.
            settingInfoSwitchList.add(new SettingInfo(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.setting_bluetooth_confirm_disable_label)), AppModel.getBluetoothSettingConfirmDisable(getActivity())));

            SettingSwitchAdapter switchAdapter = new SettingSwitchAdapter(
                    getActivity(),
                    R.layout.setting_switch_row,
                    settingInfoSwitchList);

            ListView switchListView = (ListView) rootView.findViewById(R.id.setting_switch_list);
            //アダプター設定
            switchListView.setAdapter(switchAdapter);
            //リスナー
            switchListView.setOnItemClickListener(mSettingSwitchListListener);


            //言語選択肢リスト
            ListView languageListView = (ListView) rootView.findViewById(R.id.setting_label_language_list);

            //ゾーンの対応言語数を取得
            int languageDisplayBulk = AppModel.getZoneSupportLanguageCount(getActivity());

            //ログイン済みかつ対応言語が複数ある場合
            if (AppModel.isLogin(getActivity()) && languageDisplayBulk > 1) {

                //言語変更ラベル設定
                settingInfoLanguageLabelList = new ArrayList<SettingInfo>();
                // The value column shows the name of the language currently selected in
                // LanguageManager.
                settingInfoLanguageLabelList.add(new SettingInfo(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.setting_language_label)), languageManager.getLanguageName()));
                SettingLabelAdapter languageLabelAdapter = new SettingLabelAdapter(getActivity(),
                        R.layout.setting_label_row,
                        settingInfoLanguageLabelList);

                //アダプター設定
                languageListView.setAdapter(languageLabelAdapter);
                //リスナー
                languageListView.setOnItemClickListener(mSettingLabelLanguageListListener);
            } else {
                //選択肢表示をGONE
                languageListView.setVisibility(View.GONE);
                // The divider is hidden along with the list, so a logged-out user or a zone with a
                // single language gets no language row and no stray separator.
                rootView.findViewById(R.id.divider).setVisibility(View.GONE);
            }

        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }
}
