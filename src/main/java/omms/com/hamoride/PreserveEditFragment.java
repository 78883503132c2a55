/*
 * Shows an edit screen built around a swipe-locked pager whose pages come from ContentsAdapter,
 * opening on page 1. The adapter drives navigation through changeListener, which moves the pager
 * and keeps mPageIndex in step with it. dismiss reads that index: pages 0 and 2 step back to page
 * 1, and dismiss pops the fragment only from page 1. show adds the fragment under TAG so that
 * dismissFragment can find it later. The action bar is hidden once the fragment is attached and
 * shown again on destroy.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import omms.com.hamoride.adapter.ContentsAdapter;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.HoldableViewPager;

public class PreserveEditFragment extends BaseFragment {

	/**
	 * TAG serves as both the fragment tag and the back-stack entry name, and dismissFragment looks
	 * the fragment up by it before popping.
	 */
	public static final String TAG = PreserveEditFragment.class.getSimpleName();

	//言語対応
	private LanguageManager languageManager = LanguageManager.getInstance();

	//タイトル
	public static TextView mTitle;
	//タイトルアイコン
	public static ImageButton mIcon;
	//画面イベントリスナー
	private MainActivity.OmmsFragmentListener mOmmsFragmentListener;
	//View
	private View rootView;
	//パーサーブ用ページャー
	private HoldableViewPager contentsViewPager;
	//パーサーブ用アダプター
	private ContentsAdapter contentsAdapter;
	//ページのインデックス
	private int mPageIndex;
	//コンテキスト
	private static Activity activity;

	/**
	 * アダプターオブジェクトのリスナークラス
	 */
	private ContentsAdapter.OnPreserveChangeListener changeListener = new ContentsAdapter.OnPreserveChangeListener() {
		/**
		 * 指定ページ移動
		 * @param position ページ指定
		 */
		public void moveToPage(int position) {
			LogUtils.d(TAG, "moveToPage(" + position + ")");

			//ページ更新
			contentsViewPager.setCurrentItem(position);
			//Indexの更新
			mPageIndex = position;
		}

		/**
		 * Fragment終了処理
		 */
		public void dismissFragment() {
			LogUtils.d(TAG, "dismissFragment()");
			// Checks that the fragment is still attached and still registered under TAG, so a late
			// call after detach or removal pops nothing.
			if(getActivity() != null && getActivity().getFragmentManager().findFragmentByTag(TAG) != null){
				getActivity().getFragmentManager().popBackStack();
			}
		}
	};

	public static PreserveEditFragment newInstance() {
		PreserveEditFragment df = new PreserveEditFragment();
		return df;
	}

	/**
	 * Fragmentの画面生成時に呼び出される
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreateView()");
		// Kept in a static field so dismiss can cast it to MainActivity for screen tracking; every
		// instance shares the field, and it is overwritten each time a view is created.
		activity = getActivity();

		rootView = inflater.inflate(R.layout.preserve_edit, container, false);

		//ヘッダー語言語対応
		mTitle = (TextView) rootView.findViewById(R.id.title);
		mTitle.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.preserve_edit_title)));

		mIcon = (ImageButton) rootView.findViewById(R.id.icon_button);

		//ViewPager変数を作成
		contentsViewPager = (HoldableViewPager) rootView.findViewById(R.id.contents);

		//それぞれのFragmentにセットを行う
		contentsViewPager.setHoldSwipe(true);

		//パーサブAdapterクラスをインスタンス化
		contentsAdapter = new ContentsAdapter(getActivity());
		//アダプターにリスナーをセット
		contentsAdapter.setOnPreserveChangeListener(changeListener);
		//ページャーにアダプターをセット
		contentsViewPager.setAdapter(contentsAdapter);
		//DefaltPageをセット
		contentsViewPager.setCurrentItem(1);
		//Indexの更新
		mPageIndex = 1;

		//リターン
		return rootView;
	}

	/**
	 * 予約確認・編集の全ての画面の終了処理
	 */
	public void dismiss() {

		// Worked case: with the pager on page 2, dismiss moves to page 1 and sets mPageIndex to 1,
		// and a second dismiss then takes case 1 and pops the fragment. An index outside 0 to 2
		// does nothing.
		switch (mPageIndex) {
			//明細画面の場合
			case 0:
				//チケットFragmentに移動
				changeListener.moveToPage(1);
				break;
			//チケットFragmentの場合
			case 1:
				//Fragmentの終了処理
				changeListener.dismissFragment();

				((MainActivity) activity).sendScreenTracking();
				break;
			//障害報告Fragmentの場合には
			case 2:
				//チケットFragmentに移動
				changeListener.moveToPage(1);
				break;
		}
	}

	public void show(Activity activity) {
		FragmentManager mgr = activity.getFragmentManager();
		FragmentTransaction ft = mgr.beginTransaction();
		ft.add(R.id.fragment_container, this, TAG);
		//Fragment遷移時のアニメーション効果無効
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);

		ft.addToBackStack(TAG); // Fragmentの遷移情報を記憶
		// The commit is skipped while the activity manager reports that state has been saved,
		// because committing after a state save throws IllegalStateException. In that case the
		// fragment is simply not shown.
		if (!((BaseApplication) activity.getApplication()).getActivityManager().isOnSavedInstanceState) {
			ft.commit();
		}
	}

	/**
	 * アクティビティにアタッチ後呼び出し
	 * @param savedInstanceState
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogUtils.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);

		//BTステータス用のバーを非表示
		((MainActivity) getActivity()).hideActionBar(true);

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
		//アラートダイアログのインスタンスをアダプターから取得
		alertDialog = contentsAdapter.getAlertDialog();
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
		//BTステータス用のバーを表示
		((MainActivity) getActivity()).hideActionBar(false);
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		LogUtils.d(TAG, "onHiddenChanged(" + hidden + ")");

		super.onHiddenChanged(hidden);

		if (getActivity() != null && AppModel.isLogin(getActivity())) {

		}
	}

}
