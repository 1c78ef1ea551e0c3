package QuadeFen;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Write data to C program. (Little endian)
 *
 */
public class OutputCdataStream extends FilterOutputStream
{    
    public OutputCdataStream(OutputStream out)
    {
        super(out);
    }

    /**
     * @param data 2byte value to be written
     */
    public void writeCInt(int data) throws IOException
    {
        // Only the low 16 bits are written, low byte first: 0x12345 writes 45 23.
        byte buf[] = new byte[2];

        buf[0] = ((byte)(data & 0xFF));
        buf[1] = ((byte)((data >> 8) & 0xFF));
        out.write(buf);
    }
    
    /**
     * @param data 1byte value to be written
     */
    public void writeCChar(int data) throws IOException
    {
      // Only the low 8 bits reach the stream.
      out.write(data);
    }
    
    public void writeCChar(byte data) throws IOException
    {
      out.write(data);
    }

    /**
     * @param data 4byte value to be written
     */
    public void writeCLong(int data) throws IOException
    {
    	// Sign extension does not change the output because only the low four bytes are written.
    	writeCLong((long)data);
    }
    
    /**
     * @param data 4byte value to be written
     */
    public void writeCLong(long data) throws IOException
    {
        // Low byte first: 0x11223344 writes 44 33 22 11.
		byte buf[]= new byte[4];
        for (int i = 0; i < 4; i++)
        {
            buf[i] = ((byte)(data & 0xFF));
            data >>= 8;
        }
        out.write(buf);
    }

    /**
     * Same order as writeCLong but all eight bytes, returned rather than written.
     */
    public static byte[] longToByteArray(long data)
    {
		byte buf[] = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            buf[i] = ((byte)(data & 0xFF));
            data >>= 8;
        }
        
        return buf;
    }
    
    /**
     * Writes m copies of the low byte of b; m of 0 writes nothing and a negative m throws
     * NegativeArraySizeException.
     */
    public void write(int b, int m) throws IOException {
        byte buf[] = new byte[m];
        for (int i =0; i<m; i++)
            buf[i] = (byte)b;
        out.write(buf);
  }
}
