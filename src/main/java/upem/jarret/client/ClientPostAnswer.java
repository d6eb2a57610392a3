/*
 * Connects to local port 7777 and sends one fixed POST Answer message in an endless loop, while a
 * background thread prints the byte count of each read every 10 ms.
 */
package upem.jarret.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

/**
 * Repeatedly send the same answer to the server
 *
 *
 */
public class ClientPostAnswer {
	
	
	public static void main(String[] args) throws IOException {
		SocketChannel sc = SocketChannel.open();
		sc.connect(new InetSocketAddress("localhost", 7777));
		String test = "{\n"+
				" \"JobId\" :  \"12347\"  ,\n"+ 
				" \"WorkerVersion\" : \"1.2\"  ,\n"+
				" \"WorkerURL\" :  \"http://www.test.example/test.jar\",\n"+
				" \"WorkerClassName\" : \"test.test\",\n"+
				" \"Task\" : \"1000\" , \"ClientId\" : \"SampleClient\" , \"Answer\" : {   } }\n"; 

		ByteBuffer body = Charset.forName("UTF8").encode(test);
		// Content-Length counts the 12 binary bytes that come before the JSON body: an 8-byte long
		// JobId and a 4-byte int Task.
		String headerSt = 
			new StringBuilder()
			     .append("POST Answer HTTP/1.1\r\n")
			     .append("Content-Length: ")
			     .append(body.remaining() + 12)
			     .append("\r\n")
			     .append("\r\n").toString();
		
		ByteBuffer header = Charset.forName("ASCII").encode(headerSt);
		ByteBuffer buff = ByteBuffer.allocate(body.remaining()+header.remaining()+12);
		buff.put(header);
		// These big-endian values match the JobId 12347 and Task 1000 in the JSON text.
		buff.putLong(12347);
		buff.putInt(1000);
		buff.put(body);
		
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
			// After the first flip the limit stays at the message length, so every pass resends
			// the whole message.
			buff.flip();
			sc.write(buff);
		}
		
	}
}
