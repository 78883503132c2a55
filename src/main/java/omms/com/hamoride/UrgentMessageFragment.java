/*
 * Shows stored urgent messages one at a time in a full-screen fragment, fetching each body from
 * the server and reporting the user's answer. On start it takes the first stored message, disables
 * the buttons and loads the body asynchronously. The buttons become usable only once the body is
 * scrolled to the bottom or fits without scrolling. A button press posts the chosen operation; on
 * success, or when the close icon is pressed, the current rank is cleared and the next message is
 * drawn, until none remain and the fragment dismisses itself. A session-lost response replaces the
 * message area with a child login fragment, and while the fragment exists the host's action bar
 * stays hidden.
 */
package omms.com.hamoride;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentManager.BackStackEntry;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import omms.com.hamoride.LoginFragment.LoginDialogListener;
import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.entity.UrgentMessage;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceManager.KeyValuePair;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.service.ServiceTask.ServiceTaskListener;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.widget.BottomGetScrollView;
import omms.com.hamoride.view.widget.BottomGetScrollView.ScrollToBottomListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重要通知
 * 
 */
public class UrgentMessageFragment extends BaseFragment {

    /**
     * Used both as this fragment's tag and as the back-stack entry name in the activity and child
     * fragment managers; dismiss() and dismissAllChildFragment() look entries up or compare them
     * by this value.
     */
    public static final String TAG = UrgentMessageFragment.class.getSimpleName();
    /**
     * Assigned in onCreateView and passed as the analytics context on every close path, so those
     * paths need the view to have been created first.
     */
    private Activity activity;


    
	private View rootView;
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	// ********************************ボタン定数********************************
	private static final int OPERATION_AGREE = 0;
	private static final int OPERATION_DISAGREE = 1;
	/**
	 * Sent for any message whose buttonType is not "0", whichever button was pressed; AGREE and
	 * DISAGREE are only used when buttonType is "0".
	 */
	private static final int OPERATION_CONFIRMED = 10;

	private String mParam1;
	private String mParam2;

	/**
	 * The message currently on screen, always the first entry of the stored list; its messageUrl,
	 * messageId, buttonType and rank drive the fetch, the agreement post and the clearing step.
	 */
	private UrgentMessage mUrgentMessage;

	private TextView mTitleText;// タイトル
	private TextView mMessageText;// 本文
	private BottomGetScrollView mScrollView;// 本文
	private ImageButton mCancelButton;// キャンセルボタン
	private Button mPositiveButton;// OKボタン
	private Button mNegativeButton;// Noボタン

	private LanguageManager languageManager = LanguageManager.getInstance();
	private GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();

	/**
	 * Kept in a field so the anonymous layout listener can pass itself to
	 * removeOnGlobalLayoutListener and fire only once.
	 */
	private OnGlobalLayoutListener mGlobalLayoutListener;
	/**
	 * Set when the body could not be loaded; while true, changeButtonEnable(true) still disables
	 * the buttons. It is reset to false only after a fetch result arrives with sendFlag set.
	 */
	private boolean mForceDisableButton;

	// 閉じるイベント処理
	private UrgentMessageFragmentDismissListener mUrgentMessageFragmentDismissListener;

	/**
	 * 閉じる処理
	 */
	public interface UrgentMessageFragmentDismissListener {
		public void onDismiss();
	}

	/**
	 * 閉じるイベント処理を設定します。
	 * 
	 * @param urgentMessageFragmentDismissListener
	 */
	public void setUrgentMessageFragmentDismissListener(
			UrgentMessageFragmentDismissListener urgentMessageFragmentDismissListener) {
		// Cleared again after it fires in dismiss() or onCancelLogin, so onDestroy calls onDismiss
		// at most once per registration.
		this.mUrgentMessageFragmentDismissListener = urgentMessageFragmentDismissListener;
	}

