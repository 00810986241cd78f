/*
 * Serves one client connection. run reads serialized Document objects in a loop and dispatches on
 * document type to one of: transaction control, catalogue lookups in Repository, service and
 * polling requests, or listener registration; it writes one reply per request. A per-connection
 * ServiceHelper carries the transaction state and is replaced when the client switches auto-commit
 * mode. The loop ends only through an exception; the finally block then rolls back through the
 * current helper, removes any listener this connection registered from SampleServer._listenerPool,
 * and closes the socket.
 */
package com.sample.server;

import com.sample.document.Document;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class SampleServerThread extends Thread {
	/**
	 * Shared reply instances, sent to every client that needs a bare acknowledgment.
	 */
	static final Document ACK = new Document(Document.ACKNOWLEDGMENT);
	static final Document NAK = new Document(Document.NEGATIVE_ACKNOWLEDGMENT);
	private Socket _socket = null;
	/**
	 * Set while this connection is registered as a listener, so that NON_LISTENER_CONNECTION and
	 * the finally block can remove it from the pool.
	 */
	private Listener _listener = null;

	public SampleServerThread(Socket socket) {
		super("SampleServerThread");
		_socket = socket;
	}

	public void run() {
		DebugLogger.println("A connection is made");
		// A new connection starts with ServiceHelper(false), the same mode that AUTO_COMMIT
		// selects.
		ServiceHelper helper = new ServiceHelper(false);

		try {
			// The output stream is built before the input stream, because the input stream's
			// constructor blocks until the peer's stream header arrives.
			ObjectOutputStream out = new ObjectOutputStream(_socket.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(_socket.getInputStream());
			Document inputDocument, outputDocument;
			int inputDocumentType;

			boolean _autoCommit = true;
						
			while(true) {
				// Blocks for the next request; a client closing the connection makes readObject
				// throw an IOException, which ends the loop.
				inputDocument = (Document)in.readObject();
				inputDocumentType = inputDocument.getDocumentType();

				DebugLogger.println("Receive Input Document");
				inputDocument.list();
				
				switch( inputDocumentType ) {
				case Document.AUTO_COMMIT:
					DebugLogger.println("Auto Commit");
					// Switching mode starts over with a new helper in the chosen mode; the
					// previous helper is simply dropped.
					helper = new ServiceHelper(false);
					outputDocument = ACK;
					_autoCommit = true;
					break;
				case Document.NO_AUTO_COMMIT:
					DebugLogger.println("No Auto Commit");
					helper = new ServiceHelper(true);
					outputDocument = ACK;
					_autoCommit = false;
					break;
				// Transaction commands act on the current helper and reply ACK; if the helper
				// throws, the connection ends instead of sending a reply.
				case Document.ROLLBACK_TRANSACTION:
					DebugLogger.println("Rollback Transaction");
					helper.rollbackTransaction();
					outputDocument = ACK;
					break;
				case Document.BEGIN_TRANSACTION:
					DebugLogger.println("Begin Transaction");
					helper.beginTransaction();
					outputDocument = ACK;
					break;
				case Document.COMMIT_TRANSACTION:
					DebugLogger.println("Commit Transaction");
					helper.commitTransaction();
					outputDocument = ACK;
					break;
				case Document.SERVICE_LIST_REQUEST:
					DebugLogger.println("A service list request");
					outputDocument = Repository.getServiceList();
					break;
				case Document.SERVICE_SIGNATURE_REQUEST:
					// The name is read by a cast to String; Repository answers an unknown name
					// with a negative acknowledgment.
					String serviceName = (String)inputDocument.getFieldValue("ServiceName");
					DebugLogger.println("A service signature request:"+serviceName);
					outputDocument = Repository.getServiceSignature(serviceName);
					break;
				case Document.POLLING_LIST_REQUEST:
					DebugLogger.println("A polling list request");
					outputDocument = Repository.getPollingList();
					break;
				case Document.POLLING_SIGNATURE_REQUEST:
					String pollingName = (String)inputDocument.getFieldValue("PollingName");
					DebugLogger.println("A polling signature request:"+pollingName);
					outputDocument = Repository.getPollingSignature(pollingName);
					break;					
				case Document.NOTIFICATION_LIST_REQUEST:
					DebugLogger.println("A notification list request");
					outputDocument = Repository.getNotificationList();
					break;
				case Document.NOTIFICATION_SIGNATURE_REQUEST:
					String notificationName = (String)inputDocument.getFieldValue("NotificationName");
					DebugLogger.println("A notification signature request:"+notificationName);
					outputDocument = Repository.getNotificationSignature(notificationName);
					break;
				case Document.SERVICE_REQUEST:
					DebugLogger.println("A service request");
					outputDocument = helper.performService(inputDocument);
					break;
				case Document.POLLING_REQUEST:
					DebugLogger.println("A polling request");
					outputDocument = PollingHelper.performPolling(inputDocument);
					break;
				case Document.LISTENER_CONNECTION:
					DebugLogger.println("Listener Connection");
					// The listener is built from this connection's socket and streams, and this
					// thread keeps reading requests on them afterwards.
					_listener =	new Listener(_socket, in, out);
					SampleServer._listenerPool.addElement(_listener);
					outputDocument = ACK;
					break;
				case Document.NON_LISTENER_CONNECTION:
					DebugLogger.println("NonListener Connection");
					// Allowed even when this connection never registered; it then only sends ACK.
					if ( _listener != null ) {
						DebugLogger.println("Remove from listener queue");
						SampleServer._listenerPool.removeElement(_listener);
						_listener = null;
					}
					outputDocument = ACK;
					break;
				// Unrecognized document types get the shared NAK.
				default:
					outputDocument = NAK;
				}

				DebugLogger.println("Writing Output to Client");
				outputDocument.list();
				// Held so that this reply cannot interleave with another writer locking the same
				// stream object.
				synchronized ( out ) {
					out.writeObject(outputDocument);
				}
			}	
		} catch ( IOException ie ) {
			DebugLogger.println("Connection Closed");
		} catch ( InterruptedException ye ) {
			DebugLogger.println("Interrupted");
		} catch ( ClassNotFoundException ce ) {
			// Thrown when a received object's class cannot be loaded; only the trace is printed,
			// and the finally block still closes the connection.
			ce.printStackTrace();
		} finally {
			// the connection is over: undo its open transaction, leave the listener queue, close it
			helper.rollbackTransaction();
			if ( _listener != null ) {
				DebugLogger.println("Remove from listener queue");
				SampleServer._listenerPool.removeElement(_listener);
			}
			try {
				_socket.close();
			} catch ( IOException ie ) {
				DebugLogger.println("IO problem:"+ie.getMessage());
			}
		}
	}
}
