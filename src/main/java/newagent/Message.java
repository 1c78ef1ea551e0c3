/*
 * Wraps one protocol message as a byte array and reads header fields by id through the pattern
 * table, which gives each field's byte offset and length. Field ids are distinct powers of two.
 * FD_REQUESTIP, FD_SINDEX and FD_ACKINDEX all map to the same four bytes at offset 44.
 * checkHeaderCRC validates the length, the magic bytes and a trailing CRC32 before the fields are
 * trusted.
 */
package newagent;

import java.util.zip.CRC32;

import tool.Tool;

public class Message{

    //field define
    final int FD_MAGIC =1;        //16 bits
    final int FD_OPCODE =2;       //16 bits
    final int FD_PACKTYPE=4;      //8 bits
    final int FD_REQUESTID=8;

    final int FD_OUTPUTSIZE=16;
    final int FD_INPUTSIZE=32;
    final int FD_PROMAJOR  =64;   //8 bits

    final int FD_PROMINOR =128;   //8 bits
    final int FD_REQUESTIP=256;   //32 bits
    final int FD_DEVICEID=512;   //32 bits
    final int FD_SINDEX=1024;   //32 bits
    final int FD_PWDLEN=2048;  //8 bits
    final int FD_FILEPOS=4096; //32 bits
    final int FD_DATALEN=8192; //32 bits

    final int FD_ACKINDEX=16384; //32 bits

    byte[] msg;

// {field name , index , length - unit:byte}
    int[][] pattern= {{FD_MAGIC   ,0 ,2}
                     ,{FD_OPCODE  ,4 ,2}
                     ,{FD_PACKTYPE,8 ,1}
                     ,{FD_REQUESTID,12,4}
                     ,{FD_OUTPUTSIZE,16,4}
                     ,{FD_INPUTSIZE,20,4}
                     ,{FD_PROMAJOR,42,1}
                     ,{FD_PROMINOR,43,1}
                     ,{FD_REQUESTIP,44,4}
                     ,{FD_DEVICEID,40,4}
                     ,{FD_SINDEX,  44,4}
                     ,{FD_PWDLEN,48,1}
                     ,{FD_FILEPOS,52,4}
                     ,{FD_DATALEN,56,4}
                     ,{FD_ACKINDEX,44,4}
                    } ;

    /**
     * Trusts the input-size field over inLen: with input size 100 and inLen 150, inLen becomes 144
     * and 144 bytes are copied.
     */
    public Message(byte[] b, int inLen) {
      //verify message length: input size field at offset 20, header is 44 bytes
      int readLen=inLen;
      int Len=Tool.getInt(b,20,4);
      if( Len+44!=inLen )
      {
         System.out.println("readbytes not correct");
         inLen=Len+44;
      }
      if( Len<0 || inLen<0 || inLen>b.length )
         inLen=Math.max(0,Math.min(readLen,b.length));
      Tool.printHexBytes(b);

      msg=new byte[inLen];
      System.arraycopy(b,0,msg,0,inLen);
    }
    /**
     * Copies the whole array with no header length check.
     */
    public Message(byte[] b) {
     msg=new byte[b.length];
     System.arraycopy(b,0,msg,0,msg.length);
    }

    public int getValue(int findex) {

     // The first matching row wins, and an id not found in the table gives -1.
     for(int i=0;i<pattern.length;i++){
       if(pattern[i][0]==findex) {
          return Tool.getInt(msg,pattern[i][1],pattern[i][2]);
       }
     }
     return -1;
    }

    /**
     * Like getValue, returned as a long.
     */
    public long getValueL(int findex) {

     for(int i=0;i<pattern.length;i++){
       if(pattern[i][0]==findex) {
          // Reads the same int as getValue and widens it to long.
          return Tool.getInt(msg,pattern[i][1],pattern[i][2]);
       }
     }
     return -1L;
    }

    /**
     * Returns ok when the header is valid and bad_header otherwise.
     */
    public int checkHeaderCRC()
    {
      int insize;
      if( msg.length<44 )
        return Code.bad_header;
      //Check the message header.
      insize=this.getValue(FD_INPUTSIZE);
      // The long cast keeps insize+44 from overflowing. The message must be exactly header plus
      // input size.
      if( insize<0 || (long)insize+44!=msg.length )
        return Code.bad_header;
      if( (msg[0]&0xFF)!=0xFA || (msg[1]&0xFF)!=0xAE )
        return Code.bad_header;

      //Check the header CRC.
      CRC32 crc32=new CRC32();
      crc32.update(msg,0,msg.length-4);
      long crcval=crc32.getValue();
      // Since msg.length is insize+44, insize+40 is the last four bytes: for insize 16 the CRC
      // covers bytes 0 to 55 and is stored at 56.
      long crcval1=Tool.getLong(msg,insize+40,4);
      if( crcval!=crcval1 )
         return Code.bad_header;

      return Code.ok;
    }
}
