/*
 * Wraps a native audio pitch and tempo processor reached through handle. Raw audio bytes go in
 * with putBytes, processed bytes come out with getBytes into a caller buffer, and flush pushes out
 * what remains. The bit width given at construction is sent with every put and get. close frees
 * the native instance and sets handle to 0.
 */
package org.lasque.codec.pitch;

/**
 * 音频片段 音频变调
 */
public class TuSdkMediaCodecAudioPitch {
    static {
        System.loadLibrary("lasque-codec");
    }

    /**
     * Set to 0 by close; any later call passes 0 to the native side.
     */
    private long handle = 0;

    /**
     * The default of 8 is always replaced by the constructor argument.
     */
    private int bitWidth = 8;

    public TuSdkMediaCodecAudioPitch(int sampleRate, int channels,int bitWidth) {
        // newInstance receives only rate and channels; the bit width stays in Java and is sent
        // with each put and get.
        this.handle = newInstance(sampleRate, channels);
        this.bitWidth = bitWidth;
    }


    private native void setTempo(long handle, float rate);

    private native void setPitch(long handle, float pitch);

    private native void setupAudioParameters(long handle, int sampleRate, int channels);

    private native void setPitchSemiTones(long handle, float pitch);

    private native void putBytes(long handle, byte[] bytes, int off,int len, int bitWidth);

    private native int getBytes(long handle, byte[] sampleBuffers, int len, int bitWidth);

    private static native long newInstance(int sampleRate, int channels);

    private native void deleteInstance(long handle);

    private native void flush(long handle);

    public void putBytes(byte[] rawBuffer) {
        // Always sends the whole array, from offset 0 to its length.
        putBytes(handle, rawBuffer,0,rawBuffer.length,bitWidth);
    }

    public int getBytes(byte[] sampleBuffers) {
        // The full array length is offered as capacity; the returned int comes from the native
        // side.
        return getBytes(handle, sampleBuffers, sampleBuffers.length,bitWidth);
    }

    public void flush() {
        flush(handle);
    }

    public void setTempo(float rate) {
        setTempo(handle, rate);
    }

    public void setPitch(float pitch) {
        setPitch(handle, pitch);
    }

    public void setPitchSemiTones(float pitch) {
        setPitchSemiTones(handle, pitch);
    }

    public void setupAudioParameters(int sampleRate, int channels) {
        setupAudioParameters(handle, sampleRate, channels);
    }

    public void close() {
        deleteInstance(handle);
        handle = 0;
    }
}
