/*
 * Runs SampleServerThreads behind one loopback ServerSocket shared by the whole class, resets the
 * accounts before each test, and talks to the server through TestClients opened by connect and
 * closed after each test. Most request helpers build on TestClient.doc and add Alice's credentials
 * last. Replies are checked by document type, by field, or through error by the text of a negative
 * acknowledgment. Balances are traced from the accounts set up in setUpAccounts.
 */
package com.sample.server;

import static com.sample.server.TestClient.doc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sample.document.Document;
import com.sample.document.Field;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 to 14: clients talking to SampleServerThreads on a loopback port, then the rules they rest on. */
public class SampleServerTest
{
   private static ServerSocket _serverSocket;
   /**
    * Connections opened by the current test, closed in closeClients so no socket outlives it.
    */
   private List<TestClient> _clients = new ArrayList<TestClient>();

   @BeforeClass
   public static void startServer() throws Exception
   {
      // Port 0 lets the system pick a free port; the backlog is 50, and binding to loopback keeps
      // the server local.
      _serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      Thread acceptor = new Thread(() -> {
         try
         {
            // Each accepted socket gets its own SampleServerThread; the loop ends only when an
            // exception is thrown.
            while(true)
               new SampleServerThread(_serverSocket.accept()).start();
         }
         catch(Exception e)
         {
            DebugLogger.println("Test server stopped");
         }
      });
      acceptor.setDaemon(true);
      acceptor.start();
   }

   @Before
   public void setUpAccounts()
   {
      Account._suid = "admin";
      Account._spin = "0000";
      Account._accounts = new Account[] {
         new Account("alice", "1111", 100, 0, 1),
         new Account("alice", "1111", 50, 200, 2),
         new Account("bob", "2222", 10, 0, 3) };
      // Cleared so that listeners registered in one test do not carry over into the next.
      SampleServer._listenerPool.clear();
   }

   @After
   public void closeClients() throws Exception
   {
      for(TestClient client : _clients)
         client.close();
   }

   private TestClient connect() throws Exception
   {
      TestClient client = new TestClient(_serverSocket.getLocalPort());
      _clients.add(client);
      return client;
   }

   /** Alice's request; a UserID or PIN among the fields wins, as the server reads a name's first field. */
   private static Document service(String serviceName, Object... fields)
   {
      Document d = doc(Document.SERVICE_REQUEST, fields);
      d.addField(new Field("ServiceName", serviceName));
      d.addField(new Field("UserID", "alice"));
      d.addField(new Field("PIN", "1111"));
      return d;
   }

   private static Document deposit(long toAccount, double amount, int checkNo)
   {
      // A deposit carries its details in a sub-document. CheckNumber 0 is what these tests use for
      // cash, which is credited at once; a nonzero number is a check that waits to be cleared.
      return service("Deposit", "Deposits", new Document[] {
         doc(Document.SUB_DOCUMENT, "ToAccount", toAccount, "Amount", amount, "CheckNumber", checkNo) });
   }

   private static Document withdraw(long accountNo, double amount)
   {
      return service("WithDraw", "AccountNumber", accountNo, "Amount", amount);
   }

   private static Document transfer(long fromAccount, long toAccount, double amount)
   {
      return service("Transfer", "FromAccount", fromAccount, "ToAccount", toAccount, "Amount", amount);
   }

   private static Document check(String serviceName, long accountNo, int checkNo, double amount)
   {
      return service(serviceName, "AccountNumber", accountNo, "CheckNumber", checkNo, "Amount", amount);
   }

   private static Document poll(String pollingName, long accountNo)
   {
      // A polling request has no ServiceName and carries Alice's credentials directly.
      return doc(Document.POLLING_REQUEST, "PollingName", pollingName, "UserID", "alice", "PIN", "1111",
         "AccountNumber", accountNo);
   }

   private static double balance(TestClient client, long accountNo) throws Exception
   {
      return (Double)client.send(service("GetBalance", "AccountNumber", accountNo)).getFieldValue("Balance");
   }

   private static String error(Document reply)
   {
      // Fails the test unless the reply is a negative acknowledgment, then returns its error text
      // for comparison.
      assertEquals(Document.NEGATIVE_ACKNOWLEDGMENT, reply.getDocumentType());
      return (String)reply.getFieldValue(Document.ERROR_MESSAGE);
   }

   @Test
   public void serviceCatalogue() throws Exception
   {
      TestClient c = connect();
      // SERVICE_LIST comes back as an Object array, and the server offers seven services.
      assertEquals(7, ((Object[])c.send(doc(Document.SERVICE_LIST_REQUEST)).getFieldValue("SERVICE_LIST")).length);
      assertEquals(Document.SERVICE_SIGNATURE, c.send(doc(Document.SERVICE_SIGNATURE_REQUEST, "ServiceName", "Transfer")).getDocumentType());
      // An unknown name is refused with a negative acknowledgment, not answered with an empty
      // signature.
      assertEquals("Invalid Service Name", error(c.send(doc(Document.SERVICE_SIGNATURE_REQUEST, "ServiceName", "Loan"))));
   }

