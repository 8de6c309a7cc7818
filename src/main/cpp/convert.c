/* TuSdkMediaAudioConvert: libswresample between two PCM formats; the encoder uses the same converter. */
#include <stdlib.h>
#include "codec.h"

#define F(name) Java_org_lasque_codec_utils_TuSdkMediaAudioConvert_##name

AudioConvert *audio_convert_new(void) {
    return calloc(1, sizeof(AudioConvert));
}

static void set_format(AudioConvert *c, int k, jlong layout, jint rate, jint format, jint channels) {
    c->layout[k] = layout;
    c->rate[k] = rate;
    c->format[k] = format;
    c->channels[k] = channels;
}

int audio_convert_load(AudioConvert *c) {
    AVChannelLayout layout[2];
    for (int k = 0; k < 2; k++) {
        if (c->layout[k]) av_channel_layout_from_mask(&layout[k], c->layout[k]);
        else av_channel_layout_default(&layout[k], c->channels[k]);
    }
    swr_free(&c->swr);
    int r = swr_alloc_set_opts2(&c->swr, &layout[1], c->format[1], c->rate[1], &layout[0], c->format[0], c->rate[0], 0, NULL);
    return r < 0 ? r : swr_init(c->swr);
}

jbyteArray audio_convert(JNIEnv *env, AudioConvert *c, const uint8_t **in, int n) {
    uint8_t **out;
    int channels = c->channels[1], max = swr_get_out_samples(c->swr, n);
    av_samples_alloc_array_and_samples(&out, NULL, channels, max, c->format[1], 1);
    int got = FFMAX(swr_convert(c->swr, out, max, in, n), 0);
    int size = av_samples_get_buffer_size(NULL, channels, got, c->format[1], 1);
    jbyteArray a = (*env)->NewByteArray(env, size);
    int planes = av_sample_fmt_is_planar(c->format[1]) ? channels : 1;
    for (int i = 0; i < planes; i++)
        (*env)->SetByteArrayRegion(env, a, i * size / planes, size / planes, (jbyte *)out[i]);
    av_freep(&out[0]);
    av_freep(&out);
    return a;
}

JNIEXPORT jlong JNICALL F(nativeInit)(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)audio_convert_new();
}

JNIEXPORT void JNICALL F(nativeSetInputFormat)(JNIEnv *env, jclass cls, jlong ptr, jlong layout, jint rate, jint format, jint channels) {
    set_format(PTR(AudioConvert, ptr), 0, layout, rate, format, channels);
}

JNIEXPORT void JNICALL F(nativeSetOutputFormat)(JNIEnv *env, jclass cls, jlong ptr, jlong layout, jint rate, jint format, jint channels) {
    set_format(PTR(AudioConvert, ptr), 1, layout, rate, format, channels);
}

JNIEXPORT jint JNICALL F(nativeInitLoad)(JNIEnv *env, jclass cls, jlong ptr) {
    return audio_convert_load(PTR(AudioConvert, ptr));
}

JNIEXPORT jbyteArray JNICALL F(nativeConvertAudio)(JNIEnv *env, jclass cls, jlong ptr, jbyteArray bytes, jint offset, jint count, jint lens) {
    AudioConvert *c = PTR(AudioConvert, ptr);
    uint8_t *in[64];
    jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
    av_samples_fill_arrays(in, NULL, (uint8_t *)b + offset, c->channels[0], count / c->channels[0], c->format[0], 1);
    jbyteArray a = audio_convert(env, c, (const uint8_t **)in, count / c->channels[0]);
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    return a;
}

JNIEXPORT jbyteArray JNICALL F(nativeConvertAudioFrame)(JNIEnv *env, jclass cls, jlong ptr, jlong frame) {
    AVFrame *f = PTR(AVFrame, frame);
    return audio_convert(env, PTR(AudioConvert, ptr), (const uint8_t **)f->extended_data, f->nb_samples);
}

JNIEXPORT void JNICALL F(nativeDestroy)(JNIEnv *env, jclass cls, jlong ptr) {
    AudioConvert *c = PTR(AudioConvert, ptr);
    swr_free(&c->swr);
    free(c);
}
