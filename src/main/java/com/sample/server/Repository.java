/*
 * Holds the fixed catalogue the server advertises: the names of its services, polling requests and
 * notifications, and for each one a signature document describing the fields its input and output
 * carry. The static initializer builds the three signature arrays once at class load, by list
 * position, so the case numbers in its switches must match the order of serviceList, pollingList
 * and notificationList. The lookup methods search a list by exact name and return the stored
 * signature document, or a negative acknowledgment naming the unknown entry. The list methods wrap
 * a whole name array in a list document.
 */
package com.sample.server;

import com.sample.document.Document;
import com.sample.document.Field;

public class Repository {
	static final String FIELD_ACCOUNT_NUMBER = "AccountNumber";
	static final String FIELD_AMOUNT = "Amount";
	static final String FIELD_BALANCE = "Balance";
	static final String FIELD_CHECK_NUMBER = "CheckNumber";
	static final String FIELD_FROM_ACCOUNT = "FromAccount";
	static final String FIELD_PIN = "PIN";
	static final String FIELD_SERVICE_TYPE = "ServiceType";
	static final String FIELD_STATUS = "Status";
	static final String FIELD_TO_ACCOUNT= "ToAccount";
	static final String FIELD_USER_ID = "UserID";

	static final String FIELD_DEPOSITS = "Deposits";
	static final String FIELD_SERVICES = "Services";

	static final String CHECK_DEPOSIT_NOTIFICATION = "CheckDepositNotification";
	static final String UNDER_BALANCE_NOTIFICATION = "UnderBalanceNotification";

	/**
	 * Field types are described by class name strings; DOUBLE_TYPE, for example, is
	 * "java.lang.Double".
	 */
	static final String DOUBLE_TYPE  = Double.class.getName();
	static final String INTEGER_TYPE  = Integer.class.getName();
	static final String LONG_TYPE = Long.class.getName();
	static final String STRING_TYPE  = String.class.getName();

	public static final String[] serviceList = { 		
		"Deposit",
		"GetBalance",
		"GetHistory",
		"WithDraw",
		"Transfer",
		"ClearCheck",
		"BounceCheck"
	};
	public static final String[] pollingList = { 		
		"CheckDepositStatusChange",
		"UnderBalance"
	};
	public static final String[] notificationList = { 		
		CHECK_DEPOSIT_NOTIFICATION,
		UNDER_BALANCE_NOTIFICATION
	};
	/**
	 * Each signature array is sized from its name list, so index i of a signature array belongs to
	 * index i of its list. The lookups rely on this when they loop over one array and index the
	 * other.
	 */
	public static final Document[] serviceSignatureList = new Document[serviceList.length];
	public static final Document[] pollingSignatureList = new Document[pollingList.length];
	public static final Document[] notificationSignatureList = new Document[notificationList.length];

