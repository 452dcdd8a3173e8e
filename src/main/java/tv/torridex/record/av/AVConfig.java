/*
 * Holds the settings AVRecorder reads: the RTMP URL, the orientation flag, and a video bitrate
 * that has no setter, so it stays 800000 and acts as the ceiling in adjustVideoBitrate.
 */
package tv.torridex.record.av;

public class AVConfig {
    private String mUrl;
    private boolean mLandscape;
    private int mVideoBitrate = 800000;

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public boolean isLandscape() {
        return mLandscape;
    }

    public void setLandscape(boolean landscape) {
        mLandscape = landscape;
    }

    public int getVideoBitrate() {
        return mVideoBitrate;
    }
}
