/*
 * Stand-in for the Windows kernel32.dll on Linux, built as libkernel32.so. Only
 * WaitForSingleObject, for the handles that the Wintun stand-in hands out: a handle points to a
 * file descriptor, which is signaled while it has data to read.
 */
#include <poll.h>
#include <stdint.h>

#define INFINITE 0xFFFFFFFFu
#define WAIT_OBJECT_0 0x00000000u
#define WAIT_TIMEOUT 0x00000102u
#define WAIT_FAILED 0xFFFFFFFFu

uint32_t WaitForSingleObject(const int *handle, uint32_t milliseconds) {
    if (!handle) return WAIT_FAILED;
    struct pollfd p = { .fd = *handle, .events = POLLIN };
    int timeout = milliseconds == INFINITE ? -1 : milliseconds > INT32_MAX ? INT32_MAX : (int) milliseconds;
    int n = poll(&p, 1, timeout);
    if (n < 0 || (n > 0 && !(p.revents & POLLIN))) return WAIT_FAILED;
    return n ? WAIT_OBJECT_0 : WAIT_TIMEOUT;
}
