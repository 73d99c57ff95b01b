/*
 * Turns raw query response bytes into a result of type T.
 */
package com.alvitra.sf.connection.soql;

public interface SOQLResultConverter<T> {
    
    T convert(byte[] data) throws SOQLException;
}
