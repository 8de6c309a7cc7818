/* TuSdkMediaAudioConvert: libswresample between two PCM formats. */
#include <stdlib.h>
#include "codec.h"

#define NAME(name) Java_org_lasque_codec_utils_TuSdkMediaAudioConvert_##name
#define F(type, name) JNIEXPORT type JNICALL NAME(name)

void audio_convert_set(AudioConvert *c, int k, jlong layout, jint rate, jint format, jint channels) {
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

static jbyteArray audio_convert(JNIEnv *env, AudioConvert *c, const uint8_t **in, int n) {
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

F(jlong, nativeInit)(JNIEnv *env, jclass cls) {
	return (jlong)(intptr_t)calloc(1, sizeof(AudioConvert));
}

F(void, nativeSetInputFormat)(HANDLE_ARGS, jlong layout, jint rate, jint format, jint channels) {
	audio_convert_set(PTR(AudioConvert, ptr), 0, layout, rate, format, channels);
}

F(void, nativeSetOutputFormat)(HANDLE_ARGS, jlong layout, jint rate, jint format, jint channels) {
	audio_convert_set(PTR(AudioConvert, ptr), 1, layout, rate, format, channels);
}

F(jint, nativeInitLoad)(HANDLE_ARGS) {
	return audio_convert_load(PTR(AudioConvert, ptr));
}

jbyteArray audio_convert_bytes(JNIEnv *env, AudioConvert *c, jbyteArray bytes, int offset, int count) {
	uint8_t *in[64];
	jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
	av_samples_fill_arrays(in, NULL, (uint8_t *)b + offset, c->channels[0], count / c->channels[0], c->format[0], 1);
	jbyteArray a = audio_convert(env, c, (const uint8_t **)in, count / c->channels[0]);
	(*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
	return a;
}

F(jbyteArray, nativeConvertAudio)(HANDLE_ARGS, jbyteArray bytes, jint offset, jint count, jint lens) {
	return audio_convert_bytes(env, PTR(AudioConvert, ptr), bytes, offset, count);
}

F(jbyteArray, nativeConvertAudioFrame)(HANDLE_ARGS, jlong frame) {
	AVFrame *f = PTR(AVFrame, frame);
	return audio_convert(env, PTR(AudioConvert, ptr), (const uint8_t **)f->extended_data, f->nb_samples);
}

F(void, nativeDestroy)(HANDLE_ARGS) {
	AUDIO_CONVERT_FREE(PTR(AudioConvert, ptr));
}
