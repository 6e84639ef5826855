/*
 * Wraps a boolean parsed from text in a lenient or a strict mode, and prints it either as
 * true/false or as 1/0.
 */
package so.util;

import java.io.Serializable;

public class Bool implements Serializable {
    private static final long serialVersionUID = -5030238212156003304L;

    private boolean value = false;

    public Bool(String strValue) {
        this(strValue, false);
    }

    /**
     * Empty input gives false in lenient mode and throws in strict mode. Other input is trimmed
     * before parsing.
     */
    public Bool(String strValue, boolean strict) throws IllegalArgumentException {
        if (StringUtil.isEmptyString(strValue)) {
            if (strict)
                throw new IllegalArgumentException("It's not a Boll value!");
            else
                value = false;
        }
        else {
            if (strict)
                value = parseStrict(strValue.trim());
            else 
                value = parse(strValue.trim());
        }
    }

    public Bool(boolean val) {
        value = val;
    }

    public boolean booleanValue() {
        return value;
    }

    public String toStringAttribute() {
        return value ? "1" : "0";
    }

    public String toString() {
        return Boolean.toString(value);
    }

    /**
     * Returns null rather than false for null or blank input, so callers can tell a missing value
     * from false.
     */
    public static Boolean parseBoolean(String strValue) {
        if (strValue == null) return null;
        String value = strValue.trim();
        if (value.length() == 0) return null;
        else return (parse(value) ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Accepts true, yes, y or on in any case, or any nonzero integer such as "-3". Every other
     * text, such as "maybe", gives false.
     */
    public static boolean parse(String value) {
        if (!"true".equalsIgnoreCase(value) && !"yes".equalsIgnoreCase(value) && !"y".equalsIgnoreCase(value) && !"on".equalsIgnoreCase(value)) {
            try {
                int i = Integer.parseInt(value);
                if (i == 0) return false;
                else return true;
            }
            catch (NumberFormatException ex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Also recognizes false, no, n and off. Integers follow the same rule ("0" is false, "2" is
     * true), and any other text throws instead of giving false.
     */
    public static boolean parseStrict(String value) throws IllegalArgumentException {
        if (StringUtil.isEmptyString(value))
            throw new IllegalArgumentException("It's not a Boll value!");
        if ("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value))
            return true;
        else if ("false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value) || "n".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value))
            return false;
        else {
            try {
                int i = Integer.parseInt(value);
                return (i != 0);
            }
            catch (NumberFormatException ex) {
                throw new IllegalArgumentException("It's not a Boll value!");
            }
        }
    }
}
