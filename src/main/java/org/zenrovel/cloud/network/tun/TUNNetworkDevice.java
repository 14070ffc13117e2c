/*
 * Platform-neutral TUN device. createDevice picks the Windows or Linux implementation from the OS
 * name, and the abstract methods cover opening a packet session and reading or setting addresses,
 * MTU and DNS servers. In both implementations, close also closes any open session before
 * releasing the device.
 */
package org.zenrovel.cloud.network.tun;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.List;

import org.zenrovel.util.SystemInfo;

public abstract class TUNNetworkDevice implements Closeable,AutoCloseable {

	private static final SystemInfo sysInfo=new SystemInfo();
	
	/**
	 * The OS name is lowercased and matched by substring. An UnsatisfiedLinkError from native
	 * loading becomes an IOException, and any other OS gets UnsupportedOperationException.
	 */
	public static TUNNetworkDevice createDevice(String name,String type) throws IOException {
		String osnamel=sysInfo.getOsName().toLowerCase();
		if(osnamel.contains("windows")) {
			try {
				return new WindowsTUNNetworkDevice(name,type);
			}catch(UnsatisfiedLinkError err) {
				throw new IOException("Load native driver failed!",err);
			}
		}else if(osnamel.contains("linux")) {
			try {
				return new LinuxTUNNetworkDevice(name,type);
			}catch(UnsatisfiedLinkError err) {
				throw new IOException("Load native driver failed!",err);
			}
		}else {
			throw new UnsupportedOperationException("unsupport Operating System");
		}
	}
	
	public abstract boolean isOpen() ;

	public abstract void close() throws IOException ;

	public abstract TUNChannel openSession() throws IOException ;

	public abstract List<InetAddressRow> getIPAddress() throws IOException;

	public abstract void setIPAddress(List<InetAddressRow> rows) throws IOException;

	public abstract int getMTU() throws IOException;
	
	public abstract void setMTU(int mtu) throws IOException;

	public abstract void setDNSAddress(List<InetAddress> address) throws IOException;

	public abstract List<InetAddress> getDNSAddress() throws SocketException;

}
