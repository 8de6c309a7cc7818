/*
 * Robolectric tests that check the decoder, file encoder, media format, image, audio-conversion
 * and pitch helpers against a ten-frame sample MP4 and against files they write themselves.
 * Helpers open decoders with an asserted zero result, drain RGB frames into a string of
 * millisecond times, build a fixed encoder format, and feed sine or ramp PCM through converters
 * and the pitch processor. The encoder and format fields belong to each test instance, and
 * format() must run before anything reads the format. Each helper that drains frames destroys its
 * decoder when done.
 */
package org.lasque.codec;

import static org.junit.Assert.*;
import static org.lasque.codec.utils.TuSdkCodecMediaEnums.AVStreamType.*;
import static org.lasque.codec.warp.TuSdkCodecFrame.*;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import com.sun.jna.Function;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.IntUnaryOperator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.codec.context.TuSdkCodecMediaFormat;
import org.lasque.codec.decodec.TuSdkMediaAcqFrameDeCodec;
import org.lasque.codec.encodec.TuSdkCodecFileEnCoder;
import org.lasque.codec.pitch.TuSdkMediaCodecAudioPitch;
import org.lasque.codec.utils.TuSdkCodecImageUtils;
import org.lasque.codec.utils.TuSdkCodecMediaEnums;
import org.lasque.codec.utils.TuSdkMediaAudioConvert;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    /**
     * A path relative to the working directory, so tests must run from the project root.
     */
    static final String SAMPLE = "src/test/resources/sample.mp4";
    /** The sample's colour and its ten video frames' times in ms. */
    static final int COLOUR = 0xff4080c0;
    /**
     * Each time is followed by a space, matching how frameTimes builds its string.
     */
    static final String TIMES = "0 100 200 300 400 500 600 700 800 900 ";

    /**
     * Fails the test unless initialisation returns 0, so callers always get a usable decoder.
     */
    static TuSdkMediaAcqFrameDeCodec open(String path, TuSdkCodecMediaEnums.AVStreamType type) {
        var decoder = new TuSdkMediaAcqFrameDeCodec();
        assertEquals(0, decoder.initDeCodec(path, 0, type));
        return decoder;
    }

    /**
     * Compares the four bytes one at a time with a tolerance of 4, so small per-channel drift from
     * lossy coding passes; for COLOUR the bytes checked are c0, 80, 40 and ff.
     */
    static void assertColour(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) assertEquals(expected >>> shift & 0xff, actual >>> shift & 0xff, 4);
    }

    /** Takes the RGB frames left, checking size and colour (one a frame or one for all); gives their ms. */
    static String frameTimes(TuSdkMediaAcqFrameDeCodec decoder, int pixels, int... colours) {
        String times = "";
        byte[] rgb;
        // Runs until takeOneRGBFrame returns null; n modulo the number of colours lets one colour
        // cover every frame or three colours match three frames in order.
        for (int n = 0; (rgb = decoder.takeOneRGBFrame()) != null; n++) {
            int[] argb = TuSdkCodecImageUtils.byteArray2RgbArray(rgb);
            assertEquals(pixels, argb.length);
            // Only the last pixel of each frame is checked.
            assertColour(colours[n % colours.length], argb[pixels - 1]);
            // The time is divided by 1000 so the string holds milliseconds, such as 100 for the
            // second frame.
            times += decoder.getTimeNN() / 1000 + " ";
        }
        // The decoder is destroyed here, so callers must not use it afterwards.
        decoder.destroy();
        return times;
    }

    @Test
    public void decodesTheFormatAndEveryFrameByPath() {
        var decoder = open(SAMPLE, AV_ALL_STREAM);
        var format = decoder.getMediaFormat();
        // Six fields compared as one string; a vDuration of 1000000 matches ten frames at 10 per
        // second.
        assertEquals("48x32 10.0 1000000 44100 2", format.width + "x" + format.height + " " + format.frameRate + " "
                + format.vDuration + " " + format.sampleRate + " " + format.channelCount);
        // The audio duration may differ from one second by up to 30000.
        assertEquals(1_000_000, format.aDuration, 30_000);
        int videoFrames = 0, samples = 0;
        for (long frame; (frame = decoder.takeOneFrame()) != 0; ) {
            // A sample rate of zero marks a video frame, so only audio frames reach the checks
            // below.
            if (getSampleRate(frame) == 0) {
                videoFrames++;
                continue;
            }
            assertEquals("44100 2 3 8", getSampleRate(frame) + " " + getChannelCount(frame) + " "
                    + getChannelLayout(frame) + " " + getSampleFormat(frame));
            // Bytes of plane 1 in 4-byte units are counted as samples, and plane 2 must be empty.
            samples += getDataByIndex(frame, 1, 1 << 20).length / 4;
            assertEquals(0, getDataByIndex(frame, 2, 1 << 20).length);
        }
        assertEquals(10, videoFrames);
        // About one second of audio, within one 1024-sample block.
        assertEquals(44100, samples, 1024);
        // Both end flags hold once takeOneFrame has returned 0.
        assertTrue(decoder.isEndOfPacket() && decoder.isEndOfFrame());
        decoder.destroy();
    }

    /** assets.zip holds the sample stored uncompressed as assets/sample.mp4, its bytes after a 47-byte header. */
    @Test
    public void decodesBytesInsideALargerFileAndAnAsset() throws Exception {
        String zip = "src/test/resources/assets.zip";
        try (var in = new FileInputStream(zip)) {
            var decoder = new TuSdkMediaAcqFrameDeCodec();
            // Offset 47 and the sample's own length make the decoder read just the stored MP4
            // inside the zip, video only.
            assertEquals(0, decoder.initDeCodecByFD(in.getFD(), AV_VIDEO_STREAM, 47, new File(SAMPLE).length(), "sample.mp4"));
            assertEquals(TIMES, frameTimes(decoder, 48 * 32, COLOUR));
        }
        // The AssetManager is built and given the zip by reflection, so "sample.mp4" resolves to
        // the entry in its assets folder.
        var assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip);
        var decoder = new TuSdkMediaAcqFrameDeCodec();
        assertEquals(0, decoder.initDeCodecByFD(assets, 0, "sample.mp4", "sample.mp4"));
        // The asset route is opened with stream type 0 and still reports the audio format.
        assertEquals(44100, decoder.getMediaFormat().sampleRate);
        assertEquals(TIMES, frameTimes(decoder, 48 * 32, COLOUR));
    }

    @Test
    public void seeksToTheKeyFrameBeforeOrAccuratelyAndFailsPastTheEnd() {
        var decoder = open(SAMPLE, AV_VIDEO_STREAM);
        // The stream lasts one second, so asking for two seconds returns AV_MEDIA_EOF.
        assertEquals(TuSdkCodecMediaEnums.AV_MEDIA_EOF, decoder.accurateSeek(2_000_000));
        // A 750 ms request lands on the frame at 500 ms, which the next assertion checks.
        decoder.seek(false, 750_000, 1);
        long frame = decoder.takeOneFrame();
        assertEquals(500_000, decoder.getTimeNN());
        assertEquals(AV_PIX_FMT_YUV420P, getFramePixelFormat(frame));
        assertEquals(0, getYUVColorRange(frame));
        // Seeking to 250 ms yields frames from 300 ms on; substring(10) drops "0 100 200 ", which
        // is exactly ten characters.
        assertEquals(0, decoder.accurateSeek(250_000));
        assertEquals(TIMES.substring(10), frameTimes(decoder, 48 * 32, COLOUR));
    }

    /** Calls an EGL or desktop GL function; its value is a pointer, an int or nothing. */
    static long gl(String name, Object... args) {
        // Names starting with egl are looked up in the EGL library and the rest in GL; every
        // result is read as a long.
        return Function.getFunction(name.startsWith("egl") ? "EGL" : "GL", name).invokeLong(args);
    }

    /**
     * 48 by 48 one-byte texels hold 32 luma rows followed by 16 chroma rows of 48 bytes each.
     */
    static ByteBuffer texture(int texture) {
        ByteBuffer image = ByteBuffer.allocateDirect(48 * 48);
        gl("glBindTexture", GL_TEXTURE_2D, texture);
        gl("glGetTexImage", GL_TEXTURE_2D, 0, 0x1909 /* GL_LUMINANCE */, 0x1401 /* GL_UNSIGNED_BYTE */, image);
        return image;
    }

    static final int GL_TEXTURE_2D = 0xde1;

    /** The app's part, a current GL context, is made here through EGL on Mesa without a display. */
    @Test
    public void uploadsTheFramesPlanesAndItsNv12ConversionToGl() {
        long display = gl("eglGetDisplay", 0L), config[] = new long[1];
        gl("eglInitialize", display, null, null);
        gl("eglBindAPI", 0x30a2 /* EGL_OPENGL_API */);
        gl("eglChooseConfig", display, new int[] {0x3033, 1, 0x3038} /* a pbuffer's */, config, 1, new int[1]);
        // The new context is made current with no draw or read surface.
        gl("eglMakeCurrent", display, 0L, 0L, gl("eglCreateContext", display, config[0], 0L, null));
        int[] texture = new int[1];
        gl("glGenTextures", 1, texture);

        var decoder = open(SAMPLE, AV_VIDEO_STREAM);
        long frame = decoder.takeOneFrame();
        // Line sizes can exceed the width, so plane indices use these strides while texture rows
        // are always 48 bytes.
        int[] lines = getLineSize(frame);
        byte[] y = getDataByIndex(frame, 0, 1 << 20), u = getDataByIndex(frame, 1, 1 << 20), v = getDataByIndex(frame, 2, 1 << 20);
        upLoadToGL(frame, texture[0], 48, 32, 48, 32, getFramePixelFormat(frame));
        ByteBuffer planar = texture(texture[0]);
        upLoadYUV420SPToGL(frame, texture[0], 48, 32, AV_PIX_FMT_NV12);
        ByteBuffer nv12 = texture(texture[0]);
        // 48x32 luma over 16 rows of chroma: U beside V, or U and V interleaved
        for (int row = 0, at = 48 * 32; row < 16; row++, at += 48) {
            // Luma is sampled on the diagonal, two texture rows per chroma row.
            assertEquals(y[2 * row * lines[0] + row], planar.get(2 * row * 48 + row));
            assertEquals(y[2 * row * lines[0] + 47], nv12.get(2 * row * 48 + 47));
            assertEquals(u[row * lines[1] + row], planar.get(at + row));
            assertEquals(v[row * lines[2] + row], planar.get(at + 24 + row));
            assertEquals(u[row * lines[1] + row], nv12.get(at + 2 * row));
            assertEquals(v[row * lines[2] + row], nv12.get(at + 2 * row + 1));
        }
        decoder.destroy();
    }

    /**
     * JUnit makes a new instance for each test, so these are not shared between tests.
     */
    final TuSdkCodecFileEnCoder encoder = new TuSdkCodecFileEnCoder();
    final TuSdkCodecMediaFormat format = new TuSdkCodecMediaFormat();

    /** Syncs 64x48 video at 10 frames/s and planar float stereo at 44100 Hz into the format. */
    TuSdkCodecMediaFormat format() {
        format.width = 64;
        format.height = 48;
        format.frameRate = 10;
        format.vBitRate = 3_000_000_000L;
        format.gopSize = 10;
        format.sampleRate = 44100;
        format.channelLayout = AV_CH_LAYOUT_STEREO;
        format.channelCount = 2;
        format.sampleFmt = encoder.getSampleFormatFLTP();
        format.aBitRate = 64_000;
        // Called only after every field is set; the round-trip test reads these values back
        // through the native pointer.
        format.syncParams();
        return format;
    }

    @Test
    public void encodesPicturesEachWayAndConvertedAudio() throws Exception {
        String path = File.createTempFile("encoded", ".mp4").getPath();
        assertEquals(0, encoder.initFileEnCodec(AV_ALL_STREAM, format(), path));
        // Incoming audio is declared as 16-bit interleaved stereo, while the output format is
        // planar float.
        encoder.setInputAudioFormat(44100, 2, AV_SAMPLE_FMT_S16);
        var bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffc03040);
        // The 32x24 bitmap is half the output size; it is later decoded as 64x48 pixels in its own
        // colour.
        assertEquals(0, encoder.writeVideoBitmap(bitmap, 32, 24, 0));
        var rgba = ByteBuffer.allocateDirect(64 * 48 * 4);
        while (rgba.hasRemaining()) rgba.putInt(0x40c030ff);
        assertEquals(0, encoder.writeVideoFrame(rgba, 64, 48, 100_000));
        int[] argb = new int[128 * 96];
        Arrays.fill(argb, 0xff3040c0);
        // The int array is twice the output size in each direction and lands at 200 ms.
        assertEquals(0, encoder.writeVideoFrameByIntBuff(argb, 128, 96, 200_000));
        // 22050 stereo samples of 16 bits each, half a second of silence.
        assertEquals(0, encoder.writeAudioFrameByByteBuff(new byte[22050 * 4], 0, 22050 * 4, 44100, 2));
        // 3000 samples for each of two channels at 4 bytes each.
        assertEquals(0, encoder.writeAudioFrame(new byte[3000 * 8], 0, 3000 * 8, 44100, 2)); // planar float
        // Both streams are flushed before stop.
        assertEquals(0, encoder.flushVideo());
        assertEquals(0, encoder.flushAudio());
        assertEquals(0, encoder.stop());
        encoder.destroy();
        var decoder = open(path, AV_AUDIO_STREAM);
        int samples = 0;
        for (long frame; (frame = decoder.takeOneFrame()) != 0; ) samples += getDataByIndex(frame, 0, 1 << 20).length / 4;
        // 22050 plus 3000 is 25050 samples, which rounds up to 25 blocks of 1024, giving 25600.
        assertEquals(25 * 1024, samples); // 22050 + 3000, in whole AAC frames
        // The three colours follow the order in which the pictures were written.
        assertEquals("0 100 200 ", frameTimes(open(path, AV_VIDEO_STREAM), 64 * 48, 0xffc03040, 0xff40c030, 0xff3040c0));
    }

    @Test
    public void aMissingFileOrFolderGivesANegativeCode() {
        assertTrue(new TuSdkMediaAcqFrameDeCodec().initDeCodec(SAMPLE + ".missing", 0, AV_ALL_STREAM) < 0);
        assertTrue(encoder.initFileEnCodec(AV_VIDEO_STREAM, format(), "/missing/folder/out.mp4") < 0);
    }

    @Test
    public void formatReadsBackThroughItsNativePointerAndPixelsPackAsArgb() {
        // format() runs first so the field holds values; a new instance built from its native
        // pointer must print the same.
        assertEquals(format().toString(), new TuSdkCodecMediaFormat(format.getNativePtr()).toString());

        byte[] bytes = {(byte) 0xff, 0x10, (byte) 0x80, 0x01, 0x00, (byte) 0xfe, 0x7f, (byte) 0x90};
        // Each 4 bytes become one int, first byte highest: ff 10 80 01 gives 0xff108001.
        assertArrayEquals(new int[] {0xff108001, 0x00fe7f90}, TuSdkCodecImageUtils.byteArray2RgbArray(bytes));
        // Six bytes are not a multiple of four, so the result is null.
        assertNull(TuSdkCodecImageUtils.byteArray2RgbArray(new byte[6]));
    }

    /**
     * Input is always 44100 Hz stereo; only the output rate and sample format vary.
     */
    static TuSdkMediaAudioConvert converter(int inFormat, int outRate, int outFormat) {
        var convert = new TuSdkMediaAudioConvert();
        convert.setInputFormat(AV_CH_LAYOUT_STEREO, 44100, inFormat, 2);
        convert.setOutputFormat(AV_CH_LAYOUT_STEREO, outRate, outFormat, 2);
        assertEquals(0, convert.initLoad());
        return convert;
    }

    /** Little-endian 16-bit PCM of count samples, sample i being value(i). */
    static ByteBuffer shorts(int count, IntUnaryOperator value) {
        // Two bytes for each sample; the buffer's position ends at its capacity.
        var pcm = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) pcm.putShort((short) value.applyAsInt(i));
        return pcm;
    }

    @Test
    public void convertsPcmToFloatPlanesAndADecodedFrameToShorts() {
        // Even indices are left at 16 times the frame number and odd ones are right at minus that,
        // giving 1000 frames of each channel.
        byte[] pcm = shorts(2000, i -> (i % 2 == 0 ? 16 : -16) * (i / 2)).array(); // left 16n, right -16n
        var planes = ByteBuffer.wrap(converter(AV_SAMPLE_FMT_S16, 44100, AV_SAMPLE_FMT_FLTP).convertAudio(pcm, 0, 4000, 2000));
        planes.order(ByteOrder.LITTLE_ENDIAN);
        // 1000 frames times 2 channels times 4 bytes gives 8000 bytes, left plane first.
        assertEquals(8000, planes.capacity());
        // Byte 400 is frame 100, whose left value 1600 becomes 1600/32768.
        assertEquals(1600 / 32768f, planes.getFloat(400), 1e-6);
        assertEquals(-1600 / 32768f, planes.getFloat(4000 + 400), 1e-6);

        long frame = open(SAMPLE, AV_AUDIO_STREAM).takeOneFrame();
        byte[] stereo = converter(AV_SAMPLE_FMT_FLTP, 44100, AV_SAMPLE_FMT_S16).convertAudio(frame);
        // A float plane holds n times 4 bytes, and 16-bit stereo holds n times 2 times 2, so the
        // lengths match.
        assertEquals(getDataByIndex(frame, 0, 1 << 20).length, stereo.length);
    }

    /** Puts a second of a 440 Hz sine, 16-bit mono, flushes and returns what comes out. */
    static ByteBuffer process(TuSdkMediaCodecAudioPitch pitch) {
        // One second of 440 Hz at amplitude 10000 is 44100 samples, or 88200 bytes.
        pitch.putBytes(shorts(44100, i -> (int) (10000 * Math.sin(i * 2 * Math.PI * 440 / 44100))).array());
        // Flushing before reading lets the processor emit its remaining output.
        pitch.flush();
        var out = ByteBuffer.allocate(200_000).order(ByteOrder.LITTLE_ENDIAN);
        byte[] chunk = new byte[4096];
        // Reads in 4096-byte chunks until getBytes returns zero or less.
        for (int n; (n = pitch.getBytes(chunk)) > 0; ) out.put(chunk, 0, n);
        pitch.close();
        // flip sets the limit to the number of bytes read.
        return out.flip();
    }

    @Test
    public void doubleTempoHalvesTheBytesAndAnOctaveUpDoublesTheZeroCrossings() {
        var tempo = new TuSdkMediaCodecAudioPitch(44100, 1, 16);
        tempo.setTempo(2);
        // Doubling the tempo turns 88200 input bytes into about 44100, within 4000.
        assertEquals(44100, process(tempo).limit(), 4000);
        var octave = new TuSdkMediaCodecAudioPitch(44100, 1, 16);
        octave.setPitchSemiTones(12);
        var out = process(octave);
        // A pitch shift leaves the length near the input's 88200 bytes.
        assertEquals(88200, out.limit(), 4000);
        int crossings = 0;
        // Counts sign changes between neighbouring samples; an 880 Hz sine lasting one second
        // crosses zero about 1760 times, allowed within 60.
        for (int i = 2; i < out.limit(); i += 2) if (out.getShort(i - 2) < 0 != out.getShort(i) < 0) crossings++;
        assertEquals(2 * 880, crossings, 60);
    }
}
