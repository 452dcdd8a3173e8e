/*
 * Runs the camera preview and, while recording, turns it and the microphone into FLV tag payloads
 * queued on the RTMPSender. Preview frames go into an H.264 MediaCodec on the camera callback
 * thread. Mic PCM goes into an AAC MediaCodec on a thread started by startRecording. drain turns
 * both encoders' output into tags. setPreviewDisplay must come first, because opening the camera
 * reads mView, and startRecording needs an open camera. The volatile mRecording flag gates
 * onPreviewFrame and ends the audio loop, and every timestamp counts from mStartTime.
 */
package tv.torridex.record.av;

import static android.hardware.Camera.Parameters.*;
import static android.media.MediaCodec.*;
import static android.media.MediaFormat.*;

import android.hardware.Camera;
import android.media.*;
import android.os.Bundle;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import tv.torridex.record.view.GLCameraView;
import tv.torridex.rtmp.KSYFlvData;
import tv.torridex.rtmp.RTMPSender;

// Camera (0, the back one) and microphone as H.264 and AAC FLV tags for the sender.
public class AVRecorder implements Camera.PreviewCallback {
    private final AVConfig mConfig = new AVConfig();
    private final RTMPSender mSender = new RTMPSender();
    private GLCameraView mView;
    private Camera mCamera;
    /**
     * Starts at 0 and is only changed by requestOtherCamera.
     */
    private int mCameraId;
    /**
     * Created anew by each startRecording and released by stopRecording; the audio encoder never
     * lives here, because only its own thread uses it.
     */
    private MediaCodec mVideoEncoder;
    /**
     * Volatile because the audio thread and the camera callback read it while the caller's thread
     * writes it.
     */
    private volatile boolean mRecording;
    private long mStartTime;

    public AVConfig getAVConfig() {
        return mConfig;
    }

    public RTMPSender getSender() {
        return mSender;
    }

    public void setPreviewDisplay(GLCameraView view) {
        mView = view;
        onHostActivityResumed();
    }

    public void onHostActivityResumed() {
        try {
            // If open or any later step throws, releaseCamera leaves mCamera null, so
            // isReadyForRecording reports false instead of the exception escaping.
            mCamera = Camera.open(mCameraId);
            // 0 degrees for landscape, 90 to turn the preview upright in portrait.
            mCamera.setDisplayOrientation(mConfig.isLandscape() ? 0 : 90);
            mCamera.setPreviewDisplay(mView.getHolder());
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            releaseCamera();
        }
    }

    public void onHostActivityPaused() {
        releaseCamera();
    }

    public void releaseCamera() {
        // Calling this twice is harmless, because the null check skips the second release.
        if (mCamera != null) mCamera.release();
        mCamera = null;
    }

    public void requestOtherCamera() {
        releaseCamera();
        // Cycles through the ids, so with two cameras it goes 0, 1, 0.
        mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
        onHostActivityResumed();
    }

    public boolean isReadyForRecording() {
        return mCamera != null;
    }

    public boolean isFlashAvailable() {
        List<String> modes = mCamera.getParameters().getSupportedFlashModes();
        // getSupportedFlashModes can return null for a camera without flash, hence the null test
        // before contains.
        return modes != null && modes.contains(FLASH_MODE_TORCH);
    }

    public void toggleFlash() {
        if (!isFlashAvailable()) return;
        Camera.Parameters parameters = mCamera.getParameters();
        // Any mode other than torch, including auto or null, switches to torch; only torch goes
        // back to off.
        parameters.setFlashMode(FLASH_MODE_TORCH.equals(parameters.getFlashMode()) ? FLASH_MODE_OFF : FLASH_MODE_TORCH);
        mCamera.setParameters(parameters);
    }

    public boolean isRecording() {
        return mRecording;
    }

    public long getByteSended() {
        return mSender.getByteSended();
    }

