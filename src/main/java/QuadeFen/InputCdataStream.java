/*
 * Reads little-endian integers of 1, 2, 4 and 8 bytes from the wrapped stream, building each value
 * from its low byte up.
 */
package QuadeFen;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Read data from C program. (Little endian)
 *
 */
public class InputCdataStream extends FilterInputStream
{
    public InputCdataStream(InputStream in)
    {
        super(in);
    }
    
    /**
     * @return 2 byte integer.
     */
    public int readCInt() throws IOException
    {
        // Returns 0 to 65535; bytes 0x34 0x12 give 0x1234. readFully throws EOFException if fewer
        // than 2 bytes remain.
        byte buf[] = new byte[2];
        new DataInputStream(in).readFully(buf);
        return (((buf[1] & 0xFF) << 8) | (buf[0] & 0xFF));
    }
    
    /**
     * @return int
     */
    public int readCChar() throws IOException
    {
        // Returns 0 to 255, or -1 at end of stream.
        return in.read();
    }
    
    /**
     * @return int
     */
    public int readCLong() throws IOException
    {
        long value = 0;
        byte buf[] = new byte[4];
        new DataInputStream(in).readFully(buf);
        for (int i = 3; i >= 0; i--)
        {
            value = (value << 8) | (buf[i] & 0xFF);
        }
        // The cast makes the value signed: bytes FF FF FF FF give -1 here but 4294967295 from
        // readCLongL.
        return (int)value;
    }
    
    public long readCLongL() throws IOException
    {
        long value = 0;
        byte buf[] = new byte[4];
        new DataInputStream(in).readFully(buf);
        for (int i = 3; i >= 0; i--)
        {
            value = (value << 8) | (buf[i] & 0xFF);
        }
        return value;
    }
    
    /**
     * @return long
     */
    public long readJLong() throws IOException
    {
        long value = 0;
        byte buf[] = new byte[8];
        new DataInputStream(in).readFully(buf);
        for (int i = 7; i >= 0; i--)
        {
            value = (value << 8) | (buf[i] & 0xFF);
        }
        return value;
    }
}
