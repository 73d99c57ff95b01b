package com.alvitra.omf.xml;

import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.serializer.SerializerException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

/** Stand-in for the AlviTra fabric's XML serializer, over jackson-dataformat-xml. */
public class XSerializer {
    private static final XmlMapper MAPPER = JSONSerializerFactory.fieldMapper(new XmlMapper());

    /** Writes the object with the type name as its root element. */
    public String serialize(String type, Object object) throws SerializerException {
        try {
            return MAPPER.writer().withRootName(type).writeValueAsString(object);
        } catch (Exception e) {
            throw new SerializerException("cannot serialize " + type + " as XML: " + e.getMessage(), e);
        }
    }
}
