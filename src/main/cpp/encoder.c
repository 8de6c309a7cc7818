/* TuSdkCodecFileEnCoder: encodes RGB pictures and PCM into a file through FFmpeg's muxer. */
#include <stdlib.h>
#include <libavutil/audio_fifo.h>
#include <libswscale/swscale.h>
#include "codec.h"

#define NAME(name) Java_org_lasque_codec_encodec_TuSdkCodecFileEnCoder_##name
#define F(type, name) JNIEXPORT type JNICALL NAME(name)

typedef struct {
	AVFormatContext *out;
	AVCodecContext *enc[2]; /* [0] video, [1] audio */
	AVStream *stream[2];
	AVFrame *frame[2];
	AVPacket *pkt;
	struct SwsContext *sws;
	AVAudioFifo *fifo;
	int64_t samples; /* audio pts */
} Encoder;

F(jlong, nativeInit)(JNIEnv *env, jclass cls) {
	return (jlong)(intptr_t)calloc(1, sizeof(Encoder));
}

F(jlong, nativeConvertInit)(JNIEnv *env, jclass cls) {
	return (jlong)(intptr_t)calloc(1, sizeof(AudioConvert));
}

static int add_stream(Encoder *e, int k, enum AVCodecID id, MediaFormat *m) {
	const AVCodec *codec = avcodec_find_encoder(id);
	AVCodecContext *c = e->enc[k] = avcodec_alloc_context3(codec);
	AVFrame *f = e->frame[k] = av_frame_alloc();
	if (k == 0) {
		c->width = f->width = m->width;
		c->height = f->height = m->height;
		c->pix_fmt = f->format = m->pixelFmt;
		c->time_base = AV_TIME_BASE_Q;
		c->framerate = av_d2q(m->frameRate, 1000);
		c->bit_rate = m->vBitRate;
		c->gop_size = m->gopSize;
	} else {
		if (m->channelLayout) av_channel_layout_from_mask(&c->ch_layout, m->channelLayout);
		else av_channel_layout_default(&c->ch_layout, m->channelCount);
		c->sample_rate = m->sampleRate;
		c->sample_fmt = m->sampleFmt;
		c->bit_rate = m->aBitRate;
		c->time_base = (AVRational){1, m->sampleRate};
	}
	if (e->out->oformat->flags & AVFMT_GLOBALHEADER) c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	int r = avcodec_open2(c, codec, NULL);
	if (r < 0) return r;
	e->stream[k] = avformat_new_stream(e->out, NULL);
	e->stream[k]->time_base = c->time_base;
	if (k) {
		f->format = c->sample_fmt;
		f->sample_rate = c->sample_rate;
		f->nb_samples = c->frame_size;
		av_channel_layout_copy(&f->ch_layout, &c->ch_layout);
		e->fifo = av_audio_fifo_alloc(c->sample_fmt, c->ch_layout.nb_channels, c->frame_size);
	}
	av_frame_get_buffer(f, 0);
	return avcodec_parameters_from_context(e->stream[k]->codecpar, c);
}

F(jint, nativeInitFileEnCodec)(HANDLE_ARGS, jlong convert, jint type, jlong format, jstring path) {
	Encoder *e = PTR(Encoder, ptr);
	MediaFormat *m = PTR(MediaFormat, format);
	const char *file = (*env)->GetStringUTFChars(env, path, NULL);
	int r = avformat_alloc_output_context2(&e->out, NULL, NULL, file);
	if (r >= 0 && type != 2) r = add_stream(e, 0, e->out->oformat->video_codec, m);
	if (r >= 0 && type != 1) {
		r = add_stream(e, 1, e->out->oformat->audio_codec, m);
		AVCodecContext *c = e->enc[1];
		audio_convert_set(PTR(AudioConvert, convert), 1, c->ch_layout.u.mask, c->sample_rate, c->sample_fmt, c->ch_layout.nb_channels);
	}
	if (r >= 0) r = avio_open(&e->out->pb, file, AVIO_FLAG_WRITE);
	if (r >= 0) r = avformat_write_header(e->out, NULL);
	(*env)->ReleaseStringUTFChars(env, path, file);
	e->pkt = av_packet_alloc();
	return r < 0 ? r : AV_MEDIA_SUCCESS;
}

F(void, nativeSetInputAudioFormat)(HANDLE_ARGS, jlong convert, jint rate, jint channels, jint format) {
	audio_convert_set(PTR(AudioConvert, convert), 0, 0, rate, format, channels);
	audio_convert_load(PTR(AudioConvert, convert));
}

/* Sends a frame (NULL drains) to encoder k and muxes the packets that come out. */
static int encode(Encoder *e, int k, AVFrame *f) {
	int r = avcodec_send_frame(e->enc[k], f);
	if (r == AVERROR(EAGAIN)) return AV_MEDIA_TRYAGEN;
	while (r >= 0 && (r = avcodec_receive_packet(e->enc[k], e->pkt)) >= 0) {
		if (!k && !e->pkt->duration) /* a video frame lasts until the next at the frame rate */
			e->pkt->duration = av_rescale_q(1, av_inv_q(e->enc[k]->framerate), e->enc[k]->time_base);
		av_packet_rescale_ts(e->pkt, e->enc[k]->time_base, e->stream[k]->time_base);
		e->pkt->stream_index = e->stream[k]->index;
		r = av_interleaved_write_frame(e->out, e->pkt);
	}
	return r == AVERROR(EAGAIN) || r == AVERROR_EOF ? AV_MEDIA_SUCCESS : r;
}

