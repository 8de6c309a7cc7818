/* TuSdkMediaAcqFrameDeCodec: demuxes a file and decodes its best video and audio streams. */
#include <errno.h>
#include <stdlib.h>
#include <unistd.h>
#include <libavutil/imgutils.h>
#include <libswscale/swscale.h>
#include "codec.h"

#define NAME(name) Java_org_lasque_codec_decodec_TuSdkMediaAcqFrameDeCodec_##name
#define F(type, name) JNIEXPORT type JNICALL NAME(name)

typedef struct {
	AVFormatContext *fmt;
	AVIOContext *io;        /* reads fd, when the input is a descriptor's */
	AVCodecContext *dec[2]; /* [0] video, [1] audio */
	int stream[2];
	int cur;                /* the decoder that frames are received from now */
	AVPacket *pkt;
	AVFrame *frame;
	struct SwsContext *sws;
	MediaFormat format;
	int64_t time, pos, offset, length;
	int fd, held, eop, eof;
} Decoder;

F(jlong, initNative)(JNIEnv *env, jclass cls) {
	return (jlong)(intptr_t)calloc(1, sizeof(Decoder));
}

static int open_streams(JNIEnv *env, Decoder *d, jstring path, int hw, int type) {
	const char *url = (*env)->GetStringUTFChars(env, path, NULL);
	int r = avformat_open_input(&d->fmt, url, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, path, url);
	if (r < 0 || (r = avformat_find_stream_info(d->fmt, NULL)) < 0) return r;
	for (int k = 0; k < 2; k++) {
		const AVCodec *codec = NULL;
		if (type && type != k + 1) continue;
		int i = av_find_best_stream(d->fmt, k ? AVMEDIA_TYPE_AUDIO : AVMEDIA_TYPE_VIDEO, -1, -1, &codec, 0);
		if (i < 0) {
			if (type) return i;
			continue;
		}
		AVStream *s = d->fmt->streams[i];
		char name[64];
		snprintf(name, sizeof name, "%s_mediacodec", avcodec_get_name(s->codecpar->codec_id));
		if (hw && avcodec_find_decoder_by_name(name)) codec = avcodec_find_decoder_by_name(name);
		AVCodecContext *c = d->dec[k] = avcodec_alloc_context3(codec);
		if ((r = avcodec_parameters_to_context(c, s->codecpar)) < 0 || (r = avcodec_open2(c, codec, NULL)) < 0) return r;
		d->stream[k] = i;
		MediaFormat *m = &d->format;
		int64_t duration = s->duration == AV_NOPTS_VALUE ? d->fmt->duration
			: av_rescale_q(s->duration, s->time_base, AV_TIME_BASE_Q);
		if (k == 0) {
			m->width = c->width;
			m->height = c->height;
			m->frameRate = av_q2d(s->avg_frame_rate);
			m->vBitRate = s->codecpar->bit_rate;
			m->vDuration = duration;
			m->pixelFmt = c->pix_fmt;
			m->vRational = av_q2d(s->time_base);
		} else {
			m->aBitRate = s->codecpar->bit_rate;
			m->sampleRate = c->sample_rate;
			m->channelLayout = c->ch_layout.u.mask;
			m->sampleFmt = c->sample_fmt;
			m->channelCount = c->ch_layout.nb_channels;
			m->aDuration = duration;
			m->aRational = av_q2d(s->time_base);
			m->nbSamples = s->codecpar->frame_size;
		}
	}
	if (!d->dec[0] && !d->dec[1]) return AVERROR_STREAM_NOT_FOUND;
	d->pkt = av_packet_alloc();
	d->frame = av_frame_alloc();
	d->cur = -1;
	return AV_MEDIA_SUCCESS;
}

F(jint, nativeInitDeCodec)(HANDLE_ARGS, jstring path, jint hw, jint type) {
	return open_streams(env, PTR(Decoder, ptr), path, hw, type);
}

