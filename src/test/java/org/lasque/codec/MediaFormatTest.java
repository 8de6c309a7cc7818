package org.lasque.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lasque.codec.context.TuSdkCodecMediaFormat;
import org.lasque.codec.utils.TuSdkCodecImageUtils;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaFormatTest {
    @Test
    public void byteArray2RgbArrayPacksArgbAndRejectsPartialPixels() {
        byte[] bytes = {(byte) 0xff, 0x10, (byte) 0x80, 0x01, 0x00, (byte) 0xfe, 0x7f, (byte) 0x90};
        assertArrayEquals(new int[] {0xff108001, 0x00fe7f90}, TuSdkCodecImageUtils.byteArray2RgbArray(bytes));
        assertNull(TuSdkCodecImageUtils.byteArray2RgbArray(new byte[6]));
    }

    @Test
    public void syncedFieldsReadBackThroughNativePointer() {
        TuSdkCodecMediaFormat format = new TuSdkCodecMediaFormat();
        format.frameRate = 29.97;
        format.width = 640;
        format.height = 360;
        format.vBitRate = 3_000_000_000L;
        format.gopSize = 12;
        format.vDuration = 5_000_000;
        format.pixelFmt = 23;
        format.vRational = 1.0 / 90000;
        format.aBitRate = 128_000;
        format.sampleRate = 44100;
        format.channelLayout = 3;
        format.sampleFmt = 8;
        format.channelCount = 2;
        format.aDuration = 4_990_000;
        format.aRational = 1.0 / 44100;
        format.nbSamples = 1024;
        format.syncParams();

        TuSdkCodecMediaFormat copy = new TuSdkCodecMediaFormat(format.getNativePtr());
        assertEquals(format.toString(), copy.toString());
    }
}