static int write_picture(Encoder *e, const uint8_t *data, enum AVPixelFormat format, int width, int height, jlong pts) {
	AVFrame *f = e->frame[0];
	int stride = width * 4;
	e->sws = sws_getCachedContext(e->sws, width, height, format, f->width, f->height, f->format, SWS_BILINEAR, NULL, NULL, NULL);
	av_frame_make_writable(f);
	sws_scale(e->sws, &data, &stride, 0, height, f->data, f->linesize);
	f->pts = pts;
	return encode(e, 0, f);
}

F(jint, nativeWriteVideoFrameByIntBuff)(HANDLE_ARGS, jintArray pixels, jint width, jint height, jlong pts) {
	jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
	int r = write_picture(PTR(Encoder, ptr), (uint8_t *)p, AV_PIX_FMT_RGB32, width, height, pts);
	(*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
	return r;
}

F(jint, nativeWriteVideoBitmap)(HANDLE_ARGS, jobject bitmap, jint width, jint height, jlong pts) {
	jintArray pixels = (*env)->NewIntArray(env, width * height);
	jmethodID getPixels = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, bitmap), "getPixels", "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, getPixels, pixels, 0, width, 0, 0, width, height);
	return NAME(nativeWriteVideoFrameByIntBuff)(env, obj, ptr, pixels, width, height, pts);
}

F(jint, nativeWriteVideoFrame)(HANDLE_ARGS, jobject buffer, jint width, jint height, jlong pts) {
	return write_picture(PTR(Encoder, ptr), (*env)->GetDirectBufferAddress(env, buffer), AV_PIX_FMT_RGBA, width, height, pts);
}

/* Queues n samples of the encoder's own format and encodes every whole frame; all of them with last. */
static int write_samples(Encoder *e, uint8_t *pcm, int n, int last) {
	AVCodecContext *c = e->enc[1];
	AVFrame *f = e->frame[1];
	uint8_t *planes[64];
	int r = AV_MEDIA_SUCCESS;
	av_samples_fill_arrays(planes, NULL, pcm, c->ch_layout.nb_channels, n, c->sample_fmt, 1);
	av_audio_fifo_write(e->fifo, (void **)planes, n);
	while (r >= 0 && av_audio_fifo_size(e->fifo) >= (last ? 1 : c->frame_size)) {
		av_frame_make_writable(f);
		f->nb_samples = av_audio_fifo_read(e->fifo, (void **)f->data, c->frame_size);
		f->pts = e->samples;
		e->samples += f->nb_samples;
		r = encode(e, 1, f);
	}
	return r;
}

F(jint, nativeWriteAudioFrame)(HANDLE_ARGS, jbyteArray pcm, jint offset, jint lens, jint rate, jint channels) {
	Encoder *e = PTR(Encoder, ptr);
	jbyte *b = (*env)->GetByteArrayElements(env, pcm, NULL);
	int n = lens / (channels * av_get_bytes_per_sample(e->enc[1]->sample_fmt));
	int r = write_samples(e, (uint8_t *)b + offset, n, 0);
	(*env)->ReleaseByteArrayElements(env, pcm, b, JNI_ABORT);
	return r;
}

F(jint, nativeWriteAudioFrameByByteBuffer)(HANDLE_ARGS, jlong convert, jint offset, jint lens, jint rate, jint channels, jbyteArray pcm) {
	AudioConvert *c = PTR(AudioConvert, convert);
	jbyteArray out = audio_convert_bytes(env, c, pcm, offset, lens / av_get_bytes_per_sample(c->format[0]));
	return NAME(nativeWriteAudioFrame)(env, obj, ptr, out, 0, (*env)->GetArrayLength(env, out), rate, c->channels[1]);
}

F(jint, nativeFlushVideo)(HANDLE_ARGS) {
	return encode(PTR(Encoder, ptr), 0, NULL);
}

F(jint, nativeFlushAudio)(HANDLE_ARGS) {
	Encoder *e = PTR(Encoder, ptr);
	int r = write_samples(e, NULL, 0, 1);
	return r < 0 ? r : encode(e, 1, NULL);
}

F(jint, nativeStop)(HANDLE_ARGS) {
	Encoder *e = PTR(Encoder, ptr);
	int r = av_write_trailer(e->out);
	avio_closep(&e->out->pb);
	return r;
}

F(void, nativeDestroy)(HANDLE_ARGS, jlong convert) {
	Encoder *e = PTR(Encoder, ptr);
	AUDIO_CONVERT_FREE(PTR(AudioConvert, convert));
	for (int k = 0; k < 2; k++) {
		avcodec_free_context(&e->enc[k]);
		av_frame_free(&e->frame[k]);
	}
	if (e->fifo) av_audio_fifo_free(e->fifo);
	av_packet_free(&e->pkt);
	sws_freeContext(e->sws);
	avformat_free_context(e->out);
	free(e);
}

F(jint, nativeGetSampleFormatFLTP)(JNIEnv *env, jclass cls) {
	return AV_SAMPLE_FMT_FLTP;
}
