/*
 * Encodes and decodes values for DataOutput and DataInput streams, and converts loosely typed
 * objects to specific Java types. Variable-size data (byte arrays, UTF-8 strings, big numbers, bit
 * sets) is written behind a length prefix from writeLen and read back through readLen. Each reader
 * must therefore be paired with the writer of the same shape and called in the same order as the
 * writes. Numbers are tagged with the integer type codes shared by writeNumber, readNumber and
 * getNumberType. The convertTo methods do not touch streams, and the Object overloads report
 * unconvertible input as IOException; the class holds no state.
 */
package so.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.calendar.DateValue;

/**
 * Binary IO Utils functions
 */

public final class IOUtil 
{
	/**
	 * Type codes for writeNumber, readNumber and getNumberType. They occupy 0 to 7, so BIG_DEC
	 * also serves as the three-bit mask in numberType, and a code above 7 would not survive that
	 * mask.
	 */
	public static final int BYTE=0;
	public static final int SHORT=1;
	public static final int INT=2;
	public static final int LONG=3;
	public static final int FLOAT=4;
	public static final int DOUBLE=5;
	public static final int BIG_INT=6;
	public static final int BIG_DEC=7;
		
	public static void writeTime(DataOutput out,Date date) throws IOException
	{
		long time = date.getTime();
		// Keeps only the milliseconds since UTC midnight, so 10:00 UTC on any day gives
		// 36,000,000. The date part is lost, and an instant before the epoch gives a negative
		// remainder.
		int val=(int)(time%(24*60*60*1000L));
		out.writeInt(val);
	}
	
	public static Date readTime(DataInput in) throws IOException
	{
		// The stored offset is used directly as epoch milliseconds, so the day that was written is
		// not restored; only the offset from the epoch is.
		return new Date(in.readInt()&0xFFFFFFFF);
	}
	
	public static void writeDate(DataOutput out,Date date) throws IOException
	{
		long time = date.getTime();
		// Whole days since the epoch in UTC, with the time of day dropped: 3 days plus 5 ms is
		// written as 3. Division truncates toward zero, so an instant shortly before the epoch is
		// written as 0.
		int val=(int)(time/(24*60*60*1000L));
		out.writeInt(val);
	}
	
	public static Date readDate(DataInput in) throws IOException
	{
		// Multiplying back by the milliseconds in a day yields UTC midnight of the stored day.
		return new Date((in.readInt()&0xFFFFFFFF)*(24*60*60*1000L));
	}

	public static void writeDateValue(DataOutput out,Date date) throws IOException
	{
		// The default Calendar uses the default time zone, so year, month and day are local
		// fields, not UTC ones. The reading side must use the same zone to get the same day.
		Calendar cal=Calendar.getInstance();
		cal.setTime(date);
		out.writeInt(cal.get(Calendar.YEAR));
		// Calendar.MONTH is zero-based, so January is written as 0, and readDateValue passes it
		// straight back to Calendar.MONTH.
		out.writeShort(cal.get(Calendar.MONTH));
		out.writeShort(cal.get(Calendar.DAY_OF_MONTH));
	}
	
	public static Date readDateValue(DataInput in) throws IOException
	{
		int year = in.readInt();
		int month = in.readShort();
		int day = in.readShort();
		Calendar cal=Calendar.getInstance();
		// clear() zeroes hour, minute, second and millisecond, so the result is local midnight of
		// the stored day rather than carrying the current time.
		cal.clear();
		cal.set(Calendar.YEAR,year);
		cal.set(Calendar.MONTH,month);
		cal.set(Calendar.DAY_OF_MONTH,day);
		return new DateValue(cal.getTimeInMillis());
	}

	public static void writeDatetime(DataOutput out,Date date) throws IOException
	{
		// Writes full epoch milliseconds, so this is the only date form here that round-trips an
		// instant exactly.
		out.writeLong(date.getTime());
	}
	
	public static Date readDatetime(DataInput in) throws IOException
	{
		return new Date(in.readLong());
	}
	
