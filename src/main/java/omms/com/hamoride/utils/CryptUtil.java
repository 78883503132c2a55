package omms.com.hamoride.utils;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * ハッシュ化ユーティリティ
 */
public class CryptUtil {

    private static final String TAG = CryptUtil.class.getSimpleName();

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private CryptUtil() {}

    /**
     * MD5ハッシュ値を取得する
     * The password is sent to the login API in this form instead of plain text.
     *
     * @param password 文字列
     * @return UTF-8バイト列のMD5値（小文字16進数32桁）
     * @throws NoSuchAlgorithmException MD5が利用できない場合
     */
    public static String md5(String password) throws NoSuchAlgorithmException {
        return digest("MD5", password);
    }

    /**
     * ユーザIDのハッシュ値を取得する（アナリティクス送信用）
     * The user id is hashed one way with SHA-256 so that it is never sent as is.
     *
     * @param userId ユーザID
     * @return UTF-8バイト列のSHA-256値（小文字16進数64桁）。ユーザIDがない場合・ハッシュ化できない場合は""
     */
    public static String userHashing(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return "";
        }
        try {
            return digest("SHA-256", userId);
        } catch (NoSuchAlgorithmException e) {
            LogUtils.printStackTrace(TAG, e);
            return "";
        }
    }

    /**
     * Hashes the UTF-8 bytes of the text and returns the digest as lowercase hex.
     */
    private static String digest(String algorithm, String text) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        byte[] hash = messageDigest.digest(text.getBytes(UTF_8));
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
            sb.append(Character.forDigit(b & 0x0f, 16));
        }
        return sb.toString();
    }
}
