/*
 * Keeps one account's balance, service history, uncleared deposited checks and a queue of check
 * status messages, and applies deposits, withdrawals, transfers and check clearing or bouncing to
 * them. The _serviceHelper field picks the mode. With no owner, calls change the permanent state
 * at once and notify listeners directly. After acquireTransaction, the owning helper's calls
 * change temp copies, which commitTransaction replays and installs or rollbackTransaction
 * discards. While an owner exists, calls passing any other helper return false and change nothing.
 * History and message lists are bounded queues that drop their oldest entry when full.
 */
package com.sample.server;

import com.sample.document.Document;
import com.sample.document.Field;

import java.util.Vector;

public class Account {

    /**
     * Caps for the check message lists and the history lists; addElement drops the oldest entry
     * once a list holds this many.
     */
    static int _max_msg_limit = 100;
    static int _max_history_limit = 100;
    /**
     * Registry searched by number in Helper.getAccount; _suid and _spin are the super user
     * credentials it accepts for any account.
     */
    static Account[] _accounts = null;
    static String _suid = null;
    static String _spin = null;

    String _uid = null;
    String _pin = null;
    double _balance = 0;
    double _creditLine = 0;
    long _accountNo = 0;

    /**
     * Set whenever the committed balance goes negative and cleared by getUnderBalanceAmount, so
     * each under-balance event is reported once.
     */
    boolean _underBalance = false;
    Vector _history = new Vector();
    /**
     * Owner of the open transaction, or null when none is open; decides which state each call
     * touches.
     */
    ServiceHelper _serviceHelper = null;
    /**
     * Working copies used only while a transaction is open; acquireTransaction fills them from the
     * permanent state.
     */
    double _tempBalance = 0.0;
    Vector _tempHistory = new Vector();

    Vector _unclearedCheck = new Vector(_max_msg_limit);
    Vector _tempUnclearedCheck = null;
    /**
     * FIFO queue of check outcomes consumed by getCheckStatusMsg.
     */
    Vector _checkStatusMsg = new Vector(_max_msg_limit);

    Account(String uid, String pin, double balance, double creditLine, long accountNo) {
        _uid = uid;
        _pin = pin;
        _balance = balance;
        _creditLine = creditLine;
        _accountNo = accountNo;
    }

    public long getAccountNo() {
        return _accountNo;
    }

    
    /**
     * Builds a CheckDepositNotification document and hands it to SampleServer.sendListenerMsg. It
     * runs at once for direct check deposits and during commit for transactional ones.
     */
    private void sendCheckDepositMsg(int checkNo, double amount)
    {
        Document d = new Document(Document.NOTIFICATION_OUTPUT);
        d.addField(new Field(Document.NOTIFICATION_NAME, "CheckDepositNotification"));
        d.addField(new Field("AccountNumber", new Long(_accountNo)));
        d.addField(new Field("CheckNumber", new Integer(checkNo)));
        d.addField(new Field("Amount", new Double(amount)));
        DebugLogger.println("Send New Check Deposit Msg");
        d.list();
        SampleServer.sendListenerMsg(d);
    }

    private void sendUnderbalanceMsg()
    {
        Document d = new Document(Document.NOTIFICATION_OUTPUT);
        d.addField(new Field(Document.NOTIFICATION_NAME, "UnderBalanceNotification"));
        d.addField(new Field("AccountNumber", new Long(_accountNo)));
        d.addField(new Field("Balance", new Double(_balance)));
        DebugLogger.println("Send Underbalance Msg");
        d.list();
        SampleServer.sendListenerMsg(d);
    }



