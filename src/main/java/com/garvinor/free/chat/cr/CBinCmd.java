/*
 * Holds one binary command in a byte array and reads or writes it with a cursor. Outgoing commands
 * start with create(int): values are written from POS_START, setSize then puts a one- to
 * three-byte length prefix just before that offset, and getMasForUdp copies prefix plus payload.
 * Incoming commands are wrapped by create(byte[],int), which parses the prefix so the parse
 * methods can read forward. Numbers use a variable-length form whose first byte has 6 value bits
 * plus a sign bit, each later byte 7, with bit 0x80 meaning another byte follows.
 */
package com.garvinor.free.chat.cr;

public class CBinCmd {
	public static final int ADD_COMMAND_SIZE = 128;
	public static final int MAX_COMMAND_SIZE = (1024);
	/**
	 * Bytes reserved at the front of a new buffer for the length prefix, which takes up to three
	 * of them.
	 */
	public static final int POS_START = 4;
	
	private int m_Cur;
	private int m_Len;
	/**
	 * Array index of the first payload byte; it moves below POS_START once setSize writes the
	 * prefix, and is 0 after createMas.
	 */
	private int m_PosDataStart;
	private int save_pos;
	private byte[] m_Mas;
	public byte m_Source;
	public int m_MaxLen;
	private long m_TimeCreate;
	public boolean bNeedCrypt = false;
	
	public void setTimeCreate ()
	{
		m_TimeCreate = System.currentTimeMillis();
	}
	
	public long getTimeCreate()
	{
		return m_TimeCreate;
	}
	
	
	public int getStartpos()
	{
		return (m_PosDataStart);
	}
	
	
	public void savePos()
	{
		save_pos = m_Cur;
	}
	
	public int getLen()
	{
		// Payload length plus prefix bytes: 100 written bytes after setSize give a data start of 2
		// and a length of 102.
		return (m_Cur + (POS_START - m_PosDataStart));
	}
	
	public int getPos()
	{
		return (m_Cur);
	}

	public void movePos(int len)
	{
		m_Cur+=len;
	}

	
	public void create (byte[] mas)
	{
		m_Mas = mas;
		m_Len = mas.length;
	}

	/**
	 * XORs m_Len payload bytes in place with the key for m_Source, cycling through the key;
	 * without a key nothing changes.
	 */
	public void decrypt()
	{		
		byte[] mas_key = CMain.netListener.getKey(m_Source);
		
		if (mas_key != null)
		{
			int len = mas_key.length;
			int num=0;
			
			for (int i=0;i<m_Len;i++)
			{
				m_Mas[m_PosDataStart+i] = (byte) (((m_Mas[m_PosDataStart+i]) & (byte) 0xFF) ^ mas_key[num++]);
				num = num % len;
			}
		}
	}

	public void printKey()
	{		
		byte[] mas_key = CMain.netListener.getKey(m_Source);		
	
		for (int i=0;i<mas_key.length;i++)
		{
		}
	}

	
	public void print()
	{		
		
		
		for (int i=0;i<m_Len;i++)
		{
			System.out.print(m_Mas[m_PosDataStart+i]+" ");
		}
	}

	
	/**
	 * XORs only the bytes written since savePos, starting the key from its first byte there; it
	 * indexes from POS_START, so it must run before setSize moves the data start.
	 */
	public void Crypt()
	{		
		byte[] mas_key = CMain.netListener.getKey(m_Source);
		
		if (mas_key != null)
		{
			int len = mas_key.length;
			int num=0;
			
			for (int i=save_pos;i<(m_Cur);i++)
			{
				m_Mas[i + POS_START] = (byte) (((m_Mas[i + POS_START]) & (byte) 0xFF) ^ mas_key[num++]);
				num = num % len;
			}
		}
	}

	
	/**
	 * Reads at most len bytes and at most four; if reading stops on the last allowed byte, as it
	 * always does when len is 1, l is forced to 100 before a is added.
	 */
	public static int getSizeCmd(byte[] mas,int pos,int len)
	{
		
		int a=0;
		int l = (mas[pos+a]&(byte)0x7f) * power[a];
		while ((mas[pos+a]&(byte)0x80)!=0&&a+1<len&&a+1<power1.length)
		{
			a++;
			l += (mas[pos+a]&(byte)0x7f) * power1[a];
		}
		if (a==len-1)
			l=100;
		
		// the payload length plus the length prefix's bytes after its first
		return l + a;		
	}

	
	/**
	 * Parses the prefix at pos, whose bytes weigh 1, 64, 8192 and 1048576, so 0xA4 0x01 gives 36 +
	 * 64 = 100. The length is clamped to the bytes left in mas, and the return is the bytes
	 * consumed including the prefix, letting callers step to the next command.
	 */
	public int create (byte[] mas,int pos)
	{
		m_Mas = mas;
		int p=0;
		
		int len = (mas[pos+p]&(byte)0x7f) * power1[p];

		while ((mas[pos+p]&(byte)0x80)!=0 && p+1<power1.length && pos+p+1<mas.length)
		{
			p++;
			len += (mas[pos+p]&(byte)0x7f) * power1[p];
		}
				
		m_Cur = 0;
		m_PosDataStart = pos+p+1;
		if (len > mas.length - m_PosDataStart)
			len = Math.max(0, mas.length - m_PosDataStart);
		m_Len = len;
				
		return (len+p+1);
	}

	
	/**
	 * The trailing zero guarantees parseString a terminator at the end; the cursor is not reset.
	 */
	public void createMas()
	{
		byte[] mas_new = new byte[m_Len + 1];
		for (int i = 0; i<m_Len; i++)
			mas_new[i] = m_Mas[m_PosDataStart+i];
		
		mas_new[m_Len] = 0;
		
		m_Mas = mas_new;
		m_PosDataStart = 0;
	}
	
