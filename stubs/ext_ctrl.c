/* Stand-in for the board's UART power driver /dev/ext_ctrl, preloaded into the test JVM:
 * opening /dev/ext_ctrl opens the file named by $EXT_CTRL, and each ioctl on it appends
 * "request argument" there. */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int ctrl = -1;

int open(const char *path, int flags, ...)
{
	va_list ap;
	va_start(ap, flags);
	int mode = va_arg(ap, int);
	va_end(ap);
	if (strcmp(path, "/dev/ext_ctrl") == 0)
		return ctrl = open(getenv("EXT_CTRL"), O_WRONLY | O_APPEND | O_CREAT, 0644);
	return ((int (*)(const char *, int, ...))dlsym(RTLD_NEXT, "open"))(path, flags, mode);
}

int ioctl(int fd, unsigned long request, ...)
{
	va_list ap;
	va_start(ap, request);
	long argument = va_arg(ap, long);
	va_end(ap);
	if (fd != ctrl)
		return ((int (*)(int, unsigned long, ...))dlsym(RTLD_NEXT, "ioctl"))(fd, request, argument);
	dprintf(fd, "%lu %d\n", request, (int)argument);
	return 0;
}
