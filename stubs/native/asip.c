/* Stand-in for the native SIP call library libasip: answers as a working stack would (no SIP, no media). */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define G(name) Java_com_rallanex_asip_general_general_##name

/* Time the registrar or the far end takes to answer. */
#define DELAY_US 200000
/* One second of 8 kHz 16-bit mono audio. */
#define RING_SIZE 16000

enum { CB_REGISTER, CB_CONNECTED, CB_HANGUP };

struct cb {
	int kind;
	int a, b;
	char *s;
};

static JavaVM *vm;
static jclass gen;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int next_acc = 0, acc = -1, next_call = 0, cur_call = -1;
static unsigned char ring[RING_SIZE];
static int ring_head = 0, ring_count = 0;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved)
{
	vm = jvm;
	return JNI_VERSION_1_6;
}

/* Callbacks run on a short-lived native thread after DELAY_US, as the stack's own thread would. */
static void *deliver(void *arg)
{
	struct cb *c = arg;
	JNIEnv *env;
	jmethodID m;
	jstring s;

	usleep(DELAY_US);
	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) == JNI_OK) {
		if (c->kind == CB_REGISTER) {
			m = (*env)->GetStaticMethodID(env, gen, "onRegister", "(IIILjava/lang/String;)V");
			s = (*env)->NewStringUTF(env, c->s);
			if (m != NULL)
				(*env)->CallStaticVoidMethod(env, gen, m, c->a, 0, c->b, s);
		} else if (c->kind == CB_CONNECTED) {
			m = (*env)->GetStaticMethodID(env, gen, "onConnectedCall", "(Ljava/lang/String;II)V");
			s = (*env)->NewStringUTF(env, c->s);
			if (m != NULL)
				(*env)->CallStaticVoidMethod(env, gen, m, s, c->a, c->b);
		} else {
			m = (*env)->GetStaticMethodID(env, gen, "onHangupCall", "(II)V");
			if (m != NULL)
				(*env)->CallStaticVoidMethod(env, gen, m, c->a, c->b);
		}
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
		(*vm)->DetachCurrentThread(vm);
	}
	free(c->s);
	free(c);
	return NULL;
}

static void post(JNIEnv *env, jclass cls, int kind, int a, int b, const char *s)
{
	struct cb *c;
	pthread_t t;

	pthread_mutex_lock(&lock);
	if (gen == NULL)
		gen = (*env)->NewGlobalRef(env, cls);
	pthread_mutex_unlock(&lock);
	c = malloc(sizeof *c);
	c->kind = kind;
	c->a = a;
	c->b = b;
	c->s = strdup(s != NULL ? s : "");
	if (pthread_create(&t, NULL, deliver, c) == 0) {
		pthread_detach(t);
	} else {
		free(c->s);
		free(c);
	}
}

static int empty(JNIEnv *env, jstring s)
{
	return s == NULL || (*env)->GetStringUTFLength(env, s) == 0;
}

/* Bytes to move: dataSize, at most the array length. */
static int frame_len(JNIEnv *env, jbyteArray data, jint size)
{
	int len;

	if (data == NULL || size <= 0)
		return 0;
	len = (*env)->GetArrayLength(env, data);
	return size < len ? size : len;
}

static int unregister(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	acc = -1;
	pthread_mutex_unlock(&lock);
	post(env, cls, CB_REGISTER, -1, 200, "OK");
	return 0;
}

JNIEXPORT jint JNICALL G(initcallback)(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL G(audioreadfrompjsip)(JNIEnv *env, jclass cls, jbyteArray data, jint dataSize)
{
	int i, n = frame_len(env, data, dataSize);
	jbyte *p;

	if (n == 0)
		return 0;
	p = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&lock);
	for (i = 0; i < n; i++) {
		if (ring_count > 0) {
			p[i] = ring[ring_head];
			ring_head = (ring_head + 1) % RING_SIZE;
			ring_count--;
		} else {
			p[i] = 0;
		}
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, p, 0);
	return n;
}

