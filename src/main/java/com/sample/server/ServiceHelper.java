/*
 * Dispatches a request document to one of seven account operations by matching its "ServiceName"
 * field against Repository.serviceList, and returns an acknowledgment, a service-output document,
 * or a NAK built from the failure. The _transactionControl flag, fixed at construction, decides
 * who ends account transactions. When true, the helper acquires account transactions but never
 * commits or rolls them back inside performService, leaving that to the public commitTransaction
 * and rollbackTransaction. When false, deposit and transfer commit or roll back themselves, and
 * withdraw and the check operations retry the account call up to three times instead of acquiring
 * first.
 */
package com.sample.server;

import com.sample.document.Document;
import com.sample.document.Field;

public class ServiceHelper extends Helper
{
   /**
    * When true, transactions acquired during a service stay open after it returns; when false,
    * each service settles its own work before returning.
    */
   boolean _transactionControl = false;

   public ServiceHelper(boolean transactionControl)
   {
      _transactionControl = transactionControl;
   }

   public Document performService(Document request)
      throws InterruptedException
   {
      Document outputDocument = null;

      // The name must be non-null, because equals is invoked on it in the search below.
      String serviceName = (String)request.getFieldValue("ServiceName");
      DebugLogger.println("Service Request Name:" + serviceName);

      // Find the index of the service request string
      int serviceIndex = -1;
      // The position found here is the case number in the switch, so the list order must match 0
      // deposit through 6 bounce check; with no match serviceIndex stays -1 and the default branch
      // answers with a NAK.
      for(int i = 0; i < Repository.serviceList.length; i++)
      {
         if (serviceName.equals(Repository.serviceList[i]))
         {
            serviceIndex = i;
            break;
         }
      }

      // Now based on the service index perform the service
      String uid = getUid(request);
      // The uid read just above and this pin are fetched for every request, even unknown ones, and
      // are passed to each getAccount lookup.
      String pin = getPin(request);

      // Only ServiceException becomes a NAK; InterruptedException from the 50 ms retry sleeps
      // propagates out of performService.
      try
      {
         switch (serviceIndex)
         {
            case 0: // deposit
               DebugLogger.println("Deposit service request");
               // Get the deposits
               Document deposits[] = getDeposits(request);
               outputDocument = performDepositService(uid, pin, deposits);
               break;

            case 1: // get balance
               DebugLogger.println("GetBalance, send service output document");
               // accountNo, amount (case 3) and checkNo (case 5) live in the switch block's shared
               // scope, so later cases assign them without redeclaring.
               long accountNo = getAccountNo(request);
               outputDocument = performGetBalanceService(uid, pin, accountNo);
               break;

            case 2: // get history
               DebugLogger.println("GetHistory, send service output document");
               accountNo = getAccountNo(request);
               outputDocument = performGetHistoryService(uid, pin, accountNo);
               break;

            case 3: // withdraw
               DebugLogger.println("WithDraw, send service output document");
               accountNo = getAccountNo(request);
               double amount = getAmount(request);
               outputDocument = performWithdrawService(uid, pin, accountNo, amount);
               break;

            case 4: // transfer
               DebugLogger.println("Transfer, send acknowledgment");
               long fromAccountNo = getFromAccountNo(request);
               long toAccountNo = getToAccountNo(request);
               amount = getAmount(request);

               DebugLogger.println("Transfer from:" + fromAccountNo + " to " + toAccountNo + " for amount: " + amount);
               outputDocument = performTransferService(uid, pin, fromAccountNo, toAccountNo, amount);
               break;

            case 5: // clear check
               DebugLogger.println("ClearCheck, send acknowledgment");
               accountNo = getAccountNo(request);
               int checkNo = getCheckNo(request);
               amount = getAmount(request);
               outputDocument = performClearCheckService(uid, pin, accountNo, checkNo, amount);
               break;

            case 6: // bounce check
               DebugLogger.println("BounceCheck, send acknowledgment");
               accountNo = getAccountNo(request);
               checkNo = getCheckNo(request);
               amount = getAmount(request);
               outputDocument = performBounceCheckService(uid, pin, accountNo, checkNo, amount);
               break;

            default:
               outputDocument = buildNAKDocument("Unknown Service Request:" +
                  serviceName);
               break;
         }
      }
      catch(ServiceException se)
      {
         // Build a NAK response with the error message
         outputDocument = buildNAKDocument(se);
      }

      return outputDocument;
   }

