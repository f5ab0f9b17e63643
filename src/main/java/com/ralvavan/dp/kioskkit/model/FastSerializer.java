/*
 * Converts objects to and from byte arrays with the FST serialization library, using one
 * configuration that every call shares. Errors are printed and turned into a null result instead
 * of being thrown.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.utils.zave.ZavePart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;

public class FastSerializer {
    /**
     * Created once in the static block and used in both directions, so bytes are read back with
     * the same class registrations used to write them.
     */
    private static FSTConfiguration conf;

    /* STATIC CONSTRUCTORS */

    static {
        conf = FSTConfiguration.createDefaultConfiguration();
        conf.registerClass(ZavePart.class);
    }

    /* PUBLIC METHODS */

    public static byte[] toByteArray(Object object) {
        return toByteArray(object, Object.class);
    }

    /**
     * Returns null for a null object or when writing fails; clazz is passed to FST as the expected
     * type of the object.
     */
    public static byte[] toByteArray(Object object, Class clazz) {
        byte[] buffer = null;
        if (object != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FSTObjectOutput out2 = conf.getObjectOutput(out);
            try {
                out2.writeObject(object, clazz);
                out2.flush();
                buffer = out.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }

    /**
     * Returns null for a null buffer, an unknown class or a read error, so a null result does not
     * say which of these happened.
     */
    public static Object fromByteArray(byte[] buffer) {
        Object returnObject = null;
        if (buffer != null) {
            ByteArrayInputStream in = new ByteArrayInputStream(buffer);
            FSTObjectInput in2 = conf.getObjectInput(in);
            try {
                returnObject = in2.readObject();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return returnObject;
    }

}
