package org.zenrovel.cloud.network.tun;

import java.io.IOException;
import java.nio.ByteBuffer;

import one.papachi.tuntap4j.TunDevice;

class App 
{
    public static void main( String[] args ) throws IOException
    {
    	String deviceName="klalb0";
    	
    	TunDevice device=new TunDevice(deviceName);
    	device.open();
    	device.setStatus(true);
    	device.setIPAddress("10.0.0.0","255.0.0.0");
    	int mtu=device.getMTU();
    	ByteBuffer buffer=ByteBuffer.allocate(mtu);
       while(true) {
    	   // clear() resets position and limit before each read, so every packet gets the whole
    	   // MTU-sized buffer.
    	   device.read(buffer.clear());
    	   buffer.flip();
    	   
       }
    }
}
