/* Stand-in for the native connection library "dpconnect" (ConnectionHelper's two native methods):
   the payload is wrapped by a plain reversible scheme shared with the server stand-in of
   stubs/server, with no cipher and no key material: crypt holds the UTF-8 JSON, crypted and envKey
   are empty. The two keys are accepted and not used. */
#include <jni.h>

static jbyteArray utf8Bytes(JNIEnv *env, jstring string)
{
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
	return (jbyteArray) (*env)->CallObjectMethod(env, string, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jobjectArray JNICALL Java_com_ralvavan_dp_connection_ConnectionHelper_dataDictionaryWithString(
		JNIEnv *env, jclass clazz, jstring sdkKey, jstring kitKey, jstring string)
{
	jobjectArray result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/Object"), NULL);
	(*env)->SetObjectArrayElement(env, result, 0, utf8Bytes(env, string));
	(*env)->SetObjectArrayElement(env, result, 1, (*env)->NewByteArray(env, 0));
	(*env)->SetObjectArrayElement(env, result, 2, (*env)->NewByteArray(env, 0));
	return result;
}

JNIEXPORT jstring JNICALL Java_com_ralvavan_dp_connection_ConnectionHelper_stringWithDataDictionary(
		JNIEnv *env, jclass clazz, jstring sdkKey, jstring kitKey, jbyteArray crypt, jbyteArray crypted, jbyteArray envKey)
{
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID constructor = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
	return (jstring) (*env)->NewObject(env, stringClass, constructor, crypt, (*env)->NewStringUTF(env, "UTF-8"));
}