	/**
	 * Write length of sequence in UTF8 style
	 */
	public static void writeLen(DataOutput out,int len) throws IOException
	{
		// The count of leading one bits in the first byte tells readLen how many bytes follow.
		// 0xxxxxxx alone covers up to 127, 10xxxxxx plus one byte up to 16383, 110xxxxx plus two
		// up to 2097151, and 1110xxxx plus three up to 268435455; 0xFF plus four full bytes covers
		// the rest. For example, 300 (0x12C) becomes 0x81 0x2C.
		if(len < 128) 
		{
			out.writeByte((byte)len);
		} 
		else if(len < 16384) 
		{
			out.writeByte((byte)(((len>>8)&0x000000FF)|0x80));
			// out.write(int) writes the low eight bits just as writeByte does, so mixing the two
			// calls does not change the encoding.
			out.write((byte)(len&0x000000FF));
		} 
		else if(len < 2097152) 
		{
			out.writeByte((byte)(((len>>16)&0x000000FF)|0xC0));
			out.writeByte((byte)((len>>8)&0x000000FF));
			out.writeByte((byte)(len&0x000000FF));
		} 
		else 
		{
			if(len < 268435456) 
			{
				out.writeByte((byte)(((len>>24)&0x000000FF)|0xE0));
			} 
			else 
			{
				// Lengths of 268435456 and above do not fit the 28 value bits of the four-byte
				// form, so a full 0xFF marker is followed by all four bytes of the value.
				out.write((byte)0xFF);
				out.writeByte((byte)((len>>24)&0x000000FF));
			}
			out.writeByte((byte)((len>>16)&0x000000FF));
			out.writeByte((byte)((len>>8)&0x000000FF));
			out.writeByte((byte)(len&0x000000FF));
		}
	}

	/**
	 * Read length of sequence in UTF8 style
	 */
	public static int readLen(DataInput in) throws IOException
	{
		// Masking undoes the sign extension of readByte, so the prefix bits can be tested on a
		// value from 0 to 255.
		int c=in.readByte()&0x00FF;
		int retval=c;
		if((c&0x80)!=0) 
		{
			// max counts the bytes after the first one: one plus one per further leading one bit,
			// up to four. For 0x81 0x2C, bit 7 set and bit 6 clear give max 1 and c 0x01, and the
			// loop then shifts in 0x2C, giving 300.
			int max=1;
			if((c&0x40)!=0) 
			{
				++max;
				if((c&0x20)!=0) 
				{
					++max;
					if((c&0x10)!=0) 
					{
						++max;
						// In the 0xFF form the first byte carries no value bits, so it is zeroed
						// and the four following bytes form the whole value.
						c=0;
					}
					c&=0x001F;
				} 
				else 
				{
					c&=0x003F;
				}
			} 
			else 
			{
				c&=0x007F;
			}
			retval=c;
			// Each extra byte is shifted in below the bits kept so far, most significant first. In
			// the 0xFF form, a first value byte of 0x80 or more yields a negative int, which
			// readBytes rejects.
			for(int i=0;i<max;++i) 
			{
				c=in.readByte()&0x00FF;
				retval<<=8;
				retval|=c;
			}
		}
		return retval;
	}
		
	public static void writeBytes(DataOutput out,byte[] data) throws IOException
	{
		writeLen(out,data.length);
		out.write(data);
	}
	
	public static void writeBytes(DataOutput out,byte[] data,int off,int len) throws IOException
	{
		// Rejects ranges outside data before anything is written, so a bad call leaves the stream
		// untouched.
		if(off<0||len<0||data.length<off+len) throw new IndexOutOfBoundsException();
		writeLen(out,len);
		out.write(data,off,len);
	}