    static {
		// These Field objects are created once, and the same instances are added to many
		// signatures.
		Field userID = new Field(FIELD_USER_ID, STRING_TYPE);
		Field pin = new Field(FIELD_PIN, STRING_TYPE);
		Field account = new Field(FIELD_ACCOUNT_NUMBER, LONG_TYPE);
		Field amount = new Field(FIELD_AMOUNT, DOUBLE_TYPE);
		Field balance = new Field(FIELD_BALANCE, DOUBLE_TYPE);
		Field fromAccount = new Field(FIELD_FROM_ACCOUNT, LONG_TYPE);
		Field toAccount = new Field(FIELD_TO_ACCOUNT, LONG_TYPE);
		Field serviceType = new Field(FIELD_SERVICE_TYPE, STRING_TYPE);
		Field checkNo = new Field(FIELD_CHECK_NUMBER, INTEGER_TYPE);
		Field status = new Field(FIELD_STATUS, STRING_TYPE);
		Field notificationName = new Field("NotificationName", STRING_TYPE);
		
		// Every service input starts with UserID and PIN, and every output starts with
		// AccountNumber; each case then appends that service's own fields.
		for(int i=0;i<serviceSignatureList.length;i++) {
			Document inputSignature = new Document(Document.SERVICE_SIGNATURE);
			inputSignature.addField(userID);
			inputSignature.addField(pin);
			Document outputSignature = new Document(Document.SERVICE_SIGNATURE);
			outputSignature.addField(account);

			switch( i ) {
			case 0:
				//Deposit
				Document[] deposits = new Document[1];
				// A one-element array whose Document lists the fields of a single deposit entry,
				// carried in the Deposits field.
				deposits[0] = new Document();
				deposits[0].addField(toAccount);
				deposits[0].addField(amount);
				deposits[0].addField(checkNo);
				inputSignature.addField(new Field(FIELD_DEPOSITS, deposits));
				// Deposit, Transfer, ClearCheck and BounceCheck set the output signature to null,
				// so their OutputSignature field holds null.
				outputSignature = null; 
				break;
			case 1:
				//Get Balance
				inputSignature.addField(account);
				outputSignature.addField(balance);
				break;
			case 2:
				//Get History
				inputSignature.addField(account);
				Document[] services = new Document[1];
				services[0] = new Document();
				services[0].addField(serviceType);
				services[0].addField(fromAccount);
				services[0].addField(toAccount);
				services[0].addField(checkNo);
				services[0].addField(amount);
				outputSignature.addField(new Field(FIELD_SERVICES, services));
				break;
			case 3:
				//Withdraw
				inputSignature.addField(account);
				inputSignature.addField(amount);
				outputSignature.addField(balance);
				break;
			case 4:
				//Transfer
				inputSignature.addField(fromAccount);
				inputSignature.addField(toAccount);
				inputSignature.addField(amount);
				outputSignature = null;
				break;
			// ClearCheck and BounceCheck share one shape: AccountNumber, CheckNumber and Amount
			// after the credentials.
			case 5:
			case 6:
				//ClearCheck
				//BounceCheck
				inputSignature.addField(account);
				inputSignature.addField(checkNo);
				inputSignature.addField(amount);
				outputSignature = null;
				break;
			// Reached only if serviceList gains an entry with no case here; that entry then keeps
			// just the credentials as input and AccountNumber as output.
			default:
				DebugLogger.println("Service without Service Signature Definition");
			}

			Document doc = new Document(Document.SERVICE_SIGNATURE);	
			doc.addField(new Field("ServiceName",serviceList[i]));
			doc.addField(new Field("InputSignature",inputSignature));
			doc.addField(new Field("OutputSignature",outputSignature));
			serviceSignatureList[i] = doc;
		}
		
		// Polling signatures follow the same pattern, and both take AccountNumber as input besides
		// the credentials.
		for(int i=0;i<pollingSignatureList.length;i++) {
			Document inputSignature = new Document(Document.SERVICE_SIGNATURE);
			inputSignature.addField(userID);
			inputSignature.addField(pin);
			Document outputSignature = new Document(Document.SERVICE_SIGNATURE);
			outputSignature.addField(account);

			switch( i ) {
			case 0:
				//CheckDepositStatusChange
				inputSignature.addField(account);
				outputSignature.addField(checkNo);
				outputSignature.addField(amount);
				outputSignature.addField(status);
				break;
			case 1:
				//UnderBalance
				inputSignature.addField(account);
				outputSignature.addField(balance);
				break;
			default:
				DebugLogger.println("Polling without Service Signature Definition");
			}

			Document doc = new Document(Document.SERVICE_SIGNATURE);	
			doc.addField(new Field("ServiceName",pollingList[i]));
			doc.addField(new Field("InputSignature",inputSignature));
			doc.addField(new Field("OutputSignature",outputSignature));
			pollingSignatureList[i] = doc;
		}

		// Notifications take no input, so InputSignature is null; each output starts with
		// NotificationName and AccountNumber.
		for(int i=0;i<notificationSignatureList.length;i++) {
			Document outputSignature = new Document(Document.SERVICE_SIGNATURE);
			outputSignature.addField(notificationName);
			outputSignature.addField(account);
			switch( i ) {
			case 0:
				//CheckDepositNotification
				outputSignature.addField(checkNo);
				outputSignature.addField(amount);
				break;
			case 1:
				//UnderBalanceNotification
				outputSignature.addField(balance);
				break;
			default:
				DebugLogger.println("Notification without Service Signature Definition");
			}

			Document doc = new Document(Document.SERVICE_SIGNATURE);	
			doc.addField(new Field("ServiceName",notificationList[i]));
			doc.addField(new Field("InputSignature",null));
			doc.addField(new Field("OutputSignature",outputSignature));
			notificationSignatureList[i] = doc;
		}
	}

