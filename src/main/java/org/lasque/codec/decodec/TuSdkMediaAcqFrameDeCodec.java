/*
 * Drives a native decoder through a handle created in the constructor. One of the init methods
 * opens the source from a path, an AssetManager, or a file descriptor range. The caller then pulls
 * frames with takeOneFrame or takeOneRGBFrame, reads the position with getTimeNN, and checks
 * isEndOfPacket and isEndOfFrame to decide when to stop. seek, accurateSeek and flush act on the
 * same native state. getMediaFormat wraps the native format once and caches it until destroy.
 */
package org.lasque.codec.decodec;

import android.content.res.AssetManager;

import java.io.FileDescriptor;

import org.lasque.codec.context.TuSdkCodecMediaFormat;
import org.lasque.codec.utils.TuSdkCodecMediaEnums;

/**
 * 提取解码帧工具包,由底层管理整个解码流程并返回解码帧
 */
public class TuSdkMediaAcqFrameDeCodec {
    static {
        System.loadLibrary("lasque-codec");
    }

    /**
     * Handle from initNative; destroy passes it to nativeDestroy but leaves the field unchanged.
     */
    private long nativePtr;
    /**
     * Lazily built wrapper of the native format, cleared by destroy.
     */
    private TuSdkCodecMediaFormat mMediaFormat;

    public TuSdkMediaAcqFrameDeCodec(){
        nativePtr = initNative();
    }

    public int initDeCodec(String mediaIn, int useHWDecode, TuSdkCodecMediaEnums.AVStreamType streamType){
        // useHWDecode is passed as a raw int, and streamType is reduced to its code (0, 1 or 2);
        // the native status int is returned unchanged.
        return nativeInitDeCodec(nativePtr,mediaIn,useHWDecode,streamType.getCode());
    }

    public int initDeCodecByFD(AssetManager assetManager, int useHWDecode, String mediaIn, String ffmpegPath) {
        return nativeInitDeCodecByFD(nativePtr,assetManager,useHWDecode,mediaIn,ffmpegPath);
    }

    public int initDeCodecByFD(FileDescriptor fileDescriptor, TuSdkCodecMediaEnums.AVStreamType streamType, long offset, long length, String ffmpegPath){
        // offset and length pick a byte range within the descriptor, so a media file packed inside
        // a larger file can be read.
        return nativeInitDeCodecByFd(nativePtr,fileDescriptor,streamType.getCode(),offset,length,ffmpegPath);
    }

    public TuSdkCodecMediaFormat getMediaFormat() {
        if (mMediaFormat == null) {
            // The wrapper's constructor runs nativeGetParams only here, so later calls return the
            // same field values even after seeks.
            mMediaFormat = new TuSdkCodecMediaFormat(nativeGetMediaFormat(nativePtr));
        }
        return  mMediaFormat;
    }

    public long takeOneFrame() {
        return nativeTakeOneFrame(nativePtr);
    }

    /**
     * 取出一帧RGB数据
     */
    public byte[] takeOneRGBFrame() {
        // The array can be packed into ARGB ints with TuSdkCodecImageUtils.byteArray2RgbArray,
        // which needs a length that is a multiple of 4.
        return nativeTakeOneRGBFrame(nativePtr);
    }

    public long getTimeNN(){
        return nativeGetTimeNN(nativePtr);
    }

    public void seek(boolean accurate, long aligned, int flags){
       nativeSeek(nativePtr,aligned,flags);
    }

    public int accurateSeek(long aligned){
        // Returns the native status code; the native parameter is named timeNN, like the getter
        // getTimeNN.
        return nativeAccurateSeek(nativePtr,aligned);
    }

    public boolean isEndOfPacket() {
        return nativeIsEndOfPacket(nativePtr);
    }

    public boolean isEndOfFrame() {
        return nativeIsEndOfFrame(nativePtr);
    }

    public void flush(){
        nativeFlush(nativePtr);
    }

    public void destroy() {
        // The cached format is dropped first, so a later getMediaFormat builds a new wrapper
        // instead of returning one tied to the released decoder.
        mMediaFormat = null;
        nativeDestroy(nativePtr);
    }

    private static native long initNative();

    private static native int nativeInitDeCodec(long nativePtr,String mediaIn, int useHWDecode, int streamType);

    private static native int nativeInitDeCodecByFD(long nativePtr,AssetManager assetManager, int useHWDecode, String mediaIn, String ffmpegPath);

    private static native int nativeInitDeCodecByFd(long nativePtr,FileDescriptor fileDescriptor, int streamTypeCode, long offset, long length, String ffmpegPath);

    private static native long nativeGetMediaFormat(long nativePtr);

    private static native long nativeTakeOneFrame(long nativePtr);

    private static native byte[] nativeTakeOneRGBFrame(long nativePtr);

    private static native long nativeGetTimeNN(long nativePtr);

    private static native void nativeSeek(long nativePtr, long time, int flags);

    private static native int nativeAccurateSeek(long nativePtr, long timeNN);

    private static native boolean nativeIsEndOfPacket(long nativePtr);

    private static native boolean nativeIsEndOfFrame(long nativePtr);

    private static native void nativeFlush(long nativePtr);

    private static native void nativeDestroy(long nativePtr);
}
