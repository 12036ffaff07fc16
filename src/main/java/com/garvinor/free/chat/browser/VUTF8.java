/*
 * Converts between Java strings and a UTF-8 form limited to one- to three-byte groups. Encode
 * works per UTF-16 char, so NUL becomes the two bytes C0 80 and each surrogate half becomes its
 * own three-byte group. Decode reads the groups back and either throws on a bad one or, in
 * fallback mode, writes '?' for it. ToString always uses fallback mode.
 */
package com.garvinor.free.chat.browser;

import java.io.ByteArrayOutputStream;
import java.io.UTFDataFormatException;

public final class VUTF8 {

    /**
     * 
     ** Encodes a String into a UTF8 byte array.
     * 
     **/
    public static final byte[] Encode(String s)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        char buf[] = s.toCharArray();

        for (int i = 0; i < buf.length; i++)
        {
            char ch = buf[i];

            // Chars 0x01 to 0x7F take one byte, NUL and 0x80 to 0x7FF take two, and the rest take
            // three; for example 'é' (0xE9) gives C3 A9.
            if (ch == 0x00 || ch >= 0x80) 
            {
                if (ch == 0x00 || ch >= 0x80 && ch < 0x800) 
                {
                    // & binds tighter than |, so the masked bits are OR-ed into the lead byte's
                    // marker bits.
                    out.write((byte) (0xc0 | (ch >> 6) & 0x1f));
                    out.write((byte) (0x80 | ch & 0x3f));
                } else 
                {
                    out.write((byte) (0xe0 | (ch >> 12) & 0x0f));
                    out.write((byte) (0x80 | (ch >> 6) & 0x3f));
                    out.write((byte) (0x80 | ch & 0x3f));
                }
            } else 
            {
                out.write((byte) ch);
            }
        }

        return out.toByteArray();
    }
    
    /**
     * 
     ** Converts a UTF8 byte array into a String.
     * 
     **/
    public static final String Decode(byte[] buf, int start, int length, boolean ie_fallback_chars) throws UTFDataFormatException
    {
        StringBuffer ret = new StringBuffer();
        // Reading past the end of the array is caught below.
        int max = start + length;

        try
        {
            for (int i = start; i < max; i++)
            {
                // The byte is sign-extended, but the masks test only low bits: 0xC3 becomes -61,
                // and -61 & 0xE0 is still 0xC0.
                int bNum = buf[i];

                if ((bNum & 0x80) == 0x00)
                {
                    ret.append((char) bNum);
                } else if ((bNum & 0xe0) == 0xc0)
                {
                    byte b = buf[++i];

                    if ((b & 0xc0) == 0x80)
                    {
                        // C3 A9 gives 0x29 | (0x03 << 6) = 0xE9.
                        ret.append((char) ((b & 0x3f) | ((bNum & 0x1f) << 6)));
                    } else 
                    {
                        if (ie_fallback_chars)
                        {
                            ret.append("?");
                            // Steps back so the loop's i++ lands on the rejected byte, which is
                            // then read as the start of a new group.
                            i--;

                            continue;
                        } else 
                        {
                            throw new UTFDataFormatException("Illegal 2-byte group");
                        }
                    }
                } else if ((bNum & 0xf0) == 0xe0)
                {
                    byte b = buf[++i];
                    byte c = buf[++i];

                    if ((b & 0xc0) == 0x80 && (c & 0xc0) == 0x80)
                    {
                        ret.append((char) ((c & 0x3f) | ((b & 0x3f) << 6) | ((bNum & 0xf) << 12)));
                    } else 
                    {
                        if (ie_fallback_chars)
                        {
                            ret.append("?");
                            // Steps back two, so the next pass starts right after the lead byte.
                            i -= 2;
                            continue;
                        } else 
                        {
                            throw new UTFDataFormatException("Illegal 3-byte group");
                        }
                    }
                } else if ((bNum & 0xf0) == 0xf0)
                {
                    // Four-byte lead bytes are not decoded. In fallback mode each byte of such a
                    // group yields '?', so F0 9F 98 80 becomes "????".
                    if (ie_fallback_chars)
                    {
                        ret.append("?");
                        continue;
                    } else 
                    {
                        throw new UTFDataFormatException("Illegal first byte of a group");
                    }
                } else if ((bNum & 0xc0) == 0x80)
                {
                    if (ie_fallback_chars)
                    {
                        ret.append("?");
                        continue;
                    } else 
                    {
                        throw new UTFDataFormatException("Illegal first byte of a group");
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex)
        {
            // A group cut off by the end of the array adds one '?' and ends decoding; the text
            // decoded before it is kept.
            if (ie_fallback_chars)
            {
                ret.append("?");
            } else 
            {
                throw new UTFDataFormatException("Unexpected EOF");
            }
        }

        return ret.toString();
    }
    
    /**
     * 
     ** Converts a UTF8 byte array into a string, replacing malformed
     * sequences with '?'. If decoding fails, the bytes are converted
     * with the platform default charset.
     * 
     **/
    public static final String ToString(byte[] s,int offset,int textSize)
    {
        try
        {
            return Decode(s, offset, textSize, true);
        } catch (UTFDataFormatException ex)
        {
            return new String(s, offset, textSize);
        }
    }
    
}
