/*
 * A SurfaceView whose holder AVRecorder gives the camera as its preview display; it only adds the
 * inflating constructor.
 */
package tv.torridex.record.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

// Stand-in for the GL preview renderer: a plain SurfaceView.
public class GLCameraView extends SurfaceView {
    public GLCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