	/**
	 * 表示させた自分のFragmentを閉じます。
	 */
	public void dismiss() {
		LogUtils.d(TAG, "dismiss()");
		// Child fragments are cleared first so the message layout is visible again before this
		// fragment is removed or handed back to its parent.
		dismissAllChildFragment();

		if (this.getParentFragment() == null) {
			LogUtils.d(TAG, "親フラグメントがいない");

			// Without a parent the fragment was added by show(), so it is looked up in the
			// activity's manager under TAG.
			if (this.getActivity() != null && this.getActivity().getFragmentManager() != null
					&& this.getActivity().getFragmentManager().findFragmentByTag(TAG) != null) {
				Fragment f = this.getActivity().getFragmentManager().findFragmentByTag(TAG);
				LogUtils.d(TAG, "isAdded=" + f.isAdded());
				LogUtils.d(TAG, "isRemoving=" + f.isRemoving());

				// Popping only when the fragment is still added and not already being removed
				// keeps a second dismiss() call from popping the activity back stack again.
				if (f.isAdded() && !f.isRemoving()) {
					// POP_BACK_STACK_INCLUSIVE also removes the entry named TAG itself, which is
					// the one show() pushed.
					this.getActivity().getFragmentManager().popBackStackImmediate(TAG,
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}

		} else {
			LogUtils.d(TAG, "親フラグメントがいる");
			FragmentManager fm = this.getChildFragmentManager();

			int count = fm.getBackStackEntryCount();
			LogUtils.d(TAG, "count=" + count);
			if (count > 0) {
				BackStackEntry entry = fm.getBackStackEntryAt(0);
				LogUtils.d(TAG, "p0:entry=" + entry.getName());
				// Flags of 0 pop every child entry above the first one but leave entry 0 on the
				// stack.
				fm.popBackStackImmediate(entry.getId(), 0);
			}

			// イベント受け渡し
			if (mUrgentMessageFragmentDismissListener != null) {
				mUrgentMessageFragmentDismissListener.onDismiss();
				mUrgentMessageFragmentDismissListener = null;
			}
		}

		// アラート閉じる
		dismissAlertDialog();
	}

	public void show(Activity mActivity) {
		LogUtils.d(TAG, "show()");

		FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
		// The entry is added under TAG and pushed with the same name, which is what dismiss()
		// later finds and pops inclusively.
		ft.add(R.id.fragment_container, this, TAG);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		ft.addToBackStack(TAG);
		// The transaction is committed only while the activity manager's isOnSavedInstanceState
		// flag is false; when it is true the transaction is dropped and the fragment never
		// appears.
		if (!((BaseApplication)mActivity.getApplication()).getActivityManager().isOnSavedInstanceState) {
			ft.commit();
		}
	}

	/**
	 * このフラグメントの子フラグメントを次のフラグメントで表示させます。
	 * 
	 * @param lf
	 *            表示するフラグメント
	 */
	public void showLoginFragmentChild(LoginFragment lf) {
		LogUtils.d(TAG, "showLoginFragmentChild()");
		// Uses rootView, so it must be called after onCreateView; dismissAllChildFragment reverses
		// these two visibility changes.
		rootView.findViewById(R.id.urgent_view_layout).setVisibility(View.GONE);
		rootView.findViewById(R.id.urgent_fragment_container).setVisibility(View.VISIBLE);

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.urgent_fragment_container, lf, LoginFragment.TAG);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		// The child back-stack entry is named TAG.
		ft.addToBackStack(TAG);
		ft.commit();
	}

	/**
	 * 自分の子フラグメントをすべて閉じます。
	 */
	public void dismissAllChildFragment() {
		LogUtils.d(TAG, "dismissAllChildFragment()");
		FragmentManager fm = getChildFragmentManager();
		int count = fm.getBackStackEntryCount();
		LogUtils.d(TAG, "count=" + count);
		if (count > 0) {
			BackStackEntry entry = fm.getBackStackEntryAt(0);
			LogUtils.d(TAG, "0:entry=" + entry.getName());
			// If the first entry's name is TAG it is kept; any other first entry is popped
			// together with every entry above it.
			if (!entry.getName().equals(TAG)) {
				fm.popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				LogUtils.d(TAG, "自分は消さない");
			}

		}
		// The visibility reset happens even when nothing was popped, so the message area is always
		// shown afterwards.
		rootView.findViewById(R.id.urgent_view_layout).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.urgent_fragment_container).setVisibility(View.GONE);
	}

