/*
 * Shows a camera preview and streams it over RTMP, sharing one AVRecorder, held in a static field,
 * with the host activity's RecordListener. onCreate takes the listener from the activity.
 * onCreateView builds the recorder, makes this fragment its sender's listener, hands the recorder
 * to the host and sets the screen orientation from the recorder's config. The record button asks
 * the listener to start or stop, and sender callbacks start or stop a one-second timer that shows
 * upload speed and elapsed time. View updates from the timer thread and from sender callbacks are
 * posted to the root view.
 */
package tv.torridex.record.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import tv.torridex.record.R;
import tv.torridex.record.av.AVRecorder;
import tv.torridex.record.util.RecordListener;
import tv.torridex.record.view.GLCameraView;
import tv.torridex.rtmp.RTMPSender;
import tv.torridex.rtmp.exception.ConnectFailException;
import tv.torridex.rtmp.exception.SendFailedException;

public class RecordFragment extends Fragment implements RTMPSender.SenderListener {

    private static final String TAG = "RecordFragment";
    private static final boolean VERBOSE = false;



    private CheckBox mRecordButton;

    private CheckBox mCameraFlash;
    private CheckBox mCameraFlipper;

    private GLCameraView mCameraView;

    private RecordListener mListener;

    private TextView mBitrate;
    private TextView mVideoBitrate;
    private TextView mTimeClock;


    private Context mContext;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        // The host activity must implement RecordListener; any other host makes creation fail with
        // a RuntimeException naming its package.
        if (getActivity() instanceof RecordListener) {
            mListener = (RecordListener) getActivity();
        } else {
            throw new RuntimeException("You must implement the RecordListener in "
                    + getActivity().getPackageName());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_record, container, false);

        mCameraView = root.findViewById(R.id.cameraPreview);
        recorder = new AVRecorder();
        // The fragment becomes the sender listener before the host gets the recorder in
        // onRecordInit, so connection events from then on reach this fragment.
        recorder.getSender().setSenderListener(this);
        mListener.onRecordInit(recorder);

        // Orientation follows the recorder's config rather than the device, so a landscape config
        // forces landscape even when the device is held upright.
        if (recorder.getAVConfig().isLandscape()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        recorder.setPreviewDisplay(mCameraView);

        mRecordButton = root.findViewById(R.id.button);
        mCameraFlash = root.findViewById(R.id.cameraFlash);
        mCameraFlash.setOnClickListener(mOnFuncClickListener);
        mCameraFlipper = root.findViewById(R.id.cameraFlipper);
        mCameraFlipper.setOnClickListener(mOnFuncClickListener);
        mRecordButton.setOnClickListener(mOnFuncClickListener);
        mBitrate = root.findViewById(R.id.bitrate);
        mVideoBitrate = root.findViewById(R.id.videoBitrate);
        mTimeClock = root.findViewById(R.id.timeclock);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause are passed to the recorder only while it is recording; when idle, both
        // do nothing beyond the framework call.
        if (recorder != null && recorder.isRecording()) {
            recorder.onHostActivityResumed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (recorder != null && recorder.isRecording()) {
            recorder.onHostActivityPaused();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown order matters: stop any active recording, then release the camera, then clear
        // the static recorder so the timer task and onAdjustBestBitrate see null and return early.
        if (recorder != null) {
            if (recorder.isRecording()) {
                recorder.stopRecording();
            }
            recorder.releaseCamera();
            recorder = null;
        }
        mListener.onRecordDestroy();
        mListener = null;
        // Clearing the cached instance makes the next newInstance call build a fresh fragment.
        mFragment = null;
    }


    private static RecordFragment mFragment;

    /**
     * Returns the same fragment on every call until onDestroy clears the cache.
     */
    public static RecordFragment newInstance() {
        if (mFragment == null) {
            mFragment = new RecordFragment();
        }
        return mFragment;
    }

    private View.OnClickListener mOnFuncClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            int id = v.getId();
            if (id == R.id.button) {
                // Until the recorder is ready, a press is undone by unchecking the button, and a
                // toast is shown.
                if (!recorder.isReadyForRecording()) {
                    mRecordButton.setChecked(false);
                    Toast.makeText(mContext, "正在初始化摄像头,请稍等", Toast.LENGTH_SHORT).show();
                    return;
                }

                // On a throttled press the button is disabled for 1000 ms and its checked state is
                // reset to match whether the recorder is recording, which undoes the toggle the
                // tap made.
                if (isFastClick()) {
                    Toast.makeText(getActivity(), "您点的太快了!", Toast.LENGTH_SHORT).show();
                    mRecordButton.setEnabled(false);
                    if (recorder.isRecording()) {
                        mRecordButton.setChecked(true);
                    } else {
                        mRecordButton.setChecked(false);
                    }

                    mRecordButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mRecordButton.setEnabled(true);
                        }
                    }, 1000);
                    return;
                }

