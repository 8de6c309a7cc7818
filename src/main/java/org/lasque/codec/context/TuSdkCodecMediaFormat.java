/*
 * Holds video and audio encoding parameters as public Java fields, paired with a native object
 * reached through nativePtr. The no-argument constructor creates a new native object. The pointer
 * constructor wraps an existing native object and runs nativeGetParams on it. Callers set the
 * fields, call syncParams, and hand getNativePtr to code that takes a native format pointer, such
 * as the file encoder.
 */
package org.lasque.codec.context;

/**
 * 编码参数对象类
 */
public class TuSdkCodecMediaFormat {
    static {
        System.loadLibrary("lasque-codec");
    }

    /**
     * Native handle fixed at construction and passed to every native call; getNativePtr exposes it
     * to other classes.
     */
    private long nativePtr;

    //视频参数
    public double frameRate;
    public int width;
    public int height;
    public long vBitRate; //视频码率
    public int gopSize;
    public long vDuration;
    public int pixelFmt; //像素格式
    public double  vRational;

    //音频参数
    public long aBitRate; //音频码率
    public int sampleRate; //音频采样率
    public long channelLayout; //声道布局
    public int sampleFmt; //采样格式
    public int channelCount; //声道数量
    public long aDuration;
    public double aRational;
    public int nbSamples; //每帧的采样数据


    public TuSdkCodecMediaFormat(){
        nativePtr = nativeInit();
    }

    /**
     * Wraps a native object created elsewhere, such as the one the decoder gets from
     * nativeGetMediaFormat; nativeGetParams runs before the constructor returns.
     */
    public TuSdkCodecMediaFormat(long nativePtr){
        this.nativePtr = nativePtr;
        nativeGetParams(nativePtr);
    }

    public long getNativePtr(){
        return nativePtr;
    }

    /**
     * Passes this object's handle to nativeSyncParams; call it after changing fields so the native
     * object matches them.
     */
    public void syncParams(){
        nativeSyncParams(nativePtr);
    }

    private static native long nativeInit();
    private native void nativeSyncParams(long nativePtr);
    private native void nativeGetParams(long nativePtr);
    private native void nativeDestroy(long nativePtr);

    @Override
    public String toString() {
        return "TuSdkCodecMediaFormat{" +
                "width=" + width +
                ", height=" + height +
                ", frameRate=" + frameRate +
                ", vBitRate=" + vBitRate +
                ", gopSize=" + gopSize +
                ", vDuration=" + vDuration +
                ", pixelFmt=" + pixelFmt +
                ", vRational="+vRational+
                ", aBitRate=" + aBitRate +
                ", sampleRate=" + sampleRate +
                ", channelLayout=" + channelLayout +
                ", channelCount=" + channelCount +
                ", aDuration=" + aDuration +
                ", sampleFmt=" + sampleFmt +
                ", aRational="+aRational+
                ", nbSamples="+nbSamples+
                '}';
    }
}
