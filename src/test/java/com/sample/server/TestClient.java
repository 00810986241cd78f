package com.sample.server;

import com.sample.document.Document;
import com.sample.document.Field;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * A client connection to the server on the loopback address, sending and reading Documents as a
 * real client does.
 */
class TestClient
{
   private Socket _socket;
   private ObjectOutputStream _out;
   private ObjectInputStream _in;

   TestClient(int port) throws IOException
   {
      _socket = new Socket(InetAddress.getLoopbackAddress(), port);
      _socket.setSoTimeout(5000);
      _out = new ObjectOutputStream(_socket.getOutputStream());
      _out.flush();
      _in = new ObjectInputStream(_socket.getInputStream());
   }

   /** A document of the given type with name, value pairs as its fields. */
   static Document doc(int documentType, Object... fields)
   {
      Document d = new Document(documentType);
      for(int i = 0; i < fields.length; i += 2)
      {
         d.addField(new Field((String)fields[i], fields[i + 1]));
      }
      return d;
   }

   Document send(Document request) throws Exception
   {
      _out.writeObject(request);
      _out.flush();
      return receive();
   }

   Document receive() throws Exception
   {
      return (Document)_in.readObject();
   }

   void close() throws IOException
   {
      _socket.close();
   }
}
