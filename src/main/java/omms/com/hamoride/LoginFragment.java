/*
 * Runs the login screen as a fragment with two stages that share one inflated view: a list of
 * saved logins, then a form with user ID, password and a zone spinner whose credentials go to
 * ServiceManager.login through a ServiceTask. On a successful result it stores the login in
 * AppModel, picks the display language from the login history, a downloaded language file or the
 * zone default, and may warn that the language is not offered in the zone. It then sets up
 * Firebase and shows any urgent messages in a child fragment before reporting success to the
 * LoginDialogListener. initialLoginHistoryList must run before initialLoginForm, because the form
 * decides its own visibility from the history layout. Zones are matched by position: the spinner
 * adapter is filled in the order of AppModel's zone configuration, and each click handler maps the
 * selected index back into that list.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.List;

import omms.com.hamoride.adapter.LoginHistoryAdapter;
import omms.com.hamoride.adapter.SpinnerAdapter;
import omms.com.hamoride.analytics.GoogleAnalyticsManager;
import omms.com.hamoride.analytics.cnst.GoogleAnalyticsCnst;
import omms.com.hamoride.database.LoginHistoryDBController;
import omms.com.hamoride.entity.GlobalConfiguration;
import omms.com.hamoride.entity.GlobalConfigurationZone;
import omms.com.hamoride.entity.LoginHistory;
import omms.com.hamoride.entity.SupportLanguage;
import omms.com.hamoride.entity.UrgentMessage;
import omms.com.hamoride.firebase.FirebaseManager;
import omms.com.hamoride.language.LanguageDownloadTask;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.language.LanguageUtil;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.service.ServiceTask;
import omms.com.hamoride.utils.DateFormatDataUtil;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.view.method.MutableLinkMovementMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown inside the activity's fragment_container under TAG. Callers must set the
 * LoginDialogListener before the user can close or log in, because the close path and both success
 * paths call it without a null check.
 */
public class LoginFragment extends BaseFragment {
    /**
     * Serves as the fragment tag and as the back stack entry name, in both the activity's and the
     * child fragment manager.
     */
    public static final String TAG = LoginFragment.class.getSimpleName();
    private static final String ARG_DIRECT_KEY = "direct_key";
    /**
     * Request code for every browser launch from this screen; onActivityResult reacts only to this
     * value.
     */
    protected static final int LOGIN_GUIDANCE_BROWSER = 100;

    private Activity mActivity;
    protected View loginView;
    private EditText idEdit;
    private ImageView closeButton;
    private Button loginButton, registrationButton;
    private EditText passwdEdit;
    private SpinnerAdapter zoneAdapter;
    private Spinner zoneSpinner;
    private ListView mHistoryListView;
    private LinearLayout mHistoryView, mLoginView;
    private MainActivity.OmmsFragmentListener mOmmsFragmentListener;
    private LoginDialogListener mLoginFragmentListener;
    /**
     * True for a re-login of the stored user: the history list is hidden and the zone spinner and
     * ID field are locked.
     */
    private boolean mDirect;
    /**
     * Filled from the database in initialLoginHistoryList. List row i maps to entry i, and the
     * footer row sits at index mLogins.size().
     */
    private List<LoginHistory> mLogins;
    /**
     * Last login response. It is kept so setLogin and the language warning button can carry on
     * with it after a download or an alert.
     */
    private JSONObject mJson;
    /**
     * Language requested for the login. It is set on the login click, overwritten from history on
     * success, and read by checkDispLanguage.
     */
    private String mLanguageCode, mLanguageName, mLanguageMessage;
    /**
     * Warning texts are captured before the language is switched, so the warning is built from
     * words looked up in the language active at that moment.
     */
    private String mLanguageAlertTitle, mLanguageAlertButton;
    /**
     * Written on the background thread in doInBackground and read afterwards by setLogin and by
     * the failure tracking.
     */
    private String mZoneId;
    private LanguageManager languageManager = LanguageManager.getInstance();
    GoogleAnalyticsManager googleAnalyticsManager = GoogleAnalyticsManager.getInstance();
    /**
     * Set when the success event has been sent, so the failure event at the end of onPostExecute
     * is skipped.
     */
    private boolean sendSuccessLoginEventTracking = false;
    /**
     * Cleared while an external browser page is open and restored by onActivityResult.
     */
    private boolean mCanDestroy = true;
    private int mFirebaseLoopCount = 0;

    /**
     * Handles a cancel: updates a visible urgent message, otherwise unwinds the child stack,
     * otherwise behaves like the close button.
     */
    public void cancelLogin() {
        LogUtils.d(TAG, "cancelLogin()");
        FragmentManager fm = getChildFragmentManager();
        if (fm.findFragmentByTag(UrgentMessageFragment.TAG) != null) {
            //表示中の緊急通知友の変更
            UrgentMessageFragment f = (UrgentMessageFragment) fm.findFragmentByTag(UrgentMessageFragment.TAG);
            // When an urgent message is on screen, the message is changed instead of closing
            // anything.
            f.changeUrgentMessage();
        } else {
            int count = fm.getBackStackEntryCount();
            LogUtils.d(TAG, "count=" + count);
            if (count > 0) {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
                LogUtils.d(TAG, "0:entry=" + entry.getName());
                // Popping back to the first entry, inclusive, removes every child entry at once.
                fm.popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                // Passing a null view is fine because clickCloseListener ignores its argument;
                // this calls onCancelLogin and then dismiss.
                clickCloseListener.onClick(null);
            }
        }
    }