	public static byte[] readBytes(DataInput in) throws IOException
	{
		int len = readLen(in);
		if(len<0) throw new IOException("Invalid length of sequence: "+len);
		// The buffer starts at no more than 8192 bytes and at most doubles per pass, up to len, so
		// memory grows only as data actually arrives. A huge length from a damaged stream fails in
		// readFully with EOF instead of allocating the full claim. For len 20000 the sizes are
		// 8192, 16384, then 20000.
		byte[] data = new byte[Math.min(len,8192)];
		int filled = 0;
		while(true)
		{
			// Only the unfilled tail is read, since copyOf kept the bytes already read. A zero
			// length reads nothing and returns an empty array on the first pass.
			in.readFully(data,filled,data.length-filled);
			filled = data.length;
			if(filled==len) return data;
			// The long multiply keeps 2*filled from overflowing int before Math.min caps it at
			// len.
			data = Arrays.copyOf(data,(int)Math.min(len,2L*filled));
		}
	}
	
	
	public static void writeBytes(DataOutput out,ByteBuffer buf) throws IOException
	{
		// array() needs a writable, array-backed buffer; direct or read-only buffers make it
		// throw. The bytes from position to limit are written, and the buffer's position is left
		// unchanged.
		byte[] data = buf.array();
		int off = buf.arrayOffset()+buf.position();
		int len = buf.remaining();
		writeLen(out,len);
		out.write(data,off,len);
	}
	
	public static void writeString(DataOutput out,String str) throws IOException
	{
		// The prefix counts UTF-8 bytes, not chars, so "é" is written as length 2 followed by two
		// bytes.
		writeBytes(out,str.getBytes("UTF-8"));
	}

	public static String readString(DataInput in) throws IOException
	{
		return new String(readBytes(in),"UTF-8");
	}
	
	public static void writeBigInt(DataOutput out,BigInteger val) throws IOException
	{		
		// toByteArray gives the minimal big-endian two's-complement form with the sign in the top
		// bit. So 255 needs two bytes (0x00 0xFF), and zero takes one byte.
		writeBytes(out,val.toByteArray());		
	}
	
	public static BigInteger readBigInt(DataInput in) throws IOException
	{		
		// new BigInteger throws NumberFormatException on a zero-length array, which writeBigInt
		// never produces because toByteArray returns at least one byte.
		return new BigInteger(readBytes(in));		
	}

	public static void writeBigDecimal(DataOutput out,BigDecimal val) throws IOException
	{	
		// The scale goes first as a plain int, then the unscaled value, so 12.34 is written as
		// scale 2 and unscaled 1234.
		out.writeInt(val.scale());
		writeBigInt(out, val.unscaledValue());
	}
	
	public static BigDecimal readBigDecimal(DataInput in) throws IOException
	{		
		int scale = in.readInt();
		return new BigDecimal(readBigInt(in),scale);		
	}



	
	/**
	 * type picks the wire form, and nbr is narrowed to it by the matching xValue call, so 300
	 * written as BYTE comes back as 44.
	 */
	public static void writeNumber(DataOutput out,int type,Number nbr) throws IOException
	{
		switch(type)
		{
		case BYTE : out.writeByte(nbr.byteValue()); break;
		case SHORT : out.writeShort(nbr.shortValue()); break;
		case INT : out.writeInt(nbr.intValue()); break;
		case LONG : out.writeLong(nbr.longValue()); break;
		case FLOAT : out.writeFloat(nbr.floatValue()); break;
		case DOUBLE : out.writeDouble(nbr.doubleValue()); break;
		case BIG_INT : 
			// Other Number types go through longValue, so a Double 2.7 is stored as 2.
			if(nbr instanceof BigInteger)
				writeBigInt(out,(BigInteger)nbr);
			else
				writeBigInt(out,BigInteger.valueOf(nbr.longValue())); 
			break;
		case BIG_DEC : 
			// A non-BigDecimal goes through doubleValue and the double constructor, which keeps
			// the exact binary value. A Float 0.1f is therefore stored as a long decimal
			// expansion, not as 0.1.
			if(nbr instanceof BigDecimal)
				writeBigDecimal(out,(BigDecimal)nbr);
			else
				writeBigDecimal(out,new BigDecimal(nbr.doubleValue()));
			break;
		default:
			throw new IllegalArgumentException("Unsuported Number type: "+type);
		}	
	}
	
