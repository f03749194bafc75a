/*
 * Registered under the name "string", this serializer turns a String into bytes and back using the
 * platform default charset; any non-String object fails the cast.
 */
package com.telnono.tmssso.core.spi;

import io.jboot.components.serializer.JbootSerializer;
import io.jboot.core.spi.JbootSpi;

@JbootSpi(value = "string")
public class StringSerializer implements JbootSerializer {
    @Override
    public byte[] serialize(Object object) {
        String s = (String) object;
        return s.getBytes();
    }

    @Override
    public Object deserialize(byte[] bytes) {
        return new String(bytes);
    }

}
