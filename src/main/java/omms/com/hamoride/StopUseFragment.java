/*
 * Shows a PIN entry screen of seven one-character fields and, when the typed code matches the PIN
 * of the reserved destination station, closes itself and opens StartUseFragment for "/car/end".
 * onCreateView puts the fields into editTextList in a fixed order, and one shared TextWatcher both
 * enables the OK button and moves focus forward as each field fills. checkPinCode runs from the OK
 * button, from the Enter key on the last field, or when the last field fills; the outcome of the
 * end-of-use step goes to the ConfirmListener set through setOnConfirmListener. show adds the
 * fragment under TAG to the back stack and dismiss pops it, so dismiss needs onCreateView to have
 * run first.
 */
package omms.com.hamoride;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.entity.ZoneConfiguration;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.utils.LogUtils;

public class StopUseFragment extends BaseFragment {
  /**
   * Used both as the fragment tag and as the back-stack name in show, which is how dismiss finds
   * and pops this fragment.
   */
  public static final String TAG = "StopUseFragment";

  private View rootView;
  private StartUseFragment startUseFragment;
  /**
   * The last PIN field; dismiss uses its window token to hide the keyboard.
   */
  private EditText editText;

  private ConfirmListener mListener;
  private LanguageManager languageManager = LanguageManager.getInstance();
  private InputMethodManager inputMethodManager;

    /**
     * Fields in entry order 1, 2, 3, 5, 6, 7, 8; checkPinCode joins their text in this order to
     * build the typed code.
     */
    private List<EditText> editTextList = new ArrayList<EditText>();
    /**
     * True while fields 5 and 6 both hold text; set by onTextChanged and checked first by
     * checkPinCode.
     */
    private boolean okButtonMode = true;

    public interface ConfirmResultListener {
        public void onStartProgress();
        public void onCompleteProgress();
        public void onFailedProgress(ServiceResponse serviceResponse);
    }

    public interface ConfirmListener {
        public void onClickCompleteButton();
        public void onCanceled();
        public void onFailedProcess();
        public void onErrorProcess();
    };

    /**
     * Accepts only digits, so a rejected or deleted input is replaced by the empty string; pasting
     * "123" keeps just "1" because anything other than one character typed at the start is cut to
     * the first character of the source.
     */
    class TextEditNumericalFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            if(source.toString().matches("^[0-9]+$")==false) {
                source = "";
            } else {
                if ((end - start == 1) && (dstart == 0)) {
                    // a single character at the start is kept as is
                } else {
                    source = source.subSequence(0, 1);
                }
            }