	public static Number readNumber(DataInput in,int type) throws IOException
	{
		Number rval;
		switch(type)
		{
		// The mask and cast restore the signed byte, which autoboxes to Byte. Each case boxes to
		// the wrapper that getNumberType maps back to the same code.
		case BYTE : rval = (byte)(in.readByte() & 0xFF);break;
		case SHORT : rval = in.readShort();break;
		case INT : rval = in.readInt(); break;
		case LONG : rval = in.readLong(); break;
		case FLOAT : rval = in.readFloat(); break;
		case DOUBLE : rval = in.readDouble(); break;
		case BIG_INT : rval = readBigInt(in); break;
		case BIG_DEC : rval = readBigDecimal(in);break;
		default:
			throw new IllegalArgumentException("Unsuported Number type: "+type);
		}
		return rval;
	}
	
	public static int getNumberType(Number nbr)
	{
		// instanceof also matches subclasses of BigInteger and BigDecimal. Null, and any other
		// Number type such as an atomic counter, ends in the exception.
		if(nbr instanceof Integer) return INT;
		if(nbr instanceof BigInteger) return BIG_INT;
		if(nbr instanceof Long) return LONG;
		if(nbr instanceof Short) return SHORT;
		if(nbr instanceof Byte) return BYTE;
		if(nbr instanceof Double) return DOUBLE;
		if(nbr instanceof Float) return FLOAT;
		if(nbr instanceof BigDecimal) return BIG_DEC;
		throw new IllegalArgumentException("Unsupported type "+nbr);
	}
	
	public static int numberType(int opt)
	{
		// Keeps the low three bits, the range of the type codes, so flags in higher bits of opt
		// are ignored: opt 21 (binary 10101) yields 5, DOUBLE.
		return (opt&IOUtil.BIG_DEC);
	}
	
	public static void writeBits(DataOutput out,BitSet nulls) throws IOException
	{
		// length() is one past the highest set bit, so trailing clear bits are not stored and
		// readBits leaves them clear. An empty set writes only the length 0.
		int len = nulls.length();
		writeLen(out,len);
		int current=0;
		int bit=0;
		for(int i = 0;i<len;i++)
		{
			// Bit i lands in byte i/8 at position i%8, lowest bit first. A byte is flushed only
			// when the next bit needs a new one, and the last partial byte after the loop. Bits
			// {0,2,9} give length 10 and bytes 0x05 0x02.
			if(bit==8)
			{
				out.writeByte(current);
				current=0;
				bit=0;
			}
			if(nulls.get(i)) current|=(1<<bit); 
			++bit;
		}
		if(bit!=0) out.writeByte(current);
	}
	
	public static BitSet readBits(DataInput in) throws IOException
	{
		int len = readLen(in);
		BitSet rval = new BitSet();
		int current=0;
		int bit=0;
		int mask=1;
		for(int i = 0;i<len;i++)
		{
			if(bit==8)
			{
				bit=0;
				mask=1;
			}
			// A new byte is read at bits 0, 8, 16 and so on, matching the ceil(len/8) bytes the
			// writer produced.
			if(bit==0)
			{
				current=in.readByte()&0xFF;
			}
			if((current&mask)!=0) rval.set(i);
			mask<<=1;
			++bit;
		}
		return rval;
	}

	
	public static byte convertToByte(Object val) throws IOException
	{
		// Numbers are narrowed by byteValue without a range check, so 300 gives 44. Only String,
		// StringBuffer and StringBuilder are parsed, and out-of-range text fails there. Null and
		// other types reach the last throw. The scalar converters below follow the same pattern.
		if (val instanceof Number) return ((Number) val).byteValue();
		if (val instanceof String||val instanceof StringBuffer||val instanceof StringBuilder)
			try {
				return Byte.parseByte(val.toString());
			}
			catch(NumberFormatException ex)
			{
				throw new IOException("NumberFormat: Expect byte number " + val, ex);
			}
		throw new IOException("Expect byte number "+val);
	}
	
	public static short convertToShort(Object val) throws IOException
	{
		if (val instanceof Number)  return ((Number) val).shortValue();
		if (val instanceof String||val instanceof StringBuffer||val instanceof StringBuilder)
			try {
				return Short.parseShort(val.toString());
			}
			catch(NumberFormatException ex)
			{
				throw new IOException("NumberFormat: Expect short number " + val, ex);
			}
		throw new IOException("Expect short number "+val);
	}
	
