/*
 * Resampling natives of com.wo.voice.lib.audio.Resampler and com.wo.lib.audio.Resampler (the
 * same work), on libspeexdsp. The Java classes hold no handle, so each class keeps one mono
 * resampler here.
 */
#include <jni.h>
#include <speex/speex_resampler.h>

#define QUALITY SPEEX_RESAMPLER_QUALITY_VOIP

static SpeexResamplerState *voiceResampler;
static SpeexResamplerState *libResampler;

static void init(SpeexResamplerState **state, jint srcRate, jint destRate)
{
	int error;

	if (*state != NULL)
		speex_resampler_destroy(*state);
	*state = speex_resampler_init(1, srcRate, destRate, QUALITY, &error);
}

static void deinit(SpeexResamplerState **state)
{
	if (*state != NULL) {
		speex_resampler_destroy(*state);
		*state = NULL;
	}
}

/* Fills at most dest's length and returns how many samples it wrote. */
static jint resample(JNIEnv *env, SpeexResamplerState *state, jshortArray src, jint srcPos,
		jint srcLen, jshortArray dest)
{
	spx_uint32_t inLen = srcLen;
	spx_uint32_t outLen = (*env)->GetArrayLength(env, dest);
	jshort *in, *out;
	int error;

	if (state == NULL || srcPos + srcLen > (*env)->GetArrayLength(env, src))
		return -1;
	in = (*env)->GetShortArrayElements(env, src, NULL);
	out = (*env)->GetShortArrayElements(env, dest, NULL);
	error = speex_resampler_process_int(state, 0, in + srcPos, &inLen, out, &outLen);
	(*env)->ReleaseShortArrayElements(env, dest, out, 0);
	(*env)->ReleaseShortArrayElements(env, src, in, JNI_ABORT);
	return error == RESAMPLER_ERR_SUCCESS ? (jint) outLen : -1;
}

JNIEXPORT void JNICALL
Java_com_wo_voice_lib_audio_Resampler_initResamplerNative(JNIEnv *env, jobject obj,
		jint srcRate, jint destRate)
{
	init(&voiceResampler, srcRate, destRate);
}

JNIEXPORT void JNICALL
Java_com_wo_voice_lib_audio_Resampler_deinitResamplerNative(JNIEnv *env, jobject obj)
{
	deinit(&voiceResampler);
}

JNIEXPORT jint JNICALL
Java_com_wo_voice_lib_audio_Resampler_resampleNative(JNIEnv *env, jobject obj,
		jshortArray src, jint srcPos, jint srcLen, jshortArray dest)
{
	return resample(env, voiceResampler, src, srcPos, srcLen, dest);
}

JNIEXPORT void JNICALL
Java_com_wo_lib_audio_Resampler_initResamplerNative(JNIEnv *env, jobject obj,
		jint inputRate, jint outputRate)
{
	init(&libResampler, inputRate, outputRate);
}

JNIEXPORT void JNICALL
Java_com_wo_lib_audio_Resampler_deinitResamplerNative(JNIEnv *env, jobject obj)
{
	deinit(&libResampler);
}

JNIEXPORT jint JNICALL
Java_com_wo_lib_audio_Resampler_resampleNative(JNIEnv *env, jobject obj,
		jshortArray input, jint inputOffset, jint inputLength, jshortArray output)
{
	return resample(env, libResampler, input, inputOffset, inputLength, output);
}
