#include <jni.h>
#include <fcntl.h>
#include <termios.h>
#include <unistd.h>
#include <sys/ioctl.h>

#ifdef __ANDROID__
#define FD_FIELD "descriptor"
#else
#define FD_FIELD "fd"
#endif

static const jint rates[] = {9600, 19200, 38400, 57600, 115200, 230400, 460800, 921600};
static const speed_t speeds[] = {B9600, B19200, B38400, B57600, B115200, B230400, B460800, B921600};

JNIEXPORT jobject JNICALL Java_com_dortarix_serialport_SerialPort_open(JNIEnv *env, jclass cls, jstring path, jint baudrate, jint flags)
{
	struct termios cfg;
	speed_t speed = 0;
	for (int i = 0; i < 8; i++)
		if (baudrate == rates[i])
			speed = speeds[i];
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = speed ? open(name, O_RDWR | O_NOCTTY | flags) : -1;
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd < 0)
		return NULL;
	if (tcgetattr(fd, &cfg) == 0) {
		cfmakeraw(&cfg);
		cfsetspeed(&cfg, speed);
		if (tcsetattr(fd, TCSANOW, &cfg) == 0) {
			jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
			jobject fileDescriptor = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
			(*env)->SetIntField(env, fileDescriptor, (*env)->GetFieldID(env, fdClass, FD_FIELD, "I"), fd);
			return fileDescriptor;
		}
	}
	close(fd);
	return NULL;
}

JNIEXPORT void JNICALL Java_com_dortarix_serialport_SerialPort_close(JNIEnv *env, jobject thiz)
{
	jfieldID mFd = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mFd", "Ljava/io/FileDescriptor;");
	jobject fileDescriptor = (*env)->GetObjectField(env, thiz, mFd);
	close((*env)->GetIntField(env, fileDescriptor, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fileDescriptor), FD_FIELD, "I")));
}

static void control(int request, int argument)
{
	int fd = open("/dev/ext_ctrl", O_RDWR);
	if (fd < 0)
		return;
	ioctl(fd, request, argument);
	close(fd);
}

JNIEXPORT void JNICALL Java_com_dortarix_serialport_SerialPort_setPower(JNIEnv *env, jclass cls, jint power)
{
	control(power, 0);
}

JNIEXPORT void JNICALL Java_com_dortarix_serialport_SerialPort_setControll(JNIEnv *env, jclass cls, jint ctrl, jint value)
{
	control(ctrl, value);
}
