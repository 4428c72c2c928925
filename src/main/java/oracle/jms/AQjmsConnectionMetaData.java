package oracle.jms;

import javax.jms.ConnectionMetaData;
import javax.jms.JMSException;

/* This class implements the ConnectionMetaData interface of
   the JMS specification. It has methods that return the various version
   numbers information, as well as the name of the JMS provider */

public class AQjmsConnectionMetaData implements ConnectionMetaData
{
  /* return fixed strings */
  static String provider_name = "Oracle";
  /**
   * The version string and the major and minor numbers are separate fields, so change them
   * together.
   */
  static String provider_version = "9.0.2.0.0";
  static int    prov_major_version = 9;
  static int    prov_minor_version = 0;
  static String jms_version = "1.0";
  static int    jms_major_version = 1;
  static int    jms_minor_version = 0;

  /**
   * These values are fixed and never depend on the connection.
   */
  public int getJMSMajorVersion() throws JMSException
  {
    return jms_major_version;
  }

  public int getJMSMinorVersion() throws JMSException
  {
    return jms_minor_version;
  }

  public String getJMSProviderName() throws JMSException
  {
    return provider_name;
  } 

  public String getJMSVersion() throws JMSException
  {
    return jms_version;
  }

  /**
   * Names are the keys of AQjmsMessage.m_systemProperties, enumerated from that shared table.
   */
  public java.util.Enumeration getJMSXPropertyNames() throws JMSException
  {
    return AQjmsMessage.m_systemProperties.keys();
  }

  public int getProviderMajorVersion() throws JMSException
  {
    return prov_major_version;
  }

  public int getProviderMinorVersion() throws JMSException
  {
    return prov_minor_version;
  }

  public String getProviderVersion() throws JMSException
  {
    return provider_version;
  }
  
}