            return source;
        }
    }

    /**
     * Same rule as the numerical filter but for ASCII letters and digits; "a-" is dropped
     * entirely, while "ab" becomes "a".
     */
    class TextEditAlnumFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if(source.toString().matches("^[a-zA-Z0-9]+$")==false) {
                source = "";
            } else {
                if ((end - start == 1) && (dstart == 0)) {
                    // a single character at the start is kept as is
                } else {
                    source = source.subSequence(0,1);
                }
            }
            return source;
        }
    }

  private View.OnClickListener onClickButtonListener = new View.OnClickListener() {
   @Override
   public void onClick(View v) {
      // OK checks the PIN; cancel, the icon and any other view close the screen.
      switch (v.getId()) {
         case R.id.positive_button:    // OK
            checkPinCode();
            break;

         case R.id.negative_button:
         default:
         case R.id.icon:
            dismiss();
            break;
      }
   }
  };


  private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
          LogUtils.d(TAG, "onFocusChange(" + hasFocus + ")");
          if(hasFocus==true) {
              // Gaining focus forces the soft keyboard up, which is how focusing the first field
              // in onStart opens the keyboard.
              inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_FORCED);
          } else {
              inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
          }
      }
  };

  private TextWatcher watchHandler = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          LogUtils.d(TAG, "beforeTextChanged()");
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
          LogUtils.d(TAG, "onTextChanged()");
          Button btn;
          SpannableStringBuilder sb;
          String pincode;

          // Only fields 5 and 6 are tested here, so OK turns on once both hold a digit even if the
          // other fields are still empty; the loop stops at the first empty one.
          okButtonMode = true;
          for(EditText edit : editTextList) {
              pincode = "";
              switch(edit.getId()) {
                  case R.id.pin_code_edit_text5:
                  case R.id.pin_code_edit_text6:
                      sb = (SpannableStringBuilder)edit.getText();
                      pincode = sb.toString();
                      if (TextUtils.isEmpty(pincode)) {
                          okButtonMode = false;
                      }
                      break;
              }
              if(okButtonMode==false) break;
          }
          btn = (Button)rootView.findViewById(R.id.positive_button);
          btn.setEnabled(okButtonMode);
      }

      @Override
      public void afterTextChanged(Editable s) {
          LogUtils.d(TAG, "afterTextChanged()");
          int len;
          // One watcher serves every field, so the field that changed is found as the one holding
          // focus; the loop ends after that field whether or not it had text.
          for(EditText edit : editTextList) {
              if(edit.isFocused()==false) continue;

              // A filled field hands focus to the next one in the order 1, 2, 3, 5, 6, 7, 8; an
              // emptied field keeps focus.
              len = edit.getText().length();
              if(len>0) {
                  EditText txt;
                  switch(edit.getId()) {
                      case R.id.pin_code_edit_text1:
                          LogUtils.d(TAG, "pin_code_edit_text1");
                          txt = (EditText)rootView.findViewById(R.id.pin_code_edit_text2);
                          txt.requestFocus();
                          break;
                      case R.id.pin_code_edit_text2:
                          LogUtils.d(TAG, "pin_code_edit_text2");
                          txt = (EditText)rootView.findViewById(R.id.pin_code_edit_text3);
                          txt.requestFocus();
                          break;
                      case R.id.pin_code_edit_text3:
                          LogUtils.d(TAG, "pin_code_edit_text3");
                          txt = (EditText)rootView.findViewById(R.id.pin_code_edit_text5);
                          txt.requestFocus();
                          break;
                      case R.id.pin_code_edit_text5:
                          LogUtils.d(TAG, "pin_code_edit_text5");
                          txt = (EditText)rootView.findViewById(R.id.pin_code_edit_text6);
                          txt.requestFocus();
                          break;
                      case R.id.pin_code_edit_text6:
                          LogUtils.d(TAG, "pin_code_edit_text6");
                          txt = (EditText)rootView.findViewById(R.id.pin_code_edit_text7);
                          txt.requestFocus();
                          break;
                      case R.id.pin_code_edit_text7:
                          LogUtils.d(TAG, "pin_code_edit_text7");
                          txt = (EditText)rootView.findViewById(R.id.pin_code_edit_text8);
                          txt.requestFocus();
                          break;
                      // Filling the last field submits right away, but only if OK is enabled,
                      // focusing the button first so the keyboard loses its field.
                      case R.id.pin_code_edit_text8:
                          LogUtils.d(TAG, "pin_code_edit_text8");
                          Button btn = (Button)rootView.findViewById(R.id.positive_button);
                          if(btn.isEnabled()==true) {
                              btn.requestFocus();
                              checkPinCode();
                          }
                          break;
                      default:
                          LogUtils.d(TAG, "????");
                          break;
                  }
              }

              break;
          }
      }
  };

  private void checkPinCode() {
      // Nothing happens while field 5 or 6 is empty, whichever way this is reached.
      if(okButtonMode==false) return;

      Reservation reserve;
      HashMap<String, Station> stationMap;
      Station station;
      SpannableStringBuilder sb;
      String pincode="";
      // Each field holds at most one character, so the code is up to seven characters long, e.g.
      // "AB1", "2", "3", "4", "5" joins to "AB12345".
      for (EditText edit : editTextList) {
          sb = (SpannableStringBuilder)edit.getText();
          pincode += sb.toString();
      }

      // compare against the pin code of the reserved destination station
      String stationPincode="";
      reserve = AppModel.getEvReserveInfo(getActivity());
      stationMap = AppModel.getAllStationMap(getActivity());
      Set<String>   idSets = stationMap.keySet();
      // Finds the station whose id equals the reservation's destination id and takes its pincode
      // without hyphens, e.g. "AB1-2345" becomes "AB12345"; the search stops at that station even
      // if its pincode is empty.
      for (String id : idSets) {
          station = stationMap.get(id);
          if(station==null) continue;

          if(station.stationId.equals(reserve.stationDst.stationId)==true) {
              if(TextUtils.isEmpty(station.pincode)==false) {
                  stationPincode = station.pincode.replace("-", "");
              }
              break;
          }
      }
      // If either code is empty no dialog appears at all; otherwise the match ignores case, so a
      // typed "ab12345" matches "AB12345".
      if(TextUtils.isEmpty(pincode)==false && TextUtils.isEmpty(stationPincode)==false ) {
          if(stationPincode.compareToIgnoreCase(pincode) == 0) {
              // 確認ダイアログ表示

              dismiss();
              startUseFragment = StartUseFragment.newInstance("/car/end", 2);
              // Forwards the next step's completion and error to this fragment's listener, then
              // drops the reference to that step.
              startUseFragment.setConfirmUseStartStopListener(new StartUseFragment.ConfirmUseStartStopListener() {
                  @Override
                  public void onClickCompleteButton() {
                      if (mListener != null) {
                          mListener.onClickCompleteButton();
                      }
                      startUseFragment = null;
                  }

                  @Override
                  public void onErrorProcess() {
                      if (mListener != null) {
                          mListener.onErrorProcess();
                      }
                      startUseFragment = null;
                  }
              });
              startUseFragment.show(getActivity());
          } else {
              // Kept in alertDialog so helpDialog can dismiss it before showing its own dialog.
              alertDialog = AlertManager.showPinCodeErrorDialog(getActivity());
          }
      }
  }

  /**
   * Arguments are an empty Bundle; nothing is read from them.
   */
  public static StopUseFragment newInstance() {
     StopUseFragment df = new StopUseFragment();
     Bundle args = new Bundle();
     df.setArguments(args);

     return df;
  }

   public StopUseFragment() {
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      getArguments();
   }

   @Override
   public void onActivityCreated(Bundle arg0) {
      super.onActivityCreated(arg0);
      ((MainActivity)getActivity()).hideActionBar(true);
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
   }
    @Override
    public void onStart() {
        LogUtils.d(TAG, "onStart()");
        super.onStart();

        // Index 0 is the first PIN field; focusing it also raises the keyboard through
        // onFocusChangeListener.
        EditText edit=editTextList.get(0);
        edit.requestFocus();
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
      editTextList = null;

      ((MainActivity)getActivity()).hideActionBar(false);
   }

   @Override
   public void onHiddenChanged(boolean hidden) {
      LogUtils.d(TAG, "onHiddenChanged(" + hidden + ")");

      super.onHiddenChanged(hidden);
      if(getActivity()!=null) {
          if(AppModel.isLogin(getActivity())==true) {
          }
      }
   }

   public void setOnConfirmListener(ConfirmListener listener) {
      this.mListener = listener;
   }

   public void dismiss() {
      // Uses editText and inputMethodManager, which are only set in onCreateView.
      inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
      FragmentManager fm = getActivity().getFragmentManager();
      // Pops only when a fragment under TAG is present, so a second call after the pop does not
      // pop another entry.
      if(fm.findFragmentByTag(TAG)!=null) {
          // remove this fragment from the back stack
          getActivity().getFragmentManager().popBackStack();
      }
   }

   public void show(Activity activity) {
      FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
    // The tag and back-stack name both use TAG so dismiss can locate and remove this entry.
    ft.add(R.id.fragment_container, this, TAG);
    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
    ft.addToBackStack(TAG);
    ft.commit();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
    LogUtils.d(TAG, "onCreateView()");

    rootView = inflater.inflate(R.layout.stop_use_pincode_fragment, container, false);

       inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

          TextView textString;

      textString = (TextView) rootView.findViewById(R.id.title);
      // Each visible string goes through LanguageManager.getWord with a resource string as the
      // key.
      textString.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.input_pin_code_title)));
       ZoneConfiguration zone = AppModel.getZoneConfigurationData(getActivity());
       textString = (TextView) rootView.findViewById(R.id.pincode_message_text);
       // A zone-specific message takes precedence; the resource default is used only when the zone
       // gives none.
       if(zone.uiComponentStrings.pincodeMessage!=null) {
           textString.setText(languageManager.getWord(getActivity().getApplicationContext(), zone.uiComponentStrings.pincodeMessage));
       }else{
           textString.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.input_pin_code_message)));
       }
       textString = (TextView) rootView.findViewById(R.id.pincode_help_link);
      textString.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.input_pin_code_help)));

       // Button
      Button button = (Button) rootView.findViewById(R.id.positive_button);
      button.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.lable_OK)));
       // OK starts disabled and is enabled by onTextChanged once fields 5 and 6 are filled.
       button.setEnabled(false);
      button.setOnClickListener(onClickButtonListener);
      button = (Button) rootView.findViewById(R.id.negative_button);
      button.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.lable_cancel)));
      button.setOnClickListener(onClickButtonListener);
      ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.icon);
      imageButton.setOnClickListener(onClickButtonListener);

       // Each field accepts a single character: the first three take letters or digits, the last
       // four digits only.
       InputFilter[]   alnumFilters = new InputFilter[] { new TextEditAlnumFilter(), new InputFilter.LengthFilter(1) };
       InputFilter[]   numericalFilters = new InputFilter[] { new TextEditNumericalFilter(), new InputFilter.LengthFilter(1) };

       EditText edit;
       edit = (EditText)rootView.findViewById(R.id.pin_code_edit_text1);
       edit.setFilters(alnumFilters);
       edit.setWidth(edit.getWidth());
       editTextList.add(edit);
       edit = (EditText)rootView.findViewById(R.id.pin_code_edit_text2);
       edit.setFilters(alnumFilters);
       edit.setWidth(edit.getWidth());
       editTextList.add(edit);
       edit = (EditText)rootView.findViewById(R.id.pin_code_edit_text3);
       edit.setFilters(alnumFilters);
       edit.setWidth(edit.getWidth());
       editTextList.add(edit);

       edit = (EditText)rootView.findViewById(R.id.pin_code_edit_text5);
       edit.setFilters(numericalFilters);
       edit.setWidth(edit.getWidth());
       editTextList.add(edit);
       edit = (EditText)rootView.findViewById(R.id.pin_code_edit_text6);
       edit.setFilters(numericalFilters);
       edit.setWidth(edit.getWidth());
       editTextList.add(edit);
       edit = (EditText)rootView.findViewById(R.id.pin_code_edit_text7);
       edit.setFilters(numericalFilters);
       edit.setWidth(edit.getWidth());
       editTextList.add(edit);
       EditText prevEdit = edit;
       edit = (EditText)rootView.findViewById(R.id.pin_code_edit_text8);
       editText = edit;
       edit.setFilters(numericalFilters);
       // the last field takes the width of the previous one
       edit.setWidth(prevEdit.getWidth());
       editTextList.add(edit);

       // Enter on the last field submits directly, and the key is consumed whether or not the
       // check succeeds.
       edit.setOnKeyListener(new View.OnKeyListener() {
           public boolean onKey(View v, int keyCode, KeyEvent event) {
               // もし、押されたのがEnterだったら
               if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                       (keyCode == KeyEvent.KEYCODE_ENTER)) {

                   Button btn = (Button) rootView.findViewById(R.id.positive_button);
                   checkPinCode();
                   return true;
               }
               return false;
           }
       });

       // Listeners are attached only after all fields are in editTextList, because the watcher
       // walks that list.
       for(EditText obj : editTextList) {
           obj.addTextChangedListener(watchHandler);
           obj.setOnFocusChangeListener(onFocusChangeListener);
       }

       TextView help = (TextView) rootView.findViewById(R.id.pincode_help_link);
       help.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               LogUtils.d(TAG, "ヘルプクリック");

               // The keyboard is hidden before the help dialog opens so it does not cover the
               // page.
               inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
               helpDialog();
           }
       });

      return rootView;
   }

    /**
     * Shows help.html from the app's assets in a dialog; the close-button row stays hidden and a
     * progress indicator shows until the page finishes loading.
     */
    private void helpDialog() {
        // Only one dialog is held in alertDialog, so a dialog already showing is closed first.
        if(isAlertShowing()==true) {
            alertDialog.dismiss();
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.pincode_help_dialog, null);
        WebView webView = (WebView)view.findViewById(R.id.help_web_view);

       final LinearLayout btnLayout = (LinearLayout)view.findViewById(R.id.positive_button_layout);
       btnLayout.setVisibility(View.GONE);
       Button btn = (Button)view.findViewById(R.id.positive_button);
       btn.setText(languageManager.getWord(getActivity().getApplicationContext(), getString(R.string.lable_close)));
       showProgress();

        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Revealing the close button only here means the dialog cannot be closed by that
                // button before the page has loaded.
                btnLayout.setVisibility(View.VISIBLE);
                dismissProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        };
        webView.setWebViewClient(client);
        webView.loadUrl("file:///android_asset/help.html");
        // The dialog is kept in alertDialog so isAlertShowing and later dismissals refer to it.
        alertDialog = AlertManager.showCustomDialog(getActivity(), view, negativeButtonClickListener, null);
    }
}
