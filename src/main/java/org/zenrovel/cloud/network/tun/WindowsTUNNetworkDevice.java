/*
 * Windows TUN device built on WintunDriver. The constructor creates an adapter, takes its LUID and
 * converts that to a GUID. The LUID keys the IP interface calls for MTU and the unicast address
 * table, the GUID keys the DNS calls, and the adapter handle starts the single packet session.
 * close ends any open session before closing the adapter.
 */
package org.zenrovel.cloud.network.tun;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class WindowsTUNNetworkDevice extends TUNNetworkDevice {

    private WintunDriver.WintunAdapterHandle adapter;
    private long luid;
    private WindowsInterfaceConverter.GUID guid;
    WindowsTUNChannel channel;

    public WindowsTUNNetworkDevice(String name, String type) {
        adapter = WintunDriver.createAdapter(name, type, null);
        luid = WintunDriver.getAdapterLuid(adapter);
        guid = WindowsInterfaceConverter.convertLuidToGuid(luid);
    }

    @Override
    public boolean isOpen() {
        if (adapter != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        if (channel != null && channel.isOpen()) {
            channel.close();
            channel = null;
        }

        // adapter is cleared before closeAdapter, so isOpen reports false even if closing fails.
        WintunDriver.WintunAdapterHandle adap = adapter;
        adapter = null;
        if (adap != null) {
            WintunDriver.closeAdapter(adap);
        }
    }

    @Override
    public int getMTU() throws IOException {
        // address families: 2 = IPv4, 23 = IPv6
        WindowsIPInterfaceManager.MibIpInterfaceRow ipv4Info = WindowsIPInterfaceManager.getInterfaceInfo(luid, 2);
        WindowsIPInterfaceManager.MibIpInterfaceRow ipv6Info = WindowsIPInterfaceManager.getInterfaceInfo(luid, 23);

        // IPv4 and IPv6 keep separate MTUs, and the smaller one is reported so that a packet sized
        // to it fits both; for example, 1500 and 1400 give 1400.
        return Math.min(ipv4Info.getNlMtu(), ipv6Info.getNlMtu());
    }

    @Override
    public void setMTU(int mtu) throws IOException {
        // The same value is written to both families, so getMTU, which reports the minimum,
        // returns it once both calls succeed.
        WindowsIPInterfaceManager.setInterfaceMtu(luid, 2, mtu);
        WindowsIPInterfaceManager.setInterfaceMtu(luid, 23, mtu);
    }

    @Override
    public void setDNSAddress(List<InetAddress> addresses) throws IOException {
        WindowsDNSManager.DnsInterfaceSettings dis = new WindowsDNSManager.DnsInterfaceSettings();
        dis.setVersion(1);
        dis.setFlags(3L);
        dis.setNameServers(new ArrayList<>());
        WindowsDNSManager.DnsInterfaceSettings dis4 = new WindowsDNSManager.DnsInterfaceSettings();
        dis4.setVersion(1);
        dis4.setFlags(2L);
        dis4.setNameServers(new ArrayList<>());
        for (InetAddress addr : addresses) {
            if (addr instanceof Inet6Address) {
                dis.getNameServers().add(addr.getHostAddress());
            } else {
                dis4.getNameServers().add(addr.getHostAddress());
            }

        }
        WindowsDNSManager.setInterfaceDnsSettings(guid, dis);
        WindowsDNSManager.setInterfaceDnsSettings(guid, dis4);
    }

    @Override
    public List<InetAddress> getDNSAddress() throws SocketException {
        WindowsDNSManager.DnsInterfaceSettings dis = new WindowsDNSManager.DnsInterfaceSettings();
        dis.setFlags(1L);
        dis.setVersion(1);
        // The settings object passed in is replaced by the returned one. Servers from this first
        // query come first in the result, then those of the second, and names that fail to parse
        // are printed and skipped.
        dis = WindowsDNSManager.getInterfaceDnsSettings(guid, dis);
        List<String> strs = dis.getNameServers();
        WindowsDNSManager.DnsInterfaceSettings dis4 = new WindowsDNSManager.DnsInterfaceSettings();
        dis4.setVersion(1);
        dis4 = WindowsDNSManager.getInterfaceDnsSettings(guid, dis4);
        List<String> strs4 = dis4.getNameServers();
        List<InetAddress> dnsaddrs = new ArrayList<>();
        for (String str : strs) {
            try {
                dnsaddrs.add(InetAddress.getByName(str));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        for (String str : strs4) {
            try {
                dnsaddrs.add(InetAddress.getByName(str));
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
        return dnsaddrs;
    }


    @Override
    public TUNChannel openSession() {

        // Unlike the Linux version, a second call while the session is open throws instead of
        // returning the same channel. A closed channel is replaced by a new session started with
        // the driver's maximum ring capacity.
        if (channel == null || !channel.isOpen()) {
            WintunDriver.WintunSessionHandle session = WintunDriver.startSession(adapter, WintunDriver.WINTUN_MAX_RING_CAPACITY);
            channel = new WindowsTUNChannel(session);
        } else {
            throw new IllegalStateException("Session already created!");
        }
        return channel;
    }

    @Override
    public List<InetAddressRow> getIPAddress() throws IOException {
        List<InetAddressRow> result = new ArrayList<>();
        // The table holds rows for every interface (AF_UNSPEC), so only rows whose LUID matches
        // this adapter are kept.
        List<WindowsIPAddressManager.UnicastIPAddressRow> info = WindowsIPAddressManager.getUnicastIpAddressTable(WindowsIPAddressManager.AddressFamily.AF_UNSPEC);
        for (WindowsIPAddressManager.UnicastIPAddressRow cir : info) {
            if (cir.getInterfaceLuid() != luid) {
                continue;
            }
            InetAddressRow rowc = new InetAddressRow(cir.getAddress(), cir.getOnLinkPrefixLength());
            result.add(rowc);
        }
        return result;
    }

    @Override
    public void setIPAddress(List<InetAddressRow> rows) throws IOException {
        // Reconciles the adapter to exactly the given rows, matched with contains and so by
        // InetAddressRow's equals. Existing rows not asked for are deleted, requested rows already
        // present are removed from rowsinc, and what remains is added. For example, existing A/24
        // and B/64 with requested A/24 and C/32 deletes B and adds only C.
        List<InetAddressRow> rowsinc = new ArrayList<>(rows);
        List<WindowsIPAddressManager.UnicastIPAddressRow> info = WindowsIPAddressManager.getUnicastIpAddressTable(WindowsIPAddressManager.AddressFamily.AF_UNSPEC);
        for (WindowsIPAddressManager.UnicastIPAddressRow cir : info) {
            if (cir.getInterfaceLuid() != luid) {
                continue;
            }
            InetAddressRow rowc = new InetAddressRow(cir.getAddress(), cir.getOnLinkPrefixLength());
            if (!rows.contains(rowc)) {
                WindowsIPAddressManager.deleteUnicastIpAddressEntry(cir);
            } else {
                rowsinc.remove(rowc);
            }
        }
        for (InetAddressRow row : rowsinc) {
            InetAddress addr = row.getAddress();
            WindowsIPAddressManager.addIpAddressToAdapter(luid, addr,row.getPrefix());
        }
    }
}
