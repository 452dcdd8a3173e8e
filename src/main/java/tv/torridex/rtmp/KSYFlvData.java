package tv.torridex.rtmp;

public class KSYFlvData {
    // frame type values treated as key frames
    public boolean isKeyframe() {
        // Matches 5 (NALU_TYPE_IDR), 101 and 37 (NALU_TYPE_IDR + 32); any other frameType returns
        // false.
        if(frameType == NALU_TYPE_IDR || frameType == 101 || frameType == NALU_TYPE_IDR + 32 ) {
            return true;
        }
        return false;
    }
    public int frameType;       // if video
    public int dts;             // decode timestamp
    public int size;            // data byte size
    public int type;            // audio/video
    public byte[] byteBuffer;
    public  static  final  int FLV_TYPE_VIDEO = 0xB;
    public  static  final  int FLV_TYPE_AUDIO = 0xC;
    public  static  final  int NALU_TYPE_IDR = 0x5;
}
