/*
 * Publishes FLV tags over RTMP. The worker thread parses the URL, connects, does a bare handshake,
 * then sends connect, createStream and publish. It then loops, polling the queue and writing each
 * tag as one chunked message. Each write, a per-second throughput estimate while a backlog
 * remains, and any failures are reported to SenderListener, which run calls with no null check, so
 * it must be set before start. mRunning is shared with the encoder threads: addToQueue drops tags
 * while it is false. stop closes the socket, which also ends a blocked connect or write.
 */
package tv.torridex.rtmp;

import java.io.*;
import java.net.*;
import java.util.concurrent.*;
import java.util.regex.*;

import tv.torridex.rtmp.exception.*;

// Publishes queued FLV tags on its own thread.
public class RTMPSender implements Runnable {
    public interface SenderListener {
        void onConnected(RTMPSender sender);
        void onConnectFailed(RTMPSender sender, ConnectFailException e);
        void onSendFailed(RTMPSender sender, SendFailedException e);
        void onSend(RTMPSender sender, int byteCount);
        void onAdjustBestBitrate(RTMPSender sender, long bps);
        void onDisconnected(RTMPSender sender);
    }

    /**
     * Unbounded: encoder threads add tags and only the worker removes them.
     */
    private final LinkedBlockingQueue<KSYFlvData> mQueue = new LinkedBlockingQueue<>();
    private SenderListener mListener;
    private String mUrl;
    private volatile boolean mRunning;
    private volatile long mByteSended;
    private Socket mSocket;
    private DataOutputStream mOut;
    /**
     * Goes into every message header: 0 while connecting, 1 from publish on.
     */
    private int mStreamId;

    public void setSenderListener(SenderListener listener) {
        mListener = listener;
    }

    public void start(String url) {
        mUrl = url;
        // Each start gets a fresh socket, because stop closes the old one.
        mSocket = new Socket();
        // Raised before the thread runs, so tags produced during the handshake are queued and sent
        // afterwards.
        mRunning = true;
        new Thread(this).start();
    }

    public void stop() {
        // Cleared before closing, so the write error the close causes in run is not reported as a
        // send failure.
        mRunning = false;
        try {
            mSocket.close();
        } catch (IOException e) {
            // closed already
        }
    }

    public void addToQueue(KSYFlvData data) {
        if (mRunning) mQueue.add(data);
    }

    public long getByteSended() {
        return mByteSended;
    }

    @Override
    public void run() {
        try {
            connect();
            mListener.onConnected(this);
        } catch (ConnectFailException e) {
            stop();
            mListener.onConnectFailed(this, e);
            return;
        }
        try {
            // second is when the current one-second window began, and bytes is mByteSended at that
            // moment.
            for (long second = System.currentTimeMillis(), bytes = 0, now; mRunning; ) {
                // The 100 ms poll lets the loop recheck mRunning and the window even when no tags
                // arrive.
                KSYFlvData data = mQueue.poll(100, TimeUnit.MILLISECONDS);
                if (data != null) {
                    // FLV tag types: 9 for video, 8 for audio.
                    mListener.onSend(this, write(data.type == KSYFlvData.FLV_TYPE_VIDEO ? 9 : 8, data.dts, data.byteBuffer));
                }
                if ((now = System.currentTimeMillis()) - second >= 1000) {
                    // For example, 150000 bytes over 1200 ms gives 150000*8000/1200 = 1000000 bps.
                    // It is only reported while tags are waiting, which means the link could not
                    // keep up.
                    if (!mQueue.isEmpty()) mListener.onAdjustBestBitrate(this, (mByteSended - bytes) * 8000 / (now - second));
                    second = now;
                    bytes = mByteSended;
                }
            }
        } catch (IOException | InterruptedException e) {
            if (mRunning) mListener.onSendFailed(this, new SendFailedException(SendFailedException.WRITE));
        }
        // Reached after both failure and a normal stop, so onDisconnected always ends a connected
        // session.
        stop();
        mListener.onDisconnected(this);
    }