	public static int convertToInt(Object val) throws IOException
	{
		if (val instanceof Number)  return ((Number) val).intValue();
		if (val instanceof String||val instanceof StringBuffer||val instanceof StringBuilder)
			try {
				return Integer.parseInt(val.toString());
			}
			catch(NumberFormatException ex)
			{
				throw new IOException("NumberFormat: Expect integer number " + val, ex);
			}
		throw new IOException("Expect integer number "+val);
	}
	
	public static long convertToLong(Object val) throws IOException
	{
		if (val instanceof Number)  return ((Number) val).longValue();
		if (val instanceof String||val instanceof StringBuffer||val instanceof StringBuilder)
			try {
				return Long.parseLong(val.toString());
			}
			catch(NumberFormatException ex)
			{
				throw new IOException("NumberFormat: Expect long number " + val, ex);
			}
		throw new IOException("Expect long number "+val);
	}

	public static float convertToFloat(Object val) throws IOException
	{
		if (val instanceof Number)  return ((Number) val).floatValue();
		if (val instanceof String||val instanceof StringBuffer||val instanceof StringBuilder)
			try {
				return Float.parseFloat(val.toString());
			}
			catch(NumberFormatException ex)
			{
				throw new IOException("NumberFormat: Expect float number " + val, ex);
			}
		throw new IOException("Expect float number "+val);
	}

	public static double convertToDouble(Object val) throws IOException
	{
		if (val instanceof Number)  return ((Number) val).doubleValue();
		if (val instanceof String||val instanceof StringBuffer||val instanceof StringBuilder)
			try {
				return Double.parseDouble(val.toString());
			}
			catch(NumberFormatException ex)
			{
				throw new IOException("NumberFormat: Expect double number " + val, ex);
			}
		throw new IOException("Expect double number "+val);
	}
		
	public static BigInteger convertToBigInt(Number val)
	{
		// Fractions are dropped, so BigDecimal 2.9 and Double 2.9 both give 2.
		if (val instanceof BigInteger)  return (BigInteger)val;
		if (val instanceof BigDecimal)  return ((BigDecimal)val).toBigInteger();
		return BigInteger.valueOf(val.longValue());		
	}

	public static BigInteger convertToBigInt(Object val) throws IOException
	{
		if (val instanceof BigInteger)  return (BigInteger)val;
		if (val instanceof BigDecimal)  return ((BigDecimal)val).toBigInteger();
		if (val instanceof Number)  return BigInteger.valueOf(((Number)val).longValue());
		if (val instanceof String||val instanceof StringBuffer||val instanceof StringBuilder)
			try {
				return new BigInteger(val.toString());
			}
			catch(NumberFormatException ex)
			{
				throw new IOException("NumberFormat: Expect BigInteger number " + val, ex);
			}		
		// A byte array is read as big-endian two's complement, the form writeBigInt stores. An
		// empty array fails inside the constructor and is reported as IOException.
		if (val instanceof byte[])
			try {
				return new BigInteger(((byte[])val));
			}
			catch(NumberFormatException ex)
			{
				throw new IOException("NumberFormat: Expect BigInteger number " + val, ex);
			}
		throw new IOException("Expect BigInteger "+val);
	}
	
	public static BigDecimal convertToBigDecimal(Number val)
	{
		if (val instanceof BigDecimal)  return (BigDecimal)val;
		if (val instanceof BigInteger)  return new BigDecimal((BigInteger)val);
		// The double constructor keeps the exact binary value, so Double 0.1 gives a long
		// expansion rather than 0.1; the Object overload does the same.
		return new BigDecimal(val.doubleValue());
	}

	public static BigDecimal convertToBigDecimal(Object val) throws IOException
	{
		if (val instanceof BigDecimal)  return (BigDecimal)val;
		if (val instanceof BigInteger)  return new BigDecimal((BigInteger)val);
		if (val instanceof Number)  return new BigDecimal(((Number)val).doubleValue());
		if (val instanceof String||val instanceof StringBuffer||val instanceof StringBuilder)
			try {
				return new BigDecimal(val.toString());
			}
			catch(NumberFormatException ex)
			{
				throw new IOException("NumberFormat: Expect BigDecimal number " + val, ex);
			}
		if (val instanceof byte[])
			try {
				return new BigDecimal(new BigInteger(((byte[])val)));
			}
			catch(NumberFormatException ex)
			{
				throw new IOException("NumberFormat: Expect BigDecimal number " + val, ex);
			}
		throw new IOException("Expect BigDecimal "+val);
	}
	