	// ********************************重要通知取得・表示********************************
	/**
	 * 重要通知領域の初期表示
	 */
	private void drawUrgentMessage() {
		LogUtils.d(TAG, "drawUrgentMessage()");
		try {
			// A JSONException from reading the stored list falls through to the catch below, which
			// shows a generic error dialog built from an empty ServiceResponse.
			List<UrgentMessage> msg = AppModel.getUrgentMessages(getActivity().getApplicationContext());
			if (msg == null || msg.isEmpty()) {
				// 重要通知がないので画面は閉じる
				LogUtils.d(TAG, "重要通知がない！ので画面は閉じる");
				// After closing, the Home screen is tracked only when isLoginUrgent is false and
				// there is no EV reservation; isLoginUrgent is reset to false in every case. The
				// same sequence appears in changeUrgentMessage and onSuccessLogin.
				dismiss();
				if (!googleAnalyticsManager.isLoginUrgent 
						&& !AppModel.hasEvReservation(activity.getApplicationContext())) {
					googleAnalyticsManager.sendScreenTracking(activity,
							GoogleAnalyticsCnst.getScreenName("Home"), null);
				}
				googleAnalyticsManager.isLoginUrgent = false;
				return;
			}

			// Only the head of the list is shown; the rest are reached by clearing this message's
			// rank in changeUrgentMessage and drawing again.
			mUrgentMessage = msg.get(0);

			// 重要通知のタイトルの表示するタイトルはアプリ共通定数から取得
			mTitleText.setText(languageManager.getWord(getActivity().getApplicationContext(),
					getString(R.string.urgent_message_title)));
			// ボタン表示
			mPositiveButton.setText(mUrgentMessage.buttonPositiveLabel);
			// An empty negative label hides the second button, leaving a single-answer message.
			if (TextUtils.isEmpty(mUrgentMessage.buttonNegativeLabel)) {
				// 非表示
				mNegativeButton.setVisibility(View.GONE);
			} else {
				mNegativeButton.setVisibility(View.VISIBLE);
				// いいえボタン
				mNegativeButton.setText(mUrgentMessage.buttonNegativeLabel);
			}

			// The body is cleared and the buttons disabled until the fetch completes, so an
			// earlier message's text and enabled state never carry over.
			mMessageText.setText("");

			// ボタン一旦無効にする
			changeButtonEnable(false);

			showProgress();
			ServiceTask serviceTask = new ServiceTask(getUrgentMessageTaskListener);
			// No arguments are passed; doInBackground reads messageUrl straight from
			// mUrgentMessage.
			serviceTask.execute();
		} catch (JSONException e) {
			LogUtils.printStackTrace(TAG, e);
			ServiceResponse result = new ServiceResponse();
			alertDialog = AlertManager.showErrorDialog(getActivity(), result,
					negativeButtonClickListener);
		}

	}

