package com.alvitra.omf.serializer;

/** Stand-in for the AlviTra fabric: any failure of a serializer. */
public class SerializerException extends Exception {
    public SerializerException(String message, Throwable cause) { super(message, cause); }
}
