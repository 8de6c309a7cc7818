/* TuSdkCodecFrame: reads a decoded AVFrame, the handle that the decoder's takeOneFrame gives. */
#include <libavutil/imgutils.h>
#include "codec.h"

#define F(name) Java_org_lasque_codec_warp_TuSdkCodecFrame_##name
#define GETTER(type, name, value) \
    JNIEXPORT type JNICALL F(name)(JNIEnv *env, jclass cls, jlong ptr) { return PTR(AVFrame, ptr)->value; }

GETTER(jint, getWidth, width)
GETTER(jint, getHeight, height)
GETTER(jint, getPixFormat, format)
GETTER(jint, getColorRange, color_range)
GETTER(jint, getColorSpace, colorspace)
GETTER(jint, getSampleFormat, format)
GETTER(jint, getSampleRate, sample_rate)
GETTER(jint, getChannelCount, ch_layout.nb_channels)
GETTER(jlong, getChannelLayout, ch_layout.u.mask)

JNIEXPORT jintArray JNICALL F(getLineSize)(JNIEnv *env, jclass cls, jlong ptr) {
    jintArray a = (*env)->NewIntArray(env, AV_NUM_DATA_POINTERS);
    (*env)->SetIntArrayRegion(env, a, 0, AV_NUM_DATA_POINTERS, PTR(AVFrame, ptr)->linesize);
    return a;
}

jbyteArray new_bytes(JNIEnv *env, const void *data, int size) {
    jbyteArray a = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, a, 0, size, data);
    return a;
}

JNIEXPORT jbyteArray JNICALL F(getDataByIndex)(JNIEnv *env, jclass cls, jlong ptr, jint index, jint size) {
    AVFrame *f = PTR(AVFrame, ptr);
    size_t planes[4] = {0};
    int64_t plane = 0;
    if (f->nb_samples) {
        int channels = f->ch_layout.nb_channels;
        int planar = av_sample_fmt_is_planar(f->format);
        if (index == 0 || (planar && index < channels))
            plane = av_samples_get_buffer_size(NULL, channels, f->nb_samples, f->format, 1) / (planar ? channels : 1);
    } else if (index < 4) {
        ptrdiff_t lines[4] = {f->linesize[0], f->linesize[1], f->linesize[2], f->linesize[3]};
        av_image_fill_plane_sizes(planes, f->format, f->height, lines);
        plane = planes[index];
    }
    return new_bytes(env, f->data[index], FFMIN(size, plane));
}
