/*
 * Describes a token-based item type that Items uses both as a prototype through createItem and as
 * the classifier of StreamTokenizer token types.
 */
package so.util;

import java.io.StreamTokenizer;

public interface Item<I extends Item<I>> 
{
	I createItem(String val);

	void initStreamTokenizer(StreamTokenizer st);

	boolean isSVal(int ttype);
	boolean isNVal(int ttype);
	boolean isSeparator(int ttype);
	boolean insertInSB(int ttype,StringBuilder sb);

    String getValue();
}
