package tv.torridex.record.util;

import tv.torridex.record.av.AVRecorder;

/**
 * Host-side callbacks: receive the recorder to configure, start or stop it, and drop it on
 * destroy.
 */
public interface RecordListener {
    void onRecordInit(AVRecorder recorder);

    void onRecordStart(AVRecorder recorder);

    void onRecordStop(AVRecorder recorder);

    void onRecordDestroy();
}
