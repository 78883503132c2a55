/*
 * Downloads one language's definition file in the background through the LanguageManager singleton
 * and passes the raw text with its language code to the listener on the main thread. The text is
 * null when the download fails or the body is empty, so the listener must handle null.
 */
package omms.com.hamoride.language;

import android.os.AsyncTask;

public class LanguageDownloadTask extends AsyncTask<String, String, String> {

    private static final String TAG = LanguageDownloadTask.class.getSimpleName();

    private LanguageDownloadTaskListener listener;
    private String languageCode;
    private LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * コンストラクタ.
     *
     * @param listener リスナー
     * @param languageCode 言語コード
     */
    public LanguageDownloadTask(LanguageDownloadTaskListener listener, String languageCode) {
        this.listener = listener;
        this.languageCode = languageCode;
    }

    /**
     * インターフェースメソッド
     *
     * @param strings strings
     * @return String
     */
    @Override
    protected String doInBackground(String... strings) {
        // Blocking HTTP GET; runs off the main thread for that reason.
        return languageManager.downloadLanguageData(languageCode);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // Passes languageCode back so the listener can tell which download finished.
        listener.onPostExecute(s, languageCode);
    }

    /**
     * 言語ダウンロードインターフェース.
     */
    public interface LanguageDownloadTaskListener {
        /**
         * 戻り値メソッド.
         *
         * @param data ダウンロードデータ
         * @param code 言語コード
         */
        void onPostExecute(String data, String code);
    }

}
