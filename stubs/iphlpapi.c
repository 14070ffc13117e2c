/*
 * Stand-in for the Windows IP Helper library (iphlpapi.dll) on Linux, built as libiphlpapi.so.
 * Only the functions that the Java side binds, with the 64-bit Windows structure layouts. An
 * interface's LUID carries its Linux interface index (bits 24 to 47, NetLuidIndex), as the Wintun
 * stand-in hands it out; its GUID is the LUID in the last eight bytes. MTUs, addresses and link
 * state are the Linux interface's own; DNS settings are kept per GUID and family in this process.
 */
#include <errno.h>
#include <fcntl.h>
#include <ifaddrs.h>
#include <linux/rtnetlink.h>
#include <net/if.h>
#include <netinet/in.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <sys/socket.h>
#include <unistd.h>

#define NO_ERROR 0
#define ERROR_NOT_ENOUGH_MEMORY 8
#define ERROR_INVALID_PARAMETER 87
#define ERROR_NOT_FOUND 1168
#define ERROR_OBJECT_ALREADY_EXISTS 5010
#define WIN_AF_INET 2
#define WIN_AF_INET6 23
#define DNS_SETTING_IPV6 1
#define DNS_SETTING_NAMESERVER 2

typedef struct { uint32_t Data1; uint16_t Data2, Data3; uint8_t Data4[8]; } GUID;

typedef struct {
    uint16_t Family;
    uint64_t InterfaceLuid;
    uint32_t InterfaceIndex, MaxReassemblySize;
    uint64_t InterfaceIdentifier;
    uint32_t MinRouterAdvertisementInterval, MaxRouterAdvertisementInterval;
    uint8_t AdvertisingEnabled, ForwardingEnabled, WeakHostSend, WeakHostReceive, UseAutomaticMetric,
        UseNeighborUnreachabilityDetection, ManagedAddressConfigurationSupported,
        OtherStatefulConfigurationSupported, AdvertiseDefaultRoute;
    uint32_t RouterDiscoveryBehavior, DadTransmits, BaseReachableTime, RetransmitTime,
        PathMtuDiscoveryTimeout, LinkLocalAddressBehavior, LinkLocalAddressTimeout, ZoneIndices[16],
        SitePrefixLength, Metric, NlMtu;
    uint8_t Connected, SupportsWakeUpPatterns, SupportsNeighborDiscovery, SupportsRouterDiscovery;
    uint32_t ReachableTime;
    uint8_t TransmitOffload, ReceiveOffload, DisableDefaultRoutes;
} MIB_IPINTERFACE_ROW;

typedef union {
    struct { uint16_t family, port; uint8_t addr[4]; uint8_t zero[8]; } Ipv4;
    struct { uint16_t family, port; uint32_t flowinfo; uint8_t addr[16]; uint32_t scope_id; } Ipv6;
    uint16_t si_family;
} SOCKADDR_INET;

typedef struct {
    SOCKADDR_INET Address;
    uint64_t InterfaceLuid;
    uint32_t InterfaceIndex, PrefixOrigin, SuffixOrigin, ValidLifetime, PreferredLifetime;
    uint8_t OnLinkPrefixLength, SkipAsSource;
    uint32_t DadState, ScopeId;
    int64_t CreationTimeStamp;
} MIB_UNICASTIPADDRESS_ROW;

typedef struct { uint32_t NumEntries; MIB_UNICASTIPADDRESS_ROW Table[]; } MIB_UNICASTIPADDRESS_TABLE;

typedef struct {
    uint32_t Version;
    uint64_t Flags;
    uint16_t *Domain, *NameServer, *SearchList;
    uint32_t RegistrationEnabled, RegisterAdapterName, EnableLLMNR, QueryAdapterName;
    uint16_t *ProfileNameServer;
} DNS_INTERFACE_SETTINGS;