    private void connect() throws ConnectFailException {
        Matcher url = Pattern.compile("rtmp://([^/:]+):?(\\d*)/([^/]+)/(.+)").matcher(String.valueOf(mUrl));
        if (!url.matches()) throw new ConnectFailException(ConnectFailException.BAD_URL);
        try {
            mSocket.connect(new InetSocketAddress(url.group(1), url.group(2).isEmpty() ? 1935 : Integer.parseInt(url.group(2))));
            mOut = new DataOutputStream(new BufferedOutputStream(mSocket.getOutputStream()));
        } catch (IOException e) {
            throw new ConnectFailException(ConnectFailException.SOCKET);
        }
        try {
            // handshake: C0 C1 (zeros), S0 S1 S2 back, C2 echoes S1
            DataInputStream in = new DataInputStream(mSocket.getInputStream());
            // 3073 = 1 + 1536 + 1536, room for S0, S1 and S2. The first 1537 bytes sent are
            // version 3 and 1536 zeros. After readFully, s[1..1536] holds S1, which is echoed
            // back.
            byte[] s = new byte[3073];
            s[0] = 3;
            mOut.write(s, 0, 1537);
            mOut.flush();
            in.readFully(s);
            mOut.write(s, 1, 1536);
            // publish on stream 1, wait for its status
            command("connect", 1, new String[] {"app", url.group(3)});
            command("createStream", 2, null);
            // The createStream reply is never read; the id is taken to be 1.
            mStreamId = 1;
            command("publish", 3, null, url.group(4), "live");
            // Replies are collected as ISO-8859-1 text. The error check looks at what came before
            // this read, so an error in the latest read is caught on the next pass.
            for (String answer = ""; !answer.contains("NetStream.Publish.Start"); ) {
                int read = in.read(s);
                if (read < 0 || answer.contains("error")) throw new IOException();
                answer += new String(s, 0, read, "ISO-8859-1");
            }
        } catch (IOException e) {
            // Any I/O failure after the socket is open, including end of stream or an error reply,
            // is reported as REFUSED.
            throw new ConnectFailException(ConnectFailException.REFUSED);
        }
    }

    // AMF0: strings, numbers, nulls, objects as String[] {name, value}
    private void command(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object value : values) {
            if (value instanceof String) {
                out.write(2);
                // writeUTF prefixes the 2-byte length that an AMF0 string needs.
                out.writeUTF((String) value);
            } else if (value instanceof Integer) {
                out.write(0);
                // AMF0 numbers are 8-byte doubles, so the Integer is widened.
                out.writeDouble((Integer) value);
            } else if (value == null) {
                out.write(5);
            } else {
                out.write(3);
                String[] pairs = (String[]) value;
                // Pairs are read as name, value, so the array must have an even length.
                for (int i = 0; i < pairs.length; i++) {
                    out.writeUTF(pairs[i]);
                    out.write(2);
                    out.writeUTF(pairs[++i]);
                }
                // The empty name followed by 9 ends the object.
                out.write(new byte[] {0, 0, 9});
            }
        }
        // Type 20 is an AMF0 command message, sent with timestamp 0.
        write(20, 0, bytes.toByteArray());
    }

    // in 128-byte chunks; returns the bytes written
    private int write(int type, int timestamp, byte[] body) throws IOException {
        // Commands use chunk stream 3 and media uses 4; both are below 64, so the one-byte basic
        // header works.
        int csid = type == 20 ? 3 : 4;
        // The top two bits stay zero (a full header), and the timestamp is masked to 24 bits, so
        // it wraps after 0xFFFFFF ms.
        mOut.writeInt(csid << 24 | timestamp & 0xffffff);
        // The 24-bit length and the type id; a body must fit in 24 bits.
        mOut.writeInt(body.length << 8 | type);
        // The stream id field is little-endian, unlike the rest of the header.
        mOut.writeInt(Integer.reverseBytes(mStreamId));
        for (int i = 0; i < body.length; i += 128) {
            // Each later chunk has a one-byte header carrying only the chunk stream id.
            if (i > 0) mOut.write(0xC0 | csid);
            mOut.write(body, i, Math.min(128, body.length - i));
        }
        mOut.flush();
        // A 300-byte body gives 12 + 300 + 299/128 = 314, counting two continuation bytes; an
        // empty body counts just 12.
        int count = 12 + body.length + Math.max(body.length - 1, 0) / 128;
        mByteSended += count;
        return count;
    }
}
