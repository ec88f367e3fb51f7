/*
 * Maps Java classes to codecs between values and protobuf Values; withDefaults covers String,
 * Integer, Long, Double and Boolean, and register adds or replaces others. Each Simple codec pairs
 * a FieldType with the one Value kind its decode accepts.
 */
package com.fennemex.connector.core.schema;

import com.fennemex.proto.v1.FieldType;
import com.fennemex.proto.v1.Value;
import com.fennemex.proto.v1.Value.KindCase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Codecs {

    private record Simple<T>(FieldType fieldType, KindCase kind, Function<T, Value.Builder> encoder,
            Function<Value, T> decoder) implements TypeCodec<T> {

        public Value encode(T value) {
            return encoder.apply(value).build();
        }

        public T decode(Value value) {
            // Any other kind throws, e.g. the default Value, which has no kind set.
            if (value.getKindCase() != kind) throw new IllegalArgumentException("expected " + kind + " but found " + value.getKindCase());
            return decoder.apply(value);
        }
    }

    private final Map<Class<?>, TypeCodec<?>> codecs = new ConcurrentHashMap<>();

    public static Codecs withDefaults() {
        Codecs c = new Codecs();
        c.register(String.class, new Simple<>(FieldType.FIELD_TYPE_STRING, KindCase.STRING_VALUE,
                v -> Value.newBuilder().setStringValue(v), Value::getStringValue));
        // Integer and Long share FIELD_TYPE_INT and INT_VALUE, so a Long field read as Integer
        // keeps only the low 32 bits: 1L << 40 reads as 0.
        c.register(Integer.class, new Simple<>(FieldType.FIELD_TYPE_INT, KindCase.INT_VALUE,
                v -> Value.newBuilder().setIntValue(v), v -> (int) v.getIntValue()));
        c.register(Long.class, new Simple<>(FieldType.FIELD_TYPE_INT, KindCase.INT_VALUE,
                v -> Value.newBuilder().setIntValue(v), Value::getIntValue));
        c.register(Double.class, new Simple<>(FieldType.FIELD_TYPE_DOUBLE, KindCase.DOUBLE_VALUE,
                v -> Value.newBuilder().setDoubleValue(v), Value::getDoubleValue));
        c.register(Boolean.class, new Simple<>(FieldType.FIELD_TYPE_BOOL, KindCase.BOOL_VALUE,
                v -> Value.newBuilder().setBoolValue(v), Value::getBoolValue));
        return c;
    }

    public <T> void register(Class<T> type, TypeCodec<T> codec) {
        codecs.put(type, codec);
    }

    @SuppressWarnings("unchecked")
    public <T> TypeCodec<T> get(Class<T> type) {
        TypeCodec<T> codec = (TypeCodec<T>) codecs.get(type);
        // Lookup is by exact Class; an unregistered one, a subclass included, throws.
        if (codec == null) throw new IllegalArgumentException("no codec for " + type.getName());
        return codec;
    }
}
