/*
 * Wraps a native audio sample converter. The caller sets the input and output channel layout,
 * sample rate, sample format and channel count, then calls initLoad. After that it converts either
 * a PCM byte slice or a native frame given as a long, and receives a byte array. destroy frees the
 * native handle.
 */
package org.lasque.codec.utils;

/**
 * 音频格式转换器，任意io percision下相互转化,包括平面化音频到packet音频的转换
 * number = channel count * number of smples per channel
 */
public class TuSdkMediaAudioConvert {
    static {
        System.loadLibrary("lasque-codec");
    }

    /**
     * Handle from nativeInit, passed to every native call; destroy leaves the field unchanged.
     */
    private long nativePtr;

    public TuSdkMediaAudioConvert(){
        nativePtr = nativeInit();
    }

    public void setInputFormat(long inputChannelLayout,int inputSampleRate,int inputSampleFormat,int inputChannelCount){
        nativeSetInputFormat(nativePtr,  inputChannelLayout, inputSampleRate, inputSampleFormat, inputChannelCount);
    }

    public void setOutputFormat(long outputChannelLayout,int outputSampleRate,int outputSampleFormat,int outputChannelCount){
        nativeSetOutputFormat(nativePtr,  outputChannelLayout,  outputSampleRate,  outputSampleFormat,  outputChannelCount);
    }

    public int initLoad(){
        // Returns the native int result; nothing here checks it before conversions run.
        return nativeInitLoad(nativePtr);
    }

    public byte[] convertAudio(byte[] inputBuffer, int offSet, int lens, int inputSampleCount) {
        // lens and inputSampleCount swap places in the native call; by the class comment the count
        // is channels times samples per channel, so stereo with 1024 samples per channel gives
        // 2048.
        return nativeConvertAudio(nativePtr, inputBuffer,  offSet,  inputSampleCount,  lens);
    }

    public byte[] convertAudio(long aFrame) {
        // Takes a native frame referenced by a long rather than a Java buffer.
        return nativeConvertAudioFrame(nativePtr, aFrame);
    }

    public void destroy(){
        nativeDestroy(nativePtr);
    }

    private static native long nativeInit();

    private static native void nativeSetInputFormat(long nativePtr, long inputChannelLayout, int inputSampleRate, int inputSampleFormat, int inputChannelCount);

    private static native void nativeSetOutputFormat(long nativePtr, long outputChannelLayout, int outputSampleRate, int outputSampleFormat,int outputChannelCount);

    private static native int nativeInitLoad(long nativePtr);

    private static native byte[] nativeConvertAudioFrame(long nativePtr, long aFrame);

    private static native byte[] nativeConvertAudio(long nativePtr, byte[] inputBuffer, int offSet, int inputSampleCount, int lens);

    private static native void nativeDestroy(long nativePtr);
}
