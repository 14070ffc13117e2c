/*
 * Manual test that creates klalb1 and assigns an IPv6 /120 and an IPv4 /32. It sets and prints two
 * DNS servers and raises the MTU to 9000. It then reads packets on one thread while another thread
 * closes the device after about 1000 seconds.
 */
package org.zenrovel.cloud.network.tun;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TestTUN {

	public static void main(String[] args) throws IOException, InterruptedException {
		TUNNetworkDevice tun=TUNNetworkDevice.createDevice("klalb1","KLALB Decentralized SRv6 Network");
		InetAddressRow row6=new InetAddressRow(InetAddress.getByName("2486::1111"),120);
		InetAddressRow row4=new InetAddressRow(InetAddress.getByName("3.3.3.3"),32);
		tun.setIPAddress(List.of(row6,row4));
		List<InetAddress> alist=new ArrayList<>();
		alist.add(InetAddress.getByName("2486:1::8888"));
		alist.add(InetAddress.getByName("8.8.8.8"));
		tun.setDNSAddress(alist);
		System.out.println(tun.getDNSAddress());
		tun.setMTU(9000);
		TUNChannel channel=tun.openSession();
		new Thread(()-> {
			try {
				Thread.sleep(1000000);
				tun.close();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
		new Thread(()-> {
			try {
				// The 9000-byte buffer matches the MTU set above. Each read's duration in
				// nanoseconds is printed, and once close ends the session the next read throws and
				// the loop exits through the catch.
				ByteBuffer bb=ByteBuffer.allocate(9000);
				while(true) {
					long t=System.nanoTime();
					channel.read(bb);
					long t1=System.nanoTime();
					bb.flip();
					System.out.println("readtime:"+(t1-t));
					bb.clear();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}).start();
	    	
	}

}
