/*
 * Opus natives of com.wo.voice.lib.audio.OpusEncoder and OpusDecoder, on libopus.
 * The Java classes hold no handle, so each class keeps one state here.
 */
#include <jni.h>
#include <opus/opus.h>

#define DECODER_RATE 16000
#define MAX_DECODED_SAMPLES (DECODER_RATE * 120 / 1000)

static OpusEncoder *encoder;
static OpusDecoder *decoder;

JNIEXPORT jboolean JNICALL
Java_com_wo_voice_lib_audio_OpusEncoder_initNative(JNIEnv *env, jobject obj,
		jint rate, jint channels, jint frameDuration)
{
	int error;

	if (encoder != NULL)
		opus_encoder_destroy(encoder);
	encoder = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &error);
	if (error != OPUS_OK)
		encoder = NULL;
	return encoder != NULL;
}

JNIEXPORT void JNICALL
Java_com_wo_voice_lib_audio_OpusEncoder_deinitNative(JNIEnv *env, jobject obj)
{
	if (encoder != NULL) {
		opus_encoder_destroy(encoder);
		encoder = NULL;
	}
}

JNIEXPORT jint JNICALL
Java_com_wo_voice_lib_audio_OpusEncoder_encodeNative(JNIEnv *env, jobject obj,
		jshortArray data, jint offset, jint samplesPerFrame, jbyteArray out, jint outOffset)
{
	jint outLength = (*env)->GetArrayLength(env, out) - outOffset;
	jshort *pcm;
	jbyte *bytes;
	int encoded;

	if (encoder == NULL || outLength <= 0
			|| offset + samplesPerFrame > (*env)->GetArrayLength(env, data))
		return -1;
	pcm = (*env)->GetShortArrayElements(env, data, NULL);
	bytes = (*env)->GetByteArrayElements(env, out, NULL);
	encoded = opus_encode(encoder, pcm + offset, samplesPerFrame,
			(unsigned char *) bytes + outOffset, outLength);
	(*env)->ReleaseByteArrayElements(env, out, bytes, 0);
	(*env)->ReleaseShortArrayElements(env, data, pcm, JNI_ABORT);
	return encoded;
}

JNIEXPORT jboolean JNICALL
Java_com_wo_voice_lib_audio_OpusDecoder_initNative(JNIEnv *env, jobject obj)
{
	int error;

	if (decoder != NULL)
		opus_decoder_destroy(decoder);
	decoder = opus_decoder_create(DECODER_RATE, 1, &error);
	if (error != OPUS_OK)
		decoder = NULL;
	return decoder != NULL;
}

JNIEXPORT void JNICALL
Java_com_wo_voice_lib_audio_OpusDecoder_deinitNative(JNIEnv *env, jobject obj)
{
	if (decoder != NULL) {
		opus_decoder_destroy(decoder);
		decoder = NULL;
	}
}

JNIEXPORT jshortArray JNICALL
Java_com_wo_voice_lib_audio_OpusDecoder_decodeNative(JNIEnv *env, jobject obj,
		jbyteArray in, jint offset, jint length)
{
	opus_int16 pcm[MAX_DECODED_SAMPLES];
	jbyte *bytes;
	jshortArray result;
	int samples;

	if (decoder == NULL)
		return NULL;
	bytes = (*env)->GetByteArrayElements(env, in, NULL);
	samples = opus_decode(decoder, (unsigned char *) bytes + offset, length,
			pcm, MAX_DECODED_SAMPLES, 0);
	(*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
	if (samples < 0)
		return NULL;
	result = (*env)->NewShortArray(env, samples);
	(*env)->SetShortArrayRegion(env, result, 0, samples, pcm);
	return result;
}
