/*
 * Plain data holder for one host bus adapter: identity and version strings, an 8-byte node WWN,
 * and an array of HBAport entries whose count is kept in a separate field.
 */
package newagent;

public class HBAcard {
  public String Manufacturer="";
  public String SerialNumber="";
  public String Model="";
  public String ModelDesc="";
  public byte[] NodeWWN=new byte[8];
  public String NodeSymName="";
  public String HardwareVersion="";
  public String DriverVersion="";
  public String OptionROMVersion="";
  public String FirmwareVersion="";
  public String VendorSpecificID ="";


  public int numberofPorts;
  public HBAport[] hbaport;
  public String DriverName ="";

  public HBAcard() {
  }
}