   @Test
   public void pollingCatalogue() throws Exception
   {
      TestClient c = connect();
      assertEquals(2, ((Object[])c.send(doc(Document.POLLING_LIST_REQUEST)).getFieldValue("POLLING_LIST")).length);
      assertEquals("UnderBalance", c.send(doc(Document.POLLING_SIGNATURE_REQUEST, "PollingName", "UnderBalance")).getFieldValue("ServiceName"));
      // An unknown polling name gets its own message, different from the one used for services.
      assertEquals("Invalid Polling Name", error(c.send(doc(Document.POLLING_SIGNATURE_REQUEST, "PollingName", "Interest"))));
   }

   @Test
   public void notificationCatalogue() throws Exception
   {
      TestClient c = connect();
      assertEquals(2, ((Object[])c.send(doc(Document.NOTIFICATION_LIST_REQUEST)).getFieldValue("NOTIFICATION_LIST")).length);
      Document signature = c.send(doc(Document.NOTIFICATION_SIGNATURE_REQUEST, "NotificationName", "CheckDepositNotification"));
      assertEquals("CheckDepositNotification", signature.getFieldValue("ServiceName"));
   }

   @Test
   public void depositOfCashRaisesTheBalanceAndOfACheckWaits() throws Exception
   {
      TestClient c = connect();
      assertEquals(Document.ACKNOWLEDGMENT, c.send(deposit(1L, 25, 0)).getDocumentType());
      // Cash is credited at once: 100 + 25 = 125.
      assertEquals(125.0, balance(c, 1L), 0);
      assertEquals(Document.ACKNOWLEDGMENT, c.send(deposit(1L, 40, 7)).getDocumentType());
      // The check for 40 is acknowledged but not credited, so the balance stays at 125.
      assertEquals(125.0, balance(c, 1L), 0);
   }

   @Test
   public void getBalance() throws Exception
   {
      // Bob's UserID and PIN come before Alice's in the document, so they are the ones checked.
      Document reply = connect().send(service("GetBalance", "AccountNumber", 3L, "UserID", "bob", "PIN", "2222"));
      assertEquals(Document.SERVICE_OUTPUT, reply.getDocumentType());
      // The account number is echoed as a Long, hence 3L.
      assertEquals(3L, reply.getFieldValue("AccountNumber"));
      assertEquals(10.0, reply.getFieldValue("Balance"));
   }

   @Test
   public void getHistoryListsThePastServices() throws Exception
   {
      TestClient c = connect();
      c.send(withdraw(1L, 30));
      c.send(deposit(1L, 5, 0));
      // Entries come back in the order performed: the withdrawal of 30 first, then the deposit,
      // which records ToAccount.
      Object[] services = (Object[])c.send(service("GetHistory", "AccountNumber", 1L)).getFieldValue("Services");
      assertEquals(2, services.length);
      assertEquals("WithDraw", ((Document)services[0]).getFieldValue("ServiceType"));
      assertEquals(30.0, ((Document)services[0]).getFieldValue("Amount"));
      assertEquals(1L, ((Document)services[1]).getFieldValue("ToAccount"));
   }

   @Test
   public void withdrawBelowZeroNotifiesAListener() throws Exception
   {
      TestClient listener = connect();
      listener.send(doc(Document.LISTENER_CONNECTION));
      // Account 2 holds 50 with a 200 credit line, so withdrawing 100 leaves -50, and going below
      // zero is pushed to the connection registered as a listener.
      assertEquals(-50.0, connect().send(withdraw(2L, 100)).getFieldValue("Balance"));
      Document notification = listener.receive();
      assertEquals("UnderBalanceNotification", notification.getFieldValue("NotificationName"));
      assertEquals(-50.0, notification.getFieldValue("Balance"));
   }

   @Test
   public void transferMovesMoneyBetweenTwoAccounts() throws Exception
   {
      TestClient c = connect();
      // Account 1 goes to 100 - 60 = 40 and account 2 to 50 + 60 = 110.
      assertEquals(Document.ACKNOWLEDGMENT, c.send(transfer(1L, 2L, 60)).getDocumentType());
      assertEquals(40.0, balance(c, 1L), 0);
      assertEquals(110.0, balance(c, 2L), 0);
      assertEquals("Transfer within a single account is not valid", error(c.send(transfer(1L, 1L, 10))));

      // Refused as account 2 is held by another transaction, the transfer gives account 1 back.
      TestClient holder = connect();
      // With auto commit off, the holder's deposit leaves its transaction open and keeps account 2
      // locked.
      holder.send(doc(Document.NO_AUTO_COMMIT));
      holder.send(deposit(2L, 5, 0));
      assertEquals("Not able to lock account: toAccount", error(c.send(transfer(1L, 2L, 10))));
      // A fresh connection can still deposit to account 1, which shows the refused transfer
      // released it.
      assertEquals(Document.ACKNOWLEDGMENT, connect().send(deposit(1L, 5, 0)).getDocumentType());
   }

