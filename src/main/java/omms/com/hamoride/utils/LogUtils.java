/*
 * Writes log messages to Android logcat and appends them to one text file under external storage,
 * all gated by the static enable flag. The level methods d, w and e feed write, and the
 * printStackTrace overloads pair a warning or error line with writeStackTrace. The file writers
 * are synchronized, check the same size limit before every append and rotate an oversized file to
 * a timestamped name. Failures while logging are only printed to standard error, so logging never
 * throws to its caller.
 */
package omms.com.hamoride.utils;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ログ出力クラス
 * ・出力設定を一元管理
 * ・ログ出力方法を一元管理
 */
public class LogUtils {
    /** ログファイル出力サイズ */
    private static final long LOG_FILE_SIZE = (1024 * 1024 * 4);
    /** ログディレクトリ */
    private static final String LOG_DIR = Environment.getExternalStorageDirectory().getPath() + "/com.omms/";
    /** ログファイル1 */
    private static final String LOG_FILE_ORG = LOG_DIR + "app.log";
    /** ログ出力設定 */
    private static boolean enable = false;

    /** ログ出力 */
    public static synchronized void write(final String tag, final String message) {
        // While enable is false nothing is written, not even the directory.
        if (!enable) {
            return;
        }
        Date now = new Date();
        BufferedWriter writer = null;
        try {
            // Creates the log directory on demand; an IOException here is caught below and the
            // message is dropped.
            mkdir_p(LOG_DIR);
            // ログサイズ超過時はログをバックアップする
            File file = new File(LOG_FILE_ORG);
            // The limit is checked before appending, so the file can grow past 4 MiB (4194304
            // bytes) by one message before it is rotated.
            if (file.exists() && file.length() > LOG_FILE_SIZE) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                // The backup name carries the current time to the second, so two rotations in the
                // same second share a name and the older backup is deleted first.
                String fileNameMove = LOG_DIR + "app." + sdf.format(now) + ".log";
                File fileMove = new File(fileNameMove);
                if (fileMove.exists()) {
                    fileMove.delete();
                }
                file.renameTo(fileMove);
                file.delete();
            }
            // Opened in append mode so each call adds to the existing file.
            FileOutputStream fos = new FileOutputStream(LOG_FILE_ORG, true);
            writer = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            String str = sdf.format(now);
            // Each line is the timestamp, the device model in parentheses, an ideographic space,
            // then "tag: message".
            writer.append(str + "(" + Build.MODEL + ")\u3000" + tag + ": " + message + "\n");
            writer.close();
            // Clearing writer stops the finally block from closing it a second time after a normal
            // close.
            writer = null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** スタックトレースのログ出力 */
    public static synchronized void writeStackTrace(Throwable e) {
        // The stack trace always reaches standard error, even when file logging is disabled.
        e.printStackTrace();
        if (!enable) {
            return;
        }
        PrintWriter writer = null;
        try {
            mkdir_p(LOG_DIR);
            // ログサイズ超過時はログをバックアップする
            File file = new File(LOG_FILE_ORG);
            if (file.exists() && file.length() > LOG_FILE_SIZE) {
                Date now = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String fileNameMove = LOG_DIR + "app." + sdf.format(now) + ".log";
                File fileMove = new File(fileNameMove);
                if (fileMove.exists()) {
                    fileMove.delete();
                }
                file.renameTo(fileMove);
                file.delete();
            }
            FileOutputStream fos = new FileOutputStream(LOG_FILE_ORG, true);
            writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            // Writes the full trace, including causes, into the same log file used by write.
            e.printStackTrace(writer);
            writer.close();
            writer = null;
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /** スタックトレースのログ出力 */
    public static synchronized void writeStackTrace(Exception e) {
        // Identical to the Throwable overload; calls with an Exception bind here because it is the
        // more specific type.
        e.printStackTrace();
        if (!enable) {
            return;
        }
        PrintWriter writer = null;
        try {
            mkdir_p(LOG_DIR);
            // ログサイズ超過時はログをバックアップする
            File file = new File(LOG_FILE_ORG);
            if (file.exists() && file.length() > LOG_FILE_SIZE) {
                Date now = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                String fileNameMove = LOG_DIR + "app." + sdf.format(now) + ".log";
                File fileMove = new File(fileNameMove);
                if (fileMove.exists()) {
                    fileMove.delete();
                }
                file.renameTo(fileMove);
                file.delete();
            }
            FileOutputStream fos = new FileOutputStream(LOG_FILE_ORG, true);
            writer = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
            e.printStackTrace(writer);
            writer.close();
            writer = null;
        } catch (Exception ee) {
            ee.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /** ログファイル出力ディレクトリ作成用 */
    private static void mkdir_p(final String path) throws IOException {
        final File file = new File(path);
        if (!file.exists()) {
            // mkdirs also creates missing parent directories; false means nothing was created,
            // reported as an IOException.
            if (!file.mkdirs()) {
                throw new IOException("File.mkdirs() failed.");
            }
        } else if (!file.isDirectory()) {
            throw new IOException("Cannot create path. " + path.toString() + " already exists and is not a directory.");
        }
    }

    /**
     * ログ出力(Debug)
     *
     * @param tag
     *             ログにつけるタグ
     * @param message
     *             出力文字列
     */
    public static void d(final String tag, final String message) {
        if (enable) {
            // ログ出力
            largeLog_d(tag, message);
        }
    }

    /**
     * 長いログ出力(Debug)
     *
     * @param tag
     *             ログにつけるタグ
     * @param message
     *             出力文字列
     */
    private static void largeLog_d(final String tag, final String message) {
        // Splits long text into 4000-character pieces, so a 9000-character message becomes three
        // entries of 4000, 4000 and 1000 characters.
        if (message.length() > 4000) {
            Log.d(tag, message.substring(0, 4000));
            LogUtils.write(tag, message.substring(0, 4000));
            // Recurses on the remainder, once for each further piece.
            largeLog_d(tag, message.substring(4000));
        } else {
            Log.d(tag, message);
            LogUtils.write(tag, message);
        }
    }


    /**
     * ログ出力(警告)
     *
     * @param tag
     *             ログにつけるタグ
     * @param message
     *             出力文字列
     */
    public static void w(final String tag, final String message) {
        if (enable) {
            Log.w(tag, message);
            // The file copy gets a "[Warning] " prefix, while logcat marks the level itself.
            LogUtils.write(tag, "[Warning] " + message);
        }
    }

    /**
     * ログ出力(エラー)
     *
     * @param tag
     *             ログにつけるタグ
     * @param message
     *             出力文字列
     */
    public static void e(final String tag, final String message) {
        if (enable) {
            Log.e(tag, message);
            LogUtils.write(tag, "[Error] " + message);
        }
    }

    public static void printStackTrace(final Exception e) {
        // An empty tag is used because the caller gives none.
        printStackTrace("", e);
    }

    /**
     * Exceptions go through the warning path; other Throwables use the error overload below.
     */
    public static void printStackTrace(final String tag, final Exception e) {
        LogUtils.w(tag, "例外キャッチ:警告");
        LogUtils.writeStackTrace(e);
    }

    public static void printStackTrace(final String tag, final Throwable e) {
        // Writes an error line and then the full trace, both only when enable is set, apart from
        // the trace's standard error copy.
        LogUtils.e(tag, "例外キャッチ:エラー");
        LogUtils.writeStackTrace(e);
    }

}
