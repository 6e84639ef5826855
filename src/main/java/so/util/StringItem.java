/*
 * An Item whose tokenizer setup treats every character as ordinary: no quoted or numeric tokens
 * are recognized and no character is rewritten, while space, tab and newline count as separators.
 * Each item keeps the string it was created from.
 */
package so.util;

import java.io.StreamTokenizer;

public class StringItem implements Item<StringItem> {

    private String value;

    public StringItem() {
    }

    public StringItem(String str) {
        value = str;
    }

    public StringItem createItem(String str) {
        return new StringItem(str);
    }

    public void initStreamTokenizer(StreamTokenizer st) {
        st.resetSyntax();
    }

    public boolean isSVal(int ttype) {
        return false;
    }

    public boolean isNVal(int ttype) {
        return false;
    }

    public boolean isSeparator(int ttype) {
        return ttype == ' ' || ttype == '\t' || ttype == '\n';
    }

    public boolean insertInSB(int ttype, StringBuilder sb) {
        return false;
    }

    public String getValue() {
        return value;
    }
}