                // Stopping also finishes the host activity. Starting only hands the recorder to
                // the listener; the bitrate timer starts later, in onConnected.
                if (recorder.isRecording()) {
                    mListener.onRecordStop(recorder);
                    getActivity().finish();

                } else {
                    mListener.onRecordStart(recorder);
                }
            } else if (id == R.id.cameraFlash) {
                recorder.toggleFlash();
            } else if (id == R.id.cameraFlipper) {
                // After a camera switch the flash is re-enabled and unchecked if the new camera
                // has one, and disabled otherwise.
                recorder.requestOtherCamera();
                if (recorder.isFlashAvailable()) {
                    mCameraFlash.setChecked(false);
                    mCameraFlash.setEnabled(true);
                } else {
                    mCameraFlash.setEnabled(false);
                }
            }
        }
    };

    /**
     * Static, so the click throttle is shared by every instance of the fragment.
     */
    private static long mLastClickTime;

    /**
     * The timestamp is updated only on accepted clicks, so rapid clicks keep being compared with
     * the last accepted one. Example: accepted at 10000, a click at 10500 gives diff 500 and is
     * throttled, and a click at 11200 gives 1200, is accepted and stored. A diff of zero or less
     * counts as slow.
     */
    private boolean isFastClick() {
        long time = System.currentTimeMillis();
        long diff = time - mLastClickTime;
        if (0 < diff && diff < 1000) {
            return true;
        }
        mLastClickTime = time;
        return false;
    }

    private View root;

    private Timer timer;
    private TimerTask task;
    private int second;
    private int minute;
    private int hour;
    /**
     * Counts the seconds in which bytes were sent; second, minute and hour are derived from it.
     */
    private int elapsed;
    /**
     * The sender's byte total at the previous tick, so the change between ticks gives bytes per
     * second.
     */
    private long lastByteSended;
    private static AVRecorder recorder;

    private void startBitrateTimer() {
        timer = new Timer();
        task = new TimerTask() {
            public String timeFormat = "%02d : %02d : %02d";

            @Override
            public void run() {
                // tmp holds the previous total here, then becomes the bytes sent since the last
                // tick.
                long tmp = lastByteSended;
                AVRecorder recorder = RecordFragment.recorder; // read once
                if (recorder != null) {
                    lastByteSended = recorder.getByteSended();
                } else {
                    return;
                }
                tmp = lastByteSended - tmp;

                int n = 1;
                String speedFormat = "%4.0fKB/s";
                // Below 1 MiB the rate is shown in KB with no decimals, otherwise in MB with two
                // decimals. Example: 512000 bytes gives "500KB/s", and 2097152 gives "2.00MB/s".
                if (tmp >= 1024 * 1024) {
                    speedFormat = "%4.2fMB/s";
                    n = 2;
                }
                final String result = String.format(speedFormat, tmp / Math.pow(1024, n));

                // The clock advances only in seconds when bytes moved. For example, elapsed 3725
                // shows as 01 : 02 : 05. It resets to zero once nothing is sent and recording has
                // stopped.
                if (tmp != 0) {
                    second = ++elapsed % 60;
                    minute = elapsed / 60 % 60;
                    hour = elapsed / 3600;
                } else if (!recorder.isRecording()) {
                    minute = hour = second = elapsed = 0;
                }
                final String time = String.format(timeFormat, hour, minute, second);

                // The task runs on the Timer's own thread, so the text views are updated through a
                // post to the root view.
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        mBitrate.setText(result);
                        mTimeClock.setText(time);
                    }
                });

            }
        };
        // The first tick comes one second after scheduling, then one tick each second.
        timer.schedule(task, 1000, 1000);
    }

    private void stopBitrateTimer() {

        // Returns early when no timer is running, so onConnectFailed and onDisconnected can each
        // call this without a prior start.
        if (timer == null || task == null) {
            return;
        }
        // A cancelled Timer cannot schedule again, which is why startBitrateTimer creates a new
        // one each time.
        timer.cancel();
        task.cancel();
        timer = null;
        task = null;
    }

    @Override
    public void onConnected(RTMPSender sender) {
        Log.d(TAG, "onConnected: ");
        startBitrateTimer();
        root.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, "连接服务器成功,开始推流", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onConnectFailed(RTMPSender sender, final ConnectFailException e) {
        Log.d(TAG, "onConnectFailed, error code: " + e.code);
        stopBitrateTimer();
        root.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, "连接服务器失败,: " + e.code, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void onSendFailed(RTMPSender sender, final SendFailedException e) {
        Log.d(TAG, "onSendFailed,error code:" + e.code);
        // A send failure only shows a toast; the bitrate timer keeps running.
        root.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, "推流失败: " + e.code, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onSend(RTMPSender sender, int byteCount) {
        Log.d(TAG, "onSend:" + byteCount);
    }

    @Override
    public void onAdjustBestBitrate(RTMPSender sender, long bps) {
        Log.d(TAG, "bps:" + bps);
        // Reads the static recorder once and returns if teardown has cleared it.
        AVRecorder recorder = RecordFragment.recorder;
        if (recorder == null) return;
        final int videoBitrate = recorder.adjustVideoBitrate(bps);
        root.post(new Runnable() {
            @Override
            public void run() {
                // The bitrate is shown in whole kbps through integer division; for example, 800000
                // shows as "800kbps".
                mVideoBitrate.setText(videoBitrate / 1000 + "kbps");
            }
        });
    }

    @Override
    public void onDisconnected(RTMPSender sender) {
        Log.d(TAG, "onDisconnected: ");
        stopBitrateTimer();
        root.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, "连接断开", Toast.LENGTH_SHORT).show();
            }
        });
    }

}
