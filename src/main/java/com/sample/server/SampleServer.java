/*
 * Starts the server. initialize loads SampleServer.properties from the working directory, sets the
 * port, debug flags and account limits, and builds the account table. main then accepts
 * connections forever and hands each socket to a new SampleServerThread. The class also keeps the
 * shared pool of listener connections that connection threads add to and remove from;
 * sendListenerMsg pushes each document to one listener, chosen round robin by getNextListener.
 */
package com.sample.server;

import com.sample.document.Document;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.Vector;

public class SampleServer {
	//server config
	public static int _portNumber;
	/**
	 * Shared by all connection threads. Vector's own methods are synchronized, and getNextListener
	 * also locks the pool while it reads the size and an element.
	 */
	public static Vector _listenerPool = new Vector();
	/**
	 * Position of the next listener to use. It can point past the end after removals, and is
	 * wrapped back to 0 when read.
	 */
	public static int _listenerIndex = 0;

	public static synchronized Listener getNextListener() {
		DebugLogger.println("Get next listener");
		synchronized ( _listenerPool ) {
			if ( _listenerPool.size() > 0 ) {
				// Wraps once the index has run past the end: with two listeners, an index of 2
				// becomes 0, element 0 is returned, and the index moves to 1.
				if(  _listenerIndex > (_listenerPool.size()-1) )
					_listenerIndex = 0;
				return (Listener)_listenerPool.elementAt(_listenerIndex++);
			} else {
				DebugLogger.println("No listener");
				return null;
			}
		}
	}
	
	public static synchronized void sendListenerMsg(Document document) {
		// Each message goes to exactly one listener; with none registered the document is dropped
		// after the "No listener" log.
		Listener listener = getNextListener();
		if ( listener != null ) {
			try {
				DebugLogger.println("Writing to listener");
				// Locking the stream keeps this write from interleaving with other writers that
				// lock the same stream object.
				synchronized ( listener._out ) {
					listener._out.writeObject(document);
					listener._out.flush();
				}
			} catch ( IOException ie ) {
				DebugLogger.println("IO problem:"+ie.getMessage());
				// A listener whose write failed is closed and taken out of the pool, so later
				// messages go to the remaining listeners.
				listener.close();
				_listenerPool.removeElement(listener);
			}
		}
	}
	
	public static void main(String[] args) throws IOException, FileNotFoundException {
		ServerSocket serverSocket = null;
		DebugLogger.println(SampleServer.class.getName());
		initialize();

		try {
			// A port that cannot be bound ends the process with status -1.
			serverSocket = new ServerSocket(_portNumber);
		} catch (IOException e) {
			System.err.println("Could not listen on port:"+_portNumber);
			System.exit(-1);
		}

		// accept blocks until a client connects; each connection gets its own thread, and this
		// loop never exits.
		while (true)
			new SampleServerThread(serverSocket.accept()).start();
	}

	private static void initialize() throws IOException, java.io.FileNotFoundException {

		Properties 	props = new Properties();
		FileInputStream	in = new FileInputStream("SampleServer.properties");
		props.load(in);
		in.close();

		if ( "true".equals(props.getProperty("server.debugLog")) ) {
			DebugLogger._debug = true;
			Document._debug = true;
			props.list(new PrintStream(System.out));
		}

		// A missing numeric key makes parseInt throw NumberFormatException, which stops startup.
		_portNumber = Integer.parseInt(props.getProperty("server.portNumber"));

		int noOfAccount = Integer.parseInt(props.getProperty("accounts.noOfAccount"));
		Account._max_msg_limit = Integer.parseInt(props.getProperty("accounts.maxMsgLimit"));
		Account._max_history_limit = Integer.parseInt(props.getProperty("accounts.maxHistoryLimit"));
		Account._suid = props.getProperty("accounts.suid");
		Account._spin = props.getProperty("accounts.spin");
		Account._accounts = new Account[noOfAccount];

		for(int i=0;i<noOfAccount;i++) {
			String userID = null;
			String pin = null;
			double balance = 0.0D;
			double creditLine = 0.0D;
			long accountNo = 0;

			// Accounts are configured as account1 to accountN, and properties prefix account(i+1)
			// becomes entry i with account number i+1; for example, account3.* gives entry 2,
			// number 3.
			userID = props.getProperty("account"+(i+1)+".userID");
			pin = props.getProperty("account"+(i+1)+".pin");
			balance = (Double.valueOf(props.getProperty("account"+(i+1)+".initialBalance"))).doubleValue();
			creditLine = (Double.valueOf(props.getProperty("account"+(i+1)+".creditLine"))).doubleValue();
			accountNo = i+1;

			Account._accounts[i] = new Account(userID, pin, balance, creditLine, accountNo);
		}
		
		for(int i=0;i<noOfAccount;i++) {
			Account._accounts[i].list();
			DebugLogger.println();
		}
	}
}
