/*
 * Checked exception whose message asks for a value that divides 60 evenly and is at most 30.
 */
package omms.com.hamoride.view.exception;

/**
 * 不正な数値を指定された際にスローされる例外です.
 */
public class IllegalNumberException extends Exception {

	/** シリアルID */
	private static final long serialVersionUID = 8781964837820519885L;

	@Override
	public String getMessage() {
		return "60が割り切れる値かつ30位下の値を指定してください. ";
	}
}