JNIEXPORT void JNICALL G(audiowritetopjsip)(JNIEnv *env, jclass cls, jbyteArray data, jint dataSize)
{
	int i, n = frame_len(env, data, dataSize);
	jbyte *p;

	if (n == 0)
		return;
	p = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&lock);
	for (i = 0; i < n; i++) {
		/* When full the oldest byte is dropped. */
		ring[(ring_head + ring_count) % RING_SIZE] = p[i];
		if (ring_count < RING_SIZE)
			ring_count++;
		else
			ring_head = (ring_head + 1) % RING_SIZE;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
}

JNIEXPORT jint JNICALL G(callunregister)(JNIEnv *env, jclass cls, jint regid)
{
	return unregister(env, cls);
}

JNIEXPORT jint JNICALL G(callsystemrestart)(JNIEnv *env, jclass cls)
{
	return 0;
}

JNIEXPORT jint JNICALL G(callsysteminit)(JNIEnv *env, jclass cls, jstring logfile, jstring wav,
		jstring stun, jstring sbc, jstring dns, jstring certfile, jstring privfile, jint configfd)
{
	return 0;
}

JNIEXPORT void JNICALL G(setcodec)(JNIEnv *env, jclass cls, jint codec)
{
}

/* Returns a call id; the far end answers after DELAY_US. */
JNIEXPORT jint JNICALL G(makecall)(JNIEnv *env, jclass cls, jint regid, jstring phone)
{
	const char *s;
	int id;

	if (regid < 0 || empty(env, phone))
		return -1;
	pthread_mutex_lock(&lock);
	id = ++next_call;
	cur_call = id;
	pthread_mutex_unlock(&lock);
	s = (*env)->GetStringUTFChars(env, phone, NULL);
	post(env, cls, CB_CONNECTED, regid, id, s);
	(*env)->ReleaseStringUTFChars(env, phone, s);
	return id;
}

/* Ends the current call and reports it; with no call there is nothing to report. */
JNIEXPORT void JNICALL G(hangupcall)(JNIEnv *env, jclass cls)
{
	int id;

	pthread_mutex_lock(&lock);
	id = cur_call;
	cur_call = -1;
	ring_head = ring_count = 0;
	pthread_mutex_unlock(&lock);
	if (id != -1)
		post(env, cls, CB_HANGUP, id, 200, NULL);
}

JNIEXPORT void JNICALL G(holdcall)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL G(unholdcall)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jint JNICALL G(senddtmf)(JNIEnv *env, jclass cls, jint callid, jstring keys)
{
	return 0;
}

JNIEXPORT void JNICALL G(transfercall__)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL G(transfercall__Ljava_lang_String_2I)(JNIEnv *env, jclass cls, jstring phone, jint callid)
{
}

JNIEXPORT jint JNICALL G(setstunserver)(JNIEnv *env, jclass cls, jstring stuns)
{
	return 0;
}

JNIEXPORT void JNICALL G(setcodecs)(JNIEnv *env, jclass cls, jintArray list, jint size)
{
}

/* Yes: the call connects. No: it is declined (603). */
JNIEXPORT void JNICALL G(answercall)(JNIEnv *env, jclass cls, jint callid, jboolean yes)
{
	int a;

	pthread_mutex_lock(&lock);
	a = acc;
	if (yes)
		cur_call = callid;
	else if (cur_call == callid)
		cur_call = -1;
	pthread_mutex_unlock(&lock);
	if (yes)
		post(env, cls, CB_CONNECTED, a, callid, NULL);
	else
		post(env, cls, CB_HANGUP, callid, 603, NULL);
}

/*
 * Arguments as general.CallRegister passes them: host, user, display, authuser, password,
 * realm, proxy, timeout, allow_contact_rewrite. Timeout 0 unregisters.
 */
JNIEXPORT jint JNICALL G(callregister)(JNIEnv *env, jclass cls, jstring host, jstring user,
		jstring display, jstring authuser, jstring pass, jstring realm, jstring proxy,
		jint timeout, jint rewrite)
{
	int id;

	if (empty(env, host) || empty(env, user))
		return -1;
	if (timeout == 0)
		return unregister(env, cls);
	pthread_mutex_lock(&lock);
	id = ++next_acc;
	acc = id;
	pthread_mutex_unlock(&lock);
	post(env, cls, CB_REGISTER, id, 200, "OK");
	return id;
}

JNIEXPORT void JNICALL G(enablelog)(JNIEnv *env, jclass cls, jint flag)
{
}
