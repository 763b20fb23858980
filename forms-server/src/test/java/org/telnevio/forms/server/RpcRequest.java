/*
 * Builds the text of a GWT RPC call to FormsServiceExt: the version and flags header, a string
 * table, then a payload of '|'-terminated tokens that refer to the table. The of method writes the
 * fixed header strings, the parameter types and the arguments in that order. The string helper
 * deduplicates table entries and writes 1-based references, and the value helper recurses through
 * maps and object fields. POLICY decides both the type signatures and which fields are written.
 */
package org.telnevio.forms.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.telnevio.forms.client.rpc.FormsServiceExt;

import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.google.gwt.user.server.rpc.impl.SerializabilityUtil;

/**
 * Writes a call of {@link FormsServiceExt} as the GWT client sends it, with the type signatures of the legacy
 * serialization policy that the servlet applies.
 */
final class RpcRequest {

    /**
     * One policy serves both signature encoding and field selection, so the written types and
     * fields follow the same rules.
     */
    private static final SerializationPolicy POLICY = RPC.getDefaultSerializationPolicy();

    /**
     * Distinct strings in order of first use; a string's reference in the payload is its index
     * here plus one.
     */
    private final List<String> strings = new ArrayList<String>();

    /**
     * Each token is followed by '|', so the finished payload already ends with a separator.
     */
    private final StringBuilder payload = new StringBuilder();

    static String of(final String methodName, final Object... arguments) throws Exception {
        // Takes the first method with that name, so for an overloaded name the one chosen depends
        // on the order that getMethods returns.
        final Method method = Arrays.stream(FormsServiceExt.class.getMethods()).filter(m -> m.getName().equals(methodName)).findFirst().get();
        final RpcRequest request = new RpcRequest();
        // Module base URL, strategy name, interface name and method name come first, each as a
        // table reference in the payload.
        request.string("http://localhost/forms/");
        request.string("permutation");
        request.string(FormsServiceExt.class.getName());
        request.string(methodName);
        // The argument count is a raw number, not a string reference.
        request.payload.append(arguments.length).append('|');
        for (final Class<?> type : method.getParameterTypes()) {
            // Only String parameters are written as an encoded instance reference; every other
            // type is written as its plain class name.
            request.string(type == String.class ? signature(type) : type.getName());
        }
        for (int i = 0; i < arguments.length; i++) {
            request.value(method.getParameterTypes()[i], arguments[i]);
        }
        // Example: with five table entries the result reads "7|0|5|", then the five strings joined
        // by '|', then '|' and the payload.
        return "7|0|" + request.strings.size() + "|" + String.join("|", request.strings) + "|" + request.payload;
    }

    private static String signature(final Class<?> type) {
        return SerializabilityUtil.encodeSerializedInstanceReference(type, POLICY);
    }

    /**
     * Example: writing "x", "y" and then "x" again gives the table [x, y] and the payload
     * "1|2|1|"; a null writes 0 and adds nothing to the table.
     */
    private void string(final String value) {
        if (value != null && !strings.contains(value)) {
            strings.add(value);
        }
        payload.append(value == null ? 0 : strings.indexOf(value) + 1).append('|');
    }

    private void value(final Class<?> type, final Object value) throws Exception {
        if (type == boolean.class) {
            // Booleans become 1 or 0, and ints are written as their decimal text.
            payload.append((Boolean) value ? 1 : 0).append('|');
        } else if (type == int.class) {
            payload.append(value).append('|');
        } else if (type == String.class) {
            string((String) value);
        } else if (value == null) {
            payload.append("0|");
        } else {
            // The signature comes from the runtime class, not the declared type, so a subclass
            // value carries its own type.
            string(signature(value.getClass()));
            if (value instanceof String) {
                string((String) value);
            } else if (value instanceof Map) {
                // A map writes its size, then each key followed by its value, each as Object so
                // each entry carries its own signature or 0.
                payload.append(((Map<?, ?>) value).size()).append('|');
                for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    value(Object.class, entry.getKey());
                    value(Object.class, entry.getValue());
                }
            } else {
                // Walks from the runtime class up to, but not including, Object, so subclass
                // fields are written before superclass fields.
                for (Class<?> fieldsType = value.getClass(); fieldsType != Object.class; fieldsType = fieldsType.getSuperclass()) {
                    for (final Field field : SerializabilityUtil.applyFieldSerializationPolicy(fieldsType, POLICY)) {
                        // Needed to read private fields.
                        field.setAccessible(true);
                        value(field.getType(), field.get(value));
                    }
                }
            }
        }
    }

}