_Static_assert(sizeof(MIB_IPINTERFACE_ROW) == 168 && offsetof(MIB_IPINTERFACE_ROW, SitePrefixLength) == 144
    && offsetof(MIB_IPINTERFACE_ROW, NlMtu) == 152, "MIB_IPINTERFACE_ROW");
_Static_assert(sizeof(MIB_UNICASTIPADDRESS_ROW) == 80 && offsetof(MIB_UNICASTIPADDRESS_ROW, InterfaceLuid) == 32
    && offsetof(MIB_UNICASTIPADDRESS_ROW, OnLinkPrefixLength) == 60
    && offsetof(MIB_UNICASTIPADDRESS_TABLE, Table) == 8, "MIB_UNICASTIPADDRESS_ROW");
_Static_assert(sizeof(DNS_INTERFACE_SETTINGS) == 64 && offsetof(DNS_INTERFACE_SETTINGS, NameServer) == 24,
    "DNS_INTERFACE_SETTINGS");

static unsigned luid_index(uint64_t luid) { return (luid >> 24) & 0xFFFFFF; }
static uint64_t index_luid(unsigned index) { return (uint64_t) index << 24; }

uint32_t ConvertInterfaceLuidToGuid(const uint64_t *luid, GUID *guid) {
    char name[IF_NAMESIZE];
    if (!luid || !guid || !if_indextoname(luid_index(*luid), name)) return ERROR_INVALID_PARAMETER;
    memset(guid, 0, sizeof *guid);
    memcpy(guid->Data4, luid, 8);
    return NO_ERROR;
}

void InitializeIpInterfaceEntry(MIB_IPINTERFACE_ROW *row) {
    memset(row, 0, sizeof *row);
}

/* The IPv4 MTU is the link's; the IPv6 one is the interface's IPv6 setting. */
static FILE *ipv6_mtu(const char *name, const char *mode) {
    char path[96];
    snprintf(path, sizeof path, "/proc/sys/net/ipv6/conf/%s/mtu", name);
    return fopen(path, mode);
}

static uint32_t interface_mtu(MIB_IPINTERFACE_ROW *row, int set) {
    struct ifreq ifr = {0};
    if (row->Family != WIN_AF_INET && row->Family != WIN_AF_INET6) return ERROR_INVALID_PARAMETER;
    if (!if_indextoname(luid_index(row->InterfaceLuid), ifr.ifr_name)) return ERROR_NOT_FOUND;
    if (row->Family == WIN_AF_INET6) {
        FILE *f = ipv6_mtu(ifr.ifr_name, set ? "w" : "r");
        int ok = f && (set ? fprintf(f, "%u", row->NlMtu) > 0 : fscanf(f, "%u", &row->NlMtu) == 1);
        if (f && fclose(f)) ok = 0;
        return ok ? NO_ERROR : ERROR_INVALID_PARAMETER;
    }
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    ifr.ifr_mtu = row->NlMtu;
    int rc = ioctl(fd, set ? SIOCSIFMTU : SIOCGIFMTU, &ifr);
    close(fd);
    row->NlMtu = ifr.ifr_mtu;
    return rc ? ERROR_INVALID_PARAMETER : NO_ERROR;
}

uint32_t GetIpInterfaceEntry(MIB_IPINTERFACE_ROW *row) {
    row->InterfaceIndex = luid_index(row->InterfaceLuid);
    /* Windows reports a non-zero site prefix length, which SetIpInterfaceEntry refuses on IPv4. */
    row->SitePrefixLength = 64;
    return interface_mtu(row, 0);
}

uint32_t SetIpInterfaceEntry(MIB_IPINTERFACE_ROW *row) {
    /* Windows refuses an IPv4 row whose SitePrefixLength is not 0. */
    if (row->Family == WIN_AF_INET && row->SitePrefixLength) return ERROR_INVALID_PARAMETER;
    return interface_mtu(row, 1);
}

static int prefix_length(const uint8_t *mask, int len) {
    int bits = 0;
    for (int i = 0; i < len; i++) bits += __builtin_popcount(mask[i]);
    return bits;
}

