/*
 * Runs a single-threaded non-blocking TCP server on one Selector. The constructor binds the
 * listening channel, loads worker descriptions from a classpath JSON resource and builds one
 * Keeper shared by every connection's Context. launch loops on select with a one-second timeout.
 * The listening key accepts clients, which are registered for reading with a new Context attached,
 * and every other key is passed to its Context's treatKey.
 */
package upem.jarret.server;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import upem.jarret.worker.WorkerDescription;

public class Server {
	
	private final static Logger Logger = LoggerFactory.getLogger(Server.class);
	/**
	 * The timeout bounds how long launch can go without rechecking the interrupt flag when no
	 * traffic arrives.
	 */
	private final static long SELECT_TIMEOUT = 1000; // 1 second
    private final Selector selector;
    private final Set<SelectionKey> selectedKeys;
    private final ServerSocketChannel serverSocketChannel;
    private final SelectionKey serverSocketChannelKey;

	private final Keeper keeper;
	
	public Server(int port) throws IOException, URISyntaxException {
		selector = Selector.open();
		selectedKeys = selector.selectedKeys();
		
		serverSocketChannel = ServerSocketChannel.open();
		serverSocketChannel.bind(new InetSocketAddress(port));
		serverSocketChannel.configureBlocking(false);
		serverSocketChannelKey = serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
		
		URL fileURL = Server.class.getClassLoader().getResource("resources/workerdescription.json");
		File file = new File(fileURL.toURI());
		Set<WorkerDescription> set = WorkerDescription.fromJSONFile(file);
		keeper = Keeper.fromDescriptionCollections(set);
	}
	
	/**
	 * The method that actually launches the Server: runs the selection
	 * loop until the thread is interrupted.
	 * @throws IOException
	 */
	public void launch() throws IOException {
		while (!Thread.interrupted()) {
			selector.select(SELECT_TIMEOUT);
			processSelectedKeys();
			// The selector only adds keys to this set, so it is emptied after each pass; otherwise
			// the same keys would be processed again.
			selectedKeys.clear();
		}
	}
	
	private void processSelectedKeys() throws IOException {
		if (selectedKeys.contains(serverSocketChannelKey)) {
			accept();
		}
		for (SelectionKey key : selectedKeys) {
			if (key == serverSocketChannelKey) {
				accept();
			}
			else {
				// Every client key gets its Context attached in accept, so this cast holds for
				// every key other than the listening one.
				Context context = (Context) key.attachment();
				context.treatKey();
			}
		}
	}
	
	private void accept() {
		try {
			SocketChannel sc = serverSocketChannel.accept();
			/* sc can still be null at this point, when the server wakes up because
			 * serverSocketChannel is ready for OP_ACCEPT, there is still the
			 * possibility for the client to close before serverSocketChannel.accept()
			 * is called */
			if (sc == null)
				return;
			
			Logger.info("Accepting a new connection from {}", sc.getRemoteAddress());
			sc.configureBlocking(false);
			// New clients start with read interest only.
			SelectionKey key = sc.register(selector, SelectionKey.OP_READ);
			key.attach(new Context(key, keeper));
		} catch (IOException e) {
			Logger.error("Error on the serverSocketChannel : {}", e);
		}
	}
	
	public static void main(String [] args) throws IOException, URISyntaxException {
		Server server = new Server(7777);
		server.launch();
	}

}