    /**
     * Reentrant for the same helper: a second call by the owner returns true without re-copying,
     * so earlier temp work survives. The uncleared-check list is copied element by element, so the
     * copy is a new list holding the same CheckStatus objects.
     */
    public synchronized boolean acquireTransaction(ServiceHelper helper) {
        if (_serviceHelper == null) {
            _serviceHelper = helper;
            _tempBalance = _balance;
            _tempHistory = new Vector();
            _tempUnclearedCheck = new Vector(_unclearedCheck.size());
            for (int i = 0; i < _unclearedCheck.size(); i++) {
                addCheckMsg(
                    _tempUnclearedCheck,
                    (CheckStatus) _unclearedCheck.elementAt(i));
            }
            return true;
        } else if (_serviceHelper == helper) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calls from a helper that does not own the transaction are ignored. Notifications are
     * deferred to this point, so listeners hear only about committed work.
     */
    public synchronized void commitTransaction(ServiceHelper helper) {
        if (_serviceHelper != helper)
            return;
        for (int i = 0; i < _tempHistory.size(); i++) {

            // Entries are replayed in the order they were recorded; withdrawals (index 3) and
            // transfers (index 4) only reach the permanent history.
            ServiceHistory service = (ServiceHistory) _tempHistory.elementAt(i);
            // service indexes: 0 deposit, 5 clear check, 6 bounce check
            if (service._serviceIndex == 0 && service._checkNo > 0)
                sendCheckDepositMsg(service._checkNo, service._amount);
                else
            if (service._serviceIndex == 5)
                addCheckStatusMsg(
                    new CheckStatus(
                        service._toAccount,
                        service._checkNo,
                        service._amount,
                        CheckStatus.CLEARED));
            else if (service._serviceIndex == 6)
                addCheckStatusMsg(
                    new CheckStatus(
                        service._toAccount,
                        service._checkNo,
                        service._amount,
                        CheckStatus.BOUNCED));
            // Every temp entry, of any kind, is appended to the permanent history, subject to the
            // 100-entry cap.
            addHistory(_history, service);
        }
        // Temp lists and balance replace the permanent ones only after replay, and the
        // under-balance check runs on the new balance. Example: committed 50 plus a temp
        // withdrawal of 80 gives -30, so the flag is set and a notice is sent.
        _unclearedCheck = _tempUnclearedCheck;
        _balance = _tempBalance;
        _tempBalance = 0.0;
        _tempHistory = null;
        if (_balance < 0) {
            _underBalance = true;
            sendUnderbalanceMsg();
        }
        // Releasing ownership last lets another helper acquire the account afterwards.
        _serviceHelper = null;
    }

    /**
     * Drops all temp state without touching the permanent balance, history or uncleared checks;
     * non-owners are ignored.
     */
    public synchronized void rollbackTransaction(ServiceHelper helper) {
        if (_serviceHelper != helper)
            return;
        _tempBalance = 0.0;
        _tempHistory = null;
        _tempUnclearedCheck = null;
        _serviceHelper = null;
    }

    public synchronized boolean deposit(
        double amount,
        int checkNo,
        ServiceHelper helper)
        throws ServiceException {
        boolean output = true;
        // A check number of zero or below marks cash, which changes the balance at once. A
        // positive number records an uncleared check whose amount is added only when clearCheck
        // runs.
        boolean cashDeposit = (checkNo <= 0);
        if (amount < 0) {
            throw new ServiceException("Negative amount of deposit is not allowed");
        }

        // Direct mode: the history entry is written before the balance changes, and a check
        // deposit notifies listeners right away.
        if (_serviceHelper == null) {
            DebugLogger.println("Adding deposit into history");
            addHistory(_history, new ServiceHistory(0, amount,checkNo, -1, _accountNo));
            if (cashDeposit)
                _balance += amount;
            else {
                CheckStatus cs =
                    new CheckStatus(
                        _accountNo,
                        checkNo,
                        amount,
                        CheckStatus.NEW_DEPOSIT);
                addCheckMsg(_unclearedCheck, cs);
                sendCheckDepositMsg(checkNo, amount);
            }

        } else if (_serviceHelper == helper) {
            // Transaction mode: nothing is sent now; commitTransaction sends the check deposit
            // notice from the replayed history.
            DebugLogger.println("Adding deposit into temp history");
            addHistory(
                _tempHistory,
                new ServiceHistory(0, amount, checkNo, -1, _accountNo));
            if (cashDeposit)
                _tempBalance += amount;
            else {
                CheckStatus cs =
                    new CheckStatus(
                        _accountNo,
                        checkNo,
                        amount,
                        CheckStatus.NEW_DEPOSIT);
                addCheckMsg(_tempUnclearedCheck, cs);
            }

        } else {
            output = false;
        }
        return output;
    }

    /**
     * Passes a null helper, so during another helper's open transaction it returns false and
     * changes nothing.
     */
    public synchronized boolean deposit(double amount, int checkNo)
        throws ServiceException {
        return deposit(amount, checkNo, null);
    }

    /**
     * Only the owner sees its uncommitted balance; every other caller sees the committed value.
     */
    public synchronized double getBalance(ServiceHelper helper) {
        if (_serviceHelper == null || _serviceHelper != helper)
            return _balance;
        else
            return _tempBalance;
    }

    public synchronized ServiceHistory[] getHistory(ServiceHelper helper) {
        ServiceHistory[] output;
        if (_serviceHelper == null || _serviceHelper != helper) {
            DebugLogger.println(
                "retrieve from permanent history:" + _history.size());
            output = new ServiceHistory[_history.size()];
            for (int i = 0; i < _history.size(); i++)
                output[i] = (ServiceHistory) _history.elementAt(i);
        } else {
            DebugLogger.println(
                "retrieve from permanent history:" + _history.size());
            // The owner's view is permanent entries followed by temp ones. Example: 3 permanent
            // and 2 temp entries give a 5-element array with the temp entries at indices 3 and 4.
            output = new ServiceHistory[_history.size() + _tempHistory.size()];

            for (int i = 0; i < _history.size(); i++) {
                output[i] = (ServiceHistory) _history.elementAt(i);
            }
            DebugLogger.println(
                "Also retrieve from temp history:" + _tempHistory.size());

            for (int i = 0; i < _tempHistory.size(); i++) {
                output[i + _history.size()] =
                    (ServiceHistory) _tempHistory.elementAt(i);
            }
        }
        return output;
    }

    public synchronized boolean withdraw(
        double amount,
        ServiceHelper helper)
        throws ServiceException {
        boolean output = true;
        if (amount < 0) {
            throw new ServiceException("Negative amount of withdraw is not allowed");
        }
        if (_serviceHelper == null) {
            if (_balance - amount + _creditLine < 0)
                throw new ServiceException("Credit line is exhaused");
            DebugLogger.println("Adding withdraw into history");
            addHistory(
                _history,
                new ServiceHistory(3, amount,-1, _accountNo, -1));
            _balance -= amount;
            if (_balance < 0) {
                _underBalance = true;
                sendUnderbalanceMsg();
            }
            
        } else if (_serviceHelper == helper) {
            // Same limit, checked against the temp balance; no under-balance notice is sent here,
            // since commit handles that.
            if (_tempBalance - amount + _creditLine < 0)
                throw new ServiceException("Credit line is exhaused");
            _tempBalance -= amount;
            DebugLogger.println("Adding withdraw into temp history");
            addHistory(
                _tempHistory,
                new ServiceHistory(3, amount,-1, _accountNo, -1));
        } else {
            output = false;
        }
        return output;
    }

    public synchronized boolean withdraw(double amount)
        throws ServiceException {
        return withdraw(amount, null);
    }

    /**
     * Only valid inside a transaction, and the same helper must also own toAccount, because
     * transferFrom on that account returns false otherwise. This account's lock is held while
     * toAccount's lock is taken.
     */
    public synchronized boolean transferTo(
        double amount,
        Account toAccount,
        ServiceHelper helper)
        throws ServiceException {
        boolean output = true;
        if (amount < 0) {
            throw new ServiceException("Negative transfer amount is not allowed");
        }
        if (_serviceHelper == null) {
            throw new ServiceException("Transfer must be executed in transactional mode");
        } else if (_serviceHelper == helper) {
            if (_tempBalance - amount + _creditLine < 0)
                throw new ServiceException("Credit line is exhaused");
            DebugLogger.println("Adding transfer into history");
            addHistory(
                _tempHistory,
                new ServiceHistory(
                    4,
                    amount,-1,
                    _accountNo,
                    toAccount.getAccountNo()));
            // The debit is applied before the target is credited. When transferFrom returns false,
            // the debit remains in this account's temp state until commit or rollback.
            _tempBalance -= amount;
            output = toAccount.transferFrom(amount, this, helper);
        } else {
            output = false;
        }
        return output;
    }

    /**
     * Credit side of transferTo: the history entry records the source as from and this account as
     * to. No credit limit applies to incoming amounts.
     */
    public synchronized boolean transferFrom(
        double amount,
        Account fromAccount,
        ServiceHelper helper)
        throws ServiceException {
        boolean output = true;
        if (amount < 0) {
            throw new ServiceException("Negative transfer amount is not allowed");
        }
        if (_serviceHelper == null) {
            throw new ServiceException("Transfer must be executed in transactional mode");
        } else if (_serviceHelper == helper) {
            DebugLogger.println("Adding transfer into history");
            addHistory(
                _tempHistory,
                new ServiceHistory(
                    4,
                    amount,-1,
                    fromAccount.getAccountNo(),
                    _accountNo));
            _tempBalance += amount;
        } else {
            output = false;
        }
        return output;
    }

    /**
     * Finds the first uncleared check matching both number and amount exactly. The temp list is
     * searched whenever any helper owns the account, whatever helper the caller passes.
     */
    private CheckStatus getCheck(int checkNo, double amount) {
        Vector unclearedCheck = null;
        if (_serviceHelper != null) {
            DebugLogger.println("Work on temp uncleared check");
            unclearedCheck = _tempUnclearedCheck;
        } else {
            DebugLogger.println("Work on permanent uncleared check");
            unclearedCheck = _unclearedCheck;
        }

        for (int i = 0; i < unclearedCheck.size(); i++) {
            CheckStatus cs = (CheckStatus) unclearedCheck.elementAt(i);
            if (cs._amount == amount && cs._checkNo == checkNo) {
                DebugLogger.println("Check found");
                return cs;
            }
        }
        return null;
    }

    /**
     * Removes only the first matching entry, so a duplicate deposit with the same number and
     * amount leaves one copy behind.
     */
    private void removeCheck(CheckStatus check) {
        Vector unclearedCheck = null;
        if (_serviceHelper != null) {
            DebugLogger.println("Remove from temp uncleared check");
            unclearedCheck = _tempUnclearedCheck;
        } else {
            DebugLogger.println("Remove from permanent uncleared check");
            unclearedCheck = _unclearedCheck;
        }
        for (int i = 0; i < unclearedCheck.size(); i++) {
            CheckStatus cs = (CheckStatus) unclearedCheck.elementAt(i);
            if (cs._amount == check._amount && cs._checkNo == check._checkNo) {
                DebugLogger.println("Check removed");
                unclearedCheck.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Throws when no matching uncleared check exists, before the mode is checked. Direct mode
     * credits the balance and queues a CLEARED status at once. Transaction mode credits the temp
     * balance and leaves the status message to commit.
     */
    public synchronized boolean clearCheck(
        int checkNo,
        double amount,
        ServiceHelper helper)
        throws ServiceException {
        boolean output = true;
        CheckStatus check = getCheck(checkNo, amount);
        if (check == null)
            throw new ServiceException("Corresponding check deposit is not found");
        if (_serviceHelper == null) {
            DebugLogger.println("Adding clear check into history");
            addHistory(
                _history,
                new ServiceHistory(
                    5,
                    amount,checkNo, -1, _accountNo));
            addCheckStatusMsg(
                new CheckStatus(
                    _accountNo,
                    checkNo,
                    amount,
                    CheckStatus.CLEARED));
            _balance += amount;
            removeCheck(check);
        } else if (_serviceHelper == helper) {
            _tempBalance += amount;
            DebugLogger.println("Adding check clear into temp history");
            addHistory(
                _tempHistory,
                new ServiceHistory(
                    5,
                    amount,checkNo, -1, _accountNo));
            removeCheck(check);
        } else {
            output = false;
        }
        return output;
    }

    /**
     * Like clearCheck, but the balance never changes, since the check's amount was never credited;
     * the check is removed and a BOUNCED status is queued.
     */
    public synchronized boolean bounceCheck(
        int checkNo,
        double amount,
        ServiceHelper helper)
        throws ServiceException {
        boolean output = true;
        CheckStatus check = getCheck(checkNo, amount);
        if (check == null)
            throw new ServiceException("Corresponding check deposit is not found");
        if (_serviceHelper == null) {
            DebugLogger.println("Adding bounce check into history");
            addHistory(
                _history,
                new ServiceHistory(
                    6,
                    amount,checkNo, -1, _accountNo));
            addCheckStatusMsg(
                new CheckStatus(
                    _accountNo,
                    checkNo,
                    amount,
                    CheckStatus.BOUNCED));
            removeCheck(check);
        } else if (_serviceHelper == helper) {
            DebugLogger.println("Adding bounce clear into temp history");
            addHistory(
                _tempHistory,
                new ServiceHistory(
                    6,
                    amount,checkNo, -1, _accountNo));
            removeCheck(check);
        } else {
            output = false;
        }
        return output;
    }

    /**
     * Pops the oldest status message, or returns null when the queue is empty.
     */
    public synchronized CheckStatus getCheckStatusMsg() {
        CheckStatus output = null;
        if (_checkStatusMsg.size() > 0) {
            output = (CheckStatus) _checkStatusMsg.elementAt(0);
            _checkStatusMsg.removeElementAt(0);
        }
        return output;
    }

    /**
     * When the queue is full, the oldest message is dropped first, so the newest is always kept.
     */
    public synchronized void addCheckStatusMsg(CheckStatus status) {
        if (_checkStatusMsg.size() >= _max_msg_limit) {
            _checkStatusMsg.removeElementAt(0);
        }
        addCheckMsg(_checkStatusMsg, status);
    }

    /**
     * Reports the negative balance once per under-balance event. Example: after a withdrawal
     * leaves -70, the first call returns -70 and clears the flag, and a second call returns 0.0.
     * The flag is also cleared when the balance has since become non-negative.
     */
    public synchronized double getUnderBalanceAmount() {
        if (_balance < 0 && _underBalance) {
            _underBalance = false;
            return _balance;
        } else {
            _underBalance = false;
            return 0.0;
        }
    }

    public void addHistory(Vector history, ServiceHistory service) {
        addElement(history, service, _max_history_limit);
    }

    public void addCheckMsg(Vector checkQueue, CheckStatus checkStatus) {
        addElement(checkQueue, checkStatus, _max_msg_limit);
    }



    // Appends the element, dropping the oldest one when the limit is reached
    public void addElement(Vector v, Object element, int max_element_limit) {
        // Locks the list itself, so the size check, removal and append happen as one step with
        // respect to other code locking the same list. Example: at limit 100 with 100 entries,
        // index 0 is removed and the new element appended, keeping the size at 100.
        synchronized (v) {
            if (v.size() >= max_element_limit) {
                v.removeElementAt(0);
            }
            v.addElement(element);
	    }
	}

    public void list() {
        DebugLogger.println("Account No: "+ _accountNo);
        DebugLogger.println("User ID: "+ _uid);
        // The PIN is masked; the output only shows whether one is set.
        DebugLogger.println("PIN: "+ (_pin == null ? null : "****"));
        DebugLogger.println("Balance: "+ _balance);
        DebugLogger.println("Credit Line: "+ _creditLine);
    }

}