uint32_t GetUnicastIpAddressTable(uint16_t family, MIB_UNICASTIPADDRESS_TABLE **table) {
    struct ifaddrs *list, *ifa;
    if (family != 0 && family != WIN_AF_INET && family != WIN_AF_INET6) return ERROR_INVALID_PARAMETER;
    if (getifaddrs(&list)) return ERROR_NOT_ENOUGH_MEMORY;
    size_t count = 0;
    for (ifa = list; ifa; ifa = ifa->ifa_next) count++;
    *table = calloc(1, sizeof **table + count * sizeof(MIB_UNICASTIPADDRESS_ROW));
    if (!*table) { freeifaddrs(list); return ERROR_NOT_ENOUGH_MEMORY; }
    for (ifa = list; ifa; ifa = ifa->ifa_next) {
        if (!ifa->ifa_addr || !ifa->ifa_netmask) continue;
        int af = ifa->ifa_addr->sa_family;
        if (!(af == AF_INET && family != WIN_AF_INET6) && !(af == AF_INET6 && family != WIN_AF_INET)) continue;
        MIB_UNICASTIPADDRESS_ROW *row = &(*table)->Table[(*table)->NumEntries++];
        row->InterfaceIndex = if_nametoindex(ifa->ifa_name);
        row->InterfaceLuid = index_luid(row->InterfaceIndex);
        row->ValidLifetime = row->PreferredLifetime = 0xFFFFFFFF;
        if (af == AF_INET) {
            row->Address.Ipv4.family = WIN_AF_INET;
            memcpy(row->Address.Ipv4.addr, &((struct sockaddr_in *) ifa->ifa_addr)->sin_addr, 4);
            row->OnLinkPrefixLength = prefix_length((uint8_t *) &((struct sockaddr_in *) ifa->ifa_netmask)->sin_addr, 4);
        } else {
            row->Address.Ipv6.family = WIN_AF_INET6;
            memcpy(row->Address.Ipv6.addr, &((struct sockaddr_in6 *) ifa->ifa_addr)->sin6_addr, 16);
            row->OnLinkPrefixLength = prefix_length((uint8_t *) &((struct sockaddr_in6 *) ifa->ifa_netmask)->sin6_addr, 16);
        }
    }
    freeifaddrs(list);
    return NO_ERROR;
}

void FreeMibTable(void *memory) {
    free(memory);
}

void InitializeUnicastIpAddressEntry(MIB_UNICASTIPADDRESS_ROW *row) {
    memset(row, 0, sizeof *row);
    row->ValidLifetime = row->PreferredLifetime = 0xFFFFFFFF;
    row->OnLinkPrefixLength = 0xFF;
}

/* Adds or deletes the row's address on its interface with an rtnetlink request. */
static uint32_t change_address(const MIB_UNICASTIPADDRESS_ROW *row, int type, int flags) {
    int v4 = row->Address.si_family == WIN_AF_INET, len = v4 ? 4 : 16;
    struct { struct nlmsghdr n; struct ifaddrmsg a; struct rtattr local; uint8_t addr[16]; } req = {0};
    if (!v4 && row->Address.si_family != WIN_AF_INET6) return ERROR_INVALID_PARAMETER;
    req.n.nlmsg_len = NLMSG_LENGTH(sizeof req.a) + RTA_LENGTH(len);
    req.n.nlmsg_type = type;
    req.n.nlmsg_flags = NLM_F_REQUEST | NLM_F_ACK | flags;
    req.a.ifa_family = v4 ? AF_INET : AF_INET6;
    req.a.ifa_prefixlen = row->OnLinkPrefixLength == 0xFF ? len * 8 : row->OnLinkPrefixLength;
    req.a.ifa_index = row->InterfaceLuid ? luid_index(row->InterfaceLuid) : row->InterfaceIndex;
    req.local.rta_type = IFA_LOCAL;
    req.local.rta_len = RTA_LENGTH(len);
    memcpy(req.addr, v4 ? row->Address.Ipv4.addr : row->Address.Ipv6.addr, len);
    struct { struct nlmsghdr n; struct nlmsgerr e; } ack = {0};
    int fd = socket(AF_NETLINK, SOCK_RAW, NETLINK_ROUTE);
    if (fd < 0 || send(fd, &req, req.n.nlmsg_len, 0) < 0 || recv(fd, &ack, sizeof ack, 0) < 0) ack.e.error = -EIO;
    if (fd >= 0) close(fd);
    switch (-ack.e.error) {
    case 0: return NO_ERROR;
    case EEXIST: return ERROR_OBJECT_ALREADY_EXISTS;
    case ENODEV: case EADDRNOTAVAIL: return ERROR_NOT_FOUND;
    default: return ERROR_INVALID_PARAMETER;
    }
}

