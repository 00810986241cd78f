/*
 * Pairs a name with any value to form one entry of a Document, and prints itself for
 * Document.list. Printing recurses: arrays are shown one element per line with an index suffix,
 * and any Document value or element is printed beneath its name one tab deeper.
 */
package com.sample.document;

import java.io.Serializable;

public class Field implements Serializable {

    private String _fieldName;
    private Object _fieldValue;

    public Field(String fieldName, Object fieldValue) {
        _fieldName = fieldName;
        _fieldValue = fieldValue;
    }

    public Object getFieldValue() {
        return _fieldValue;
    }

    public String getFieldName() {
        return _fieldName;
    }

    void list(int indent) {
        // Example: a field named Deposits holding two Documents at indent 1 prints Deposits[0] and
        // Deposits[1], each followed by that document's fields at indent 2. Plain elements print
        // as name[i], a tab, then the value.
        if (_fieldValue instanceof Object[]) {
            int length = ((Object[]) _fieldValue).length;
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < indent; j++)
                    System.out.print("\t");
                Object fieldValueElement = ((Object[]) _fieldValue)[i];
                if (fieldValueElement instanceof Document) {
                    System.out.println(_fieldName + "[" + i + "]");
                    ((Document) fieldValueElement).list(indent + 1);
                }
                else {
                    System.out.println(
                        _fieldName
                            + "["
                            + i
                            + "]"
                            + "\t"
                            + fieldValueElement);
                }
            }
        }
        else {
            for (int i = 0; i < indent; i++)
                System.out.print("\t");
            if (_fieldValue instanceof Document) {
                System.out.println(_fieldName);
                ((Document) _fieldValue).list(indent + 1);
            }
            else {
                System.out.println(_fieldName + "\t" + _fieldValue);
            }
        }
    }
}