   @Test
   public void clearAndBounceADepositedCheck() throws Exception
   {
      TestClient c = connect();
      c.send(deposit(1L, 40, 7));
      c.send(deposit(1L, 5, 8));
      // Clearing check 7 credits its 40: 100 + 40 = 140.
      assertEquals(Document.ACKNOWLEDGMENT, c.send(check("ClearCheck", 1L, 7, 40)).getDocumentType());
      assertEquals(140.0, balance(c, 1L), 0);
      // Bouncing check 8 leaves the balance at 140, since that check was never credited.
      assertEquals(Document.ACKNOWLEDGMENT, c.send(check("BounceCheck", 1L, 8, 5)).getDocumentType());
      assertEquals(140.0, balance(c, 1L), 0);
      // Check 7 is already cleared and check 9 was never deposited, so no pending deposit is found
      // for either.
      assertEquals("Corresponding check deposit is not found", error(c.send(check("ClearCheck", 1L, 7, 40))));
      assertEquals("Corresponding check deposit is not found", error(c.send(check("BounceCheck", 1L, 9, 5))));
   }

   @Test
   public void transactionChangesAreSeenOnlyAfterCommit() throws Exception
   {
      TestClient a = connect(), b = connect();
      // With auto commit off, connection a works in its own transaction, and until commit only a
      // sees the changes.
      assertEquals(Document.ACKNOWLEDGMENT, a.send(doc(Document.NO_AUTO_COMMIT)).getDocumentType());
      a.send(doc(Document.BEGIN_TRANSACTION));
      a.send(deposit(1L, 50, 0));
      // a sees its own uncommitted 50 while b still reads 100.
      assertEquals(150.0, balance(a, 1L), 0);
      assertEquals(100.0, balance(b, 1L), 0);
      assertEquals(Document.ACKNOWLEDGMENT, a.send(doc(Document.COMMIT_TRANSACTION)).getDocumentType());
      assertEquals(150.0, balance(b, 1L), 0);

      a.send(doc(Document.BEGIN_TRANSACTION));
      a.send(withdraw(1L, 20));
      // Rolling back drops the withdrawal of 20, so b still reads 150.
      assertEquals(Document.ACKNOWLEDGMENT, a.send(doc(Document.ROLLBACK_TRANSACTION)).getDocumentType());
      assertEquals(150.0, balance(b, 1L), 0);
      assertEquals(Document.ACKNOWLEDGMENT, a.send(doc(Document.AUTO_COMMIT)).getDocumentType());

      // A connection closed mid-transaction gives its accounts back, its changes undone.
      TestClient dropped = connect();
      // The uncommitted deposit of 50 holds account 1 until the connection goes away.
      dropped.send(doc(Document.NO_AUTO_COMMIT));
      dropped.send(deposit(1L, 50, 0));
      dropped.close();
      // Gives the server time to notice the closed socket before b uses account 1.
      Thread.sleep(100);
      assertEquals(Document.ACKNOWLEDGMENT, b.send(deposit(1L, 5, 0)).getDocumentType());
      // 150 + 5 = 155, so the 50 left uncommitted by the dropped connection was undone.
      assertEquals(155.0, balance(b, 1L), 0);
   }

   @Test
   public void pollingGivesCheckStatusAndUnderBalance() throws Exception
   {
      TestClient c = connect();
      c.send(deposit(1L, 40, 7));
      c.send(check("ClearCheck", 1L, 7, 40));
      Document status = c.send(poll("CheckDepositStatusChange", 1L));
      assertEquals(Document.POLLING_OUTPUT, status.getDocumentType());
      assertEquals("Cleared", status.getFieldValue("Status"));
      // A second poll finds no new change and gets a plain acknowledgment.
      assertEquals(Document.ACKNOWLEDGMENT, c.send(poll("CheckDepositStatusChange", 1L)).getDocumentType());

      c.send(withdraw(2L, 200));
      // Withdrawing 200 takes account 2 from 50 to -150; it is below zero, so UnderBalance answers
      // with that balance.
      assertEquals(-150.0, c.send(poll("UnderBalance", 2L)).getFieldValue("Balance"));
      assertEquals("Unknown Polling Request", error(c.send(poll("Interest", 2L))));

      // With no account number every account is looked at; the first one in the list is Bob's.
      Account._accounts = new Account[] { Account._accounts[2], Account._accounts[0], Account._accounts[1] };
      // The change for check 7 was already reported above, so the status found next is the bounce
      // of check 8.
      c.send(deposit(1L, 5, 8));
      c.send(check("BounceCheck", 1L, 8, 5));
      c.send(withdraw(2L, 10));
      // Although Bob's account comes first, the answers come from Alice's accounts.
      assertEquals("Bounced", c.send(poll("CheckDepositStatusChange", 0L)).getFieldValue("Status"));
      // Account 2 goes from -150 to -150 - 10 = -160.
      assertEquals(-160.0, c.send(poll("UnderBalance", 0L)).getFieldValue("Balance"));
   }

