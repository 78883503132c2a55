/*
 * Shows a reservation confirmation with car type, start and end stations, time, optional extra
 * information and warning, and OK and cancel buttons wired to the caller's listeners. newInstance
 * copies every value into fields, show() adds the fragment to fragment_container on the back
 * stack, and onCreateView builds the screen from those fields. For users with points enabled, the
 * screen titled with the localized preserve title offers three mutually exclusive point options.
 * Each choice writes a code to AppModel through setPreserveUsePoint: 0 applies points to the fee,
 * 1 is a picked amount stored with its unit, and 2 is none. Other titles show the choice stored in
 * AppModel instead, and onDestroy resets it to 2.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import omms.com.hamoride.cnst.DivisionCnst;
import omms.com.hamoride.entity.PreserveInfo;
import omms.com.hamoride.entity.User;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.manager.AlertManager.OnSetNumberListener;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;

public class PreserveConfirmFragment extends BaseFragment {
	public static final String TAG = PreserveConfirmFragment.class.getSimpleName();

	private LanguageManager languageManager = LanguageManager.getInstance();

	private String title;
	private String header;
	private String carType;
	private String orgStation;
	private String dstStation;
	private String reserveTime;
	private String extraInfo;
	private String warningMessage;
	private OnClickListener onPosListener;
	private OnClickListener onNegListener;

	/**
	 * Kept so that the click and number-picker listeners, which run after onCreateView, can find
	 * the check boxes.
	 */
	private View rootView;

	// ユーザーの保有ポイント
	private int mTotalPoint = 0;

	/**
	 * Create Instance
	 */
	public static PreserveConfirmFragment newInstance(Context context, String title, String header, String carType,
			String orgStation, String dstStation, String reserveTime, String extraInfo, String warningMessage,
			OnClickListener onPosListener, OnClickListener onNegListener) {
		// Values go into plain fields rather than the argument bundle, and onCreateView reads them
		// from there.
		PreserveConfirmFragment f = new PreserveConfirmFragment();

		f.setTitle(title);
		f.setHeader(header);

		f.setCarType(carType);
		f.setOrgStation(orgStation);
		f.setDstStation(dstStation);
		f.setReserveTime(reserveTime);
		f.setExtraInfo(extraInfo);
		f.setWarningMessage(warningMessage);
		f.setOnPosListener(onPosListener);
		f.setOnNegListener(onNegListener);

		return f;
	}

	private void setTitle(String title) {
		this.title = title;
	}

	private void setHeader(String header) {
		this.header = header;
	}

	private void setCarType(String carType) {
		this.carType = carType;
	}

	private void setOrgStation(String orgStation) {
		this.orgStation = orgStation;
	}

	private void setDstStation(String dstStation) {
		this.dstStation = dstStation;
	}

	private void setReserveTime(String reserveTime) {
		this.reserveTime = reserveTime;
	}

	private void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	private void setWarningMessage(String warningMessage) {
		this.warningMessage = warningMessage;
	}

	private void setOnPosListener(OnClickListener onPosListener) {
		this.onPosListener = onPosListener;
	}

	private void setOnNegListener(OnClickListener onNegListener) {
		this.onNegListener = onNegListener;
	}

	/**
	 * Dismiss Instance
	 */
	public void dismiss() {
		// Returns quietly when the fragment is no longer attached to an activity.
		if (getActivity() == null) {
			return;
		}

		FragmentManager fm = getActivity().getFragmentManager();
		if (fm.findFragmentByTag(TAG) != null) {
			// popBackStack removes the topmost back-stack entry, which is this fragment only while
			// its transaction is on top.
			fm.popBackStack();
		}
	}

	/**
	 * Show Instance
	 *
	 * @param activity
	 */

	public void show(Activity activity) {
		FragmentManager fm = activity.getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.add(R.id.fragment_container, this, TAG);
		ft.setTransition(FragmentTransaction.TRANSIT_NONE);

		ft.addToBackStack(TAG);

		// Committing after the activity has saved its state throws IllegalStateException. While
		// this shared flag is set, the transaction is dropped and the screen is not shown.
		if (!((BaseApplication) activity.getApplication()).getActivityManager().isOnSavedInstanceState)
		{
			ft.commit();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtils.d(TAG, "onActivityCreated()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreateView()");
		// 予約条件確認
		rootView = inflater.inflate(R.layout.preserve_confirm, container, false);
		// タイトル
		TextView titleView = (TextView) rootView.findViewById(R.id.title);
		titleView.setText(title);

		// 戻るアイコン
		ImageButton imagezButton = (ImageButton) rootView.findViewById(R.id.icon);
		imagezButton.setImageResource(R.drawable.ic_action_arrow_back);

		// ヘッダー(「以下の予約を確定しますか？」など)
		TextView headerView = (TextView) rootView.findViewById(R.id.header);
		headerView.setText(header);
		((TextView) rootView.findViewById(R.id.sub_title_riyosyaryo)).setText(languageManager.getWord(
				getActivity().getApplicationContext(), getString(R.string.sub_title_riyosyasyu)));
		// Type
		TextView type = (TextView) rootView.findViewById(R.id.car_type);
		type.setText(carType);

		((TextView) rootView.findViewById(R.id.sub_title_start)).setText(languageManager.getWord(getActivity()
				.getApplicationContext(), getString(R.string.sub_title_start)));
		// 出発ステーション
		TextView staation = (TextView) rootView.findViewById(R.id.start_station);
		staation.setText(orgStation);

		((TextView) rootView.findViewById(R.id.sub_title_end)).setText(languageManager.getWord(getActivity()
				.getApplicationContext(), getString(R.string.sub_title_end)));
		// 到着ステーション
		TextView endstaation = (TextView) rootView.findViewById(R.id.end_station);
		endstaation.setText(dstStation);

		((TextView) rootView.findViewById(R.id.sub_title_start_dt)).setText(languageManager.getWord(getActivity()
				.getApplicationContext(), getString(R.string.sub_title_start_dt)));
		// 利用日時
		TextView startdt = (TextView) rootView.findViewById(R.id.start_dt);
		startdt.setText(reserveTime);

		// 付加表示情報
		TextView extraInfoView = (TextView) rootView.findViewById(R.id.extra_info);
		// TextUtils.isEmpty treats null and an empty string alike, so either one hides the line.
		if (!TextUtils.isEmpty(extraInfo)) {
			extraInfoView.setVisibility(View.VISIBLE);
			extraInfoView.setText(extraInfo);
		} else {
			extraInfoView.setVisibility(View.GONE);
		}

		((TextView) rootView.findViewById(R.id.total_point)).setText(languageManager.getWord(getActivity()
				.getApplicationContext(), getString(R.string.sub_title_point)));

		// フッター(「車種、位置にお間違いがないか、最終ご確認ください。」など)
		TextView footerView = (TextView) rootView.findViewById(R.id.footer);
		if (!TextUtils.isEmpty(warningMessage)) {
			footerView.setVisibility(View.VISIBLE);
			footerView.setText(warningMessage);
		} else {
			footerView.setVisibility(View.GONE);
		}

		// ボタン
		Button positiveButton = (Button) rootView.findViewById(R.id.positive_button);
		positiveButton.setText(languageManager.getWord(getActivity().getApplicationContext(),
				getString(R.string.lable_OK)));
		// The caller's listeners run as given; the fragment does not dismiss itself when either
		// button is pressed.
		positiveButton.setOnClickListener(onPosListener);

		Button negativeButton = (Button) rootView.findViewById(R.id.negative_button);
		// キャンセル
		negativeButton.setText(languageManager.getWord(getActivity().getApplicationContext(),
				getString(R.string.lable_cancel)));
		// Without a negative listener only OK remains, and the back arrow runs the positive
		// listener too; otherwise the arrow acts like cancel.
		if (onNegListener == null) {
			negativeButton.setVisibility(View.GONE);

			imagezButton.setOnClickListener(onPosListener);
		} else {
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setOnClickListener(onNegListener);

			imagezButton.setOnClickListener(onNegListener);
		}
		// ポイント情報エリア
		LinearLayout pointArea = (LinearLayout) rootView.findViewById(R.id.point_area);

		LogUtils.d(TAG, "title=" + title);
		// Any exception in the points section, such as a NullPointerException from a null user or
		// title, hides the points area and stores code 2 (no points) instead of failing the
		// screen.
		try {
			// ユーザー情報取得
			User user = AppModel.getUserData(getActivity());
			boolean userHasPoint = false;
			// Reset each time the view is built so the balance belongs to the current user.
			// Without pointInfo it stays 0 and userHasPoint stays false.
			mTotalPoint=0;
			if (user.pointInfo != null) {
				userHasPoint = user.pointInfo.enable;
				mTotalPoint = user.pointInfo.value;
			}
			if (userHasPoint) {

				// Only the screen whose title equals the localized preserve_title lets the user
				// choose; any other title gets a read-only summary of the stored choice.
				if (title
						.equals(languageManager.getWord(getActivity().getApplicationContext(),
								getString(R.string.preserve_title)))) {

					// ポイント情報エリア表示
					pointArea.setVisibility(View.VISIBLE);
					// ポイント呼び出し可能最低ラインを超えているかのフラグ
					boolean usePoint = true;
					// If the minimum were 100 and the user held 80 points, usePoint would be
					// false. The picker area and its check box would then be disabled, but the
					// apply-to-fee box would stay enabled because the total is not 0.
					if (mTotalPoint < DivisionCnst.getDivisionPointMin()) {
						usePoint = false;
					}
					// The header line below shows the balance, so the separate total_point row is
					// hidden on this screen.
					rootView.findViewById(R.id.total_point).setVisibility(View.GONE);

					// ユーザーの利用可能ポイント表示
					TextView userPoint_h = (TextView) rootView.findViewById(R.id.point_header);
					String point_ = languageManager.getWord(getActivity().getApplicationContext(),
							getString(R.string.label_hamo_point_available));
					// Fills the {%s1} placeholder with the balance; user.pointInfo.value is the
					// same number as mTotalPoint.
					point_ = point_.replace("{%s1}", Integer.toString(user.pointInfo.value));
					userPoint_h.setText(point_);

					// 利用ポイントスピナー
					TextView acStartPoint = (TextView) rootView.findViewById(R.id.using_point);

					point_ = languageManager.getWord(getActivity().getApplicationContext(),
							getString(R.string.label_point));
					// Until a number is picked, the amount label shows the minimum step.
					point_ = point_.replace("{%s1}", String.valueOf(DivisionCnst.getDivisionPointMin()));
					acStartPoint.setText(point_);

					LinearLayout spinner = (LinearLayout) rootView.findViewById(R.id.point_spinner_area);
					// A disabled layout does not deliver clicks, so below the minimum the picker
					// cannot be opened from this area.
					spinner.setOnClickListener(pointSpinnerListener);
					// ここを有効無効にしてポイント利用の選択制御を行う
					spinner.setEnabled(usePoint);

					// ポイント利用の選択肢を記載
					// 利用ポイント
					CheckBox checkbox = (CheckBox) rootView.findViewById(R.id.checkbox_point_using_expense);
					checkbox.setText(languageManager.getWord(getActivity().getApplicationContext(),
							getString(R.string.label_point_using_expense)));
					checkbox.setOnClickListener(pointSpinnerListener);
					// Applying points to the fee is blocked only when the balance is exactly 0.
					if (mTotalPoint == 0) {
						checkbox.setEnabled(false);
					} else {
						checkbox.setEnabled(true);
					}
					// ポイント利用なし
					CheckBox noUseCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_point_no_use);
					noUseCheckBox.setText(languageManager.getWord(getActivity().getApplicationContext(),
							getString(R.string.label_point_no_use)));
					noUseCheckBox.setOnClickListener(pointSpinnerListener);

					// デフォルトではポイントを利用しないを設定
					noUseCheckBox.setChecked(true);
					// Code 2 matches the checked no-use box, so the stored value and the screen
					// agree from the start.
					AppModel.setPreserveUsePoint(getActivity(), 2);

					// ポイント数登録
					CheckBox pointSpinnerCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_point_spinner);
					pointSpinnerCheckBox.setOnClickListener(pointSpinnerListener);
					pointSpinnerCheckBox.setEnabled(usePoint);

				} else {

					LogUtils.d(TAG, "ここは状況表示");
					// 使用ポイント表示
					TextView userPoint = (TextView) rootView.findViewById(R.id.point_header);
					userPoint.setText(languageManager.getWord(getActivity().getApplicationContext(),
							getString(R.string.sub_title_point)));

					TextView pointset = (TextView) rootView.findViewById(R.id.total_point);

					// Read-only path that shows the choice stored earlier. Code 2 is no points, 1
					// is a fixed amount taken from info.unit, and any other value, such as 0,
					// means points go toward the fee.
					PreserveInfo info = AppModel.getPreserveInfo(getActivity());
					if (info.usePoint == 2) {

						pointset.setText(languageManager.getWord(getActivity().getApplicationContext(),
								getString(R.string.label_point_no_use)));

					} else if (info.usePoint == 1) {
						String label = languageManager.getWord(getActivity().getApplicationContext(),
								getString(R.string.label_point_using));
						label = label.replace("{%s1}", String.valueOf(info.unit));
						pointset.setText(label);

					} else {
						pointset.setText(languageManager.getWord(getActivity().getApplicationContext(),
								getString(R.string.label_point_using_expense)));

					}

					// チェックエリア非表示
					LinearLayout checkArea = (LinearLayout) rootView.findViewById(R.id.point_check_area);
					checkArea.setVisibility(View.GONE);

				}

			} else {
				// Points are not enabled: the choice area is hidden and total_point shows the
				// no-use label.
				pointArea.setVisibility(View.GONE);
				TextView userPoint = (TextView) rootView.findViewById(R.id.total_point);
				userPoint.setText(languageManager.getWord(getActivity().getApplicationContext(),
						getString(R.string.label_point_no_use)));

				// チェックエリア非表示
				LinearLayout checkArea = (LinearLayout) rootView.findViewById(R.id.point_check_area);
				checkArea.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			LogUtils.printStackTrace(TAG, e);
			pointArea.setVisibility(View.GONE);
			AppModel.setPreserveUsePoint(getActivity(), 2);
		}

		return rootView;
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
		// Resets the stored choice to no points so a later reservation does not inherit this
		// screen's selection.
		AppModel.setPreserveUsePoint(getActivity(), 2);
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		LogUtils.d(TAG, "onHiddenChanged()");
		super.onHiddenChanged(hidden);

		if (getActivity() != null && AppModel.isLogin(getActivity())) {
		}
	}

	/**
	 * Called by the number picker. The three boxes act as one choice, so the picker box is checked
	 * and the other two are cleared before the amount is stored.
	 */
	private AlertManager.OnSetNumberListener setNumberListener = new OnSetNumberListener() {
		@Override
		public void setNumber(int number) {
			LogUtils.d(TAG, "setNumber(" + number + ")");
			// チェックボックスの更新

			CheckBox usePointSpinner = (CheckBox) rootView.findViewById(R.id.checkbox_point_spinner);
			usePointSpinner.setChecked(true);

			CheckBox checkbox = (CheckBox) rootView.findViewById(R.id.checkbox_point_using_expense);
			checkbox.setChecked(false);
			CheckBox noUseCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_point_no_use);
			noUseCheckBox.setChecked(false);

			TextView acStartPoint = (TextView) rootView.findViewById(R.id.using_point);
			// number is treated as a zero-based step: with a minimum of 100, number 2 gives 100 ×
			// 3 = 300 points.
			int v = DivisionCnst.getDivisionPointMin() * (number + 1);

			String label = languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_point));
			label = label.replace("{%s1}", Integer.toString(v));
			acStartPoint.setText(label);

			// ここで利用ポイントと増加単位を登録
			AppModel.setPreserveUsePoint(getActivity(), 1);
			// Code 1 plus this unit is what the read-only branch of onCreateView later shows
			// through info.usePoint and info.unit.
			AppModel.setPreserveUsePointUnit(getActivity(), v);
		}
	};

	/**
	 * ポイント選択Spinner
	 */
	private View.OnClickListener pointSpinnerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			LogUtils.d(TAG, "onClick()");
			// Registered on the picker area and the three check boxes, so the default branch
			// handles only checkbox_point_spinner.
			switch (v.getId()) {
			case R.id.point_spinner_area:

				LogUtils.d(TAG, "point_spinner_area");
				// The upper bound is the balance clamped to the range from the minimum to the
				// DivisionCnst maximum. With minimum 100 and maximum 1000, a balance of 350 gives
				// 350, a balance of 50 gives 100, and a balance of 5000 gives 1000.
				AlertManager.showNumberPicker(
						languageManager.getWord(getActivity().getApplicationContext(),
								getString(R.string.sub_title_point)), DivisionCnst.getDivisionPointMin(), Math.min(
								Math.max(mTotalPoint, DivisionCnst.getDivisionPointMin()), DivisionCnst
										.getDivisionPointMax()), setNumberListener).show(getFragmentManager(), "");

				break;

			case R.id.checkbox_point_using_expense:
				CheckBox checkbox = (CheckBox) v;
				// A CheckBox toggles itself before its click listener runs, so clicking a checked
				// box would clear it. Forcing it back to checked makes the boxes behave like radio
				// buttons, and the check below is then always true.
				checkbox.setChecked(true);
				LogUtils.d(TAG, "checkbox_point_using_expense:" + checkbox.isChecked());
				if (checkbox.isChecked() == true) {
					CheckBox noUseCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_point_no_use);
					// Clears the other two choices and then stores code 0, which applies points to
					// the fee.
					noUseCheckBox.setChecked(false);

					// スピナーチェック状態の変更
					// 利用ポイント
					CheckBox spinnerCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_point_spinner);
					spinnerCheckBox.setChecked(false);

					// ポイントを利用料金に充当することを登録
					AppModel.setPreserveUsePoint(getActivity(), 0);
				}

				break;

			case R.id.checkbox_point_no_use:
				CheckBox checkbox3 = (CheckBox) v;
				// Same radio-style handling as the apply-to-fee box; this choice clears the other
				// two and stores code 2.
				checkbox3.setChecked(true);
				LogUtils.d(TAG, "checkbox_point_no_use:" + checkbox3.isChecked());
				if (checkbox3.isChecked() == true) {
					CheckBox checkbox4 = (CheckBox) rootView.findViewById(R.id.checkbox_point_using_expense);
					checkbox4.setChecked(false);
					// スピナーチェック状態の変更
					// 利用ポイント
					CheckBox spinnerCheckBox2 = (CheckBox) rootView.findViewById(R.id.checkbox_point_spinner);
					spinnerCheckBox2.setChecked(false);

					// 利用ポイントの利用なしを登録
					AppModel.setPreserveUsePoint(getActivity(), 2);
				}

				break;

			default:
				LogUtils.d(TAG, "checkbox_point_spinner");
				// The click has already toggled this box, so flipping it back leaves it as it was.
				// It becomes checked only when a number is chosen and setNumber runs.
				CheckBox ck = (CheckBox) rootView.findViewById(R.id.checkbox_point_spinner);
				if (ck.isChecked()) {
					// チェックボックス
					((CheckBox) rootView.findViewById(R.id.checkbox_point_spinner)).setChecked(false);
				} else {
					// チェックボックス
					((CheckBox) rootView.findViewById(R.id.checkbox_point_spinner)).setChecked(true);
				}

				// Opens the same picker, with the same bounds, as a click on the picker area.
				AlertManager.showNumberPicker(
						languageManager.getWord(getActivity().getApplicationContext(),
								getString(R.string.sub_title_point)), DivisionCnst.getDivisionPointMin(), Math.min(
								Math.max(mTotalPoint, DivisionCnst.getDivisionPointMin()), DivisionCnst
										.getDivisionPointMax()), setNumberListener).show(getFragmentManager(), "");

				break;
			}
		}
	};

}
