/*
 * Stand-in for the Wintun driver's library (wintun.dll) on Linux, built as libwintun.so. Only the
 * functions that WintunDriver binds. An adapter is a Linux TUN interface of that name; a session
 * brings it up and its end brings it down. Packets are read without blocking into memory that
 * WintunReleaseReceivePacket frees; the read-wait event is a pointer to the interface's file
 * descriptor, which the kernel32 stand-in's WaitForSingleObject polls. The LUID carries the
 * interface index in bits 24 to 47 (NetLuidIndex), as the IP Helper stand-in reads it.
 */
#include <fcntl.h>
#include <linux/if_tun.h>
#include <net/if.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <sys/utsname.h>
#include <unistd.h>

#define MAX_IP_PACKET_SIZE 0xFFFF

typedef struct Adapter { char name[IF_NAMESIZE]; int fd; struct Adapter *next; } Adapter;
typedef struct { int fd; Adapter *adapter; } Session;

/* The name arrives as a UTF-16LE string; interface names are ASCII. */
static void copy_name(char *name, const uint16_t *wide) {
    size_t i;
    for (i = 0; wide && wide[i] && i < IF_NAMESIZE - 1; i++) name[i] = (char) wide[i];
    name[i] = 0;
}

/* The open adapters, so that WintunOpenAdapter can find one by name. */
static Adapter *adapters;

static Adapter *add_adapter(const char *name, int fd) {
    Adapter *adapter = fd >= 0 ? calloc(1, sizeof *adapter) : NULL;
    if (!adapter) {
        if (fd >= 0) close(fd);
        return NULL;
    }
    strcpy(adapter->name, name);
    adapter->fd = fd;
    adapter->next = adapters;
    return adapters = adapter;
}

void *WintunCreateAdapter(const uint16_t *name, const uint16_t *tunnelType, const void *requestedGuid) {
    struct ifreq ifr = {0};
    copy_name(ifr.ifr_name, name);
    ifr.ifr_flags = IFF_TUN | IFF_NO_PI;
    int fd = open("/dev/net/tun", O_RDWR | O_NONBLOCK);
    if (fd >= 0 && ioctl(fd, TUNSETIFF, &ifr) < 0) {
        close(fd);
        fd = -1;
    }
    return add_adapter(ifr.ifr_name, fd);
}

/* Opens an adapter that this process created and has not closed: a second handle to its interface. */
void *WintunOpenAdapter(const uint16_t *name) {
    char ifname[IF_NAMESIZE];
    copy_name(ifname, name);
    for (Adapter *adapter = adapters; adapter; adapter = adapter->next)
        if (!strcmp(adapter->name, ifname)) return add_adapter(ifname, dup(adapter->fd));
    return NULL;
}

void WintunCloseAdapter(Adapter *adapter) {
    for (Adapter **link = &adapters; *link; link = &(*link)->next)
        if (*link == adapter) {
            *link = adapter->next;
            close(adapter->fd);
            free(adapter);
            return;
        }
}

/* There is no driver to remove. */
int WintunDeleteDriver(void) {
    return 1;
}

void WintunGetAdapterLUID(Adapter *adapter, uint64_t *luid) {
    *luid = (uint64_t) if_nametoindex(adapter->name) << 24;
}

/* The running driver is the kernel's TUN driver: its version is the kernel's, major << 16 | minor. */
uint32_t WintunGetRunningDriverVersion(void) {
    struct utsname uts;
    unsigned major = 0, minor = 0;
    if (uname(&uts) == 0) sscanf(uts.release, "%u.%u", &major, &minor);
    return major << 16 | minor;
}

/* The stand-in has no driver log to forward, so the callback is never called. */
void WintunSetLogger(void *callback) {
}

static int set_up(const char *name, int up) {
    struct ifreq ifr = {0};
    int fd = socket(AF_INET, SOCK_DGRAM, 0), rc = -1;
    strcpy(ifr.ifr_name, name);
    if (fd >= 0 && ioctl(fd, SIOCGIFFLAGS, &ifr) == 0) {
        ifr.ifr_flags = up ? ifr.ifr_flags | IFF_UP : ifr.ifr_flags & ~IFF_UP;
        rc = ioctl(fd, SIOCSIFFLAGS, &ifr);
    }
    if (fd >= 0) close(fd);
    return rc;
}

void *WintunStartSession(Adapter *adapter, uint32_t capacity) {
    Session *session = calloc(1, sizeof *session);
    if (!session || set_up(adapter->name, 1)) {
        free(session);
        return NULL;
    }
    session->fd = adapter->fd;
    session->adapter = adapter;
    return session;
}

void WintunEndSession(Session *session) {
    set_up(session->adapter->name, 0);
    free(session);
}

void *WintunGetReadWaitEvent(Session *session) {
    return &session->fd;
}

uint8_t *WintunReceivePacket(Session *session, uint32_t *packetSize) {
    uint8_t *packet = malloc(MAX_IP_PACKET_SIZE);
    ssize_t n = packet ? read(session->fd, packet, MAX_IP_PACKET_SIZE) : -1;
    if (n <= 0) {
        free(packet);
        return NULL;
    }
    *packetSize = n;
    return packet;
}

void WintunReleaseReceivePacket(Session *session, uint8_t *packet) {
    free(packet);
}

/* The packet's size is kept in the eight bytes before it. */
uint8_t *WintunAllocateSendPacket(Session *session, uint32_t packetSize) {
    uint64_t *block = malloc(sizeof *block + packetSize);
    if (!block) return NULL;
    *block = packetSize;
    return (uint8_t *) (block + 1);
}

void WintunSendPacket(Session *session, uint8_t *packet) {
    uint64_t *block = (uint64_t *) packet - 1;
    if (write(session->fd, packet, *block) < 0) {
        /* A packet the interface refuses is dropped, as Wintun drops one on a full ring. */
    }
    free(block);
}
