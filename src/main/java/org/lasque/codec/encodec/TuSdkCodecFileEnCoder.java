/*
 * Wraps two native handles created together in the constructor: an encoder (nativePtr) and an
 * audio converter (nativeConvert). initFileEnCodec configures output from a stream type, a
 * TuSdkCodecMediaFormat's native pointer and an output path. Video is then written as a Bitmap, a
 * ByteBuffer or an int array. Audio is written as PCM bytes, either straight to the encoder or
 * through the converter. flushVideo and flushAudio drain pending frames, stop ends encoding, and
 * destroy releases both handles; write calls return native int status codes.
 */
package org.lasque.codec.encodec;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.lasque.codec.context.TuSdkCodecMediaFormat;
import org.lasque.codec.utils.TuSdkCodecMediaEnums;

/**
 * 文件编码器
 */
public class TuSdkCodecFileEnCoder {
    static {
        System.loadLibrary("lasque-codec");
    }

    /**
     * Encoder handle; every native call except nativeConvertInit and nativeGetSampleFormatFLTP
     * receives it.
     */
    private long nativePtr;
    /**
     * Converter handle; only initialisation, setInputAudioFormat, writeAudioFrameByByteBuff and
     * destroy receive it, so writeAudioFrame does not go through it.
     */
    private long nativeConvert;

    public TuSdkCodecFileEnCoder(){
        nativePtr = nativeInit();
        nativeConvert = nativeConvertInit();
    }

    /**
     *
     * 设置编码参数
     *
     * @param streamType  ALL_STREAM = 编码音视频
     *                    VIDEO_STREAM = 仅编码视频
     *                    AUDIO_STREAM = 仅编码音频
     * @param mediaFormat 媒体格式对象 {@ Class : TuSdkCodecMediaFormat}
     * @param outPath     输出文件路径
     */
    public int initFileEnCodec(TuSdkCodecMediaEnums.AVStreamType streamType, TuSdkCodecMediaFormat mediaFormat, String outPath){
        // Only mediaFormat's native pointer is passed, so Java field values not yet pushed with
        // syncParams do not reach the encoder through this call.
        return nativeInitFileEnCodec(nativePtr,nativeConvert,streamType.getCode(),mediaFormat.getNativePtr(),outPath);
    }

    /**
     * 设置输入音频格式
     */
    public void setInputAudioFormat(int sampleRate, int channelCount, int sampleFormat){
        // Configures the converter's input side, which affects writeAudioFrameByByteBuff; the
        // planar float format code for sampleFormat can be taken from getSampleFormatFLTP.
        nativeSetInputAudioFormat(nativePtr,nativeConvert,sampleRate,channelCount,sampleFormat);
    }

    /**
     * 写视频Bitmap
     *
     * @param bitmap  图片内容
     * @param width  图片宽
     * @param height  图片高
     * @param pts      帧时间
     */
    public int writeVideoBitmap(Bitmap bitmap, int width, int height, long pts) {
        // Width and height are passed separately from the bitmap, and nothing here checks them
        // against the bitmap's own size.
        return nativeWriteVideoBitmap(nativePtr, bitmap, width, height, pts);
    }

    /**
     * 写视频帧
     *
     * @param pixelBuffer 数据帧
     * @param width  图片宽
     * @param height  图片高
     * @param pts      帧时间
     */
    public int writeVideoFrame(ByteBuffer pixelBuffer, int width, int height, long pts) {
        return nativeWriteVideoFrame(nativePtr,  pixelBuffer,  width,  height,  pts);
    }

    /**
     * 写视频帧
     *
     * @param pixelArrayInt 数据帧
     * @param width  图片宽
     * @param height  图片高
     * @param pts      帧时间
     */
    public int writeVideoFrameByIntBuff(int[] pixelArrayInt, int width, int height, long pts){
        return nativeWriteVideoFrameByIntBuff(nativePtr,  pixelArrayInt,  width,  height,  pts);
    }

    /**
     * 写音频帧
     *
     * @param pcmBuffer PCM音频
     * @param offSet pcm数据偏移量
     * @param lens pcm数据长度
     * @param sampleRate pcm音频采样率
     * @param channelCount pcm音频通道
     */
    public int writeAudioFrame(byte[] pcmBuffer, int offSet, int lens, int sampleRate, int channelCount ) {
        // Sends PCM straight to the encoder without the converter; offSet and lens select the
        // slice of pcmBuffer to encode.
        return nativeWriteAudioFrame(nativePtr,  pcmBuffer,  offSet,  lens,  sampleRate,  channelCount );
    }

    /**
     * 写音频数据，经转换器处理
     *
     * @param pcmBuffer pcm数据
     */
    public int writeAudioFrameByByteBuff(byte[] pcmBuffer, int offSet, int lens, int sampleRate, int channelCount ) {
        // Unlike writeAudioFrame, this passes the converter handle and puts the buffer last in the
        // native argument list.
        return nativeWriteAudioFrameByByteBuffer(nativePtr,nativeConvert,offSet,lens,sampleRate,channelCount,pcmBuffer);
    }

    /**
     * 冲刷视频残留帧
     */
    public int flushVideo(){
        // Emits frames still held by the encoder; call it after the last video write and before
        // stop.
        return nativeFlushVideo(nativePtr);
    }

    /**
     * 冲刷音频残留帧
     */
    public int flushAudio(){
        return nativeFlushAudio(nativePtr);
    }

    /**
     * 结束所有编码流程
     */
    public int stop(){
        return nativeStop(nativePtr);
    }

    /**
     * Releases the encoder and its audio converter.
     */
    public void destroy(){
        // Both handles are freed in one native call, but the fields keep their values.
        nativeDestroy(nativePtr,nativeConvert);
    }

    /**
     * Instance wrapper around a static native call, so callers can pass the planar float format
     * code to setInputAudioFormat without hardcoding it.
     */
    public int getSampleFormatFLTP(){
        return  nativeGetSampleFormatFLTP();
    }

    private static native long nativeInit();

    private static native long  nativeConvertInit();

    private static native int nativeInitFileEnCodec(long nativePtr,long convertPtr, int streamTypeCode, long tuSdkCodecMediaFormatPtr, String outPath);

    private static native void nativeSetInputAudioFormat(long nativePtr, long convertPtr, int sampleRate, int channelCount, int sampleFormat);

    private static native int nativeWriteVideoBitmap(long nativePtr,Bitmap bitmap, int width, int height,long pts);

    private static native int nativeWriteVideoFrame(long nativePtr,ByteBuffer pixelBuffer, int width, int height,long pts);

    private static native int nativeWriteVideoFrameByIntBuff(long nativePtr,int[] pixelArrayInt, int width, int height,long pts);

    private static native int nativeWriteAudioFrame(long nativePtr,byte[] pcmBuffer, int offSet, int lens, int sampleRate, int channelCount );

    private static native int nativeWriteAudioFrameByByteBuffer(long nativePtr,long convertPtr,int offSet, int lens, int sampleRate, int channelCount, byte[] pcmBuffer );

    private static native int nativeFlushVideo(long nativePtr);

    private static native int nativeFlushAudio(long nativePtr);

    private static native int nativeStop(long nativePtr);

    private static native void nativeDestroy(long nativePtr,long convertPtr);

    private static native int nativeGetSampleFormatFLTP();
}
