/*
 * Answers polling requests. performPolling reads the polling name, finds its position in
 * Repository.pollingList and dispatches on that index to one of two checks. Each check looks at
 * the given account, or, when the account number is below 1, scans the accounts that
 * getOwnAccounts returns for the caller's credentials. A check that finds something returns a
 * POLLING_OUTPUT document, and finding nothing leaves a plain ACKNOWLEDGMENT. A ServiceException
 * thrown by either check is turned into a reply document by buildNAKDocument, so it does not
 * escape to the caller.
 */
package com.sample.server;

import com.sample.document.Document;
import com.sample.document.Field;

import java.util.Vector;

public class PollingHelper extends Helper {

	public PollingHelper() {
		super();
	}
	
	public static Document performPolling(Document pollingRequest) {
		Document outputDocument = null;

		String pollingName = (String)pollingRequest.getFieldValue("PollingName");
		DebugLogger.println("Poling Request Name:"+pollingName);
		
		// Stays -1 for a name that is not in pollingList, which falls to the default branch. The
		// case numbers below are list positions, so "UnderBalance" at position 1 reaches case 1,
		// and reordering pollingList changes which check runs.
		int pollingIndex = -1;
		for(int i=0;i<Repository.pollingList.length;i++) {
			if ( pollingName.equals(Repository.pollingList[i]) ) {
				pollingIndex = i;
				break;
			}
		}
		
		// The credentials and account number are read before the name is acted on, so they are
		// fetched even for an unknown polling name.
		String uid = getUid(pollingRequest);
		String pin = getPin(pollingRequest);
		long accountNo = getAccountNo(pollingRequest);

		try {
			switch( pollingIndex ) {
			case 0:
				DebugLogger.println("Deposit Status Change, send status");
				outputDocument = performCheckDepositStatusPolling(uid, pin, accountNo);
				break;
			case 1:
				DebugLogger.println(" Under Balance, send output document");
				outputDocument = performUnderBalancePolling(uid, pin, accountNo);
				break;
			// An unknown name gets a negative acknowledgment with an ErrorMessage, built here
			// directly rather than through buildNAKDocument.
			default:
				outputDocument = new Document(Document.NEGATIVE_ACKNOWLEDGMENT);
				outputDocument.addField(new Field("ErrorMessage",
					"Unknown Polling Request"));
			}
		} catch (ServiceException se) {
		    outputDocument = buildNAKDocument(se);
		}
		return outputDocument;
	}

	// the accounts a scan without account number covers, in list order; refused only when none is the user's
	private static Account[] getOwnAccounts(String uid, String pin) throws ServiceException {
		Vector own = new Vector();
		// Only the last refusal is kept. It is thrown only when no account was accepted; with zero
		// accounts the result is an empty array and nothing is thrown.
		ServiceException refusal = null;
		Account[] accounts = Account._accounts;
		for(int i=0;i<accounts.length;i++) {
			try {
				own.addElement(getAccount(uid, pin, accounts[i]._accountNo));
			} catch (ServiceException se) {
				refusal = se;
			}
		}
		if ( own.isEmpty() && refusal != null )
			throw refusal;
		return (Account[])own.toArray(new Account[own.size()]);
	}

	private static Document performCheckDepositStatusPolling(String uid, String pin, long accountNo)
		throws ServiceException {
		Document output = new Document(Document.ACKNOWLEDGMENT);
		// An account number below 1 means any of the caller's accounts. The scan returns at the
		// first account with a status message, so if accounts 1 and 3 both hold one, only account
		// 1's is reported.
		if ( accountNo < 1 ) {			
			Account[] accounts = getOwnAccounts(uid, pin);
			for(int i=0;i<accounts.length;i++) {
				Account account = accounts[i];
				if ( account != null ) {
					CheckStatus status = account.getCheckStatusMsg();
					if ( status != null ) {
						output = new Document(Document.POLLING_OUTPUT);	
						output.addField(new Field("AccountNumber", new Long(status._accountNo)));
						output.addField(new Field("CheckNumber", new Integer(status._checkNo)));
						output.addField(new Field("Amount", new Double(status._amount)));
						// The status text is looked up in CheckStatus.status by the index stored
						// in the message.
						output.addField(new Field("Status", CheckStatus.status[status._statusIndex]));
						return output;
					}
				}
			}
		} else {
			Account account = getAccount(uid, pin, accountNo);
			if ( account != null ) {
				CheckStatus status = account.getCheckStatusMsg();
				if ( status != null ) {
					output = new Document(Document.POLLING_OUTPUT);	
					output.addField(new Field("AccountNumber", new Long(status._accountNo)));
					output.addField(new Field("CheckNumber", new Integer(status._checkNo)));
					output.addField	(new Field("Amount", new Double(status._amount)));
					output.addField	(new Field("Status", CheckStatus.status[status._statusIndex]));
				}
			}
		}

		// ACKNOWLEDGMENT when no status was found, POLLING_OUTPUT otherwise.
		return output;
	}

	private static Document performUnderBalancePolling(String uid, String pin, long accountNo)
		throws ServiceException {
		Document output = new Document(Document.ACKNOWLEDGMENT);
		if ( accountNo < 1 ) {
			Account[] accounts = getOwnAccounts(uid, pin);
			for(int i=0;i<accounts.length;i++) {
				Account account = accounts[i];
				if ( account != null ) {
					double balance = account.getUnderBalanceAmount();
					// Only a negative value from getUnderBalanceAmount is reported: -25.0 becomes
					// Balance -25.0, while zero or a positive value leaves the ACKNOWLEDGMENT.
					if ( balance < 0.0D ) {
						output = new Document(Document.POLLING_OUTPUT);	
						output.addField(new Field("AccountNumber", new Long(account._accountNo)));
						output.addField(new Field("Balance", new Double(balance)));
						return output;
					}
				}
			}
		} else {
			Account account = getAccount(uid, pin, accountNo);
			if ( account != null ) {
				double balance = account.getUnderBalanceAmount();
				if ( balance < 0.0D ) {
					output = new Document(Document.POLLING_OUTPUT);	
					output.addField(new Field("AccountNumber", new Long(account._accountNo)));
					output.addField(new Field("Balance", new Double(balance)));
				}
			}
		}
		return output;
	}	
}