uint32_t CreateUnicastIpAddressEntry(const MIB_UNICASTIPADDRESS_ROW *row) {
    return change_address(row, RTM_NEWADDR, NLM_F_CREATE | NLM_F_EXCL);
}

uint32_t DeleteUnicastIpAddressEntry(const MIB_UNICASTIPADDRESS_ROW *row) {
    return change_address(row, RTM_DELADDR, 0);
}

/* DNS settings of one interface and family: the name servers as set, a wide string. */
static struct dns { GUID guid; int ipv6; uint16_t *servers; struct dns *next; } *dns_settings;

static size_t wide_length(const uint16_t *str) {
    size_t n = 0;
    while (str && str[n]) n++;
    return n;
}

static struct dns *find_dns(GUID guid, int ipv6, int create) {
    struct dns *d;
    for (d = dns_settings; d; d = d->next)
        if (!memcmp(&d->guid, &guid, sizeof guid) && d->ipv6 == ipv6) return d;
    if (create && (d = calloc(1, sizeof *d))) {
        d->guid = guid;
        d->ipv6 = ipv6;
        d->next = dns_settings;
        dns_settings = d;
    }
    return d;
}

/* Whether the GUID names an interface that exists. */
static int guid_exists(GUID guid) {
    uint64_t luid;
    char name[IF_NAMESIZE];
    memcpy(&luid, guid.Data4, 8);
    return if_indextoname(luid_index(luid), name) != NULL;
}

uint32_t SetInterfaceDnsSettings(GUID guid, const DNS_INTERFACE_SETTINGS *settings) {
    if (!settings || !guid_exists(guid)) return ERROR_INVALID_PARAMETER;
    if (!(settings->Flags & DNS_SETTING_NAMESERVER)) return NO_ERROR;
    struct dns *d = find_dns(guid, settings->Flags & DNS_SETTING_IPV6, 1);
    size_t n = wide_length(settings->NameServer);
    uint16_t *servers = d ? calloc(n + 1, 2) : NULL;
    if (!servers) return ERROR_NOT_ENOUGH_MEMORY;
    if (n) memcpy(servers, settings->NameServer, n * 2);
    free(d->servers);
    d->servers = servers;
    return NO_ERROR;
}

uint32_t GetInterfaceDnsSettings(GUID guid, DNS_INTERFACE_SETTINGS *settings) {
    if (!settings || !guid_exists(guid)) return ERROR_INVALID_PARAMETER;
    struct dns *d = find_dns(guid, settings->Flags & DNS_SETTING_IPV6, 0);
    size_t n = d ? wide_length(d->servers) : 0;
    settings->NameServer = calloc(n + 1, 2);
    if (!settings->NameServer) return ERROR_NOT_ENOUGH_MEMORY;
    if (n) memcpy(settings->NameServer, d->servers, n * 2);
    return NO_ERROR;
}

void FreeInterfaceDnsSettings(DNS_INTERFACE_SETTINGS *settings) {
    free(settings->NameServer);
    settings->NameServer = NULL;
}