/* Custom I/O over the bytes [offset, offset + length) of the decoder's own copy of a descriptor. */
static int io_read(void *opaque, uint8_t *buf, int size) {
	Decoder *d = opaque;
	int n = pread(d->fd, buf, FFMIN(size, FFMAX(d->length - d->pos, 0)), d->offset + d->pos);
	if (n <= 0) return n ? AVERROR(errno) : AVERROR_EOF;
	d->pos += n;
	return n;
}

static int64_t io_seek(void *opaque, int64_t pos, int whence) {
	Decoder *d = opaque;
	if (whence & AVSEEK_SIZE) return d->length;
	whence &= ~AVSEEK_FORCE;
	return d->pos = pos + (whence == SEEK_CUR ? d->pos : whence == SEEK_END ? d->length : 0);
}

static int open_fd(JNIEnv *env, Decoder *d, jobject fdo, int hw, int type, jlong offset, jlong length, jstring path) {
	jclass c = (*env)->GetObjectClass(env, fdo);
	jfieldID id = (*env)->GetFieldID(env, c, "descriptor", "I"); /* Android */
	if (!id) {
		(*env)->ExceptionClear(env);
		id = (*env)->GetFieldID(env, c, "fd", "I"); /* the JVM */
	}
	d->fd = dup((*env)->GetIntField(env, fdo, id));
	d->offset = offset;
	d->length = length;
	d->fmt = avformat_alloc_context();
	d->fmt->pb = d->io = avio_alloc_context(av_malloc(32768), 32768, 0, d, io_read, NULL, io_seek);
	d->fmt->flags |= AVFMT_FLAG_CUSTOM_IO;
	return open_streams(env, d, path, hw, type);
}

F(jint, nativeInitDeCodecByFd)(HANDLE_ARGS, jobject fdo, jint type, jlong offset, jlong length, jstring path) {
	return open_fd(env, PTR(Decoder, ptr), fdo, 0, type, offset, length, path);
}

F(jint, nativeInitDeCodecByFD)(HANDLE_ARGS, jobject assets, jint hw, jstring name, jstring path) {
	jmethodID openFd = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, assets), "openFd",
		"(Ljava/lang/String;)Landroid/content/res/AssetFileDescriptor;");
	jobject afd = (*env)->CallObjectMethod(env, assets, openFd, name);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return AVERROR(ENOENT);
	}
	jclass c = (*env)->GetObjectClass(env, afd);
	jobject fdo = (*env)->CallObjectMethod(env, afd, (*env)->GetMethodID(env, c, "getFileDescriptor", "()Ljava/io/FileDescriptor;"));
	jlong offset = (*env)->CallLongMethod(env, afd, (*env)->GetMethodID(env, c, "getStartOffset", "()J"));
	jlong length = (*env)->CallLongMethod(env, afd, (*env)->GetMethodID(env, c, "getLength", "()J"));
	int r = open_fd(env, PTR(Decoder, ptr), fdo, hw, 0, offset, length, path);
	(*env)->CallVoidMethod(env, afd, (*env)->GetMethodID(env, c, "close", "()V"));
	return r;
}

/* Receives the next frame of any stream into d->frame; AVERROR_EOF once all decoders are drained. */
static int take(Decoder *d) {
	if (d->held) return d->held = 0;
	av_frame_unref(d->frame);
	while (!d->eof) {
		int k = d->cur;
		if (k >= 0 && avcodec_receive_frame(d->dec[k], d->frame) >= 0) {
			int64_t pts = d->frame->best_effort_timestamp;
			d->time = av_rescale_q(pts == AV_NOPTS_VALUE ? 0 : pts, d->fmt->streams[d->stream[k]]->time_base, AV_TIME_BASE_Q);
			return 0;
		}
		if (d->eop) {
			while (++d->cur < 2 && !d->dec[d->cur]);
			d->eof = d->cur >= 2;
		} else if (av_read_frame(d->fmt, d->pkt) < 0) {
			d->eop = 1;
			d->cur = -1;
			for (k = 0; k < 2; k++)
				if (d->dec[k]) avcodec_send_packet(d->dec[k], NULL);
		} else {
			for (k = 0; k < 2 && (!d->dec[k] || d->stream[k] != d->pkt->stream_index); k++);
			if (k < 2) avcodec_send_packet(d->dec[d->cur = k], d->pkt);
			av_packet_unref(d->pkt);
		}
	}
	return AVERROR_EOF;
}

