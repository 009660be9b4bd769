/*
 * Adds up a byte estimate in one running long through reserve calls, using fixed sizes: a 16-byte
 * object header, a 24-byte array header, 4-byte references and the usual widths of primitives.
 * getEstimate reads the total, and nothing in the class resets it.
 */
package javax.realtime;

import java.lang.reflect.Field;

public final class SizeEstimator {
    /**
     * Estimate total memory
     * 
     * @return long of the estimate
     */
    public long getEstimate() {
        return estimate;
    }

    /**
     * Add reservation
     */
    public void reserve(Class cls, int howMany) {
        if (cls == null) {
            throw new IllegalArgumentException("Null class");
        }
        // Each instance costs the header plus its field size; for a class with one int and one
        // long field, reserve(cls, 3) adds (16 + 12) * 3 = 84.
        estimate += ((objectOverheadImpl() + componentSizeImpl(cls)) * howMany);
    }

    /**
     * Add reservation
     */
    public void reserve(SizeEstimator other) {
        if (other == null) {
            throw new IllegalArgumentException("Null SizeEstimator");
        }
        estimate += other.getEstimate();
    }

    /**
     * Add reservation
     */
    public void reserve(SizeEstimator other, int howMany) {
        if (other == null) {
            throw new IllegalArgumentException("Null SizeEstimator");
        }
        estimate += (howMany * other.getEstimate());
    }

    /**
     * Add reservation
     */
    public void reserveArray(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("Length is negative");
        }
        // Counts reference slots only; reserveArray(10) adds 24 + 4 * 10 = 64.
        estimate += (arrayOverheadImpl(length) + referenceSizeImpl() * length);
    }

    /**
     * Add reservation
     */
    public void reserveArray(int length, Class type) {
        if (length < 0) {
            throw new IllegalArgumentException("Length is negative");
        }
        if (type == null) {
            throw new IllegalArgumentException("Null type");
        }
        if (type.isPrimitive() == false) {
            throw new IllegalArgumentException("Type not primitive");
        }
        // reserveArray(10, long.class) adds 24 + 8 * 10 = 104.
        estimate += (arrayOverheadImpl(length) + componentSizeImpl(type) * length);
    }

    /**
     * Primitives return their width. Any other class walks itself and all its superclasses, adding
     * 8 per long or double field and 4 for every other field, static fields included; when
     * declared fields are refused, only the public fields are counted.
     */
    int componentSizeImpl(Class cls) {
        int rc = 0;
        if (cls == byte.class) {
            return 1;
        }
        if (cls == boolean.class) {
            return 1;
        }
        if (cls == char.class) {
            return 2;
        }
        if (cls == short.class) {
            return 2;
        }
        if (cls == int.class) {
            return 4;
        }
        if (cls == float.class) {
            return 4;
        }
        if (cls == long.class) {
            return 8;
        }
        if (cls == double.class) {
            return 8;
        }

        do {
            // If we can't get Declared Fields then we have to handle this as
            // best as we can.
            Field[] fs;
            try {
                fs = cls.getDeclaredFields();
            } catch (SecurityException e) {
                fs = cls.getFields();
            }
            for (int i = 0; i < fs.length; i++) {
                if (fs[i].getType() == long.class || fs[i].getType() == double.class) {
                    rc += 8;
                } else {
                    rc += 4;
                }
            }
            cls = cls.getSuperclass();
        } while (cls != null);
        return rc;
    }

    int referenceSizeImpl() {
        return 4;
    }

    int objectOverheadImpl() {
        return 16;
    }

    /**
     * Array overhead is a flat 24 bytes whatever the length.
     */
    int arrayOverheadImpl(int numElements) {
        return 24;
    }

    private long estimate;
    
}
