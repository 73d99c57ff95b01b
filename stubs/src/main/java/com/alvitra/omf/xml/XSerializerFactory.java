package com.alvitra.omf.xml;

/** Stand-in for the AlviTra fabric's XML serializer factory. */
public class XSerializerFactory {
    private final XSerializer defaultSerializer = new XSerializer();

    public XSerializer getDefaultSerializer() {
        return defaultSerializer;
    }
}
