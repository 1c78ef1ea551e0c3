/*
 * Plain data holder for one adapter port, with 8-byte node, port and fabric WWNs, two 32-byte FC-4
 * type arrays (supported and active), and its address, state, speed and frame size kept as
 * strings.
 */
package newagent;

public class HBAport {
   public byte[] NodeWWN=new byte[8];
   public byte[] PortWWN=new byte[8];
   public String PortFcId="";
   public String PortType="";
   public String PortState="";
   public String PortSupportedClassofService="";
   public byte[] PortSupportedFc4Types=new byte[32];
   public byte[] PortActiveFc4Types=new byte[32];
   public String PortSymbolicName="";
   public String OSDeviceName="";
   public String PortSupportedSpeed="";
   public String PortSpeed="";
   public String PortMaxFrameSize="";
   public byte[] FabricName=new byte[8];

   public HBAport() {
   }
}
