/*
 * Provides static helpers that treat arrays reflectively as Object: type checks, nesting depth,
 * innermost element type, length and element access. It also compares nested arrays deeply, builds
 * same-shaped array classes over a new base type, and offers null-passing clones and list search
 * and resize helpers.
 */
package so.util;

import java.lang.reflect.Array;
import java.util.List;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    public static boolean isArray(Object obj) {
        return (obj != null) && obj.getClass().isArray();
    }

    /**
     * Counts how deeply the runtime class is nested: int[][] gives 2, and a non-array or null
     * gives 0.
     */
    public static int getDimension(Object obj) {
        int dim = 0;
        if (obj != null) {
            Class<?> clazz = obj.getClass();
            while (clazz.isArray()) {
                clazz = clazz.getComponentType();
                dim++;
            }
        }
        return dim;
    }

    /**
     * Strips every array level: int[][] gives int, a non-array gives its own class, and null gives
     * null.
     */
    public static Class<?> getComponentType(Object obj) {
        Class<?> clazz = null;
        if (obj != null) {
            clazz = obj.getClass();
            while (clazz.isArray()) {
                clazz = clazz.getComponentType();
            }
        }
        return clazz;
    }

    /**
     * Returns -1 for null or a non-array, which keeps those cases apart from an empty array's 0.
     */
    public static int getLenght(Object obj) {
        if (obj != null) {
            Class<?> clazz = obj.getClass();
            if (clazz.isArray())
                return Array.getLength(obj);
        }
        return -1;
    }


    public static Object get(Object array, int index) {
        return Array.get(array, index);
    }


    /**
     * Compares two arrays.
     * <P>
     * Два массива считаются эквлвалентными,
     * если обоих на их номерах(0,1,...) лежат или равные объекты
     * по методу <code>equals()</code> или массивы, которые в свою очередь
     * эквивалентны по методу этого метода соот. массива;
     * либо по нулевым указателям.
     */
    public static boolean equals(Object a, Object b) {
        // Returns false unless both arguments are arrays of equal length, so equals(null, null) is
        // false, while null elements at the same index match. Array.get boxes primitives, so
        // int[]{1} and long[]{1L} differ because Integer.equals(Long) is false.
        if (isArray(a) && isArray(b) &&
            getLenght(a) == getLenght(b)) {
            for (int i = 0; i < getLenght(a); i++) {
                Object vala = get(a, i);
                Object valb = get(b, i);
                if (vala != valb) {
                    boolean aIsArray = isArray(vala);
                    boolean bIsArray = isArray(valb);
                    if (aIsArray && bIsArray) {
                        if (!equals(vala, valb)) {
                            return false;
                        }
                    } else if (aIsArray || bIsArray) {
                        return false;
                    } else {
                        if ((vala != null && !vala.equals(valb)) ||
                            (vala == null && valb != null)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds a class with the array's depth over baseClass, one level at a time, from zero-length
     * arrays. A String[][] with Object as base gives Object[][]. If baseClass is already the
     * innermost type, the array's own class is returned.
     */
    public static Class<?> generateClass(Object array, Class<?> baseClass) {
        if (baseClass.equals(getComponentType(array))) {
            return array.getClass();
        }
        int dim = getDimension(array);
        Class<?> clazz = baseClass;
        for (int i = 0; i < dim; i++) {
            clazz = Array.newInstance(clazz, 0).getClass();
        }
        return clazz;
    }


    /**
     * Allocates only the top level, with src's length. For a String[2][3] with base Object, the
     * result is an Object[2][] whose rows are null.
     */
    public static Object newInstance(Object src, Class<?> baseClass) {
        Class<?> clazz = generateClass(src, baseClass);
        return Array.newInstance(clazz.getComponentType(), getLenght(src));
    }

    public static byte[] cloneByteArray(byte[] b) {
        byte[] rval = null;
        if (b != null) {
            rval = new byte[b.length];
            System.arraycopy(b, 0, rval, 0, b.length);
        }
        return rval;
    }

    /**
     * Searches from index onward and shifts the match back to list positions: for [a,b,a], target
     * a and index 1, the sublist [b,a] gives 1, so 2 is returned. An index outside 0..size-1
     * returns -1.
     */
    public static int indexOf(List<?> list, Object target, int index) {
        if (index == 0) return list.indexOf(target);
        if (index < list.size() && index >= 0) {
            List<?> v = list.subList(index, list.size());
            int idx = v.indexOf(target);
            if (idx == -1) return -1;
            else
                return index + idx;
        }
        return -1;
    }

    public static <T> void setSize(List<T> list, int size) {
        setSize(list, size, null);
    }         

    /**
     * Pads with defValue or trims from the end. With length 5 and size 3, indexes 4 and then 3 are
     * removed.
     */
    public static <T> void setSize(List<? super T> list, int size, T defValue) {
        int len = list.size();
        if (size == 0)
            list.clear();
        else if (len < size) {
            for (int i = len; i < size; i++) list.add(defValue);
        }
        else if (len > size) {
            for (int i = len; i > size; i--) list.remove(i - 1);
        }
    }

    public static <T> T[] cloneArray(T[] a) {
        return  (a != null) ? a.clone() : null;
    }

    public static boolean[] cloneArray(boolean[] a) {
        return  (a != null) ? a.clone() : null;
    }

    public static byte[] cloneArray(byte[] a) {
        return  (a != null) ? a.clone() : null;
    }

    public static short[] cloneArray(short[] a) {
        return  (a != null) ? a.clone() : null;
    }

    public static char[] cloneArray(char[] a) {
        return  (a != null) ? a.clone() : null;
    }

    public static int[] cloneArray(int[] a) {
        return  (a != null) ? a.clone() : null;
    }

    public static long[] cloneArray(long[] a) {
        return  (a != null) ? a.clone() : null;
    }

    public static float[] cloneArray(float[] a) {
        return  (a != null) ? a.clone() : null;
    }

    public static double[] cloneArray(double[] a) {
        return  (a != null) ? a.clone() : null;
    }

}