    /**
     * Final step of a successful login, reached only through setFirebaseInfo.
     */
    private void loginSuccess() {
        try {
            // Closes the progress dialog that the success path in onPostExecute deliberately left
            // open.
            dismissProgress();
            //緊急通知項目取得
            List<UrgentMessage> msg = AppModel.getUrgentMessages(getActivity());
            if (msg != null && !msg.isEmpty()) {
                LogUtils.d(TAG, "重要事項がある");
                //以前に表示した子フラグメントを削除
                dismissAllChildFragment();

                GoogleAnalyticsManager.isLoginUrgent = true;

                UrgentMessageFragment fragment = UrgentMessageFragment.newInstance("", "");
                // Success is reported only when the urgent message closes, not when it opens.
                fragment.setUrgentMessageFragmentDismissListener(new UrgentMessageFragment.UrgentMessageFragmentDismissListener() {
                    @Override
                    public void onDismiss() {
                        LogUtils.d(TAG, "onDismiss()");
                        mLoginFragmentListener.onSuccessLogin(getArguments());
                        dismissAllChildFragment();
                        loginView.findViewById(R.id.login_view_layout).setVisibility(View.GONE);
                        loginView.findViewById(R.id.login_fragment_container).setVisibility(View.GONE);
                        // ログインFragment削除
                        if (getActivity() != null && getActivity().getFragmentManager() != null
                                && getActivity().getFragmentManager().findFragmentByTag(TAG) != null) {
                            // Pops by name, inclusive, which removes this fragment's entry
                            // together with any entries above it.
                            getActivity().getFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                });
                showUrgentMessageFragmentChild(fragment);
            } else {
                LogUtils.d(TAG, "重要事項通知は無い");

                // Without urgent messages this pops the top entry of the activity's back stack,
                // whichever it is, as long as this fragment is present.
                if (getActivity().getFragmentManager().findFragmentByTag(TAG) != null) {
                    getActivity().getFragmentManager().popBackStackImmediate();
                }
                mLoginFragmentListener.onSuccessLogin(getArguments());
            }
        } catch (Exception e) {
            // Any exception is only logged, so onSuccessLogin may not be called on that path.
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * Firebase情報の設定を実施
     *
     * @param json
     */
    private void setFirebaseInfo(JSONObject json) {
        // The return for a response without "firebase" still passes through the finally block, so
        // loginSuccess runs in that case too.
        try {
            if (!json.has("firebase")) {
                return;
            }
            // Reads the zone stored by AppModel.setLogin, which must already have run for this
            // response.
            String zoneId = String.valueOf(AppModel.getZoneInfo(getActivity()).zoneId);
            FirebaseManager firebaseManager = new FirebaseManager();
            firebaseManager.initialize(getActivity().getApplicationContext(), json.getJSONObject("firebase"), zoneId);

            // The static flag lets only the first call in the process start the sync while the
            // flag stays set.
            if (!FirebaseManager.isFirebaseTask) {
                FirebaseManager.isFirebaseTask = true;
                firebaseManager.syncFirebase(getActivity().getApplicationContext());
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        } finally {
            // Runs on every path, whether the Firebase setup finished, returned early or threw.
            loginSuccess();
        }
    }

    /**
     * 緊急メッセージ子フラグメントを表示する
     */
    public void showUrgentMessageFragmentChild(UrgentMessageFragment fragment) {
        // The urgent message replaces the login layout inside the same view rather than opening a
        // new screen.
        LogUtils.d(TAG, "showUrgentMessageFragmentChild()");
        //初回ログインFrameを消す
        loginView.findViewById(R.id.login_view_layout).setVisibility(View.GONE);
        //親ビューを表示
        loginView.findViewById(R.id.login_fragment_container).setVisibility(View.VISIBLE);
        // 緊急メッセージの表示
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.add(R.id.login_fragment_container, fragment, UrgentMessageFragment.TAG);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        // Because the entry is named TAG, dismissAllChildFragment leaves it on the stack when it
        // is the first child entry.
        ft.addToBackStack(TAG);
        ft.commit();
    }

    /**
     * すべての子フラグメントを削除する
     */
    public void dismissAllChildFragment() {
        // Unwinds the child back stack and switches the view back to the login layout.
        LogUtils.d(TAG, "dismissAllChildFragment()");
        FragmentManager fm = getChildFragmentManager();
        int count = fm.getBackStackEntryCount();
        LogUtils.d(TAG, "count=" + count);
        if (count > 0) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
            LogUtils.d(TAG, "0:entry=" + entry.getName());
            // Only a first entry whose name is not TAG is popped, together with everything above
            // it; in every case the views below are reset.
            if(!entry.getName().equals(TAG)) {
                fm.popBackStackImmediate(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }else{
                LogUtils.d(TAG, "自分は消さない");
            }
        }
        //初回ログインFrameを表示
        loginView.findViewById(R.id.login_view_layout).setVisibility(View.VISIBLE);
        //親ビューを非表示
        loginView.findViewById(R.id.login_fragment_container).setVisibility(View.GONE);
    }

    /**
     * Creates a new instance of {@link LoginFragment}.
     *
     * @return LoginFragment
     */
    public static LoginFragment newInstance(boolean direct) {
        // The direct flag travels in the arguments, so it survives re-creation and is also what
        // the listener callbacks receive.
        LoginFragment f = new LoginFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_DIRECT_KEY, direct);
        f.setArguments(args);
        return f;
    }

    public void setOmmsFragmentListener(MainActivity.OmmsFragmentListener listener) {
        mOmmsFragmentListener = listener;
    }

    public void dismiss() {
        LogUtils.d(TAG, "dismiss()");
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first so it does not stay open over the next screen.
        inputMethodManager.hideSoftInputFromWindow(passwdEdit.getWindowToken(), 0);
        // On the form in normal mode this steps back to the history list. In direct mode, or from
        // the list, it closes the whole login screen.
        if (mLoginView.getVisibility() == View.VISIBLE && !mDirect) {
            mLoginView.setVisibility(View.GONE);
            // Both stages are rebuilt; the history list is made visible, so initialLoginForm hides
            // the form.
            initialLoginHistoryList();
            initialLoginForm();
        } else {
            if (getActivity().getFragmentManager().findFragmentByTag(TAG) != null) {
                getActivity().getFragmentManager().popBackStack(TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            dismissAlertDialog();

            if (mOmmsFragmentListener != null) {
                // After closing, the activity is asked to show the home map.
                mOmmsFragmentListener.onMoveHomeMap();
            }
        }
    }

    public void show(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        // A second show call while the fragment is attached does nothing, so only one login screen
        // exists at a time.
        if (fm.findFragmentByTag(TAG) != null) {
            LogUtils.d(TAG, "ログイン画面は既に表示中");
        } else {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container, this, TAG);
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.addToBackStack(TAG);
            ft.commit();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is cached for listeners that run after the task; the analytics calls use
        // this reference.
        mActivity = getActivity();
        if (getArguments() != null) {
            mDirect = getArguments().getBoolean(ARG_DIRECT_KEY, false);
        }
        // Inflated without a parent and returned as the fragment's root.
        loginView = inflater.inflate(R.layout.login, null, false);
        //初回ログインFrameを表示
        loginView.findViewById(R.id.login_view_layout).setVisibility(View.VISIBLE);
        //親ビューを非表示
        loginView.findViewById(R.id.login_fragment_container).setVisibility(View.GONE);

        closeButton = (ImageView) loginView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(clickCloseListener);
        TextView historySubTitleView = (TextView) loginView.findViewById(R.id.login_sub_title_history);
        historySubTitleView.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.login_sub_title_history)));
        // The history list is built before the form, because initialLoginForm reads its
        // visibility.
        initialLoginHistoryList();
        if (mDirect) {
            // In direct mode the history is hidden before the form is built, so the form opens
            // straight away.
            mHistoryView.setVisibility(View.GONE);
        }
        initialLoginForm();

        return loginView;
    }

    /**
     * Rebuilds the history list from the database each time it is called, including every return
     * from the form.
     */
    protected void initialLoginHistoryList() {
        mHistoryView = (LinearLayout) loginView.findViewById(R.id.history_layout);
        View footer = getActivity().getLayoutInflater().inflate(R.layout.login_footer, null);
        TextView newAccountText = (TextView) footer.findViewById(R.id.new_account_text);
        newAccountText.setText(languageManager.getWord(getActivity().getApplicationContext(),getString(R.string.login_new_account)));
        LoginHistoryDBController dbController = new LoginHistoryDBController(getActivity());
        mLogins = dbController.loadAll();
        LoginHistoryAdapter adapter =
                new LoginHistoryAdapter(getActivity(), R.layout.login_row, mLogins);

        mHistoryListView = (ListView) loginView.findViewById(R.id.history_list);
        // The footer is added only once; a footer added on each rebuild would show up as extra
        // rows.
        if (!mHasFooter) {
            mHistoryListView.addFooterView(footer);
            mHasFooter = true;
        }

        mHistoryListView.setAdapter(adapter);
        TextView title = (TextView) loginView.findViewById(R.id.title);
        title.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.login_title_history)));

        // Always leaves the list visible; callers that want the form hide it afterwards.
        mHistoryView.setVisibility(View.VISIBLE);
        mHistoryListView.setOnItemClickListener(mLoginHistoryListener);
    }

