/*
 * Checked error whose negative code says whether URL parsing, the TCP connect, or the handshake
 * and publish exchange failed.
 */
package tv.torridex.rtmp.exception;

public class ConnectFailException extends Exception {
    public static final int BAD_URL = -1;
    public static final int SOCKET = -2;
    public static final int REFUSED = -3;

    public final int code;

    public ConnectFailException(int code) {
        this.code = code;
    }
}
