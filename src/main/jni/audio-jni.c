/*
 * audio-jni: PluginActivity.raw2ogg. Encodes float samples (mono, -1..1, 16000 Hz) as one complete
 * Ogg Vorbis stream (the three header packets, the audio, end of stream) with libvorbisenc and libogg,
 * and returns the stream's bytes.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <vorbis/vorbisenc.h>

#define SAMPLE_RATE 16000
#define CHUNK 1024

typedef struct {
	unsigned char *data;
	size_t length;
	size_t capacity;
} buffer;

static void append(buffer *out, const unsigned char *bytes, long length) {
	if (out->length + length > out->capacity) {
		out->capacity = (out->length + length) * 2;
		out->data = realloc(out->data, out->capacity);
	}
	memcpy(out->data + out->length, bytes, length);
	out->length += length;
}

static void appendPage(buffer *out, ogg_page *page) {
	append(out, page->header, page->header_len);
	append(out, page->body, page->body_len);
}

/* Takes every block the analysis has ready and writes each page that fills up. */
static void drain(vorbis_dsp_state *vd, vorbis_block *vb, ogg_stream_state *os, buffer *out) {
	ogg_packet packet;
	ogg_page page;
	while (vorbis_analysis_blockout(vd, vb) == 1) {
		vorbis_analysis(vb, NULL);
		vorbis_bitrate_addblock(vb);
		while (vorbis_bitrate_flushpacket(vd, &packet)) {
			ogg_stream_packetin(os, &packet);
			while (ogg_stream_pageout(os, &page)) {
				appendPage(out, &page);
			}
		}
	}
}

JNIEXPORT jbyteArray JNICALL Java_com_velvirex_plugin_PluginActivity_raw2ogg(JNIEnv *env, jclass cls,
		jfloatArray in) {
	vorbis_info vi;
	vorbis_comment vc;
	vorbis_dsp_state vd;
	vorbis_block vb;
	ogg_stream_state os;
	ogg_packet header, comments, codebooks;
	ogg_page page;
	buffer out = { NULL, 0, 0 };
	jsize count = (*env)->GetArrayLength(env, in);
	jfloat *samples = (*env)->GetFloatArrayElements(env, in, NULL);
	jsize position = 0;
	jbyteArray result;

	vorbis_info_init(&vi);
	if (vorbis_encode_init_vbr(&vi, 1, SAMPLE_RATE, 0.4f) != 0) {
		vorbis_info_clear(&vi);
		(*env)->ReleaseFloatArrayElements(env, in, samples, JNI_ABORT);
		return NULL;
	}
	vorbis_comment_init(&vc);
	vorbis_analysis_init(&vd, &vi);
	vorbis_block_init(&vd, &vb);
	ogg_stream_init(&os, 1);

	vorbis_analysis_headerout(&vd, &vc, &header, &comments, &codebooks);
	ogg_stream_packetin(&os, &header);
	ogg_stream_packetin(&os, &comments);
	ogg_stream_packetin(&os, &codebooks);
	/* The audio starts on a page of its own, after the headers. */
	while (ogg_stream_flush(&os, &page)) {
		appendPage(&out, &page);
	}

	while (position < count) {
		jsize length = count - position < CHUNK ? count - position : CHUNK;
		float **channels = vorbis_analysis_buffer(&vd, length);
		memcpy(channels[0], samples + position, length * sizeof(float));
		vorbis_analysis_wrote(&vd, length);
		position += length;
		drain(&vd, &vb, &os, &out);
	}
	/* Zero samples written marks the end of the stream. */
	vorbis_analysis_wrote(&vd, 0);
	drain(&vd, &vb, &os, &out);
	while (ogg_stream_flush(&os, &page)) {
		appendPage(&out, &page);
	}
	(*env)->ReleaseFloatArrayElements(env, in, samples, JNI_ABORT);

	ogg_stream_clear(&os);
	vorbis_block_clear(&vb);
	vorbis_dsp_clear(&vd);
	vorbis_comment_clear(&vc);
	vorbis_info_clear(&vi);

	result = (*env)->NewByteArray(env, (jsize) out.length);
	(*env)->SetByteArrayRegion(env, result, 0, (jsize) out.length, (const jbyte *) out.data);
	free(out.data);
	return result;
}
