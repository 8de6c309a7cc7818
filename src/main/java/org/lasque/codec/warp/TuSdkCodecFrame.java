package org.lasque.codec.warp;

/**
 * 解码帧数据
 */
public class TuSdkCodecFrame {
    static {
        System.loadLibrary("lasque-codec");
    }

    public static final int AV_PIX_FMT_YUV420P = 0; // < planar YUV 4:2:0, 12bpp, (1 Cr & Cb sample per 2x2 Y samples)
    public static final int AV_PIX_FMT_YUVJ420P = 12; // YUVJ420P
    /**
     * The values 23 and 24 must match the pixel format codes that getPixFormat returns from the
     * native frame.
     */
    public static final int AV_PIX_FMT_NV12 = 23; // < planar YUV 4:2:0, 12bpp, 1 plane for Y and 1 plane for the UV components, which are interleaved (first byte U and the following byte V)
    public static final int AV_PIX_FMT_NV21 = 24; // < as above, but U and V bytes are swapped

    // Y ,U, V is mpeg (219*c + 16) (Y [16 .. 235], Cb and Cr [16 ..240])
    public static final int AVCOL_RANGE_UNSPECIFIED = 0;
    public static final int AVCOL_RANGE_MPEG = 1;
    // Y ,U, V is jpeg (c) (Y ,Cb and Cr [0 .. 255])
    public static final int AVCOL_RANGE_JPEG = 2;
    // Not part of ABI
    public static final int AVCOL_RANGE_NB  = 3;

    public static final int AVCOL_SPC_BT709 = 1;
    public static final int AVCOL_SPC_BT470BG = 5;
    public static final int AVCOL_SPC_SMPTE170M = 6;
    public static final int AVCOL_SPC_SMPTE240M = 7;

    public static final int AV_SAMPLE_FMT_NONE = -1;
    public static final int AV_SAMPLE_FMT_U8 = 0; // unsigned 8 bits
    public static final int AV_SAMPLE_FMT_S16 = 1; // signed 16 bits
    public static final int AV_SAMPLE_FMT_FLTP = 8; // float, planar

    /**
     * These are channel layout bit masks, so mono is 4 and stereo is 3 (two bits).
     */
    public static final int AV_CH_LAYOUT_MONO = 4;
    public static final int AV_CH_LAYOUT_STEREO = 3;

    public TuSdkCodecFrame()
    {

    }

    /**
     * This does not check ptr. Each accessor takes its own native pointer argument and does not
     * read this field.
     */
    public TuSdkCodecFrame(long ptr)
    {
        nativePtr = ptr;
    }

    private long nativePtr;

    // video
    public static native int getWidth(long nativePtr);
    public static native int getHeight(long nativePtr);
    public static native int getPixFormat(long nativePtr);
    /**
     * Returns 0 for both planar 4:2:0 formats and 1 for both semi-planar ones, so NV12 and NV21
     * give the same value. Any other format comes back unchanged, and a raw code of 1 cannot be
     * told apart from semi-planar.
     */
    public static int getFramePixelFormat(long nativePtr)
    {
        int format = getPixFormat(nativePtr);

        if (format == AV_PIX_FMT_YUV420P || format == AV_PIX_FMT_YUVJ420P) {
            return AV_PIX_FMT_YUV420P;
        }
        else if (format == AV_PIX_FMT_NV12 || format == AV_PIX_FMT_NV21) {
            // semi-planar YUV 4:2:0
            return 1;
        }

        return format;
    }

    public static native int getColorRange(long nativePtr);
    public static native int getColorSpace(long nativePtr);
    /**
     * Folds range and space into four codes that reuse the AVCOL_RANGE constant values: 3 for
     * BT709 full range, 1 for other full range, 2 for BT709 limited range, 0 for the rest. The
     * results are not color ranges and must not be compared as such.
     */
    public static int getYUVColorRange(long nativePtr) {
        int range = getColorRange(nativePtr);
        int space = getColorSpace(nativePtr);
        if (range == AVCOL_RANGE_JPEG) {
            if( space == AVCOL_SPC_BT709) {
                return  AVCOL_RANGE_NB;//AVCOL_YUV_BT709_FULLRANGE;
            } else {
                return  AVCOL_RANGE_MPEG;//AVCOL_YUV_BT601_FULLRANGE;
            }
        }
        else {
            if( space == AVCOL_SPC_BT709) {
                return  AVCOL_RANGE_JPEG;//AVCOL_YUV_BT709_VIDEORANGE;
            } else {
                return  0;//AVCOL_YUV_BT601_VIDEORANGE;
            }
        }
    }
    public static native int[] getLineSize(long nativePtr);

    // audio
    public static native int getSampleFormat(long nativePtr);
    public static native int getSampleRate(long nativePtr);
    public static native int getChannelCount(long nativePtr);
    public static native long getChannelLayout(long nativePtr);

    /**
     * get a frame data
     * @param index if it is video , index refers to plane index, if it is audio , index refers to channel index
     */
    public static native byte[] getDataByIndex(long nativePtr, int index, int size);

    public static native void upLoadToGL(long nativePtr,int textureid,int width, int height, int video_width, int video_height,int format);
    public static native void upLoadYUV420SPToGL(long nativePtr,int textureId,int width, int height,int format);

}