	public static Document getServiceList() {
		Document doc = new Document(Document.SERVICE_LIST);	
		// The single field is named after this document type's entry in
		// Document._documentTypeNames and holds the whole serviceList array.
		doc.addField(new Field(Document._documentTypeNames[Document.SERVICE_LIST],serviceList));
		return doc;
	}
	
	/**
	 * Exact, case-sensitive match against serviceList; a hit returns the stored static document
	 * instance, not a newly built one.
	 */
	public static Document getServiceSignature(String serviceName) {
		int index = -1;
		for(int i=0;i<serviceSignatureList.length;i++) {
			if ( serviceName.equals(serviceList[i]) ) {
				index = i;
				break;
			}
		}
		
		if ( index != -1 )
			return serviceSignatureList[index];
		else {
			// An unknown name gets a negative acknowledgment echoing the requested name, with an
			// ErrorMessage.
			Document doc = new Document(Document.NEGATIVE_ACKNOWLEDGMENT);	
			doc.addField(new Field("ServiceName",serviceName));
			doc.addField(new Field("ErrorMessage","Invalid Service Name"));
			return doc;
		}
	}

	public static Document getPollingList() {
		Document doc = new Document(Document.POLLING_LIST);	
		doc.addField(new Field(Document._documentTypeNames[Document.POLLING_LIST],pollingList));
		return doc;
	}
	
	/**
	 * Same lookup as getServiceSignature, over pollingList; a miss echoes the name as PollingName.
	 */
	public static Document getPollingSignature(String pollingName) {
		int index = -1;
		for(int i=0;i<pollingSignatureList.length;i++) {
			if ( pollingName.equals(pollingList[i]) ) {
				index = i;
				break;
			}
		}
		
		if ( index != -1 )
			return pollingSignatureList[index];
		else {
			Document doc = new Document(Document.NEGATIVE_ACKNOWLEDGMENT);	
			doc.addField(new Field("PollingName",pollingName));
			doc.addField(new Field("ErrorMessage","Invalid Polling Name"));
			return doc;
		}
	}

	public static Document getNotificationList() {
		Document doc = new Document(Document.NOTIFICATION_LIST);	
		doc.addField(new Field(Document._documentTypeNames[Document.NOTIFICATION_LIST],notificationList));
		return doc;
	}
	
	/**
	 * Same lookup over notificationList; a miss echoes the name as NotificationName.
	 */
	public static Document getNotificationSignature(String notificationName) {
		int index = -1;
		for(int i=0;i<notificationSignatureList.length;i++) {
			if ( notificationName.equals(notificationList[i]) ) {
				index = i;
				break;
			}
		}
		
		if ( index != -1 )
			return notificationSignatureList[index];
		else {

			Document doc = new Document(Document.NEGATIVE_ACKNOWLEDGMENT);	
			doc.addField(new Field("NotificationName",notificationName));
			doc.addField(new Field("ErrorMessage","Invalid Notification Name"));
			return doc;
		}
	}
}
