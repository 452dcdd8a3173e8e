/*
 * Robolectric tests for the recorder. A minimal host activity adds RecordFragment, and shadow
 * cameras are used to check the preview wiring, orientation, the record guard, the flash and
 * camera flip, and release on teardown. A separate test checks how packVideo turns start codes
 * into lengths and picks the frame type. launch registers two camera infos so flipping has
 * somewhere to go. The recorder's private camera is read by reflection. tearDown takes the
 * activity through pause, stop and destroy after every test.
 */
package tv.torridex.record.av;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.*;
import android.widget.CheckBox;
import java.nio.ByteBuffer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import tv.torridex.record.R;
import tv.torridex.record.fragment.RecordFragment;
import tv.torridex.record.util.RecordListener;

@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {
    // the example host
    public static class Host extends Activity implements RecordListener {
        /**
         * Set by onRecordInit and nulled by onRecordDestroy; cameraControls checks that it is null
         * after teardown.
         */
        AVRecorder mRecorder;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getFragmentManager().beginTransaction().add(android.R.id.content, RecordFragment.newInstance()).commit();
        }

        @Override
        public void onRecordInit(AVRecorder recorder) {
            mRecorder = recorder;
            // Tests pass no url extra, so the URL stays null and only the preview paths are
            // exercised.
            recorder.getAVConfig().setUrl(getIntent().getStringExtra("url"));
            recorder.getAVConfig().setLandscape(getIntent().getBooleanExtra("landscape", false));
        }

        @Override
        public void onRecordStart(AVRecorder recorder) {
            recorder.startRecording();
        }

        @Override
        public void onRecordStop(AVRecorder recorder) {
            recorder.stopRecording();
        }

        @Override
        public void onRecordDestroy() {
            mRecorder = null;
        }
    }

    ActivityController<Host> mHost;
    Host mActivity;

    @After
    public void tearDown() {
        // The null check matters because cameraControls calls tearDown itself before the @After
        // call.
        if (mHost != null) mHost.pause().stop().destroy();
        mHost = null;
    }

    void launch(boolean landscape) {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        // setup() takes the activity through create, start and resume, so the camera is open
        // before launch returns.
        mHost = Robolectric.buildActivity(Host.class, new Intent().putExtra("landscape", landscape)).setup();
        mActivity = mHost.get();
    }

    <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    Camera camera() {
        return ReflectionHelpers.getField(mActivity.mRecorder, "mCamera");
    }

    @Test
    public void opensRecordScreen() {
        launch(true);
        // Landscape asks for orientation 0; the portrait launch below expects 1.
        assertEquals(0, mActivity.getRequestedOrientation());
        assertSame(((SurfaceView) view(R.id.cameraPreview)).getHolder(), shadowOf(camera()).getPreviewDisplay());
        assertTrue(shadowOf(camera()).isPreviewing() && view(R.id.timeclock).isShown());
        // With the camera released, isReadyForRecording is false, so the record box must stay
        // unchecked and show the waiting toast.
        mActivity.mRecorder.releaseCamera();
        CheckBox record = view(R.id.button);
        record.performClick();
        assertFalse(record.isChecked());
        assertEquals("正在初始化摄像头,请稍等", ShadowToast.getTextOfLatestToast());
        try {
            // A plain Activity does not implement RecordListener, so adding the fragment must fail
            // with that message.
            Robolectric.setupActivity(Activity.class).getFragmentManager().beginTransaction()
                    .add(new RecordFragment(), null).commitNow();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("You must implement the RecordListener"));
        }
    }

    @Test
    public void cameraControls() {
        launch(false);
        assertEquals(1, mActivity.getRequestedOrientation());
        // Giving camera 0 a torch mode makes isFlashAvailable true, so the flash click takes
        // effect.
        shadowOf(camera().getParameters()).setSupportedFlashModes("off", "torch"); // camera 0 has a torch
        CheckBox flash = view(R.id.cameraFlash);
        flash.performClick();
        assertEquals("torch", camera().getParameters().getFlashMode());
        view(R.id.cameraFlipper).performClick();
        // After the flip camera 1 is open, and it has no torch, so the flash box is disabled.
        assertFalse(ShadowCamera.getLastOpenedCameraId() == 0 || flash.isEnabled());
        view(R.id.cameraFlipper).performClick();
        assertTrue(flash.isEnabled() && !flash.isChecked() && shadowOf(camera()).isPreviewing());

        // The reference is kept so release can be checked after teardown nulls the recorder.
        Camera camera = camera();
        RecordFragment fragment = RecordFragment.newInstance();
        tearDown();
        assertTrue(shadowOf(camera).isReleased() && mActivity.mRecorder == null);
        assertNotSame(fragment, RecordFragment.newInstance());
    }

    @Test
    public void keyFramesByIsKeyframe() {
        // Two units become lengths 2 and 1, and the last header 0x65 gives frame byte 0x17.
        assertArrayEquals(new byte[] {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x67, 1, 0, 0, 0, 1, 0x65},
                AVRecorder.packVideo(ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x65}), 0).byteBuffer);
        // A lone 0x41 unit is packed with 0x27.
        assertEquals(0x27, AVRecorder.packVideo(ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x41, 3}), 0).byteBuffer[0]);
    }
}
