/*
 * Defines the stream-type codes that encoder and decoder init calls pass to native code, plus int
 * status values for pull and push results.
 */
package org.lasque.codec.utils;

/**
 * 媒体枚举类型工具
 */
public class TuSdkCodecMediaEnums {
    /**
     * 媒体流类型
     */
    public enum AVStreamType {
        /**
         * getCode sends these numbers to native init methods, so changing them changes what the
         * native side receives.
         */
        AV_ALL_STREAM(0),
        AV_VIDEO_STREAM(1),
        AV_AUDIO_STREAM(2);

        private int code;

        AVStreamType(int value){
            code = value;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     *
     * 媒体流状态
     *
     * 拉流状态：AV_MEDIA_SUCCESS 成功获取到当前帧，可以取到下一帧，如果后面没有帧文件走到结尾返回 AV_MEDIA_EOF
     * AV_MEDIA_EOF 文件走到尽头
     *
     * 推流状态：AV_MEDIA_TRYAGEN 写入失败需要重新写入
     *
     */
    public static int AV_MEDIA_TRYAGEN = 1;
    public static int AV_MEDIA_EOF = 2;
    public static int AV_MEDIA_SUCCESS  = 0;
}
