/* Stand-in for the native UsbClient library and the scanner behind it, which can't be had here.
 * The folder that the environment variable USBCLIENT_DEVICE names stands for the connected
 * scanner: its file "password" holds the scanner's password, and every other regular file in it
 * is one upload waiting on the scanner. */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* Returns a new byte array of the status byte followed by len bytes of data. */
static jbyteArray answer(JNIEnv *env, jbyte status, const char *data, long len) {
    jbyteArray result = (*env)->NewByteArray(env, len + 1);
    (*env)->SetByteArrayRegion(env, result, 0, 1, &status);
    if (len > 0) {
        (*env)->SetByteArrayRegion(env, result, 1, len, (const jbyte *) data);
    }
    return result;
}

/* Reads a whole file into a new, NUL-ended buffer and its size into *len; NULL if it can't be read. */
static char *readFile(const char *path, long *len) {
    FILE *file = fopen(path, "rb");
    if (!file) {
        return NULL;
    }
    fseek(file, 0, SEEK_END);
    *len = ftell(file);
    rewind(file);
    char *data = malloc(*len + 1);
    *len = fread(data, 1, *len, file);
    data[*len] = 0;
    fclose(file);
    return data;
}

/* Waits up to milliTimeout ms for an upload on the scanner and returns status 0 followed by its
 * bytes, deleting it; else the single byte -2 (wrong password), -1 (timed out) or -6 (no device). */
JNIEXPORT jbyteArray JNICALL Java_renrevo_UsbConnection_callCpp(JNIEnv *env, jobject self,
        jstring password, jint milliTimeout) {
    const char *folder = getenv("USBCLIENT_DEVICE");
    struct timespec start, now;
    clock_gettime(CLOCK_MONOTONIC, &start);
    for (;;) {
        DIR *dir = folder ? opendir(folder) : NULL;
        int connected = dir != NULL;
        if (connected) {
            char path[4096], first[256] = "";
            long len = 0;
            snprintf(path, sizeof path, "%s/password", folder);
            char *stored = readFile(path, &len);
            if (stored && len > 0 && stored[len - 1] == '\n') {
                stored[len - 1] = 0;
            }
            const char *given = (*env)->GetStringUTFChars(env, password, NULL);
            int wrong = strcmp(stored ? stored : "", given);
            (*env)->ReleaseStringUTFChars(env, password, given);
            free(stored);
            if (wrong) {
                closedir(dir);
                return answer(env, -2, NULL, 0);
            }
            struct dirent *entry;
            struct stat info;
            while ((entry = readdir(dir)) != NULL) {
                snprintf(path, sizeof path, "%s/%s", folder, entry->d_name);
                if (strcmp(entry->d_name, "password") != 0 && stat(path, &info) == 0
                        && S_ISREG(info.st_mode) && (!first[0] || strcmp(entry->d_name, first) < 0)) {
                    snprintf(first, sizeof first, "%s", entry->d_name);
                }
            }
            closedir(dir);
            snprintf(path, sizeof path, "%s/%s", folder, first);
            char *data = first[0] ? readFile(path, &len) : NULL;
            if (data) {
                unlink(path);
                jbyteArray result = answer(env, 0, data, len);
                free(data);
                return result;
            }
        }
        clock_gettime(CLOCK_MONOTONIC, &now);
        if ((now.tv_sec - start.tv_sec) * 1000 + (now.tv_nsec - start.tv_nsec) / 1000000 >= milliTimeout) {
            return answer(env, connected ? -1 : -6, NULL, 0);
        }
        usleep(100000);
    }
}
