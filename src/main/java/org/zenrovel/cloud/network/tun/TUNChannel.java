/*
 * Common channel type returned by openSession on both platforms, combining the NIO readable,
 * writable and closeable channel contracts over a TUN device session.
 */
package org.zenrovel.cloud.network.tun;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public interface TUNChannel extends Channel, ReadableByteChannel, WritableByteChannel {

		public int write(ByteBuffer src) throws IOException ;

		public int read(ByteBuffer dst) throws IOException ;

		public boolean isOpen() ;

		public void close() throws IOException ;
}
