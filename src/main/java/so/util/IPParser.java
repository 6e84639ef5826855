/*
 * Matches four-byte IPv4 addresses against a pattern of alternatives separated by ';', each a
 * dotted list of up to four octet patterns. The constructor parses the whole pattern at once into
 * IPItem objects holding Oct matchers, and reports syntax errors as IllegalArgumentException.
 * match then tries the alternatives in order and succeeds on the first hit. An octet pattern is a
 * number, '*' or empty for any value, or a bracketed range or comma list, as in
 * 192.168.[1-3,10].*.
 */
package so.util;

import java.util.ArrayList;
import java.util.List;

public class IPParser
{
	private final List<IPItem> items=new ArrayList<IPItem>();

	public IPParser(String pattern)
	{
		init(pattern);
	}

	private IPItem createItem(String pattern)
	{
		return new IPItem(pattern);
	}

	private void init(String pattern)
	{
		String[] subPatterns=pattern.split("\\;");
		if(subPatterns!=null&&subPatterns.length>0)
		{
			for(int i=0;i<subPatterns.length;i++)
			{
				items.add(createItem(subPatterns[i]));
			}
		}
	}

	public boolean match(byte[] addrs)
	{
		// Any address that is not exactly four bytes, such as IPv6, never matches.
		if(addrs.length!=4) return false;
		for(IPItem item:items)
		{
			if(item.match(addrs)) return true;
		}
		return false;
	}


	private static class IPItem
	{
		private final Oct[] octs;
		IPItem(String pattern)
		{
			String[] octsPattern=pattern.split("\\.");
			if(octsPattern!=null&&octsPattern.length<=4)
			{
				// Octets missing from a short pattern stay null and accept any value, so "10.0"
				// matches every 10.0.x.y. More than four parts leave octs null, which matches
				// nothing.
				this.octs=new Oct[4];
				for(int i=0;i<octsPattern.length;i++)
				{
					this.octs[i]=new Oct(octsPattern[i]);
				}
			}
			else
			{
				this.octs=null;
			}
		}
		private boolean match(byte[] addrs)
		{
			if(this.octs==null||addrs.length!=this.octs.length) return false;
			for(int i=0;i<this.octs.length;i++)
			{
				// Bytes are signed in Java, so the mask turns 0xC0 into 192 before comparing.
				if(this.octs[i]!=null&&!this.octs[i].match(addrs[i]&0xFF)) return false;
			}
			return true;
		}
	}
	private static class Oct
	{
		private final boolean star;
		private final int a;
		private final int b;
		private final Oct[] children;
		Oct(String pattern)
		{
			boolean star=false;
			int a=-1;
			int b=-1;
			Oct[] children=null;
			if(pattern==null||pattern.length()==0||pattern.equals("*"))
			{
				star=true;
			}
			else if(pattern.charAt(0)=='['&&pattern.charAt(pattern.length()-1)==']')
			{
				// A comma list builds one child per entry, and a ranged entry is rewrapped in
				// brackets so it takes the range branch below.
				String[] parts=pattern.substring(1,pattern.length()-1).split("\\,");
				if(parts.length>1)
				{
					children=new Oct[parts.length];
					for(int i=0;i<parts.length;i++)
					{
						if(parts[i].indexOf('-')==-1)
						{
							children[i]=new Oct(parts[i]);
						}
						else
						{
							children[i]=new Oct('['+parts[i]+']');
						}
					}
				}
				else
				{
					parts=parts[0].split("\\-");
					if(parts.length==1)
					{
						a=parseInt(parts[0]);
					}
					else if(parts.length==2)
					{
						a=parseInt(parts[0]);
						b=parseInt(parts[1]);
						if(a>b) throw new IllegalArgumentException("Parse Error: '"+pattern+"' must be ["+b+'-'+a+']');
					}
					else
					{
						throw new IllegalArgumentException("Parse Error: '"+pattern);
					}
				}
			}
			else
			{
				a=parseInt(pattern);
			}
			this.children=children;
			this.star=star;
			this.a=a;
			this.b=b;
		}
		private boolean match(int value)
		{
			if(star) return true;
			// a alone means a single value; a together with b means an inclusive range.
			if(a!=-1)
			{
				if(b==-1) return a==value;
				return (a<=value&&value<=b);
			}
			if(children!=null)
			{
				for(int i=0;i<children.length;i++)
				{
					if(children[i].match(value)) return true;
				}
			}
			return false;
		}
		private int parseInt(String s)
		{
			try
			{
				int retval=Integer.parseInt(s);
				if(retval<0||retval>255) throw new IllegalArgumentException("ParseError: "+s);
				return retval;
			}
			catch(NumberFormatException ex)
			{
				throw new IllegalArgumentException("ParseError: '"+s+"' is not number.",ex);
			}
		}
	}
}