    public synchronized void startRecording() {
        // Sizing the encoder from the preview size lets each raw preview frame be copied whole
        // into one input buffer.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        MediaFormat video = createVideoFormat("video/avc", size.width, size.height);
        video.setInteger(KEY_BIT_RATE, mConfig.getVideoBitrate());
        // 15 fps with a key frame every 2 seconds.
        video.setInteger(KEY_FRAME_RATE, 15);
        video.setInteger(KEY_I_FRAME_INTERVAL, 2);
        video.setInteger(KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // 44.1 kHz mono matches both the AudioRecord below and the fixed audio header drain sends.
        MediaFormat audio = createAudioFormat("audio/mp4a-latm", 44100, 1);
        audio.setInteger(KEY_BIT_RATE, 64000);
        final MediaCodec audioEncoder;
        try {
            mVideoEncoder = encoder(video);
            audioEncoder = encoder(audio);
        } catch (IOException e) {
            // Encoder creation failures become unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
        // The start time is set before the sender starts and before the flag is raised, so the
        // first queued tags carry timestamps near 0.
        mStartTime = System.currentTimeMillis();
        mSender.start(mConfig.getUrl());
        // Raised only once both encoders exist, so onPreviewFrame never dequeues from a missing
        // encoder.
        mRecording = true;
        new Thread() {
            @Override
            public void run() {
                AudioRecord mic = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 8192);
                mic.startRecording();
                while (mRecording) {
                    // Waits at most 10 ms (10000 µs) for a free input buffer, so the loop rechecks
                    // mRecording often.
                    int index = audioEncoder.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        ByteBuffer input = audioEncoder.getInputBuffer(index);
                        // A negative read result (an error) is clamped to 0, so an empty buffer is
                        // queued instead. The timestamp is the time of queueing, not of capture.
                        audioEncoder.queueInputBuffer(index, 0, Math.max(0, mic.read(input, input.remaining())), micros(), 0);
                    }
                    drain(audioEncoder, false);
                }
                // This thread owns the mic and the audio encoder, so it releases them itself once
                // the loop sees the flag cleared.
                mic.release();
                audioEncoder.release();
            }
        }.start();
    }

    public synchronized void stopRecording() {
        // Clearing the flag first stops the audio loop. Because this method and onPreviewFrame are
        // both synchronized, the video encoder is never released in the middle of a frame.
        mRecording = false;
        mVideoEncoder.release();
        mSender.stop();
    }