	public void clear()
	{
		m_Mas = null;
	}
	
	public void create ()
	{
		create(MAX_COMMAND_SIZE);
	}
	
	public void create (int max_size)
	{
		// A new array is zero-filled, which writeNum relies on because it ORs into the bytes it
		// writes.
		m_Mas = new byte[max_size];
		m_PosDataStart = POS_START;
		m_Cur = 0;
		m_MaxLen = max_size - POS_START;
	}

	
	
	public void sout()
	{
	}
	
	
	public byte[] getMas()
	{
		return (m_Mas);
	}
		
	
	
	public byte[] getMasForUdp()
	{
		byte[] mas = new byte[m_Cur+POS_START-m_PosDataStart];
		
		for (int i=m_PosDataStart;i<POS_START+m_Cur;i++)
		{
			mas[i-m_PosDataStart] = m_Mas[i];
		}
		
		return (mas);
	}
	/**
	 * Per-byte multipliers for numbers: the first byte holds 6 value bits, each later byte 7.
	 */
	public static int[] power = {1,64,128,128,128,128,128};
	/**
	 * Cumulative weights of the length-prefix bytes; its size also caps a prefix at four bytes.
	 */
	public static int[] power1 = {1,64,8192,1048576};
	public static final int INFINITY = (0xffffff);
	
	
	/**
	 * Under 64 the prefix is one byte; under 8192 it is two, e.g. 100 gives 0xA4 then 0x01; larger
	 * lengths take three.
	 */
	public void setSize()
	{
		int len = m_Cur;
		
		byte a;
		int b;
		
		if (len<64)
		{
			m_Mas[POS_START-1] = (byte)len;	
			m_PosDataStart=POS_START-1;
		}
		else
		if (len<8192)
		{
						
			a = (byte)(len%power[1]);
			b = (a) ^ 128;
			m_Mas[POS_START-2] = (byte) (b);
			len /= power[1];
			a = (byte)(len%power[2]);
			m_Mas[POS_START-1] = (byte)a;			
			m_PosDataStart=POS_START-2;
		}
		else
		{
			a = (byte)(len%power[1]);
			b = (a) ^ 128;
			m_Mas[POS_START - 3] = (byte) (b);
			len /= power[1];
			a = (byte)((len%power[2]) ^ 128);
			m_Mas[POS_START -2] = a;
			len /= power[2];
			a = (byte)(len%power[3]);			
			m_Mas[POS_START -1] = (byte)a;			
			m_PosDataStart=POS_START-3;
		}
	}
	
	/**
	 * Encodes m_Cur minus 2 into the first one or two array bytes with the same 6-bit then 7-bit
	 * split, setting the data start to 1 for one byte or 0 for two.
	 */
	public void setSize123()
	{
		int num = m_Cur - 2;					
		int num2 = 1;
		
		byte a;
		int b;
		
		if (num>=power[num2])
		{
			
			a = (byte)(num%power[num2]);
			b = (a) ^ 128;
			b = b	|m_Mas[0]; 
			m_Mas[0] = (byte)b;
			num /= power[num2];
			num2++;
		}
		a = (byte)(num%power[num2]);
		m_Mas[num2-1] = a; 
		m_PosDataStart=2 - num2;
	}
	
  
	public void parseMas(byte[] mas,int pos,int size)
	{
		for (int i=0;i<size;i++)
		{
			mas[pos+i] = (m_Mas[m_PosDataStart+m_Cur++]);
		}
	}