    private AdapterView.OnItemClickListener mLoginHistoryListener
            = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Selecting a row either fills the form from history or, for the footer, opens an
            // empty form.
            LogUtils.d(TAG, "onItemClick(" + position + ")");
            // Resets to the first zone, so a history zone that no longer exists falls back to
            // index 0.
            defaultSpinnerIndex = 0;
            // A position equal to mLogins.size() is the footer row and takes the new-login branch.
            if (mLogins.size() > position) {
                idEdit = (EditText) loginView.findViewById(R.id.idEdit);
                idEdit.setText(mLogins.get(position).getOmmsId());
                List<GlobalConfigurationZone> configs = AppModel.getGlobalConfigurationZone(getActivity());
                for (int i = 0; i < configs.size(); i++) {
                    GlobalConfigurationZone config = configs.get(i);
                    // Zone ids are compared as strings. Example: a history zone of "3" with config
                    // ids 1, 3 and 5 selects index 1.
                    if (String.valueOf(config.id).equals(mLogins.get(position).getZoneId())) {
                        defaultSpinnerIndex = i;
                        break;
                    }
                }
            } else {
                LogUtils.d(TAG, "新規ログイン");
                // These fields still hold views from the previous initialLoginForm call, which the
                // rebuild below looks up again.
                idEdit.setText("");
                passwdEdit.setText("");
            }
            mHistoryView.setVisibility(View.GONE);
            // With the list hidden, the rebuild shows the form and applies defaultSpinnerIndex.
            initialLoginForm();
        }
    };

    /**
     * Reports false while a browser page opened from this screen has not returned.
     */
    public boolean canDestroy() {
        return mCanDestroy;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.d(TAG, "onActivityResult(requestCode=" + requestCode + " resultCode=" + resultCode + ")");
        if (requestCode == LOGIN_GUIDANCE_BROWSER) {
            // Any other request code leaves the flag unchanged.
            mCanDestroy = true;
        }
    }

    /**
     * Input filter shared by the ID and password fields.
     */
    class TextEditFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // The class holds letters, digits, space through slash, colon through at sign, left
            // brace through tilde, and underscore.
            String allowed = "^[a-zA-Z0-9 -/:-@{-~\\_]+$"; // 半角英数字と半角記号のみ入力可能
            // A deletion arrives as an empty source, which fails the "+" pattern. Returning ""
            // here still means "replace with nothing", so deleting keeps working. An insertion
            // that would make the text longer than 20 characters is dropped.
            if (!source.toString().matches(allowed)) {
                return "";
            } else if (dest.length() - (dend - dstart) + (end - start) > 20) {
                return "";
            }
            return source;
        }
    }

    /**
     * Used by every error and validation alert on this screen. Each tap clears AppModel, even
     * after a plain empty-field warning.
     */
    protected View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            AppModel.clear(mActivity);
            if (isAlertShowing()) {
                alertDialog.dismiss();
            }
        }
    };

    /**
     * Button of the unsupported-language warning: the warning does not stop the login, which goes
     * on to Firebase setup and loginSuccess.
     */
    protected View.OnClickListener languageErrorButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isAlertShowing()) {
                alertDialog.dismiss();
            }

            setFirebaseInfo(mJson);
        }
    };

    /**
     * Second half of a successful login, run once the language file question is settled, either
     * directly or after the download finishes.
     */
    private void setLogin() {

        try {
            /////////////////////////////////////////////////////
            // ログインした言語コードの言語定義が存在しない場合、デフォルト言語とする
            /////////////////////////////////////////////////////
            if (checkLanguageFile(languageManager.getLanguageCode())) {
                LanguageUtil.setLanguageInfoData(getActivity(), languageManager.getLanguageCode(), "", 0);
            } else {
                LanguageUtil.setLanguageInfoData(getActivity(), LanguageUtil.getDefaultLanguageInfo(getActivity(), mZoneId).code, "", 0);
            }

            // 言語切り替え画面等の表示用データを設定する。
            LanguageUtil.getDispLanguageCode(getActivity(), mZoneId);
            // Re-applies the language manager's code, name and primary type after
            // getDispLanguageCode has updated them.
            LanguageUtil.setLanguageInfoData(getActivity(), languageManager.getLanguageCode(), languageManager.getLanguageName(), languageManager.getPrimaryType());

            // ログイン処理
            AppModel.setLogin(getActivity(), mJson);
            // ログイン後、DateFormat データ作成
            DateFormatDataUtil.getInstance().setUpFormat(getActivity().getApplicationContext(), Integer.parseInt(mZoneId));

            // The check uses mLanguageCode, the language requested for the login, rather than the
            // code just applied.
            if (!checkDispLanguage(mZoneId)) {
                LogUtils.d(TAG, "現在の言語がゾーン別表示可能言語に存在しない");

                //メッセージ組み立て
                String message = mLanguageMessage;
                // {%s1} becomes the requested language name captured in onPostExecute, and {%s2}
                // the language now in effect.
                message = message.replace("{%s1}", mLanguageName);
                message = message.replace("{%s2}", languageManager.getLanguageName());

                alertDialog = AlertManager.show(getActivity(),
                        R.drawable.dg_alert,
                        mLanguageAlertTitle,
                        message,
                        mLanguageAlertButton,
                        languageErrorButtonClickListener,
                        null,
                        null,
                        null,
                        null);
            } else {
                // The language is offered in the zone, so login continues without a warning.
                setFirebaseInfo(mJson);
            }
        } catch (Exception e) {
            // An exception is only logged, and then neither the warning nor setFirebaseInfo runs.
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * Opens the recovery, first-time and guide links of the form in an external browser.
     */
    private MutableLinkMovementMethod.OnUrlClickListener urlClickListener
            = new MutableLinkMovementMethod.OnUrlClickListener() {

        @Override
        public void onUrlClick(TextView widget, Uri uri) {
            LogUtils.d(TAG, "onUrlClick()");
            switch (widget.getId()) {
                case R.id.lost_password_textview:
                case R.id.lost_login_id_textview:
                case R.id.first_time_textview: {
                    // The selected zone is found by comparing display names, and adapter index i
                    // is used as the zone list index. With duplicate names the first one wins.
                    for (int i = 0; i < zoneAdapter.getCount(); i++) {
                        String value = (String) zoneAdapter.getItem(i);
                        if (value.equals(zoneSpinner.getSelectedItem())) {
                            List<GlobalConfigurationZone> configs = AppModel.getGlobalConfigurationZone(getActivity());
                            LogUtils.d(TAG, "zoneId=" + configs.get(i).id);
                            // A zone without a zone id shows the zone validation alert and opens
                            // nothing.
                            if(configs.get(i).isZoneIdEmpty()){
                                alertDialog = AlertManager.show(getActivity(),
                                        R.drawable.dg_alert,
                                        null,
                                        languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.login_zone_validation)),
                                        negativeButtonClickListener,
                                        null);
                                return;
                            }
                            LogUtils.d(TAG, "zoneId=" + configs.get(i).id);
                            break;
                        }
                    }
                    // Marks the fragment as busy until onActivityResult returns from the browser.
                    mCanDestroy = false;
                    // Only the recovery links get the language parameter; the first-time link is
                    // opened as it is.
                    if(widget.getId() != R.id.first_time_textview){
                        String uriStrLang = LanguageUtil.addURLLanguageParameter(getActivity().getApplicationContext(), uri.toString());
                        uri = Uri.parse(uriStrLang);
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivityForResult(intent, LOGIN_GUIDANCE_BROWSER);
                    break;
                }
                case R.id.guid_textview:
                    if (uri != null) {
                        // The guide link is opened only when its URL is not empty.
                        if(!uri.toString().equals("")) {
                            mCanDestroy = false;
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivityForResult(intent, LOGIN_GUIDANCE_BROWSER);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Movement method shared by the four link text views; a new one is created on each form
     * rebuild.
     */
    protected MutableLinkMovementMethod mMethod;

    /**
     * Callbacks of the login ServiceTask. Parameters arrive in the order user ID, password, zone
     * ID, language code.
     */
    private ServiceTask.ServiceTaskListener loginTaskListener
            = new ServiceTask.ServiceTaskListener() {
        // Captured in the background step so the success path can match it against the history.
        private String userId;

        @Override
        public void onPreExecute() {
        }

        @Override
        public ServiceResponse doInBackground(String... params) {
            userId = params[0];
            // Stores the zone so setLogin and the failure tracking later use the zone that was
            // actually sent.
            mZoneId = params[2];
            return ServiceManager.login(getActivity(), params[0], params[1], params[2], params[3]);
        }

        @Override
        public void onPostExecute(ServiceResponse response) {
            Activity activity = getActivity();
            try {
                dismissAlertDialog();
                // Without a sent request or an attached activity, the branch at the end clears
                // AppModel.
                if (response.sendFlag && activity != null) {
                    sendSuccessLoginEventTracking = false;
                    mJson = response.json;
                    int resultCode = AppModel.getResultCode(mJson);

                    boolean sendTracking = true;
                    // The progress stays open only for a checked response with code 0; setLogin or
                    // the download keeps it until loginSuccess.
                    if (!response.check() || resultCode != 0) {
                        dismissProgress();
                    }

                    if (response.check()) {
                        if (resultCode == 0) {

                            // The login is stored here and again in setLogin with the same
                            // response.
                            AppModel.setLogin(activity, mJson);
                            BaseApplication baseApplication = (BaseApplication) mActivity.getApplication();
                            Tracker tracker = baseApplication.getDefaultTracker();
                            tracker.setScreenName(GoogleAnalyticsCnst.getScreenName("Login"));
                            // Marks success so the failure event below is not sent as well.
                            sendSuccessLoginEventTracking = true;
                            googleAnalyticsManager.sendEventTracking(mActivity, "LoginSuccess", null);

                            dismissAlertDialog();
                            mLanguageCode = languageManager.getLanguageCode();
                            mLanguageName = languageManager.getLanguageName();
                            mLanguageMessage = languageManager.getWord(activity.getApplicationContext(), getString(R.string.language_not_support));
                            mLanguageAlertTitle = languageManager.getWord(getActivity(), getString(R.string.warning_title));
                            mLanguageAlertButton = languageManager.getWord(getActivity(), getString(R.string.lable_close));

                            // 履歴に存在するユーザIDの場合、言語設定を更新する
                            for (LoginHistory loginHistory : mLogins) {
                                if (loginHistory.getOmmsId().equals(userId) && loginHistory.getZoneId().equals(mZoneId)) {
                                    set_language:
                                    {
                                        // The labelled break leaves only the block, so the loop
                                        // goes on to the next history entry.
                                        if (loginHistory.getLanguageCode() == null)
                                            break set_language;
                                        LogUtils.d(TAG, "ログイン履歴から言語設定を取得します");
                                        mLanguageCode = loginHistory.getLanguageCode();
                                        LanguageUtil.setLanguageInfoData(activity, mLanguageCode, "", 0);

                                        List<SupportLanguage> languages = AppModel.getGlobalConfiguration(activity).languages;
                                        for (SupportLanguage language : languages) {
                                            // The name is looked up in the global language list,
                                            // and mLanguageName is unchanged when no code matches.
                                            if (mLanguageCode.equals(language.code)) {
                                                mLanguageName = language.name;
                                                break;
                                            }
                                        }

                                        // An unlabelled break ends the enclosing history loop, so
                                        // the first matching entry with a language wins.
                                        break;
                                    }
                                }
                            }

                            // 言語表示設定の保存

                            LanguageUtil.getDispLanguageCode(activity, mZoneId);

                            // ログインした言語コードの言語定義が存在しない場合、言語定義のダウンロードを実施する
                            if (LanguageUtil.judgeDownloadLanguageFile(activity, languageManager.getLanguageCode())) {
                                showProgress();
                                LogUtils.d(TAG, "言語定義ファイルダウンロード");

                                LanguageDownloadTask task =
                                        new LanguageDownloadTask(languageDownloadTaskListener, languageManager.getLanguageCode());
                                task.execute();
                            } else {
                                setLogin();
                            }
                        } else if (resultCode == 1) {
                            alertDialog = AlertManager.showErrorDialog(
                                    activity, response, negativeButtonClickListener);
                        } else if (resultCode == 2) {
                            alertDialog = AlertManager.showErrorDialog(
                                    activity, response, negativeButtonClickListener);
                        }
                    } else if (mJson != null && resultCode >= 200) {
                        HashMap<Integer, String> messages = AppModel.getErrorMessages(mJson);
                        String message = messages.get(resultCode);
                        if (message != null) {
                            alertDialog = AlertManager.showErrorDialog(
                                    getActivity(), languageManager.getWord(activity.getApplicationContext(), message), negativeButtonClickListener);
                        } else {
                            alertDialog = AlertManager.showErrorDialog(
                                    activity, response, negativeButtonClickListener);
                        }
                    } else {
                        // Only codes 1 and 2 count as login failures for tracking in this branch.
                        if (resultCode == 1 || resultCode == 2) {
                            sendTracking = true;
                        } else {
                            sendTracking = false;
                        }
                        alertDialog = AlertManager.showErrorDialog(
                                activity, response, negativeButtonClickListener);

                    }
                    // The failure event needs a good status code, no success event and a
                    // tracking-worthy result.
                    if (response.checkStatusCode() && !sendSuccessLoginEventTracking && sendTracking) {
                        BaseApplication baseApplication = (BaseApplication) mActivity.getApplication();
                        Tracker tracker = baseApplication.getDefaultTracker();
                        tracker.setScreenName(GoogleAnalyticsCnst.getScreenName("Login"));
                        googleAnalyticsManager.sendEventTracking(mActivity, "LoginFailure", null, mZoneId);
                    }

                } else {
                    AppModel.clear(mActivity);
                }
            } catch (JSONException e) {
                LogUtils.printStackTrace(TAG, e);
                // The parse error is attached to the response so the error dialog can report it.
                response.exception = e;

                // dismiss runs before the alert, so the alert does not depend on the login form
                // staying open.
                dismiss();
                alertDialog = AlertManager.showErrorDialog(
                        activity, response, negativeButtonClickListener);
            } catch (NullPointerException e) {
                LogUtils.printStackTrace(TAG, e);
                // A null value met on the way ends the attempt by clearing the stored model,
                // without a dialog.
                AppModel.clear(activity);
            }
        }
    };

    /**
     * 言語定義ファイル存在判定
     *
     * @param languageCode
     * @return boolean
     */
    private Boolean checkLanguageFile(String languageCode) {

        // Returns false when the data is empty, when the JSON has no usable "language_file_data",
        // or when anything throws, including a null string failing isEmpty.
        Boolean result = true;
        try {
            String languageData = LanguageUtil.getLanguageData(getActivity(), languageCode);

            if (languageData.isEmpty()) {
                // 言語定義ファイルが存在しない場合
                LogUtils.d(TAG, "言語定義ファイル情報が存在しない");
                result = false;
            } else {
                JSONObject languageDataJson = new JSONObject(languageData);
                if (languageDataJson.isNull("language_file_data")) {
                    // 言語定義ファイル本体が存在しない場合
                    LogUtils.d(TAG, "言語定義ファイルが存在しない");
                    result = false;
                }
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            result = false;
        }

        return result;
    }

    /**
     * 現在の言語がゾーン別表示可能言語に存在するか判定
     *
     * @param zoneId
     * @return boolean
     */
    private Boolean checkDispLanguage(String zoneId) {

        Boolean result = false;
        GlobalConfigurationZone tmpZoneConfig;

        // True only when mLanguageCode is in the global language list and also in the zone's
        // supported list; the zoneId argument only selects the zone.
        List<GlobalConfigurationZone> zoneConfigs = AppModel.getGlobalConfigurationZone(getActivity());
        GlobalConfiguration config = AppModel.getGlobalConfiguration(getActivity());

        tmpZoneConfig = new GlobalConfigurationZone();
        // The loop has no break, so when several configs share the id, the last one is used.
        for (GlobalConfigurationZone zoneConfig : zoneConfigs) {
            if (zoneConfig.id == Integer.valueOf(zoneId)) {
                tmpZoneConfig = zoneConfig;
            }
        }

        // Example: mLanguageCode "en", global list with "en", zone list holding "ja" and "en"
        // gives true; a zone list with only "ja" gives false.
        for (SupportLanguage supportLanguage : config.languages) {
            if (tmpZoneConfig.zoneUserSupportLanguage.contains(supportLanguage.code)
                    && supportLanguage.code.equals(mLanguageCode)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Builds the form for the current history state and zone list, and rebinds its listeners on
     * every call.
     */
    protected void initialLoginForm() {
        mMethod = new MutableLinkMovementMethod();
        mMethod.setOnUrlClickListener(urlClickListener);
        mLoginView = (LinearLayout) loginView.findViewById(R.id.login_layout);
        // The form is visible only while the history list is hidden.
        if (mHistoryView.getVisibility() == View.VISIBLE) {
            mLoginView.setVisibility(View.GONE);
        } else {
            mLoginView.setVisibility(View.VISIBLE);
            TextView title = (TextView) loginView.findViewById(R.id.title);
            title.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.login_button_lbl)));
        }

        TextView loginZoneText = (TextView) loginView.findViewById(R.id.textView2);
        loginZoneText.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.login_zone_txt)));

        loginButton = (Button) loginView.findViewById(R.id.login_button);
        loginButton.setOnClickListener(clickLoginListener);
        loginButton.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.login_button_lbl)));

        registrationButton = (Button) loginView.findViewById(R.id.registrate_button);
        registrationButton.setOnClickListener(clickRegistrationListener);
        registrationButton.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.login_registrate_lbl)));

        zoneAdapter =
                new SpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item);
        zoneAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

        // Zone names are added in config order, which every index-based lookup in the click
        // listeners relies on.
        List<GlobalConfigurationZone> configs = AppModel.getGlobalConfigurationZone(getActivity());
        for (int i = 0; i < configs.size(); i++) {
            GlobalConfigurationZone config = configs.get(i);
            zoneAdapter.add(languageManager.getWord(getActivity().getApplicationContext(), config.name));
        }
        zoneSpinner = (Spinner) loginView.findViewById(R.id.login_zone_spinner);
        zoneSpinner.setAdapter(zoneAdapter);
        // Updates hints and link texts for the zone at the selected position.
        zoneSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LogUtils.d(TAG, "onItemSelected(position=" + position + ")");
                TextView lostPasswordTextview = (TextView) loginView.findViewById(R.id.lost_password_textview);
                TextView loginIdTextview = (TextView) loginView.findViewById(R.id.lost_login_id_textview);
                TextView firstTimeTextview = (TextView) loginView.findViewById(R.id.first_time_textview);
                TextView guidTextview = (TextView) loginView.findViewById(R.id.guid_textview);

                GlobalConfiguration globalConfiguration = AppModel.getGlobalConfiguration(getActivity());
                // Reads the zone list from the global configuration, indexed by the same position
                // as the adapter.
                List<GlobalConfigurationZone> configs = globalConfiguration.zones;
                if (configs.size() > 0) {
                    GlobalConfigurationZone config = configs.get(position);

                    // idHintが空の場合は、非表示にする
                    if (!TextUtils.isEmpty(config.idHint)) {
                        idEdit.setHint(languageManager.getWord(getActivity().getApplicationContext(), config.idHint));
                    } else {
                        idEdit.setHint("");
                    }

                    // passwordHintが空の場合は、非表示にする
                    if (!TextUtils.isEmpty(config.passwordHint)) {
                        passwdEdit.setHint(languageManager.getWord(getActivity().getApplicationContext(), config.passwordHint));
                    } else {
                        passwdEdit.setHint("");
                    }

                    // Without link info all four links are hidden.
                    if (config.linkInfo != null) {
                        // registerが空の場合は、ボタンを非表示にする
                        // lvm_zone_idが空の場合は、ボタンを表示
                        if (TextUtils.isEmpty(config.linkInfo.register) && !config.isZoneIdEmpty()) {
                            registrationButton.setVisibility(View.GONE);
                        } else {
                            registrationButton.setVisibility(View.VISIBLE);
                        }
                        // passwordRecoveryが空の場合は、文字列を非表示にする
                        // lvm_zone_idが空の場合は、ボタンを表示;
                        if (TextUtils.isEmpty(config.linkInfo.passwordRecovery) && !config.isZoneIdEmpty()) {
                            lostPasswordTextview.setVisibility(View.GONE);
                        } else {
                            String reminderUrl = languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_forgot_password_01));
                            // The URL is placed into an anchor so the movement method passes it to
                            // urlClickListener as a Uri.
                            reminderUrl += "<a href='" + config.linkInfo.passwordRecovery + "'>";
                            reminderUrl += languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_forgot_password_02)) + "</a>";

                            CharSequence cs = Html.fromHtml(reminderUrl);
                            lostPasswordTextview.setMovementMethod(mMethod);
                            lostPasswordTextview.setText(cs);
                            lostPasswordTextview.setVisibility(View.VISIBLE);
                        }
                        // idRecoveryが空の場合は、文字列を非表示にする
                        // lvm_zone_idが空の場合は、ボタンを表示
                        if (TextUtils.isEmpty(config.linkInfo.idRecovery) && !config.isZoneIdEmpty()) {
                            loginIdTextview.setVisibility(View.GONE);
                        } else {
                            String reminderUrl = languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_forgot_login_id_01));
                            reminderUrl += "<a href='" + config.linkInfo.idRecovery + "'>";
                            reminderUrl += languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_forgot_login_id_02)) + "</a>";

                            CharSequence cs = Html.fromHtml(reminderUrl);
                            loginIdTextview.setMovementMethod(mMethod);
                            loginIdTextview.setText(cs);
                            loginIdTextview.setVisibility(View.VISIBLE);
                        }
                        // 初めてのユーザーガイドが空の場合は、非表示にする
                        // lvm_zone_idが空の場合は、表示
                        String firstGuideUrl = languageManager.getWord(getActivity().getApplicationContext(), "GL00003"+config.id);
                        if (TextUtils.isEmpty(firstGuideUrl) && !config.isZoneIdEmpty()) {
                            firstTimeTextview.setVisibility(View.GONE);
                        } else {
                            String reminderUrl = languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_first_time_01));
                            reminderUrl += "<a href='" + firstGuideUrl + "'>";
                            reminderUrl += languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_first_time_02)) + "</a>";

                            CharSequence cs = Html.fromHtml(reminderUrl);
                            firstTimeTextview.setMovementMethod(mMethod);
                            firstTimeTextview.setText(cs);
                            firstTimeTextview.setVisibility(View.VISIBLE);
                        }
                        // ユーザーガイドが空の場合は、非表示にする
                        // lvm_zone_idが空の場合は、表示
                        String guideUrl = languageManager.getWord(getActivity().getApplicationContext(), "GL000030");
                        if (TextUtils.isEmpty(guideUrl) && !config.isZoneIdEmpty()) {
                            guidTextview.setVisibility(View.GONE);
                        } else {
                            String reminderUrl = languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_guid_01));
                            reminderUrl += "<a href='" + guideUrl + "'>";
                            reminderUrl += languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.label_guid_02)) + "</a>";

                            CharSequence cs = Html.fromHtml(reminderUrl);
                            guidTextview.setMovementMethod(mMethod);
                            guidTextview.setText(cs);
                            guidTextview.setVisibility(View.VISIBLE);
                        }
                    } else {
                        lostPasswordTextview.setVisibility(View.GONE);
                        loginIdTextview.setVisibility(View.GONE);
                        firstTimeTextview.setVisibility(View.GONE);
                        guidTextview.setVisibility(View.GONE);
                    }
                } else {
                    lostPasswordTextview.setVisibility(View.GONE);
                    loginIdTextview.setVisibility(View.GONE);
                    firstTimeTextview.setVisibility(View.GONE);
                    guidTextview.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // A single zone cannot be changed, so the spinner is disabled.
        if (zoneAdapter.getCount() == 1) {
            zoneSpinner.setEnabled(false);
        }

        // One filter instance serves both fields, as it keeps no state.
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new TextEditFilter();

        idEdit = (EditText) loginView.findViewById(R.id.idEdit);
        idEdit.setFilters(filters);
        passwdEdit = (EditText) loginView.findViewById(R.id.passwdEdit);
        // The password is cleared on every rebuild, also when a history row fills in the ID.
        passwdEdit.setText("");
        passwdEdit.setFilters(filters);
        passwdEdit.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on the password field logs in directly; only the key-down event triggers
                // it, so one press sends one request.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    clickLoginListener.onClick(v);
                    return true;
                }
                return false;
            }
        });

        // Direct mode preselects the stored zone and locks zone and ID to the stored user.
        if (mDirect) {
            String zoneId = AppModel.getZoneId(getActivity());
            for (int i = 0; i < configs.size(); i++) {
                GlobalConfigurationZone config = configs.get(i);
                if (config.id == Integer.valueOf(zoneId)) {
                    defaultSpinnerIndex = i;
                    break;
                }
            }
            zoneSpinner.setEnabled(false);
            idEdit.setText(AppModel.getUserId(getActivity()));
            idEdit.setEnabled(false);
        }
        // Applied last, after idEdit and passwdEdit are bound, because onItemSelected writes their
        // hints.
        zoneSpinner.setSelection(defaultSpinnerIndex);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtils.d(TAG, "onHiddenChanged(" + hidden + ")");
        super.onHiddenChanged(hidden);
    }

    /**
     * Spinner position applied by the next initialLoginForm call. It keeps its value across
     * rebuilds until a history click resets it.
     */
    private int defaultSpinnerIndex;
    /**
     * Notifies the listener of the cancel before the screen changes.
     */
    private View.OnClickListener clickCloseListener = new View.OnClickListener() {
        public void onClick(View view) {
            mLoginFragmentListener.onCancelLogin(getArguments());
            dismiss();
        }
    };

    private View.OnClickListener clickRegistrationListener = new View.OnClickListener() {
        public void onClick(View view) {
            Uri uri = null;
            for (int i = 0; i < zoneAdapter.getCount(); i++) {
                String value = (String) zoneAdapter.getItem(i);
                // The zone is matched by display name, in the same way as the link handler.
                if (value.equals(zoneSpinner.getSelectedItem())) {
                    List<GlobalConfigurationZone> configs = AppModel.getGlobalConfigurationZone(getActivity());
                    // A zone without a zone id shows the registration validation alert and opens
                    // nothing.
                    if(configs.get(i).isZoneIdEmpty()){
                        alertDialog = AlertManager.show(getActivity(),
                                R.drawable.dg_alert,
                                null,
                                languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.login_zone_validation_new_registrate)),
                                negativeButtonClickListener,
                                null);
                        return;
                    }

                    if (configs.get(i).linkInfo != null && !TextUtils.isEmpty(configs.get(i).linkInfo.register)) {
                        uri = Uri.parse(configs.get(i).linkInfo.register);
                    }
                    break;
                }
            }
            // Nothing opens when the zone has no registration link.
            if (uri != null) {
                mCanDestroy = false;
                // The language parameter is added before the link is opened, as for the recovery
                // links.
                String uriStrLang = LanguageUtil.addURLLanguageParameter(getActivity().getApplicationContext(), uri.toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStrLang));
                startActivityForResult(intent, LOGIN_GUIDANCE_BROWSER);
            }
        }
    };

    /**
     * Checks zone and fields, picks the request language, and starts the login task.
     */
    private View.OnClickListener clickLoginListener = new View.OnClickListener() {
        public void onClick(View view) {
            String userId = idEdit.getText().toString();
            String password = passwdEdit.getText().toString();
            // Stays 0 when no adapter item matches the selection.
            int zoneId = 0;
            for (int i = 0; i < zoneAdapter.getCount(); i++) {
                String value = (String) zoneAdapter.getItem(i);
                if (value.equals(zoneSpinner.getSelectedItem())) {
                    List<GlobalConfigurationZone> configs = AppModel.getGlobalConfigurationZone(getActivity());
                    zoneId = configs.get(i).id;
                    LogUtils.d(TAG, "zoneId=" + zoneId);
                    // A zone without a zone id stops the login before the field check.
                    if(configs.get(i).isZoneIdEmpty()){
                        alertDialog = AlertManager.show(getActivity(),
                                R.drawable.dg_alert,
                                null,
                                languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.login_zone_validation)),
                                negativeButtonClickListener,
                                null);
                        return;
                    }
                    break;
                }
            }
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(password)) {
                // 言語の構成
                mLanguageCode = LanguageUtil.getLoginLanguage(getActivity().getApplicationContext(), String.valueOf(zoneId)).code;
                for (LoginHistory loginHistory : mLogins) {
                    if (loginHistory.getOmmsId().equals(userId) && loginHistory.getZoneId().equals(String.valueOf(zoneId))) {
                        set_language:
                        {
                            if (loginHistory.getLanguageCode() == null)
                                break set_language;
                            LogUtils.d(TAG, "ログイン履歴から言語コードを取得します");
                            mLanguageCode = loginHistory.getLanguageCode();
                            // Ends the history loop at the first entry with the same ID and zone
                            // that has a saved language.
                            break;
                        }
                    }
                }

                // ログインする言語がゾーン別表示可能言語に存在しない場合、デフォルト言語とする
                if (!checkDispLanguage(String.valueOf(zoneId))) {
                    mLanguageCode = LanguageUtil.getDefaultLanguageInfo(getActivity(), String.valueOf(zoneId)).code;
                }

                // The progress dialog opened here is closed in onPostExecute or, on success, in
                // loginSuccess.
                showProgress();

                ServiceTask task = new ServiceTask(loginTaskListener, getActivity());
                // Parameter order must match the indexes read in doInBackground.
                task.execute(userId, password, String.valueOf(zoneId), mLanguageCode);
            } else {
                // An empty ID or password shows the validation alert and sends nothing.
                alertDialog = AlertManager.show(getActivity(),
                        R.drawable.dg_alert,
                        null,
                        languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.login_validation)),
                        negativeButtonClickListener,
                        null);
            }
        }
    };

    /**
     * 言語定義ファイルダウンロード完了時のリスナー
     */
    private LanguageDownloadTask.LanguageDownloadTaskListener languageDownloadTaskListener = new LanguageDownloadTask.LanguageDownloadTaskListener() {

        @Override
        public void onPostExecute(String languageFile, String languageCode) {
            try {
                // Stores the downloaded file under the code it was fetched for.
                boolean result = LanguageUtil.saveLanguageFile(getActivity(), languageCode, languageFile);

                LogUtils.d(TAG, "言語定義ファイル保存：result=" + result + "：languageFile=" + languageFile + "：languageCode=" + languageCode);
            } catch (Exception e) {
                LogUtils.printStackTrace(TAG, e);
            } finally {
                LogUtils.d(TAG, "finally");
                // The finally block continues the login even when saving failed; setLogin then
                // falls back to the zone default language.
                dismissProgress();
                setLogin();
            }
        }
    };

    /**
     * Guards the single addFooterView call in initialLoginHistoryList.
     */
    private boolean mHasFooter = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The action bar is hidden once the activity exists and again on every start, so it stays
        // hidden after returning from a browser page.
        super.onActivityCreated(savedInstanceState);
        // アクションバーを消す
        ((MainActivity) getActivity()).hideActionBar(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.d(TAG, "onStart()");
        // アクションバーを消す
        ((MainActivity) getActivity()).hideActionBar(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any open progress dialog when the screen stops.
        dismissProgress();
        LogUtils.d(TAG, "onStop()");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.d(TAG, "onResume()");
    }

    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "onDestroy()");
        // アクションバーを表示する。
        ((MainActivity) getActivity()).hideActionBar(false);
        super.onDestroy();
    }

    public void setLoginFragmentListener(LoginDialogListener listener) {
        mLoginFragmentListener = listener;
    }

    /**
     * Callbacks for the outcome of the login screen. Both receive the fragment's arguments, which
     * carry the direct flag.
     */
    public interface LoginDialogListener {
        /**
         * Called from the close button and from cancelLogin when no child fragment is open.
         */
        void onCancelLogin(Bundle args);

        /**
         * Called after a successful login, either at once or when the urgent message is dismissed.
         */
        void onSuccessLogin(Bundle args);
    }
}
