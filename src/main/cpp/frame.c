/* TuSdkCodecFrame: reads a decoded AVFrame, the handle that the decoder's takeOneFrame gives. */
#include <string.h>
#include <GLES2/gl2.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>
#include "codec.h"

#define NAME(name) Java_org_lasque_codec_warp_TuSdkCodecFrame_##name
#define F(type, name) JNIEXPORT type JNICALL NAME(name)
#define GETTER(type, name, value) \
	F(type, name)(HANDLE_ARGS) { return PTR(AVFrame, ptr)->value; }

GETTER(jint, getWidth, width)
GETTER(jint, getHeight, height)
GETTER(jint, getPixFormat, format)
GETTER(jint, getColorRange, color_range)
GETTER(jint, getColorSpace, colorspace)
GETTER(jint, getSampleFormat, format)
GETTER(jint, getSampleRate, sample_rate)
GETTER(jint, getChannelCount, ch_layout.nb_channels)
GETTER(jlong, getChannelLayout, ch_layout.u.mask)

F(jintArray, getLineSize)(HANDLE_ARGS) {
	jintArray a = (*env)->NewIntArray(env, AV_NUM_DATA_POINTERS);
	(*env)->SetIntArrayRegion(env, a, 0, AV_NUM_DATA_POINTERS, PTR(AVFrame, ptr)->linesize);
	return a;
}

jbyteArray new_bytes(JNIEnv *env, const void *data, int size) {
	jbyteArray a = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, a, 0, size, data);
	return a;
}

F(jbyteArray, getDataByIndex)(HANDLE_ARGS, jint index, jint size) {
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

/* Luma over the chroma rows (format 0: U beside V; 1: U and V interleaved) as one GL_LUMINANCE texture. */
F(void, upLoadToGL)(HANDLE_ARGS, jint texture, jint width, jint height, jint video_width, jint video_height, jint format) {
	AVFrame *f = PTR(AVFrame, ptr);
	uint8_t *image = av_mallocz(width * height * 3 / 2), *chroma = image + width * height;
	int w = FFMIN(video_width, width), h = FFMIN(video_height, height);
	for (int y = 0; y < h; y++) memcpy(image + y * width, f->data[0] + y * f->linesize[0], w);
	for (int y = 0; y < h / 2; y++) {
		if (format) memcpy(chroma + y * width, f->data[1] + y * f->linesize[1], w);
		else for (int i = 1; i < 3; i++) memcpy(chroma + y * width + (i - 1) * width / 2, f->data[i] + y * f->linesize[i], w / 2);
	}
	glBindTexture(GL_TEXTURE_2D, texture);
	glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
	glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, width, height * 3 / 2, 0, GL_LUMINANCE, GL_UNSIGNED_BYTE, image);
	av_free(image);
}

F(void, upLoadYUV420SPToGL)(HANDLE_ARGS, jint texture, jint width, jint height, jint format) {
	AVFrame *f = PTR(AVFrame, ptr), *nv = av_frame_alloc();
	nv->width = width;
	nv->height = height;
	nv->format = format;
	av_frame_get_buffer(nv, 0);
	struct SwsContext *sws = sws_getContext(f->width, f->height, f->format, width, height, format, SWS_BILINEAR, NULL, NULL, NULL);
	sws_scale(sws, (const uint8_t *const *)f->data, f->linesize, 0, f->height, nv->data, nv->linesize);
	sws_freeContext(sws);
	NAME(upLoadToGL)(env, obj, (jlong)(intptr_t)nv, texture, width, height, width, height, 1);
	av_frame_free(&nv);
}
