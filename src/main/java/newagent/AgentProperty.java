package newagent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * This class abstract the property file.
 * <PRE>
 * With this class, user can easily read and write property file without
 * considering about file format.
 * Further information please check the property file in "cfg" folder
 * You can add more property or delete unused property. There is no harm to the system.
 * The property file format is the same as ".ini" file.
 * In order to specify each property, all the property are ordered in a table.
 * All the property are following the same format:
 * {"PROPERTY_NAME",“DEFAULT_VALUE”}
 * So, if you want to read the property valule, you can use
 * String getValue(PROPERTY_NAME)
 * if you want to change the property value, you can use
 * setValue(PROPERTY_NAME,VALUE)
 * NOTE: after modifying all the property value, you MUST use finish() function to
 * store the property back to file.
 *
 * </PRE>
 */
public class AgentProperty
    extends Properties {

  /**
   * These indexes are the row numbers of the values table below. Keep both lists in the same
   * order, because getValue and setValue take the index, not the property name.
   */
  static int AGENT_DEFAULTPORT=0;
  static int AGENT_AUTOLISTENPORT=1;
  static int AGENT_AUTOLISTENIP=2;
  static int AGENT_SSLENABLE=3;
  static int AGENT_DEFAULTEVTPULLTIME=4;
  static int AGENT_PASSWD=5;
  static int ENABLE_LOG=6;
  static int AGENT_SSL_DEFAULTPORT =7;
  static int AGENT_UDP_LISTEN_DEFAULTPORT=8;
  static int AGENT_UDP_SEND_DEFAULTPORT = 9;
  static int AGENT_EVTREG_KEY = 10;
  static int MPIO_HOSTPORT = 11;
  static int AGENT_INBAND_SUPPORT=12;
  String header = "Agent Configuration Table";
  /**
   * The table is static, so every instance shares it. restore() overwrites the defaults in place
   * with the file's values, and createFile() writes out whatever the table holds at that moment.
   */
  static String[][] values = {
          {"AGENT_DEFAULTPORT", "58632"},
          {"AGENT_AUTOLISTENPORT", "58631"},
          {"AGENT_AUTOLISTENIP", "224.224.224.224"},
          {"AGENT_SSLENABLE", "false"},
          {"AGENT_DEFAULTEVTPULLTIME", "5"},
          {"AGENT_PASSWD", "root"},
          {"ENABLE_LOG" , "false" },
          {"AGENT_SSL_DEFAULTPORT", "58630"},
          {"AGENT_UDP_LISTEN_DEFAULTPORT", "58640"},
          {"AGENT_UDP_SEND_DEFAULTPORT", "58641"},
          {"AGENT_EVTREG_KEY", "RAID Agent Log"},
          {"MPIO_HOSTPORT", "58670"},
          {"AGENT_INBAND_SUPPORT", "true"}
  };

  /**
   * This is a relative path, so it is resolved against the working directory of the process.
   */
  final String fileName = "cfg" + File.separator + "agent_in.ini";

  /**
   * Constructor check file and its header existent
   *
   */

  public AgentProperty() {
    File f = new File(fileName);
    String parent = f.getParent();
    // The path always contains a separator, so the parent here is "cfg".
    if (!new File(parent).exists()) {
      new File(parent).mkdirs();
    }
    try {
      // Reuse an existing file only when it carries our header, otherwise write the defaults
      if (!f.createNewFile() && isHeaderOk(f)) {
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(fileName))) {
          // load runs before restore. Any key in the file that is not in the table stays in this
          // Properties object, so the next store() writes it out again.
          load(in);
          restore();
        }
      }
      else {
        createFile(f);
      }
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  /**
   * Parse the file header to check if the file is written by us
   *
   */

public boolean isHeaderOk(File f) {
    boolean r = false;
    String s;
    try (BufferedReader in = new BufferedReader(new FileReader(f))) {
      s = in.readLine();
      if (s != null) {
        // store() writes its comment as the first line with a leading '#', so this matches the
        // exact line that createFile produces.
        if (s.equals('#' + header)) {
          r = true;
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return r;
  }

  /**
   * Create property file with default value
   *
   */

  public void createFile(final File f) {
    try (FileOutputStream file = new FileOutputStream(f)) {
      for (int loop = 0; loop < values.length; loop++) {
        // Table values reach the file only through this copy. A setValue call without a later
        // finish() is lost.
        setProperty(values[loop][0], values[loop][1]);
      }
      store(file, header);
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  /**
   * Load property file into memory
   *
   */

  public void restore() {
    for (int loop = 0; loop < values.length; loop++) {
        //Only change default value when the property is defined in the property file
      if (getProperty(values[loop][0]) != null) {
        values[loop][1] = getProperty(values[loop][0]);
      }
    }
  }

  /**
   * Write back the property file
   * All the modification to the property value MUST use this function to be written to file
   *
   */

  public void finish() {
      File f = new File(fileName);
    createFile(f);
  }

  /**
   * Read the property value
   * You should pass in the index NOT the property name
   *
   * @return property value
   */

  public static String getValue(int index) {
    // An index at or past the end of the table returns an empty string instead of throwing.
    if(values.length<=index)
        return "";
    return values[index][1];
  }

  /**
   * Set the property value
   * You should pass in the index NOT the property name
   *
   */

  public static void setValue(int index, int v) {
    // An out-of-range index is ignored without any error.
    if(values.length>index)
        values[index][1] = String.valueOf(v);
  }

  public static void setValue(int index, boolean v) {
      if(values.length>index)
          values[index][1] = String.valueOf(v);
    }

  /**
   * Set the property value
   * You should pass in the index NOT the property name
   *
   */

  public static void setValue(int index, String v) {
    if(values.length>index)
        values[index][1] = v;
  }

}
