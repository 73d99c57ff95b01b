package com.alvitra.omf.json;

import com.alvitra.omf.json.jackson.JSONSerializer;
import com.alvitra.omf.json.jackson.JsonNotation;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Stand-in for the AlviTra fabric's JSON serializer factory, over Jackson. */
public class JSONSerializerFactory {
    private static final JSONSerializerFactory INSTANCE = new JSONSerializerFactory();
    /** The JSON mapper of every fabric serializer; Jackson mappers are safe to share once set up. */
    public static final ObjectMapper FIELD_MAPPER = fieldMapper(new ObjectMapper());

    public static JSONSerializerFactory getInstance() {
        return INSTANCE;
    }

    /** The one mapper setup of the fabric's serializers: fields of any visibility are the properties. */
    public static <M extends ObjectMapper> M fieldMapper(M mapper) {
        mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        return mapper;
    }

    public ObjectMapper getDefaultEmptyMapper() {
        return new ObjectMapper();
    }

    public JSONSerializer getDefaultSerializer() {
        return JSONSerializer.builder().setJsonNotation(JsonNotation.TYPE).build();
    }
}