	/**
	 * 重要通知取得
	 */
	private ServiceTaskListener getUrgentMessageTaskListener = new ServiceTaskListener() {

		@Override
		public void onPreExecute() {

		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			return ServiceManager.getUrgentMessage(getActivity(), mUrgentMessage.messageUrl);
		}

		@Override
		public void onPostExecute(ServiceResponse result) {
			dismissProgress();
			dismissAlertDialog();
			final Activity activity = getActivity();
			// A failed send, or a fragment already detached from its activity, ends here with the
			// buttons still disabled and the body left empty.
			if (!result.sendFlag || activity == null) {
				return;
			}

			mForceDisableButton = false;

			try {
				if (!TextUtils.isEmpty(result.message)) {
					mMessageText.setText(result.message);
				} else {
					// An empty body is treated as a server error: the generic error text is shown
					// and the buttons are locked, because a user should not answer a message they
					// could not read.
					mForceDisableButton = true;
					// エラーの文言をMessageTextに表示
					// サーバエラー
					String msg = languageManager.getWord(activity.getApplicationContext(),
							getActivity().getString(R.string.error_99));
					mMessageText.setText(msg);
				}
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
				mForceDisableButton = true;
				// エラーの文言をMessageTextに表示
				// サーバエラー
				String msg = languageManager.getWord(activity.getApplicationContext(),
						getActivity().getString(R.string.error_99));
				mMessageText.setText(msg);
			}

			// Runs after the new body has been laid out. onScrollToBottom can only fire when the
			// content scrolls, so a short body is checked here instead: for example, a scroll view
			// 800 pixels high holding text 500 pixels high enables the buttons at once.
			mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if (!mForceDisableButton) {
						// onScrollToBottom のスクロールできるかチェック
						if (mScrollView.getHeight() > mMessageText.getHeight()) {
							// コンテンツが少なすぎる場合はボタンを使用可にする
							changeButtonEnable(true);
						}
					}
					// Removed after the first layout pass, so later relayouts do not re-enable
					// buttons the user has not yet earned.
					removeOnGlobalLayoutListener(mMessageText.getViewTreeObserver(),
							mGlobalLayoutListener);
				}
			};
			mMessageText.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

		}

	};

	/**
	 * {@link ViewTreeObserver#removeOnGlobalLayoutListener}の代替メソッド
	 * 
	 * <p>
	 * {@link android.os.Build.VERSION_CODES#JELLY_BEAN}より前のバージョンでは
	 * {@link ViewTreeObserver#removeGlobalOnLayoutListener}を使用する。
	 * 
	 * @param observer
	 *            {@link ViewTreeObserver}
	 * @param listener
	 *            {@link ViewTreeObserver.OnGlobalLayoutListener}
	 */
	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void removeOnGlobalLayoutListener(ViewTreeObserver observer,
			OnGlobalLayoutListener listener) {
		if (observer != null) {
			// Before JELLY_BEAN only the older removeGlobalOnLayoutListener name exists; both
			// calls remove the same listener.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				observer.removeGlobalOnLayoutListener(listener);
			} else {
				observer.removeOnGlobalLayoutListener(listener);
			}
		}
	}

	/**
	 * 画面更新時の重要通知領域の再表示
	 */
	public void changeUrgentMessage() {

		FragmentManager fm = getChildFragmentManager();

		// While the login child is showing, cancelling the login takes precedence over moving to
		// the next message.
		if (fm.findFragmentByTag(LoginFragment.TAG) != null) {
			// ログイン中の場合 はログイン画面を閉じる
			LoginFragment f = (LoginFragment) fm.findFragmentByTag(LoginFragment.TAG);
			f.cancelLogin();
		} else {// ログイン中以外

			try {
				// ボタン一旦無効にする
				changeButtonEnable(false);

				// Clears the stored message by the rank of the one on screen, then re-reads the
				// list; the new head becomes the next message drawn.
				AppModel.clearUrgentMessages(getActivity(), mUrgentMessage.rank);
				List<UrgentMessage> msg = AppModel.getUrgentMessages(getActivity());
				if (msg == null || msg.isEmpty()) {
					// 重要通知がないので画面は閉じる
					LogUtils.d(TAG, "重要通知がない！ので画面は閉じる");
					dismiss();
					if (!googleAnalyticsManager.isLoginUrgent 
							&& !AppModel.hasEvReservation(activity.getApplicationContext())) {
						googleAnalyticsManager.sendScreenTracking(activity,
								GoogleAnalyticsCnst.getScreenName("Home"), null);
					}
					googleAnalyticsManager.isLoginUrgent = false;
				} else {
					// 次の重要通知を表示する
					drawUrgentMessage();
				}

			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
				ServiceResponse result = new ServiceResponse();
				// Any failure while clearing or re-reading shows the generic error dialog and
				// leaves the buttons disabled.
				alertDialog = AlertManager.showErrorDialog(getActivity(), result,
						negativeButtonClickListener);
			}

		}

	}

	// ********************************ボタン押下処理********************************
	/**
	 * はい・いいえボタンの同意状態更新
	 * 
	 * @param positive OKかNoか
	 */
	private void agreementUrgentMessage(boolean positive) {
		showProgress();
		ServiceTask serviceTask = new ServiceTask(agreementTaskListener);
		String operation;
		// Example: buttonType "0" with the negative button sends "1"; buttonType "1" with either
		// button sends "10".
		if (mUrgentMessage.buttonType.equals("0")) {
			if (positive) {
				operation = String.valueOf(OPERATION_AGREE);
			} else {
				operation = String.valueOf(OPERATION_DISAGREE);
			}
		} else {
			operation = String.valueOf(OPERATION_CONFIRMED);
		}
		// These two strings arrive in doInBackground as params[0] and params[1].
		serviceTask.execute(mUrgentMessage.messageId, operation);
	}

	/**
	 * はい・いいえボタンの同意状態更新
	 */
	private ServiceTaskListener agreementTaskListener = new ServiceTaskListener() {

		@Override
		public void onPreExecute() {

		}

		@Override
		public ServiceResponse doInBackground(String... params) {
			List<KeyValuePair> nameValuePair = new ArrayList<KeyValuePair>();
			nameValuePair.add(new KeyValuePair("message_id", params[0]));
			nameValuePair.add(new KeyValuePair("operation", params[1]));
			// Posts message_id and operation to the agreement endpoint through
			// ServiceManager.send.
			return ServiceManager.send(getActivity(), "/agreement", nameValuePair);
		}

		@Override
		public void onPostExecute(ServiceResponse result) {
			dismissProgress();
			dismissAlertDialog();
			final Activity activity = getActivity();
			if (!result.sendFlag || activity == null) {
				return;
			}

			try {

				// Only a successful check advances to the next message; every other outcome leaves
				// the current one on screen behind a dialog.
				if (result.check()) {
					// 成功
					changeUrgentMessage();

				} else {

					JSONObject json = result.json;
					int code = AppModel.getResultCode(json);
					switch (code) {

					case 90:
						// 案内ダイアログを表示
						alertDialog = AlertManager.showGuidanceDialog(activity,
								negativeButtonClickListener);
						break;
					case 98:
						// エラー表示後、ログイン画面に遷移
						alertDialog = AlertManager.show(
								activity,
								R.drawable.dg_alert,
								languageManager.getWord(activity.getApplicationContext(),
										activity.getString(R.string.error_title)),
								languageManager.getWord(activity.getApplicationContext(),
										activity.getString(R.string.error_98)),
								languageManager.getWord(activity.getApplicationContext(),
										activity.getString(R.string.lable_close)),
								clickSessionLostDialog, null, null, null, null);
						break;

					default:
						// その他のコードはエラー
						alertDialog = AlertManager.showErrorDialog(activity, result,
								negativeButtonClickListener);

					}

				}
			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
				// The exception is attached to the response before the error dialog is built from
				// it.
				result.exception = e;
				alertDialog = AlertManager.showErrorDialog(activity, result,
						negativeButtonClickListener);
			}

		}
	};

	/**
	 * ボタンを有効化・無効化する
	 * 
	 * @param enable
	 *            true/Button .. ボタンを有効 false Button .. ボタンを無効
	 */
	private void changeButtonEnable(boolean enable) {
		LogUtils.d(TAG, "changeButtonEnable(" + enable + ")");
		// mForceDisableButton overrides a request to enable, so a body that failed to load keeps
		// both buttons unclickable and greyed out.
		if (!mForceDisableButton && enable) {
			mPositiveButton.setClickable(true);
			mPositiveButton.setBackgroundResource(R.drawable.orange_button_stateful);
			mPositiveButton.setTextColor(Color.BLACK);
			mNegativeButton.setClickable(true);
			mNegativeButton.setBackgroundResource(R.drawable.gray_button_stateful);
			mNegativeButton.setTextColor(Color.BLACK);

		} else {
			// The negative button uses the same gray background whether enabled or not; only its
			// clickability and text colour change.
			mPositiveButton.setClickable(false);
			mPositiveButton.setBackgroundResource(R.drawable.gray_button_stateful);
			mPositiveButton.setTextColor(getResources().getColor(R.color.a_gray999));
			mNegativeButton.setClickable(false);
			mNegativeButton.setBackgroundResource(R.drawable.gray_button_stateful);
			mNegativeButton.setTextColor(getResources().getColor(R.color.a_gray999));
		}

	}

	// ********************************ライフサイクル********************************

	/**
	 * Use this factory method to create a new instance of this fragment using
	 * the provided parameters.
	 * 
	 * @param param1
	 *            Parameter 1.
	 * @param param2
	 *            Parameter 2.
	 * @return A new instance of fragment UrgentMessageFragment.
	 */
	public static UrgentMessageFragment newInstance(String param1, String param2) {
		LogUtils.d(TAG, "newInstance()");

		UrgentMessageFragment fragment = new UrgentMessageFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);

		return fragment;
	}

	public UrgentMessageFragment() {
		// Required empty public constructor
	}

	/**
	 * OKボタンクリック処理
	 */
	private OnClickListener clickPositiveButtonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LogUtils.d(TAG, "onClick(ポジティブボタン)");
			agreementUrgentMessage(true);

		}
	};

	/**
	 * Noボタンクリック処理
	 */
	private OnClickListener clickNegativeButtonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LogUtils.d(TAG, "onClick(ネガティブボタン)");
			agreementUrgentMessage(false);

		}
	};

	/**
	 * ★閉じるボタン
	 */
	private OnClickListener clickCancelButtonListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			LogUtils.d(TAG, "onClick(閉じるボタン)");

			// 次の重要通知へ切り替える
			changeUrgentMessage();

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogUtils.d(TAG, "onCreate()");

		((MainActivity) getActivity()).hideActionBar(true);
		
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Held in a field and used as the context for analytics calls.
		activity = getActivity();
		LogUtils.d(TAG, "onCreateView()");
		rootView = inflater.inflate(R.layout.fragment_urgent_message, container, false);

		// ---------------------------------
		// 子フラグメント 初期化
		// ---------------------------------
		rootView.findViewById(R.id.urgent_view_layout).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.urgent_fragment_container).setVisibility(View.GONE);

		// ---------------------------------
		// テキスト
		// ---------------------------------
		mTitleText = (TextView) rootView.findViewById(R.id.title);
		mMessageText = (TextView) rootView.findViewById(R.id.urgent_message_text);
		mMessageText.setText("");
		mScrollView = (BottomGetScrollView) rootView.findViewById(R.id.urgent_message_scroll);
		// Enables the buttons once the body has been scrolled to the end, but only while the title
		// text is not empty.
		mScrollView.setScrollToBottomListener(new ScrollToBottomListener() {

			@Override
			public void onScrollToBottom(BottomGetScrollView scrollView) {
				LogUtils.d(TAG, "onScrollToBottom()");
				if (!TextUtils.isEmpty(mTitleText.getText())) {
					changeButtonEnable(true);
				} else {
					LogUtils.d(TAG, "テキストなし");
				}
			}
		});

		// ---------------------------------
		// ボタン
		// ---------------------------------

		// 閉じるボタン
		mCancelButton = (ImageButton) rootView.findViewById(R.id.icon);
		mCancelButton.setOnClickListener(clickCancelButtonListener);

		// 同意ボタン
		mPositiveButton = (Button) rootView.findViewById(R.id.positive_button);
		mPositiveButton.setOnClickListener(clickPositiveButtonListener);

		// 同意しないボタン
		mNegativeButton = (Button) rootView.findViewById(R.id.negative_button);
		mNegativeButton.setOnClickListener(clickNegativeButtonListener);

		return rootView;
	}

	@Override
	public void onDestroyView() {
		LogUtils.d(TAG, "onDestroyView()");
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtils.d(TAG, "onActivityCreated()");
	}

	@Override
	public void onStart() {
		super.onStart();
		LogUtils.d(TAG, "onStart()");
		// Runs on every start, so returning to the fragment re-reads the stored list and fetches
		// the current body again.
		drawUrgentMessage();
	}

	@Override
	public void onPause() {
		LogUtils.d(TAG, "onPause()");
		super.onPause();
		// A progress indicator left open by a pending fetch is closed when the fragment leaves the
		// foreground.
		dismissProgress();
	}

	@Override
	public void onStop() {
		LogUtils.d(TAG, "onStop()");
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.d(TAG, "onResume()");
	}

	@Override
	public void onDestroy() {
		LogUtils.d(TAG, "onDestroy()");

		// 閉じる処理
		if (mUrgentMessageFragmentDismissListener != null) {
			// When dismiss() already fired the listener it was nulled there, so this fires only
			// for registrations still pending, such as after a pop with no parent.
			mUrgentMessageFragmentDismissListener.onDismiss();
		}
		mUrgentMessageFragmentDismissListener = null;

		((MainActivity) getActivity()).hideActionBar(false);
		
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		LogUtils.d(TAG, "onHiddenChanged(" + hidden + ")");
		super.onHiddenChanged(hidden);
	}

	/**
	 * セッションロスト:ログイン画面に遷移 チャイルドフラグメントを閉じて子フラグメントとしてログイン画面を表示します。
	 */
	private OnClickListener clickSessionLostDialog = new OnClickListener() {

		@Override
		public void onClick(View v) {

			try {
				// Failures to save the login history are logged only, so the switch to the login
				// screen goes ahead.
				AppModel.saveLoginHistory(getActivity());

			} catch (Exception e) {
				LogUtils.printStackTrace(TAG, e);
			}

			// アラートすべて閉じる
			dismissAlertDialog();

			// セッションロスト ログイン画面に遷移 チャイルドフラグメントを閉じてから
			dismissAllChildFragment();

			// 子フラグメントとしてログイン画面表示する
			LoginFragment f = LoginFragment.newInstance(true);
			f.setLoginFragmentListener(loginListener);
			// Passing null leaves the login child with only this fragment's loginListener to
			// report back to.
			f.setOmmsFragmentListener(null);
			showLoginFragmentChild(f);
		}
	};

	// ログインリスナー
	private LoginDialogListener loginListener = new LoginDialogListener() {

		@Override
		public void onSuccessLogin(Bundle bundle) {
			LogUtils.d(TAG, "loginListener.onSuccessLogin()");
			// ログイン成功したら閉じる
			dismiss();
			if (!googleAnalyticsManager.isLoginUrgent 
					&& !AppModel.hasEvReservation(activity.getApplicationContext())) {
				googleAnalyticsManager.sendScreenTracking(activity,
						GoogleAnalyticsCnst.getScreenName("Home"), null);
			}
			googleAnalyticsManager.isLoginUrgent = false;
		}

		@Override
		public void onCancelLogin(Bundle bundle) {
			LogUtils.d(TAG, "loginListener.onCancelLogin()");

			// 親の画面をログアウトに遷移する。
			dismissAllChildFragment();
			// Nulled before the home switch so onDestroy does not call onDismiss when the logout
			// transition removes this fragment.
			mUrgentMessageFragmentDismissListener = null;
			((MainActivity) getActivity()).changeLogoutHome();
		}
	};
}
