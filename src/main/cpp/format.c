/* TuSdkCodecMediaFormat: a native MediaFormat mirrored by the Java object's fields. */
#include <stdlib.h>
#include "codec.h"

#define NAME(name) Java_org_lasque_codec_context_TuSdkCodecMediaFormat_##name
#define F(type, name) JNIEXPORT type JNICALL NAME(name)
#define FIELD(n, sig) (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), #n, sig)
#define GET_D(n) f->n = (*env)->GetDoubleField(env, obj, FIELD(n, "D"));
#define GET_I(n) f->n = (*env)->GetIntField(env, obj, FIELD(n, "I"));
#define GET_J(n) f->n = (*env)->GetLongField(env, obj, FIELD(n, "J"));
#define SET_D(n) (*env)->SetDoubleField(env, obj, FIELD(n, "D"), f->n);
#define SET_I(n) (*env)->SetIntField(env, obj, FIELD(n, "I"), f->n);
#define SET_J(n) (*env)->SetLongField(env, obj, FIELD(n, "J"), f->n);

F(jlong, nativeInit)(JNIEnv *env, jclass cls) {
	return (jlong)(intptr_t)calloc(1, sizeof(MediaFormat));
}

F(void, nativeSyncParams)(HANDLE_ARGS) {
	MediaFormat *f = PTR(MediaFormat, ptr);
	MEDIA_FORMAT_FIELDS(GET_D, GET_I, GET_J)
}

F(void, nativeGetParams)(HANDLE_ARGS) {
	MediaFormat *f = PTR(MediaFormat, ptr);
	MEDIA_FORMAT_FIELDS(SET_D, SET_I, SET_J)
}
