/* JNI side of DaveDlopenHack.dlopentest: tries to dlopen a library and says how that went. */
#include <dlfcn.h>
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_gartavio_sorcery_DaveDlopenHack_dlopentest(JNIEnv *env, jclass cls, jstring filename)
{
	const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
	void *handle = dlopen(path, RTLD_NOW);
	const char *result = "success";
	(*env)->ReleaseStringUTFChars(env, filename, path);
	if (handle)
		dlclose(handle);
	else
		result = dlerror();
	return (*env)->NewStringUTF(env, result);
}
