/*
 * Holds a typed message as an ordered, fixed-capacity list of named fields. A field value may
 * itself be a Document, or an array of values and Documents, so documents form a tree. Fields are
 * appended with addField and read back by position or by the first field whose name matches. The
 * integer type picks an entry in the parallel name table for debug output. list walks the tree
 * through Field.list and prints only when the static debug flag is set.
 */
package com.sample.document;

import java.io.Serializable;

public class Document implements Serializable {

    /**
     * Gates the public list() call; while false it prints nothing.
     */
    public static boolean _debug = false;

    // Document Types
    public final static int SUB_DOCUMENT = 0;
    public final static int SERVICE_LIST_REQUEST = 1;
    public final static int SERVICE_SIGNATURE_REQUEST = 2;
    public final static int SERVICE_REQUEST = 3;
    public final static int ACKNOWLEDGMENT = 4;
    public final static int NEGATIVE_ACKNOWLEDGMENT = 5;
    public final static int SERVICE_LIST = 6;
    public final static int SERVICE_SIGNATURE = 7;
    public final static int SERVICE_OUTPUT = 8;
    public final static int POLLING_LIST_REQUEST = 9;
    public final static int POLLING_SIGNATURE_REQUEST = 10;
    public final static int POLLING_REQUEST = 11;
    public final static int POLLING_LIST = 12;
    public final static int POLLING_SIGNATURE = 13;
    public final static int POLLING_OUTPUT = 14;
    public final static int AUTO_COMMIT = 15;
    public final static int NO_AUTO_COMMIT = 16;
    public final static int BEGIN_TRANSACTION = 17;
    public final static int COMMIT_TRANSACTION = 18;
    public final static int ROLLBACK_TRANSACTION = 19;
    public final static int LISTENER_CONNECTION = 20;
    public final static int NON_LISTENER_CONNECTION = 21;
    public final static int NOTIFICATION_LIST_REQUEST = 22;
    public final static int NOTIFICATION_SIGNATURE_REQUEST = 23;
    public final static int NOTIFICATION_LIST = 24;
    public final static int NOTIFICATION_SIGNATURE = 25;
    public final static int NOTIFICATION_OUTPUT = 26;

    /**
     * Indexed by the type constants above, so the order must match them one to one: position 0 is
     * the sub-document name and position 26 is NOTIFICATION_OUTPUT. A new type needs both a
     * constant and a name appended here.
     */
    public final static String[] _documentTypeNames =
        {
            "SUB_DOCUMENT_TYPE",
            "SERVICE_LIST_REQUEST",
            "SERVICE_SIGNATURE_REQUEST",
            "SERVICE_REQUEST",
            "ACKNOWLEDGMENT",
            "NEGATIVE_ACKNOWLEDGMENT",
            "SERVICE_LIST",
            "SERVICE_SIGNATURE",
            "SERVICE_OUTPUT",
            "POLLING_LIST_REQUEST",
            "POLLING_SIGNATURE_REQUEST",
            "POLLING_REQUEST",
            "POLLING_LIST",
            "POLLING_SIGNATURE",
            "POLLING_OUTPUT",
            "AUTO_COMMIT",
            "NO_AUTO_COMMIT",
            "BEGIN_TRANSACTION",
            "COMMIT_TRANSACTION",
            "ROLLBACK_TRANSACTION",
            "LISTENER_CONNECTION",
            "NON_LISTENER_CONNECTION",
            "NOTIFICATION_LIST_REQUEST",
            "NOTIFICATION_SIGNATURE_REQUEST",
            "NOTIFICATION_LIST",
            "NOTIFICATION_SIGNATURE",
            "NOTIFICATION_OUTPUT" };

    /**
     * Field names shared by request and reply documents; lookups compare them with equals, so
     * spelling and case must match exactly.
     */
    public final static String SERVICE_NAME = "ServiceName";
    public final static String INPUT_SIGNATURE = "InputSignature";
    public final static String OUTPUT_SIGNATURE = "OutputSignature";
    public final static String ERROR_MESSAGE = "ErrorMessage";
    public final static String POLLING_NAME = "PollingName";
    public final static String NOTIFICATION_NAME = "NotificationName";

    /**
     * Capacity of the field array; addField ignores fields past this count, so a 101st field is
     * dropped without error.
     */
    private final static int maxFieldLength = 100;
    private int _documentType = SUB_DOCUMENT;
    private Field[] _documentFields = new Field[maxFieldLength];
    /**
     * Number of slots in use; slots 0 to _fieldLength-1 hold the live fields, and only these are
     * scanned by name lookups.
     */
    private int _fieldLength = 0;

    public Document() {
        for (int i = 0; i < _fieldLength; i++) {
            _documentFields[i] = null;
        }
    }

    /**
     * The type is not checked against the constants; list uses it to index the name table, so it
     * must lie between 0 and 26 for a non-sub-document to be printed.
     */
    public Document(int documentType) {
        _documentType = documentType;
        for (int i = 0; i < _fieldLength; i++) {
            _documentFields[i] = null;
        }
    }

    public int getDocumentType() {
        return _documentType;
    }

    /**
     * Linear scan returning the first field with this name, so when a name was added twice the
     * earlier field wins; an unknown name, or a null one, yields null.
     */
    public Field getField(String fieldName) {
        int index = -1;
        for (int i = 0; i < _fieldLength; i++) {
            if (_documentFields[i].getFieldName().equals(fieldName)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            return _documentFields[index];
        } else {
            return null;
        }
    }

    /**
     * Out-of-range positions, including negatives, return null rather than throwing.
     */
    public Field getField(int fieldIndex) {
        if (fieldIndex >= 0 && fieldIndex < _fieldLength) {
            return _documentFields[fieldIndex];
        } else {
            return null;
        }
    }

    /**
     * Same first-match scan as getField but returns the value, so null means either no such field
     * or a field whose value is null.
     */
    public Object getFieldValue(String fieldName) {
        int index = -1;
        for (int i = 0; i < _fieldLength; i++) {
            if (_documentFields[i].getFieldName().equals(fieldName)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            return _documentFields[index].getFieldValue();
        } else {
            return null;
        }
    }

    public Object getFieldValue(int index) {
        if (index >= 0 && index < _fieldLength) {
            return _documentFields[index].getFieldValue();
        } else {
            return null;
        }
    }

    public int getFieldLength() {
        return _fieldLength;
    }

    /**
     * Appends at the next free slot, so field order is insertion order.
     */
    public void addField(Field field) {
        if (_fieldLength < maxFieldLength) {
            _documentFields[_fieldLength] = field;
            _fieldLength++;
        }
    }

    /**
     * A top-level document prints its type name and pushes its fields one tab deeper. A
     * SUB_DOCUMENT prints no header, so a nested document's fields appear at the indent its parent
     * Field chose. Example: a SERVICE_OUTPUT at indent 0 prints its type at 0 and its fields at 1.
     */
    void list(int indent) {

        if (_documentType != SUB_DOCUMENT) {
            for (int i = 0; i < indent; i++)
                System.out.print("\t");
            System.out.println(
                "Document Type:" + _documentTypeNames[_documentType]);
            indent++;
        }

        for (int i = 0; i < _fieldLength; i++) {
            _documentFields[i].list(indent);
        }
    }

    /**
     * Entry point for debug printing, starting at indent 0.
     */
    public void list() {
        if (!_debug)
            return;
        list(0);
    }

}
