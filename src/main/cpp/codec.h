/* Shared types of the lasque-codec JNI library: handles are these structs cast to jlong. */
#ifndef LASQUE_CODEC_H
#define LASQUE_CODEC_H
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>

#define AV_MEDIA_SUCCESS 0
#define AV_MEDIA_TRYAGEN 1
#define AV_MEDIA_EOF 2
#define PTR(type, p) ((type *)(intptr_t)(p))
/* A native's arguments up to its handle; obj is the class or, for an instance method, the object. */
#define HANDLE_ARGS JNIEnv *env, jobject obj, jlong ptr

/* The fields of TuSdkCodecMediaFormat, each with its JNI type letter. */
#define MEDIA_FORMAT_FIELDS(D, I, J) D(frameRate) I(width) I(height) J(vBitRate) I(gopSize) J(vDuration) \
	I(pixelFmt) D(vRational) J(aBitRate) I(sampleRate) J(channelLayout) I(sampleFmt) I(channelCount) \
	J(aDuration) D(aRational) I(nbSamples)
#define DECLARE_D(n) jdouble n;
#define DECLARE_I(n) jint n;
#define DECLARE_J(n) jlong n;
typedef struct { MEDIA_FORMAT_FIELDS(DECLARE_D, DECLARE_I, DECLARE_J) } MediaFormat;

/* The audio converter of TuSdkMediaAudioConvert and of the encoder. */
typedef struct {
	SwrContext *swr;
	int64_t layout[2];
	int rate[2], format[2], channels[2]; /* [0] input, [1] output */
} AudioConvert;

/* Sets the input (k 0) or output (k 1) format; a layout of 0 is the default one for the channels. */
void audio_convert_set(AudioConvert *c, int k, jlong layout, jint rate, jint format, jint channels);
int audio_convert_load(AudioConvert *c);
#define AUDIO_CONVERT_FREE(c) (swr_free(&(c)->swr), free(c))
/* Converts count samples (all channels) from offset; the result holds the output's planes back to back. */
jbyteArray audio_convert_bytes(JNIEnv *env, AudioConvert *c, jbyteArray bytes, int offset, int count);
jbyteArray new_bytes(JNIEnv *env, const void *data, int size);
#endif
