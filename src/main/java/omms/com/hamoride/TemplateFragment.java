/*
 * A bare fragment that inflates the use_container layout, logs its lifecycle calls, and on a
 * warning-dialog click closes the dialog and asks the listener to return to the home map.
 */
package omms.com.hamoride;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;

public class TemplateFragment extends BaseFragment {

	/**
	 * Taken from MapViewerFragment's class name, so log lines from this fragment carry that name.
	 */
	public static final String TAG = MapViewerFragment.class.getSimpleName();
	private View rootView;
	private MainActivity.OmmsFragmentListener mOmmsFragmentListener;

	private boolean dialogShowing = false;

	public static TemplateFragment newInstance() {
		TemplateFragment df = new TemplateFragment();
		return df;
	}

	/**
	 * Must be called before clickWarningDialog fires, since that handler calls the listener
	 * without a null check.
	 */
	public void setOmmsFragmentListener(MainActivity.OmmsFragmentListener listener) {
       LogUtils.d(TAG, "setOmmsFragmentListener()");
		mOmmsFragmentListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreateView()");
		rootView = inflater.inflate(R.layout.use_container, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LogUtils.d(TAG, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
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
		LogUtils.d(TAG, "onHiddenChanged()");

		super.onHiddenChanged(hidden);

		if(getActivity()!=null) {
			if(AppModel.isLogin(getActivity())==true) {
			}
		}
	}

	/**
	 * Clears the showing flag and dismisses the alert before moving to the home map through the
	 * listener.
	 */
	private View.OnClickListener clickWarningDialog = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			LogUtils.d(TAG, "onClick()");
			dialogShowing = false;
			dismissAlertDialog();

			mOmmsFragmentListener.onMoveHomeMap();
		}
	};
}
