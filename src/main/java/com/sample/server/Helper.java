/*
 * Static utilities for request handling: authorizing access to an Account, reading typed fields
 * out of request Documents with defaults, and building negative acknowledgments that carry an
 * error message.
 */
package com.sample.server;

import com.sample.document.Document;
import com.sample.document.Field;

public abstract class Helper {

    public static Account getAccount(String uid, String pin, long accountNo)
        throws ServiceException {
        Account[] accounts = Account._accounts;
        // Linear search by account number. Access is granted for the super user credentials on any
        // account, or when each stored credential is null or equal to the given one. A number
        // match with wrong credentials keeps searching, and the method throws if nothing is
        // returned.
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i]._accountNo == accountNo) {
                // the super user credentials grant access to every account
                if ((Account._suid.equals(uid) && Account._spin.equals(pin)) || ((accounts[i]._uid == null || accounts[i]._uid.equals(uid)) && (accounts[i]._pin == null || accounts[i]._pin.equals(pin))))
                    return accounts[i];
            }
        }
        throw new ServiceException("Account authorization failed");
    }

    public static String getUid(Document d) {
        return (String) d.getFieldValue("UserID");
    }

    public static String getPin(Document d) {
        return (String) d.getFieldValue("PIN");
    }

    /**
     * A missing number field yields -1 instead of throwing; a value of another type fails the
     * cast.
     */
    public static long getAccountNo(Document d) {
        Long accountNo = (Long) d.getFieldValue("AccountNumber");
        if (accountNo == null)
            return -1;
        else
            return accountNo.longValue();
    }

    public static long getToAccountNo(Document d) {
        Long accountNo = (Long) d.getFieldValue("ToAccount");
        if (accountNo == null)
            return -1;
        else
            return accountNo.longValue();
    }

    public static long getFromAccountNo(Document d) {
        Long accountNo = (Long) d.getFieldValue("FromAccount");
        if (accountNo == null)
            return -1;
        else
            return accountNo.longValue();
    }

    public static int getCheckNo(Document d) {
        Integer checkNo = (Integer) d.getFieldValue("CheckNumber");
        if (checkNo == null)
            return -1;
        else
            return checkNo.intValue();
    }

    /**
     * Unlike the number getters, there is no default here, so a missing Amount field makes the
     * call throw.
     */
    public static double getAmount(Document d) {
        return ((Double) d.getFieldValue("Amount")).doubleValue();
    }

    /**
     * Converts the Deposits array into typed sub-documents; every element must be a Document.
     */
    public static Document[] getDeposits(Document d) {
        Object o[] = (Object[]) d.getFieldValue("Deposits");
        Document deposits[] = new Document[o.length];
        for (int i = 0; i < deposits.length; i++) {
            deposits[i] = (Document) o[i];
        }
        return deposits;
    }

    public static Document buildNAKDocument(ServiceException se) {
        return buildNAKDocument(se.getMessage());
    }

    /**
     * The error text goes in the ErrorMessage field of a NEGATIVE_ACKNOWLEDGMENT document.
     */
    public static Document buildNAKDocument(String errorMessage) {
        Document output = new Document(Document.NEGATIVE_ACKNOWLEDGMENT);
        output.addField(new Field(Document.ERROR_MESSAGE, errorMessage));
        return output;
    }
}