    // link bps less the audio's, between a floor and the config's
    public synchronized int adjustVideoBitrate(long bps) {
        // Subtracts the 64000 audio rate and clamps the result. A link of 500000 gives 436000;
        // 120000 gives 56000, raised to 100000; 2000000 is capped at 800000. The long is cast only
        // after clamping, so it fits an int.
        int bitrate = (int) Math.max(100000, Math.min(mConfig.getVideoBitrate(), bps - 64000));
        // When not recording, the value is only computed and returned.
        if (mRecording) {
            Bundle parameters = new Bundle();
            parameters.putInt(PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            mVideoEncoder.setParameters(parameters);
        }
        return bitrate;
    }

    private static MediaCodec encoder(MediaFormat format) throws IOException {
        MediaCodec encoder = createEncoderByType(format.getString(KEY_MIME));
        encoder.configure(format, null, null, CONFIGURE_FLAG_ENCODE);
        encoder.start();
        return encoder;
    }

    private long micros() {
        return (System.currentTimeMillis() - mStartTime) * 1000;
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        if (!mRecording) return;
        // A zero timeout means the frame is dropped when no input buffer is free, so the camera
        // thread never blocks.
        int index = mVideoEncoder.dequeueInputBuffer(0);
        if (index >= 0) {
            mVideoEncoder.getInputBuffer(index).put(data);
            mVideoEncoder.queueInputBuffer(index, 0, data.length, micros(), 0);
        }
        drain(mVideoEncoder, true);
    }

    // sequence header (AAC: LC, 44.1 kHz, mono), then frames
    private void drain(MediaCodec encoder, boolean video) {
        // The loop runs until the codec reports nothing ready. Other negative codes fall through
        // and are ignored.
        BufferInfo info = new BufferInfo();
        for (int index; (index = encoder.dequeueOutputBuffer(info, 0)) != INFO_TRY_AGAIN_LATER; ) {
            if (index == INFO_OUTPUT_FORMAT_CHANGED) {
                // The format change arrives before the first frame, so the sequence header leads
                // the stream. Video builds it from the codec's SPS and PPS; audio uses four fixed
                // bytes at dts 0.
                mSender.addToQueue(video ? avcHeader(encoder.getOutputFormat()) : pack(false, 0, new byte[] {-81, 0, 0x12, 0x08}));
            } else if (index >= 0) {
                ByteBuffer frame = encoder.getOutputBuffer(index);
                // The presentation time in microseconds becomes milliseconds, truncated, for the
                // FLV timestamp.
                int dts = (int) (info.presentationTimeUs / 1000);
                // Codec-config buffers are skipped because their content already went out as the
                // sequence header.
                if ((info.flags & BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    // Audio frames get the same first header byte as the audio sequence header and
                    // 1 where that header has 0.
                    mSender.addToQueue(video ? packVideo(frame, dts) : pack(false, dts,
                            ByteBuffer.allocate(2 + frame.remaining()).put(new byte[] {-81, 1}).put(frame).array()));
                }
                // Every dequeued buffer is handed back, sent or not, or the codec would run out of
                // output buffers.
                encoder.releaseOutputBuffer(index, false);
            }
        }
    }

    private static KSYFlvData pack(boolean video, int dts, byte[] body) {
        KSYFlvData data = new KSYFlvData();
        data.type = video ? KSYFlvData.FLV_TYPE_VIDEO : KSYFlvData.FLV_TYPE_AUDIO;
        data.dts = dts;
        data.byteBuffer = body;
        data.size = body.length;
        return data;
    }

    // AVCDecoderConfigurationRecord from SPS and PPS past their start codes
    private static KSYFlvData avcHeader(MediaFormat format) {
        ByteBuffer sps = format.getByteBuffer("csd-0");
        ByteBuffer pps = format.getByteBuffer("csd-1");
        // Relative reads skip the four-byte start code. The absolute gets at 5, 6 and 7 read the
        // three bytes after the NAL header and leave the position alone.
        sps.position(4);
        pps.position(4);
        // 16 is the 11 fixed bytes, plus two length fields of 2 bytes each and the one-byte PPS
        // count.
        return pack(true, 0, ByteBuffer.allocate(16 + sps.remaining() + pps.remaining())
                .put(new byte[] {0x17, 0, 0, 0, 0, 1, sps.get(5), sps.get(6), sps.get(7), -1, -31})
                .putShort((short) sps.remaining()).put(sps).put((byte) 1).putShort((short) pps.remaining()).put(pps).array());
    }

    // start codes become NAL lengths; frameType is the last unit's header
    static KSYFlvData packVideo(ByteBuffer frame, int dts) {
        // The first 5 bytes are left for the video tag header, filled in at the end.
        ByteBuffer body = ByteBuffer.allocate(5 + frame.remaining());
        body.position(5);
        // The tag shares body's array, so the in-place edits below change data.byteBuffer.
        KSYFlvData data = pack(true, dts, body.put(frame).array());
        // Scans backwards for 00 00 00 01, and end marks where the unit after it stops. For the
        // frame 00000001 67 01 00000001 65, the body is 16 bytes: at i=11 the length becomes
        // 16-11-4=1 and frameType becomes 0x65; at i=5 the length becomes 11-5-4=2. Only four-byte
        // start codes are found.
        for (int end = body.capacity(), i = end - 4; i >= 5; i--) {
            if (body.getInt(i) != 1) continue;
            data.frameType = end == body.capacity() ? body.get(i + 4) : data.frameType;
            body.putInt(i, end - i - 4);
            end = i;
        }
        // Bytes 2 to 4 stay zero; byte 1 is set to 1.
        body.put(0, (byte) (data.isKeyframe() ? 0x17 : 0x27)).put(1, (byte) 1);
        return data;
    }
}
