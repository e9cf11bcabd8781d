/*
 * Network failures use 9016, unparsable answers 9015 and unreadable upload files 9019; server
 * errors keep the server's own code.
 */
package cn.bmob;

/**
 * A failed request, or an error answer of the server, with its code.
 */
public class BmobException extends Exception {

	private final int code;

	public BmobException(int theCode, String message) {
		super(message);
		code = theCode;
	}

	@Override
	public String toString() {
		return "BmobException " + code + ": " + getMessage();
	}
}