   private Document performDepositService(String uid, String pin, Document[] deposits)
      throws ServiceException, InterruptedException
   {
      // A null deposit array yields an acknowledgment without touching any account; an empty array
      // also reaches the commit below when transaction control is off.
      if (deposits != null)
      {
         try
         {
            for(int i = 0; i < deposits.length; i++)
            {
               long toAccount = getToAccountNo(deposits[i]);
               double amount = getAmount(deposits[i]);
               int checkNo = getCheckNo(deposits[i]);

               Account account = getAccount(uid, pin, toAccount);
               // The account is locked before each deposit in both modes, so a lock failure aborts
               // the remaining deposits of this request.
               acquireAccountTransaction(account);

               // OK, transaction is acquired, now run the deposit
               account.deposit(amount, checkNo, this);
            }
         }
         catch(ServiceException se)
         {
            // Rollback is applied to every account in Account._accounts, which covers deposits
            // already made earlier in this loop.
            if (!_transactionControl)
               rollbackTransaction();
            throw se;
         }
         catch(InterruptedException ie)
         {
            if (!_transactionControl)
               rollbackTransaction();
            throw ie;
         }

         // Reached only after every deposit succeeded; like rollback, this commits across all
         // accounts, not just those deposited to.
         if (!_transactionControl)
            commitTransaction();
      }

      // Acknowledgment document
      return new Document(Document.ACKNOWLEDGMENT);
   }

   private Document performGetBalanceService(String uid, String pin, long accountNo)
      throws ServiceException, InterruptedException
   {
      Account account = getAccount(uid, pin, accountNo);

      // Without transaction control the balance is read without acquiring the account.
      if (_transactionControl)
      {
         // Get the account transaction
         acquireAccountTransaction(account);
      }

      // Service output document
      Document outputDocument = new Document(Document.SERVICE_OUTPUT);
      outputDocument.addField(new Field("AccountNumber", new Long(accountNo)));
      outputDocument.addField(new Field("Balance", new Double(account.getBalance(this))));
      return outputDocument;
   }

   private Document performGetHistoryService(String uid, String pin, long accountNo)
      throws ServiceException, InterruptedException
   {
      Account account = getAccount(uid, pin, accountNo);

      if (_transactionControl)
      {
         // Get the account transaction
         acquireAccountTransaction(account);
      }

      Document outputDocument = new Document(Document.SERVICE_OUTPUT);
      outputDocument.addField(new Field("AccountNumber", new Long(accountNo)));
      ServiceHistory[] history = account.getHistory(this);
      // One document per history entry; an account with no history gives an empty "Services"
      // array.
      Document[] historyDoc = new Document[history.length];
      for(int i = 0; i < history.length; i++)
      {
         historyDoc[i] = history[i].toDocument();
      }
      Field servicesField = new Field("Services",  historyDoc);
      outputDocument.addField(servicesField);
      return outputDocument;
   }

   private Document performWithdrawService(String uid, String pin, long accountNo, double amount)
      throws ServiceException, InterruptedException
   {
      Account account = getAccount(uid, pin, accountNo);

      // In this mode the transaction is held first, so withdraw runs once rather than in the retry
      // loop below.
      if (_transactionControl)
      {
         // Get the account transaction
         acquireAccountTransaction(account);

         // Now do the withdraw
         account.withdraw(amount, this);
      }
      else
      {
         int tries = 0;
         // A false result from withdraw is retried after a 50 ms pause; for false, false, true the
         // loop breaks with tries at 2 and no exception follows.
         for(tries = 0; tries < 3; tries++)
         {
            if (account.withdraw(amount, this)) {
               break;
            }

            // Try again after 50 milliseconds
            Thread.sleep(50);
         }
         // tries reaches 3 only when all three attempts returned false; the sleep follows each
         // failure, including the last, so giving up costs about 150 ms.
         if (tries >= 3)
         {
            throw new ServiceException("Not able to lock account:" + accountNo);
         }
      }

      // Now pack a service output for the client
      Document output = new Document(Document.SERVICE_OUTPUT);
      output.addField(new Field("AccountNumber", new Long(accountNo)));
      output.addField(new Field("Balance", new Double(account.getBalance(this))));
      return output;
   }

