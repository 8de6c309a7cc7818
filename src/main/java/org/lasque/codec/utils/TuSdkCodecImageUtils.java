/*
 * Packs a byte array of 4-byte A, R, G, B groups into one ARGB int per pixel.
 */
package org.lasque.codec.utils;

/**
 *
 * 图片格式转换工具
 */
public class TuSdkCodecImageUtils {

    /**
     * 将字节数组转换为像素数组（ARGB）
     */
    public static int[] byteArray2RgbArray(byte[] bytes){
        // A length that is not a multiple of 4, such as 10, returns null instead of dropping a
        // partial pixel.
        if(bytes.length % 4 != 0)return null;
        int pixelCount = bytes.length / 4;
        int[] ret = new int[pixelCount];
        for (int i = 0, k = 0; i < ret.length; i++, k+=4) {
            int bA = bytes[k];
            int bR = bytes[k + 1];
            int bG = bytes[k + 2];
            int bB = bytes[k + 3];
            // Java bytes are signed, so -1 becomes 255; for bytes -1, 16, 32, 48 the result is
            // 0xFF102030.
            if(bA < 0)bA += 256;
            if(bR < 0)bR += 256;
            if(bG < 0)bG += 256;
            if(bB < 0)bB += 256;
            ret[i] = (bA << 24) + (bR << 16) + (bG << 8) + (bB << 0);
        }
        return ret;
    }

}
