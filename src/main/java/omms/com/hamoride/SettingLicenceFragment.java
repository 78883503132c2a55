/*
 * Shows the licence screen: a title localized through LanguageManager above a WebView that loads a
 * bundled HTML asset. show adds the fragment under TAG and puts it on the back stack. The header
 * icon calls dismiss, which pops the back stack only while a fragment with that tag is registered.
 * The lifecycle callbacks only log and defer to the base class.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;

public class SettingLicenceFragment extends BaseFragment {
	/**
	 * Used as both the fragment tag and the back-stack entry name, and dismiss checks for it
	 * before popping.
	 */
	public static final String TAG = "SettingLicenceFragment";

	private View.OnClickListener onClickButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	private View rootView;
	private LanguageManager languageManager = LanguageManager.getInstance();


	public static SettingLicenceFragment newInstance() {
		SettingLicenceFragment df = new SettingLicenceFragment();
		Bundle args = new Bundle();
		df.setArguments(args);
		return df;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getArguments();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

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
	}

	/**
	 * Fragmentを表示する
	 */
	public void show(Activity activity) {

		//fragment_container に Fragmentを差し込む
		FragmentTransaction ft = activity.getFragmentManager()
				.beginTransaction();
		// The fragment is added on top of the current container content rather than replacing it,
		// so the screen beneath stays in place and shows again when this entry is popped.
		ft.add(R.id.fragment_container, this, TAG);
		//Fragment遷移時のアニメーション効果無効
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);

		ft.addToBackStack(TAG); // Fragmentの遷移情報を記憶

		ft.commit();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreateView()");

		this.rootView = inflater.inflate(R.layout.setting_licence_fragment, container, false);

		ImageButton icon = (ImageButton) rootView.findViewById(R.id.icon);
		// The header icon acts as the back button.
		icon.setOnClickListener(onClickButtonListener);

		//タイトル
		((TextView) rootView.findViewById(R.id.title)).setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.setting_licence_label)));

		//ライセンスのWEB表示
		WebView contents = (WebView) rootView.findViewById(R.id.licence_web_view);

		contents.loadUrl("file:///android_asset/licence.html");

		return rootView;
	}
}