   @Test
   public void listenerReceivesCheckDepositsUntilItLeaves() throws Exception
   {
      TestClient listener = connect();
      // Registering as a listener is acknowledged; after that the socket also receives
      // notifications pushed by the server.
      assertEquals(Document.ACKNOWLEDGMENT, listener.send(doc(Document.LISTENER_CONNECTION)).getDocumentType());
      connect().send(deposit(1L, 40, 7));
      Document notification = listener.receive();
      assertEquals("CheckDepositNotification", notification.getFieldValue("NotificationName"));
      // The check number comes back as an Integer, matching the int 7 that assertEquals boxes.
      assertEquals(7, notification.getFieldValue("CheckNumber"));
      assertEquals(Document.ACKNOWLEDGMENT, listener.send(doc(Document.NON_LISTENER_CONNECTION)).getDocumentType());
      // Leaving removes the connection from the static listener pool that setUp emptied.
      assertTrue(SampleServer._listenerPool.isEmpty());
   }

   @Test
   public void refusalsLeaveTheConnectionOpen() throws Exception
   {
      TestClient c = connect();
      // The PIN 0000 given here comes before Alice's 1111, so authorization fails.
      assertEquals("Account authorization failed", error(c.send(service("GetBalance", "AccountNumber", 1L, "PIN", "0000"))));
      assertEquals("Unknown Service Request:Loan", error(c.send(service("Loan"))));
      // An unknown document type still gets a negative acknowledgment, and the balance read
      // afterwards shows the connection still works.
      assertEquals(Document.NEGATIVE_ACKNOWLEDGMENT, c.send(doc(99)).getDocumentType());
      assertEquals(100.0, balance(c, 1L), 0);
   }

   @Test
   public void authorizationIsForTheOwnerOrTheSuperUser() throws Exception
   {
      TestClient c = connect();
      // Alice's credentials do not open Bob's account 3.
      assertEquals("Account authorization failed", error(c.send(service("GetBalance", "AccountNumber", 3L))));
      Document superUser = service("GetBalance", "AccountNumber", 3L, "UserID", "admin", "PIN", "0000");
      // The super user set in setUp can read Bob's account, which holds 10.
      assertEquals(10.0, c.send(superUser).getFieldValue("Balance"));
   }

   @Test
   public void creditLineBoundsWithdrawAndTransfer() throws Exception
   {
      TestClient c = connect(), t = connect();
      // Account 1 has 100 and no credit line, so withdrawing 101 would take it below zero.
      assertEquals("Credit line is exhaused", error(c.send(withdraw(1L, 101))));
      // Account 2 may reach exactly its credit line: 50 - 250 = -200 is allowed.
      assertEquals(-200.0, c.send(withdraw(2L, 250)).getFieldValue("Balance"));
      assertEquals("Credit line is exhaused", error(c.send(transfer(1L, 2L, 101))));

      t.send(doc(Document.NO_AUTO_COMMIT));
      // Inside a transaction the same limit refuses the transfer.
      assertEquals("Credit line is exhaused", error(t.send(transfer(1L, 2L, 101))));
      // Committing after the refusal changes nothing, so the balances stay at 100 and -200.
      t.send(doc(Document.COMMIT_TRANSACTION));
      assertEquals(100.0, balance(c, 1L), 0);
      assertEquals(-200.0, balance(c, 2L), 0);
   }

   @Test
   public void negativeAmountsAreRefused() throws Exception
   {
      TestClient c = connect();
      // Each service checks the sign of its amount and gives its own message, and none of these
      // refusals moves account 1 from 100.
      assertEquals("Negative amount of deposit is not allowed", error(c.send(deposit(1L, -5, 0))));
      assertEquals("Negative amount of withdraw is not allowed", error(c.send(withdraw(1L, -5))));
      assertEquals("Negative transfer amount is not allowed", error(c.send(transfer(1L, 2L, -5))));
      assertEquals(100.0, balance(c, 1L), 0);
   }
}
