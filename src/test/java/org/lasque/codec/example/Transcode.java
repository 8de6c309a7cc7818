/*
 * Decodes video frames to RGB bytes, turns them into ARGB ints and writes each to the encoder with
 * the decoder's frame time, then flushes and stops the encoder.
 */
package org.lasque.codec.example;

import static org.lasque.codec.utils.TuSdkCodecMediaEnums.AVStreamType.AV_VIDEO_STREAM;

import org.lasque.codec.decodec.TuSdkMediaAcqFrameDeCodec;
import org.lasque.codec.encodec.TuSdkCodecFileEnCoder;
import org.lasque.codec.utils.TuSdkCodecImageUtils;

/** Re-encodes the video of args[0] into the MP4 args[1]. */
public class Transcode {
    public static void main(String[] args) {
        var decoder = new TuSdkMediaAcqFrameDeCodec();
        // A negative result from initialisation means the input cannot be decoded.
        if (decoder.initDeCodec(args[0], 0, AV_VIDEO_STREAM) < 0) throw new IllegalArgumentException("cannot decode " + args[0]);
        var format = decoder.getMediaFormat();
        var encoder = new TuSdkCodecFileEnCoder();
        // The decoder's own format is reused, so the output keeps the source's size and frame
        // rate.
        if (encoder.initFileEnCodec(AV_VIDEO_STREAM, format, args[1]) < 0) throw new IllegalArgumentException(args[1]);
        int frames = 0;
        for (byte[] rgb; (rgb = decoder.takeOneRGBFrame()) != null; frames++)
            encoder.writeVideoFrameByIntBuff(TuSdkCodecImageUtils.byteArray2RgbArray(rgb), format.width, format.height, decoder.getTimeNN());
        // Video is flushed before stop so buffered frames reach the file.
        encoder.flushVideo();
        encoder.stop();
        System.out.println(frames + " frames written to " + args[1]);
    }
}
