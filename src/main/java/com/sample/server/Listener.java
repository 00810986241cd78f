/*
 * Holds a client socket and its object output stream; close shuts the socket and logs any
 * IOException through DebugLogger instead of throwing it.
 */
package com.sample.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class Listener {
	private Socket _socket = null;
	ObjectOutputStream _out = null;

	public Listener(Socket socket, ObjectInputStream in, ObjectOutputStream out) {
		_socket = socket;
		_out = out;
	}

	public void close() {
		try {
			_socket.close();
		} catch ( IOException ie ) {
			DebugLogger.println("IO problem:"+ie.getMessage());
		}
	}
}
