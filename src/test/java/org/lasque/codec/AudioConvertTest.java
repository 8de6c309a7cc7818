package org.lasque.codec;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.codec.decodec.TuSdkMediaAcqFrameDeCodec;
import org.lasque.codec.utils.TuSdkCodecMediaEnums.AVStreamType;
import org.lasque.codec.utils.TuSdkMediaAudioConvert;
import org.lasque.codec.warp.TuSdkCodecFrame;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioConvertTest {
    static TuSdkMediaAudioConvert converter(int inRate, int inFormat, int outRate, int outFormat) {
        TuSdkMediaAudioConvert convert = new TuSdkMediaAudioConvert();
        convert.setInputFormat(TuSdkCodecFrame.AV_CH_LAYOUT_STEREO, inRate, inFormat, 2);
        convert.setOutputFormat(TuSdkCodecFrame.AV_CH_LAYOUT_STEREO, outRate, outFormat, 2);
        assertEquals(0, convert.initLoad());
        return convert;
    }

    /** 1000 stereo samples of 16 bits: left i * 16, right -i * 16. */
    static byte[] pcm() {
        ByteBuffer pcm = ByteBuffer.allocate(4000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 1000; i++) pcm.putShort((short) (i * 16)).putShort((short) (-i * 16));
        return pcm.array();
    }

    @Test
    public void packedShortsBecomeFloatPlanes() {
        TuSdkMediaAudioConvert convert = converter(44100, TuSdkCodecFrame.AV_SAMPLE_FMT_S16, 44100, TuSdkCodecFrame.AV_SAMPLE_FMT_FLTP);
        ByteBuffer out = ByteBuffer.wrap(convert.convertAudio(pcm(), 0, 4000, 2000)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(8000, out.capacity());
        assertEquals(100 * 16 / 32768f, out.getFloat(400), 1e-6);
        assertEquals(-100 * 16 / 32768f, out.getFloat(4000 + 400), 1e-6);
        convert.destroy();
    }

    @Test
    public void halvingTheRateHalvesTheSamples() {
        TuSdkMediaAudioConvert convert = converter(44100, TuSdkCodecFrame.AV_SAMPLE_FMT_S16, 22050, TuSdkCodecFrame.AV_SAMPLE_FMT_S16);
        assertEquals(2000, convert.convertAudio(pcm(), 0, 4000, 2000).length, 100);
    }

    @Test
    public void decodedFrameBecomesPackedShorts() {
        TuSdkMediaAcqFrameDeCodec decoder = new TuSdkMediaAcqFrameDeCodec();
        decoder.initDeCodec(DecoderTest.SAMPLE, 0, AVStreamType.AV_AUDIO_STREAM);
        long frame = decoder.takeOneFrame();
        int samples = TuSdkCodecFrame.getDataByIndex(frame, 0, 1 << 20).length / 4;
        TuSdkMediaAudioConvert convert = converter(44100, TuSdkCodecFrame.AV_SAMPLE_FMT_FLTP, 44100, TuSdkCodecFrame.AV_SAMPLE_FMT_S16);
        assertEquals(samples * 4, convert.convertAudio(frame).length);
        decoder.destroy();
    }
}
