/*
 * Connects to local port 7777 and sends one GET Task request in an endless loop, while a
 * background thread prints the byte count of each read every 10 ms.
 */
package upem.jarret.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

/**
 * Repeatedly send the same ask for task
 * 
 *
 */
public class ClientAskTask {

	public static void main(String[] args) throws IOException {
		SocketChannel sc = SocketChannel.open();
		sc.connect(new InetSocketAddress("localhost", 7777));
		ByteBuffer buff = ByteBuffer.allocate(1024);

		buff.put(Charset.forName("UTF8").encode("GET Task HTTP/1.1\r\n\r\n"));

		new Thread(() -> {
			ByteBuffer inBuffer = ByteBuffer.allocate(1024);
			while (!Thread.interrupted()) {

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				inBuffer.clear();
				try {
					System.out.print(sc.read(inBuffer));
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}).start();

		while (true) {
			// Each flip rewinds to position 0 with the limit kept at the request length, so the
			// same bytes are resent.
			buff.flip();
			sc.write(buff);
		}

	}
}