   private Document performTransferService(String uid, String pin, long fromAccountNo, long toAccountNo, double amount)
      throws ServiceException, InterruptedException
   {
      // Get the from and to account objects
      Account fromAccount = getAccount(uid, pin, fromAccountNo);
      Account toAccount = getAccount(uid, pin, toAccountNo);

      // Rejected only when both lookups return the very same Account object.
      if (fromAccount == toAccount)
      {
         throw new ServiceException("Transfer within a single account is not valid");
      }

      // Both accounts are locked, from-account first, before any money moves; with transaction
      // control on, a failure on the second lock leaves the first held for a later commit or
      // rollback.
      acquireAccountTransaction(fromAccount);
      try
      {
         acquireAccountTransaction(toAccount);
      }
      catch(ServiceException se)
      {
         // Without transaction control nothing else gives the from-account back
         if (!_transactionControl)
            fromAccount.rollbackTransaction(this);
         throw se;
      }

      // Without transaction control the transfer is settled here: both accounts commit on success,
      // or both roll back on a ServiceException, which is then rethrown.
      if (!_transactionControl)
      {
         try
         {
            DebugLogger.println("calling account transfer in temp trans mode");
            fromAccount.transferTo(amount, toAccount, this);
            DebugLogger.println("commit transfer");

            // OK, now commit the transaction
            fromAccount.commitTransaction(this);
            toAccount.commitTransaction(this);
         }
         catch(ServiceException se)
         {
            fromAccount.rollbackTransaction(this);
            toAccount.rollbackTransaction(this);

            // Pass the exception on to the caller
            throw se;
         }
      }
      else
      {
         // With transaction control on, both accounts stay acquired after the transfer until the
         // caller commits or rolls back.
         DebugLogger.println("calling account transfer in trans mode");
         fromAccount.transferTo(amount, toAccount, this);
      }

      return new Document(Document.ACKNOWLEDGMENT);
   }

   private Document performClearCheckService(String uid, String pin, long accountNo, int checkNo, double amount)
      throws ServiceException, InterruptedException
   {
      // Find the account
      Account account = getAccount(uid, pin, accountNo);

      // Same two-mode pattern as withdraw: lock then clear once, or retry clearCheck itself up to
      // three times.
      if (_transactionControl)
      {
         // Get the account transaction
         acquireAccountTransaction(account);
         account.clearCheck(checkNo, amount, this);
      }
      else
      {
         int tries = 0;
         for(tries = 0; tries < 3; tries++)
         {
            if (account.clearCheck(checkNo, amount, this)) {
               break;
            }

            // Try again after 50 milliseconds
            Thread.sleep(50);
         }
         if (tries >= 3)
         {
            throw new ServiceException("Not able to lock account:" + accountNo);
         }
      }

      return new Document(Document.ACKNOWLEDGMENT);
   }

   private Document performBounceCheckService(String uid, String pin, long accountNo, int checkNo, double amount)
      throws ServiceException, InterruptedException
   {
      // Find the account
      Account account = getAccount(uid, pin, accountNo);

      // Same two-mode pattern as withdraw, applied to bounceCheck.
      if (_transactionControl)
      {
         // Get the account transaction
         acquireAccountTransaction(account);
         account.bounceCheck(checkNo, amount, this);
      }
      else
      {
         int tries = 0;
         for(tries = 0; tries < 3; tries++)
         {
            if (account.bounceCheck(checkNo, amount, this)) {
               break;
            }

            // Try again after 50 milliseconds
            Thread.sleep(50);
         }
         if (tries >= 3)
         {
            throw new ServiceException("Not able to lock account:" + accountNo);
         }
      }

      return new Document(Document.ACKNOWLEDGMENT);
   }

   /**
    * Makes up to three attempts, sleeping 50 ms after each refusal, then fails; the error text is
    * the same whichever account was being locked.
    */
   private void acquireAccountTransaction(Account account)
      throws ServiceException, InterruptedException
   {
      // Get the account transaction
      int tries = 0;
      for(tries = 0; tries < 3; tries++)
      {
         if (account.acquireTransaction(this)) {
            break;
         }

         // Try again after 50 milliseconds if the transaction is not acquired
         Thread.sleep(50);
      }

      if (tries >= 3)
      {
         throw new ServiceException("Not able to lock account: toAccount");
      }
   }

   /**
    * No work is needed to begin: transactions are started per account by
    * acquireAccountTransaction.
    */
   public void beginTransaction() {}

   /**
    * Walks the static Account._accounts list, so it settles every account, including ones this
    * request never touched.
    */
   public void commitTransaction()
   {
      // Commit transactions on all accounts
      for(int i = 0; i < Account._accounts.length; i++)
      {
         Account._accounts[i].commitTransaction(this);
      }
   }

   /**
    * Like commitTransaction, this covers every account in Account._accounts.
    */
   public void rollbackTransaction()
   {
      // Rollback the transactions on all accounts
      for(int i = 0; i < Account._accounts.length; i++)
      {
         Account._accounts[i].rollbackTransaction(this);
      }
   }
}
