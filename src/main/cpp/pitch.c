/* TuSdkMediaCodecAudioPitch: SoundTouch's tempo and pitch over interleaved PCM of 8, 16 or 32 bits. */
#include <stdlib.h>
#include <SoundTouchDLL.h>
#include "codec.h"

#define NAME(name) Java_org_lasque_codec_pitch_TuSdkMediaCodecAudioPitch_##name
#define F(type, name) JNIEXPORT type JNICALL NAME(name)

typedef struct {
	HANDLE touch;
	int channels;
} Pitch;

F(void, setupAudioParameters)(HANDLE_ARGS, jint rate, jint channels) {
	Pitch *p = PTR(Pitch, ptr);
	p->channels = channels;
	soundtouch_setSampleRate(p->touch, rate);
	soundtouch_setChannels(p->touch, channels);
}

F(jlong, newInstance)(JNIEnv *env, jclass cls, jint rate, jint channels) {
	Pitch *p = calloc(1, sizeof(Pitch));
	p->touch = soundtouch_createInstance();
	NAME(setupAudioParameters)(env, NULL, (jlong)(intptr_t)p, rate, channels);
	return (jlong)(intptr_t)p;
}

F(void, setTempo)(HANDLE_ARGS, jfloat value) {
	soundtouch_setTempo(PTR(Pitch, ptr)->touch, value);
}

F(void, setPitch)(HANDLE_ARGS, jfloat value) {
	soundtouch_setPitch(PTR(Pitch, ptr)->touch, value);
}

F(void, setPitchSemiTones)(HANDLE_ARGS, jfloat value) {
	soundtouch_setPitchSemiTones(PTR(Pitch, ptr)->touch, value);
}

F(void, putBytes)(HANDLE_ARGS, jbyteArray bytes, jint off, jint len, jint bitWidth) {
	Pitch *p = PTR(Pitch, ptr);
	jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
	uint8_t *pcm = (uint8_t *)b + off;
	int n = len / (bitWidth / 8), frames = n / p->channels;
	if (bitWidth == 16) soundtouch_putSamples_i16(p->touch, (short *)pcm, frames);
	else if (bitWidth == 32) soundtouch_putSamples(p->touch, (float *)pcm, frames);
	else {
		float *f = malloc(n * sizeof(float));
		for (int i = 0; i < n; i++) f[i] = (pcm[i] - 128) / 128.0f;
		soundtouch_putSamples(p->touch, f, frames);
		free(f);
	}
	(*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
}

F(jint, getBytes)(HANDLE_ARGS, jbyteArray bytes, jint len, jint bitWidth) {
	Pitch *p = PTR(Pitch, ptr);
	jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
	int frames = len / (bitWidth / 8) / p->channels, got;
	if (bitWidth == 16) got = soundtouch_receiveSamples_i16(p->touch, (short *)b, frames);
	else if (bitWidth == 32) got = soundtouch_receiveSamples(p->touch, (float *)b, frames);
	else {
		float *f = malloc(frames * p->channels * sizeof(float));
		got = soundtouch_receiveSamples(p->touch, f, frames);
		for (int i = 0; i < got * p->channels; i++) b[i] = av_clip_uint8(lrintf(f[i] * 128) + 128);
		free(f);
	}
	(*env)->ReleaseByteArrayElements(env, bytes, b, 0);
	return got * p->channels * (bitWidth / 8);
}

F(void, flush)(HANDLE_ARGS) {
	soundtouch_flush(PTR(Pitch, ptr)->touch);
}

F(void, deleteInstance)(HANDLE_ARGS) {
	soundtouch_destroyInstance(PTR(Pitch, ptr)->touch);
	free(PTR(Pitch, ptr));
}