F(jlong, nativeGetMediaFormat)(HANDLE_ARGS) {
	return (jlong)(intptr_t)&PTR(Decoder, ptr)->format;
}

F(jlong, nativeTakeOneFrame)(HANDLE_ARGS) {
	Decoder *d = PTR(Decoder, ptr);
	return take(d) < 0 ? 0 : (jlong)(intptr_t)d->frame;
}

F(jbyteArray, nativeTakeOneRGBFrame)(HANDLE_ARGS) {
	Decoder *d = PTR(Decoder, ptr);
	while (take(d) == 0) {
		if (d->cur != 0) continue;
		AVFrame *f = d->frame;
		uint8_t *rgb[4];
		int lines[4];
		d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format, f->width, f->height,
			AV_PIX_FMT_ARGB, SWS_POINT, NULL, NULL, NULL);
		av_image_alloc(rgb, lines, f->width, f->height, AV_PIX_FMT_ARGB, 1);
		sws_scale(d->sws, (const uint8_t *const *)f->data, f->linesize, 0, f->height, rgb, lines);
		jbyteArray a = new_bytes(env, rgb[0], f->width * f->height * 4);
		av_freep(&rgb[0]);
		return a;
	}
	return NULL;
}

F(jlong, nativeGetTimeNN)(HANDLE_ARGS) {
	return PTR(Decoder, ptr)->time;
}

F(void, nativeFlush)(HANDLE_ARGS) {
	Decoder *d = PTR(Decoder, ptr);
	for (int k = 0; k < 2; k++)
		if (d->dec[k]) avcodec_flush_buffers(d->dec[k]);
	d->held = 0;
}

F(void, nativeSeek)(HANDLE_ARGS, jlong time, jint flags) {
	Decoder *d = PTR(Decoder, ptr);
	av_seek_frame(d->fmt, -1, time, flags);
	NAME(nativeFlush)(env, obj, ptr);
	d->eop = d->eof = 0;
	d->cur = -1;
}

/* Decodes from the key frame before time and holds the first frame at or after it for the next take. */
F(jint, nativeAccurateSeek)(HANDLE_ARGS, jlong time) {
	Decoder *d = PTR(Decoder, ptr);
	NAME(nativeSeek)(env, obj, ptr, time, AVSEEK_FLAG_BACKWARD);
	while (take(d) == 0)
		if (d->time >= time) return d->held = 1, AV_MEDIA_SUCCESS;
	return AV_MEDIA_EOF;
}

F(jboolean, nativeIsEndOfPacket)(HANDLE_ARGS) {
	return PTR(Decoder, ptr)->eop;
}

F(jboolean, nativeIsEndOfFrame)(HANDLE_ARGS) {
	return PTR(Decoder, ptr)->eof;
}

F(void, nativeDestroy)(HANDLE_ARGS) {
	Decoder *d = PTR(Decoder, ptr);
	for (int k = 0; k < 2; k++) avcodec_free_context(&d->dec[k]);
	avformat_close_input(&d->fmt);
	if (d->io) {
		av_freep(&d->io->buffer);
		avio_context_free(&d->io);
		close(d->fd);
	}
	av_packet_free(&d->pkt);
	av_frame_free(&d->frame);
	sws_freeContext(d->sws);
	free(d);
}