	public static boolean convertToBoolean(Object val) throws IOException
	{
		if (val instanceof Boolean)  return (Boolean)val;
		// Goes through intValue, so 0.5 counts as false. Text is true only for "true" in any
		// letter case; any other text gives false rather than an error.
		if (val instanceof Number) return ((Number)val).intValue()!=0;
		if (val instanceof String||val instanceof StringBuffer||val instanceof StringBuilder) 
			return Boolean.parseBoolean(val.toString());
		throw new IOException("Expect boolean "+val);
	}

	public static char convertToChar(Object val) throws IOException
	{
		if (val instanceof Character)  return (Character)val;
		// The low 16 bits of intValue become the char, so 65 gives 'A'.
		if (val instanceof Number) return (char)((Number)val).intValue();
		if (val instanceof String)
		{
			// The text must be exactly one char long; both empty and longer text fail.
			if(((String)val).length()!=1) throw new IOException("Sring is too big or empty when convert char. "+val);
			return ((String)val).charAt(0);
		}
		if (val instanceof StringBuffer)
		{
			if(((StringBuffer)val).length()!=1) throw new IOException("Sring is too big or empty when convert char. "+val);
			return ((StringBuffer)val).charAt(0);
		}
		if (val instanceof StringBuilder) 
		{
			if(((StringBuilder)val).length()!=1) throw new IOException("Sring is too big or empty when convert char. "+val);
			return ((StringBuilder)val).charAt(0);
		}
		throw new IOException("Expect char "+val);
	}
	
	
	
	public static Date convertToDate(Object val) throws IOException
	{
		if (val instanceof Date)  return (Date)val;
		if (val instanceof Calendar) return ((Calendar)val).getTime();
		// A number is taken as epoch milliseconds.
		if (val instanceof Number) return new Date(((Number)val).longValue());
		throw new IOException("Expect date "+val);
	}
	
	public static byte[] convertToBytes(Object val) throws IOException
	{
        if (val instanceof byte[]) 
            return (byte[])val;		
        if (val instanceof Blob) {
            try {
                Blob blob = (Blob)val;
                long length = blob.length();
                // Blob positions start at 1, and getBytes takes an int length, so lengths are
                // capped below 2^30. Longer or negative lengths fail before any bytes are fetched.
                if(length>1024L*1024*1024-1 || length <0)
                	throw new IOException("Too big byte area in Blob object");
                return blob.getBytes(1,(int)length);
            } catch (SQLException ex) {
                // The SQLException is logged here because the IOException thrown next carries no
                // cause.
                Logger.getLogger(IOUtil.class.getName()).log(Level.SEVERE, null, ex);
                throw new IOException("Nested SQL Exception.");
            }
        }
        throw new IOException("Expect byte array "+val);
	}
	
	public static String convertToString(Object val) throws IOException
	{
		if (val instanceof String)  return (String)val;
		// StringBuilder is not in this list, so it fails with the final IOException.
		if (val instanceof StringBuffer || val instanceof Number || val instanceof Boolean || val instanceof Character) 
			return val.toString();
		if (val instanceof Clob) {
			try {
				Clob clob = (Clob)val;
				long length = clob.length();
				if(length>1024L*1024*1024-1 || length <0)
					throw new IOException("Too big String in Clob object");
				return clob.getSubString(1,(int)length);
			} 
			catch (SQLException ex) 
			{
				Logger.getLogger(IOUtil.class.getName()).log(Level.SEVERE, null, ex);
				throw new IOException("Nested SQL Exception.");
			}
		}
		throw new IOException("Expect string "+val);
	}	
	
	public static BitSet convertToBitSet(Object val) throws IOException
	{
		// The same BitSet instance is returned, so later changes by the caller affect the source.
		if (val instanceof BitSet)  return (BitSet)val;
		throw new IOException("Expect bit set "+val);
	}		
	
	private IOUtil()
	{
		
	}
}
