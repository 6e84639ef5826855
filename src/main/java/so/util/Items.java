/*
 * Splits a string into items on the first call to getSize, getItemAt or items, and caches the
 * resulting unmodifiable list. The supplied default item configures the StreamTokenizer and
 * decides which tokens add text and which end the current item. It also creates each item from the
 * collected text.
 */
package so.util;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Items<I extends Item<I>>

{
	private final String str;
	private final I defaultItem;
	private List<I> parsedItems;

	public Items(String str,I defaultItem)
	{
		if(defaultItem==null) throw new NullPointerException("Argument item is null");
		this.str=str;
		this.defaultItem=defaultItem;
	}

	protected List<I> parse()
	{

		List<I> v=new ArrayList<I>();
		try
		{

			StreamTokenizer st=new StreamTokenizer(new StringReader(str));

			defaultItem.initStreamTokenizer(st);

			int ttype;
			StringBuilder sb=new StringBuilder();
			while((ttype=st.nextToken())!=StreamTokenizer.TT_EOF)
			{
				if(defaultItem.isSVal(ttype))
				{
					sb.append(st.sval);
				}
				else if(defaultItem.isNVal(ttype))
				{
					// Numbers are appended as doubles, so a token 5 becomes "5.0" in the item
					// text.
					sb.append(st.nval);
				}
				else if(defaultItem.isSeparator(ttype))
				{
					if(sb.length()>0)
					{
						v.add(defaultItem.createItem(sb.toString()));
						sb.setLength(0);
					}
				}
				else if(!defaultItem.insertInSB(ttype,sb))
				{
					// Positive types are ordinary or quote characters and are kept as text;
					// unhandled negative types, such as TT_WORD, are dropped.
					if(ttype>0)
					{
						char c=(char)(ttype);
						sb.append(c);
					}
				}
			}
			if(sb.length()>0)
			{
				v.add(defaultItem.createItem(sb.toString()));
				sb.setLength(0);
			}
		}
		catch(IOException e)
		{
			// On failure, the items collected so far are still returned.
			Logger.getLogger(Items.class.getName()).log(Level.SEVERE,null,e);
		}
		return Collections.unmodifiableList(v);
	}
	public int getSize()
	{
		if(parsedItems==null)
		{
			parsedItems=parse();
		}
		return parsedItems.size();
	}
	public I getItemAt(int pos)
	{
		if(parsedItems==null)
		{
			parsedItems=parse();
		}
		return parsedItems.get(pos);
	}

	public Iterator<I> items()
	{
		if(parsedItems==null)
		{
			parsedItems=parse();
		}
		return parsedItems.iterator();
	}
	
}