	public boolean hasData()
	{
		if (m_Cur<m_Len)return true;
		return false;
	}
	
	public String parseString()
	{
		try
		{
			int i = 0;
			while (m_Mas[m_PosDataStart+m_Cur+i]!=0)i++;
			String str = CSocket.decodeUTF8(m_Mas, m_PosDataStart+m_Cur, i,true);
			m_Cur+=i+1;
			return (str);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return (""); 
	}

	public byte getByte()
	{
		return (m_Mas[m_PosDataStart+m_Cur++]);
	}
	
	public String parseStr(int len)
	{
		try
		{
			String str = CSocket.decodeUTF8(m_Mas, m_PosDataStart+m_Cur, len,true);
			m_Cur+=len;
			return (str);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return (""); 
	}

	public int parseNum(double k)
	{
		return (int) (parseNum()*k);
	}
	
	public int parseNumScale()
	{
		int m = parseNum();
		if (m!=INFINITY)
			m = (int) (m*CPort.CONST_SCALE);
		return m;
	}
	
	
	/**
	 * Bit 0x40 of the first byte is the sign, and each byte with bit 0x80 set is followed by
	 * another weighted 64 times, then 128 times more; bytes 0xE4 0x01 decode to -(36 + 64) = -100.
	 */
	public int parseNum()
	{
		int res=0;
		int pow=1;
		
 	

		int step=0;
		byte a0 = m_Mas[m_PosDataStart+m_Cur++];
		boolean minus=false;
		if ((a0&0x40)!=0)
		{
			minus=true;
			a0 &= 0xbf;
			if (a0==0) return (INFINITY);
		}
		
		while ((a0&0x80)!=0)
		{
			pow *= power[step++];
			res += (a0&0x7f)*pow;
			a0=m_Mas[m_PosDataStart+m_Cur++];
		}
		pow *= power[step++];
		res += (a0&0x7f)*pow;
		
		if (minus) res *= -1;
		
		return (res);
	}

	
	/**
	 * Stores each char's low 8 bits, so characters above 255 are cut, and skips chars once the
	 * last array slot is reached, leaving room for the terminator.
	 */
	public void writeString(String str)
	{
		if (str==null) str="";
		for (int i=0;i<str.length();i++)
		{
			if (m_PosDataStart+m_Cur<m_Mas.length-1)
				m_Mas[m_PosDataStart+m_Cur++] = (byte) str.charAt(i);
		}
		
		m_Mas[m_PosDataStart+m_Cur++] = (byte) 0;
	}

	public void writeStringUtf(String str)
	{
		byte[] mas = CSocket.stringToByteArray(str);
		
		for (int i=0;i<mas.length;i++)
		{
			m_Mas[m_PosDataStart+m_Cur++] = mas[i];
		}
				
		m_Mas[m_PosDataStart+m_Cur++] = (byte) 0;
	}

	
	public void writeMas(byte[] mas,int pos,int len)
	{
		for (int i=0;i<len;i++)
		{
			m_Mas[m_PosDataStart+m_Cur++] = mas[i+pos];
		}
	}

	public void writeNumScale(int num)
	{
		
		if (CPort.CONST_SCALE_USE)
			writeNum((int) (num/CPort.CONST_SCALE));
		else
			writeNum(num);
	}
	
  
	/**
	 * For -100 the sign puts 0x40 in the first byte, 100 % 64 = 36 with 0x80 makes it 0xE4, and
	 * 100 / 64 = 1 follows; because each byte is ORed in, the target bytes must start at zero.
	 */
	public void writeNum(int num)
	{
		if (num<0)
		{
			num=-num;
			m_Mas[m_PosDataStart+m_Cur] = 0x40;	
		}
		
		byte a;
		int b;
		int cnt=1;

		while (num>=power[cnt])
		{
			
			a = (byte)(num%power[cnt]);
			b = ((a) ^ 128);
			b = b|m_Mas[m_PosDataStart+m_Cur]; 
			m_Mas[m_PosDataStart+m_Cur++] = (byte)b;
			num /= power[cnt];
			cnt++;
		}
		
		a = (byte)(num%power[cnt]);
		b = a | m_Mas[m_PosDataStart+m_Cur];
		a = (byte)(b);
		
		m_Mas[m_PosDataStart+m_Cur++] = a; 
	}	
	
}
