/*
 * Starts the server through SampleServer.main on a daemon thread, connects a TestClient to the
 * port named in SampleServer.properties, and checks that the server answers a service list request
 * and reports the first account's balance from that file.
 */
package com.sample.server;

import static org.junit.Assert.assertEquals;

import com.sample.document.Document;

import java.io.FileInputStream;
import java.net.ConnectException;
import java.util.Properties;

import org.junit.Test;

/** Job 1: the server as SampleServer.main starts it, with the shipped SampleServer.properties. */
public class SampleServerStartTest
{
   @Test
   public void mainServesTheAccountsOfThePropertiesFile() throws Exception
   {
      Properties props = new Properties();
      FileInputStream in = new FileInputStream("SampleServer.properties");
      props.load(in);
      in.close();

      Thread server = new Thread(() -> {
         try
         {
            SampleServer.main(new String[0]);
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
      });
      // A daemon thread, so the running server does not keep the JVM alive once the test ends.
      server.setDaemon(true);
      server.start();

      TestClient client = null;
      // Connections are retried every 100 ms while the server is still starting; on the 102nd
      // refusal, after about ten seconds, the last ConnectException fails the test.
      for(int tries = 0; client == null; tries++)
      {
         try
         {
            client = new TestClient(Integer.parseInt(props.getProperty("server.portNumber")));
         }
         catch(ConnectException ce)
         {
            if (tries > 100)
               throw ce;
            Thread.sleep(100);
         }
      }

      assertEquals(Document.SERVICE_LIST, client.send(TestClient.doc(Document.SERVICE_LIST_REQUEST)).getDocumentType());
      Document balance = client.send(TestClient.doc(Document.SERVICE_REQUEST, "ServiceName", "GetBalance",
         "UserID", props.getProperty("account1.userID"), "PIN", props.getProperty("account1.pin"), "AccountNumber", 1L));
      // The reply holds the balance as a Double, so the property text is parsed to a Double for
      // equals to match.
      assertEquals(Double.valueOf(props.getProperty("account1.initialBalance")), balance.getFieldValue("Balance"));
      client.close();
   }
}
