/*
 * Converts one Java type to a protobuf Value tagged with a FieldType, and back.
 */
package com.fennemex.connector.core.schema;

import com.fennemex.proto.v1.FieldType;
import com.fennemex.proto.v1.Value;

public interface TypeCodec<T> {

    FieldType fieldType();

    Value encode(T value);

    T decode(Value value);
}
