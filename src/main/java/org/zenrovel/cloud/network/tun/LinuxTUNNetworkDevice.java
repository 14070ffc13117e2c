/*
 * Linux TUN device in which a tuntap4j TunDevice carries the packets and the MTU. Addresses are
 * set with the ip command and DNS servers with resolvectl, both through exec, and the interface
 * name given at construction keys every command and the NetworkInterface lookup. One
 * LinuxTUNChannel at a time wraps the TunDevice, and close shuts that channel before the device.
 */
package org.zenrovel.cloud.network.tun;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import one.papachi.tuntap4j.TunDevice;

public class LinuxTUNNetworkDevice extends TUNNetworkDevice {
    private TunDevice tun;
	private String name;
	private LinuxTUNChannel channel;

    public LinuxTUNNetworkDevice(String name, String type) throws IOException {
    	this.name=name;
       tun = new TunDevice(name);
       tun.open();
    }

    @Override
    public boolean isOpen() {
        // An IOException from the status check is treated as a dead device: the device is closed
        // and false is returned instead of throwing.
        try {
			return tun != null && tun.isOpen();
		} catch (IOException e) {
			try {
				tun.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
			return false;
		}
    }

    @Override
    public void close() throws IOException {
    	if(channel != null && channel.isOpen()) {
    		channel.close();
    		channel=null;
    	}
        // tun is cleared before the close call, so isOpen and openSession already see the device
        // as closed even if closing throws.
        TunDevice tund=tun;
        tun=null;
        if(tund != null)
        	tund.close();
    }

    @Override
    public TUNChannel openSession() throws IOException {
        if(tun==null) {
        	throw new SocketException("TUN device closed!");
        }
        // Only one channel per device; later calls return the same instance until it is closed.
        if(channel==null || !channel.isOpen()) {
        	channel = new LinuxTUNChannel(tun);
        }
        return channel;
    }

	@Override
	public List<InetAddressRow> getIPAddress() throws IOException {
		List<InetAddressRow> rows=new ArrayList<>();
		for(InterfaceAddress ia:NetworkInterface.getByName(name).getInterfaceAddresses()) {
			rows.add(new InetAddressRow(ia.getAddress(),ia.getNetworkPrefixLength()));
		}
		return rows;
	}

	@Override
	public void setIPAddress(List<InetAddressRow> rows) throws IOException {
		for(InetAddressRow row:rows) {
			exec("set address failed!","ip","addr","add",row.getAddress().getHostAddress()+"/"+row.getPrefix(),"dev",name);
		}
	}

	/**
	 * Runs a command and gives back its standard output. A non-zero exit status throws
	 * SocketException with the given message.
	 */
	private static String exec(String message,String... command) throws SocketException {
		try {
			Process proc = Runtime.getRuntime().exec(command);
			// print the command's error output
			Thread t=new Thread(() -> {
				BufferedReader br=new BufferedReader(proc.errorReader());
				String str=null;
				try {
					while((str =br.readLine()) != null) {
						System.out.println(str);
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			});
			// Standard error is drained on its own thread while readAllBytes waits here for
			// standard output to close, so the child cannot stall on a full error pipe.
			t.start();
			String out=new String(proc.getInputStream().readAllBytes());
			int exitCode =proc.waitFor();
			if(exitCode != 0) {
				throw new SocketException(message);
			}
			return out;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new SocketException(message,e);
		} catch (SocketException e) {
			throw e;
		} catch (IOException e) {
			throw new SocketException(message,e);
		}
	}

	@Override
	public int getMTU() throws IOException{
		return tun.getMTU();
	}

	@Override
	public void setMTU(int mtu) throws IOException {
		tun.setMTU(mtu);
	}

	@Override
	public void setDNSAddress(List<InetAddress> address) throws IOException {
		// Builds a single command with the servers in the given order, for example resolvectl dns
		// klalb1 2486:1::8888 8.8.8.8.
		List<String> command=new ArrayList<>(List.of("resolvectl","dns",name));
		for(InetAddress addr:address) {
			command.add(addr.getHostAddress());
		}
		exec("set dns failed!",command.toArray(new String[0]));
	}

	@Override
	public List<InetAddress> getDNSAddress() throws SocketException {
		// resolvectl prints "Link 5 (klalb1): 2486:1::8888 8.8.8.8".
		String out=exec("get dns failed!","resolvectl","dns",name);
		List<InetAddress> dnsaddrs=new ArrayList<>();
		// Parses the text after the first "):", so the sample line yields 2486:1::8888 and
		// 8.8.8.8. Without "):", indexOf gives -1 and parsing starts at index 1. Names that fail
		// to resolve are printed and skipped.
		for(String str:out.substring(out.indexOf("):")+2).trim().split("\\s+")) {
			try {
				if(!str.isEmpty()) {
					dnsaddrs.add(InetAddress.getByName(str));
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return dnsaddrs;
	}
}
