package org.lasque.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.codec.context.TuSdkCodecMediaFormat;
import org.lasque.codec.decodec.TuSdkMediaAcqFrameDeCodec;
import org.lasque.codec.utils.TuSdkCodecImageUtils;
import org.lasque.codec.utils.TuSdkCodecMediaEnums;
import org.lasque.codec.utils.TuSdkCodecMediaEnums.AVStreamType;
import org.lasque.codec.warp.TuSdkCodecFrame;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
    static final String SAMPLE = new File("src/test/resources/sample.mp4").getAbsolutePath();
    /** The sample's plain colour, 0x4080c0, and its luma in limited range. */
    static final int COLOUR = 0xff4080c0, LUMA = 116;

    static TuSdkMediaAcqFrameDeCodec open(AVStreamType type) {
        TuSdkMediaAcqFrameDeCodec decoder = new TuSdkMediaAcqFrameDeCodec();
        assertEquals(0, decoder.initDeCodec(SAMPLE, 0, type));
        return decoder;
    }

    static void assertColour(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(expected >>> shift & 0xff, actual >>> shift & 0xff, 4);
        }
    }

    /** Takes the RGB frames left, checking their colour, and returns their times. */
    static long[] rgbFrameTimes(TuSdkMediaAcqFrameDeCodec decoder, int width, int height, int colour) {
        long[] times = new long[0];
        byte[] rgb;
        while ((rgb = decoder.takeOneRGBFrame()) != null) {
            int[] pixels = TuSdkCodecImageUtils.byteArray2RgbArray(rgb);
            assertEquals(width * height, pixels.length);
            assertColour(colour, pixels[0]);
            assertColour(colour, pixels[pixels.length - 1]);
            times = java.util.Arrays.copyOf(times, times.length + 1);
            times[times.length - 1] = decoder.getTimeNN();
        }
        return times;
    }

    @Test
    public void decodesFormatAndVideoFramesByPath() {
        TuSdkMediaAcqFrameDeCodec decoder = open(AVStreamType.AV_ALL_STREAM);
        TuSdkCodecMediaFormat format = decoder.getMediaFormat();
        assertEquals(48, format.width);
        assertEquals(32, format.height);
        assertEquals(10.0, format.frameRate, 0.01);
        assertEquals(44100, format.sampleRate);
        assertEquals(2, format.channelCount);
        assertEquals(TuSdkCodecFrame.AV_CH_LAYOUT_STEREO, format.channelLayout);
        assertEquals(TuSdkCodecFrame.AV_SAMPLE_FMT_FLTP, format.sampleFmt);
        assertEquals(1024, format.nbSamples);
        assertEquals(1_000_000, format.vDuration);
        assertEquals(1_000_000, format.aDuration, 30_000);

        long[] times = rgbFrameTimes(decoder, 48, 32, COLOUR);
        assertEquals(10, times.length);
        for (int i = 0; i < times.length; i++) {
            assertEquals(i * 100_000L, times[i]);
        }
        assertTrue(decoder.isEndOfPacket());
        assertTrue(decoder.isEndOfFrame());
        decoder.destroy();
    }

    @Test
    public void audioFramesCarryTheirFormatAndPlanes() {
        TuSdkMediaAcqFrameDeCodec decoder = open(AVStreamType.AV_AUDIO_STREAM);
        int samples = 0;
        long frame;
        while ((frame = decoder.takeOneFrame()) != 0) {
            assertEquals(44100, TuSdkCodecFrame.getSampleRate(frame));
            assertEquals(2, TuSdkCodecFrame.getChannelCount(frame));
            assertEquals(TuSdkCodecFrame.AV_CH_LAYOUT_STEREO, TuSdkCodecFrame.getChannelLayout(frame));
            assertEquals(TuSdkCodecFrame.AV_SAMPLE_FMT_FLTP, TuSdkCodecFrame.getSampleFormat(frame));
            byte[] right = TuSdkCodecFrame.getDataByIndex(frame, 1, 1 << 20);
            assertEquals(0, TuSdkCodecFrame.getDataByIndex(frame, 2, 1 << 20).length);
            assertEquals(8, TuSdkCodecFrame.getDataByIndex(frame, 0, 8).length);
            samples += right.length / 4;
        }
        assertEquals(44100, samples, 1024);
        assertTrue(decoder.isEndOfFrame());
        decoder.destroy();
    }

    @Test
    public void videoFrameGivesPlanesAndPixelFormat() {
        TuSdkMediaAcqFrameDeCodec decoder = open(AVStreamType.AV_VIDEO_STREAM);
        long frame = decoder.takeOneFrame();
        assertEquals(48, TuSdkCodecFrame.getWidth(frame));
        assertEquals(32, TuSdkCodecFrame.getHeight(frame));
        assertEquals(TuSdkCodecFrame.AV_PIX_FMT_YUV420P, TuSdkCodecFrame.getFramePixelFormat(frame));
        assertEquals(0, TuSdkCodecFrame.getYUVColorRange(frame));
        int[] lines = TuSdkCodecFrame.getLineSize(frame);
        byte[] luma = TuSdkCodecFrame.getDataByIndex(frame, 0, Integer.MAX_VALUE);
        assertEquals(lines[0] * 32, luma.length);
        assertEquals(LUMA, luma[0] & 0xff, 2);
        assertEquals(lines[1] * 16, TuSdkCodecFrame.getDataByIndex(frame, 2, Integer.MAX_VALUE).length);
        assertFalse(decoder.isEndOfPacket());
        decoder.destroy();
    }

    @Test
    public void decodesTheSameFramesFromBytesInsideALargerFile() throws Exception {
        byte[] sample = Files.readAllBytes(Paths.get(SAMPLE));
        File file = File.createTempFile("embedded", ".bin");
        Files.write(file.toPath(), new byte[1000]);
        Files.write(file.toPath(), sample, StandardOpenOption.APPEND);
        Files.write(file.toPath(), new byte[1000], StandardOpenOption.APPEND);
        try (FileInputStream in = new FileInputStream(file)) {
            TuSdkMediaAcqFrameDeCodec decoder = new TuSdkMediaAcqFrameDeCodec();
            assertEquals(0, decoder.initDeCodecByFD(in.getFD(), AVStreamType.AV_VIDEO_STREAM, 1000, sample.length, "sample.mp4"));
            assertEquals(10, rgbFrameTimes(decoder, 48, 32, COLOUR).length);
            decoder.destroy();
        }
    }

    @Test
    public void decodesAnUncompressedAsset() throws Exception {
        File zip = File.createTempFile("assets", ".zip");
        byte[] sample = Files.readAllBytes(Paths.get(SAMPLE));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            ZipEntry entry = new ZipEntry("assets/sample.mp4");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(sample.length);
            CRC32 crc = new CRC32();
            crc.update(sample);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(sample);
        }
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
        TuSdkMediaAcqFrameDeCodec decoder = new TuSdkMediaAcqFrameDeCodec();
        assertEquals(0, decoder.initDeCodecByFD(assets, 0, "sample.mp4", "sample.mp4"));
        assertEquals(44100, decoder.getMediaFormat().sampleRate);
        assertEquals(10, rgbFrameTimes(decoder, 48, 32, COLOUR).length);
        decoder.destroy();
    }

    @Test
    public void accurateSeekLandsOnTheFirstFrameAtOrAfterTheTime() {
        TuSdkMediaAcqFrameDeCodec decoder = open(AVStreamType.AV_VIDEO_STREAM);
        decoder.seek(false, 750_000, 1);
        decoder.takeOneRGBFrame();
        assertEquals(500_000, decoder.getTimeNN());
        assertEquals(0, decoder.accurateSeek(250_000));
        decoder.takeOneRGBFrame();
        assertEquals(300_000, decoder.getTimeNN());
        assertEquals(TuSdkCodecMediaEnums.AV_MEDIA_EOF, decoder.accurateSeek(2_000_000));
        decoder.destroy();
    }

    @Test
    public void missingFileGivesNegativeCode() {
        assertTrue(new TuSdkMediaAcqFrameDeCodec().initDeCodec(SAMPLE + ".missing", 0, AVStreamType.AV_ALL_STREAM) < 0);
    }
}
