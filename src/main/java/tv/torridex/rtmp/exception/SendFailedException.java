/*
 * Checked error for a failed media write, with code -4 following ConnectFailException's codes.
 */
package tv.torridex.rtmp.exception;

public class SendFailedException extends Exception {
    public static final int WRITE = -4;

    public final int code;

    public SendFailedException(int code) {
        this.code = code;
    }
}
