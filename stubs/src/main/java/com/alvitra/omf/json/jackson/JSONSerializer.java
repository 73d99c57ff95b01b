package com.alvitra.omf.json.jackson;

import com.alvitra.omf.json.JSONSerializerFactory;
import com.alvitra.omf.mf.admin.ObjectMediationAliasManager;
import com.alvitra.omf.serializer.SerializerException;
import com.alvitra.runtime.RuntimeContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * Stand-in for the AlviTra fabric's JSON serializer, over Jackson. With the TYPE notation an
 * object is written as {"type":object}, unless the level is NONE; a type name is read through the
 * alias manager.
 */
public class JSONSerializer {
    private static final ObjectMapper MAPPER = JSONSerializerFactory.FIELD_MAPPER;

    private final ObjectMediationAliasManager aliasManager;
    private final String name;
    private final boolean wrapped;

    private JSONSerializer(JsonSerializerBuilderImpl builder) {
        this.aliasManager = builder.aliasManager;
        this.name = builder.name;
        this.wrapped = builder.notation == JsonNotation.TYPE && !Arrays.asList(builder.levels).contains(JsonNotationLevel.NONE);
    }

    public static JsonSerializerBuilderImpl builder() {
        return new JsonSerializerBuilderImpl();
    }

    public String serialize(String type, Object object) throws SerializerException {
        return serialize(wrapped ? Collections.singletonMap(type, object) : object);
    }

    public String serialize(Object object) throws SerializerException {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            throw new SerializerException(name + ": cannot serialize: " + e.getMessage(), e);
        }
    }

    public Object deserialize(String type, byte[] data) throws SerializerException {
        return deserialize(type, new String(data, StandardCharsets.UTF_8));
    }

    /** A root object whose only field is the type name is unwrapped first. */
    public Object deserialize(String type, String data) throws SerializerException {
        ObjectMediationAliasManager aliases = aliasManager != null ? aliasManager : RuntimeContext.getInstance().getSemanticAliasManager();
        Class<?> target = aliases.getAliasClass(type);
        try {
            if (target == null)
                throw new IllegalArgumentException("unknown type '" + type + "'");
            JsonNode root = MAPPER.readTree(data);
            if (root.isMissingNode())
                throw new IllegalArgumentException("no content");
            if (root.isObject() && root.size() == 1 && root.has(type))
                root = root.get(type);
            return MAPPER.treeToValue(root, target);
        } catch (Exception e) {
            throw new SerializerException(name + ": cannot deserialize " + type + ": " + e.getMessage(), e);
        }
    }

    public static class JsonSerializerBuilderImpl {
        private ObjectMediationAliasManager aliasManager;
        private String name = "JSONSerializer";
        private JsonNotation notation;
        private JsonNotationLevel[] levels = { JsonNotationLevel.ROOT };

        public JsonSerializerBuilderImpl setAliasManager(ObjectMediationAliasManager aliasManager) {
            this.aliasManager = aliasManager;
            return this;
        }

        public JsonSerializerBuilderImpl setName(String name) {
            this.name = name;
            return this;
        }

        public JsonSerializerBuilderImpl setJsonNotation(JsonNotation notation) {
            this.notation = notation;
            return this;
        }

        public JsonSerializerBuilderImpl setJsonNotationLevel(JsonNotationLevel... levels) {
            this.levels = levels;
            return this;
        }

        public JSONSerializer build() {
            return new JSONSerializer(this);
        }
    }
}
