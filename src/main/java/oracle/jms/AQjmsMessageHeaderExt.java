/*
 * Maps the SYS.AQ$_JMS_HEADER SQL object to a Java object and back through the Oracle JDBC
 * custom-type interfaces. toDatum builds a STRUCT from the seven fields in attribute order, and
 * create reads a STRUCT's attributes back by position into a new instance. The nested reply-to
 * agent and property list are converted with the same connection. The shared factory instance is
 * what gets handed to the driver for decoding. The getters and setters only read and write the
 * fields, with no checks.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * The header every JMS payload type carries (SYS.AQ$_JMS_HEADER): the reply-to agent, the
 * JMSType, the JMSX user id, application id, group id and group sequence, and the user
 * properties. One shared instance acts as the factory.
 */
public class AQjmsMessageHeaderExt implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_HEADER";
  /**
   * 2002 is the java.sql.Types code for STRUCT, the kind of SQL value this class maps.
   */
  public static final int _SQL_TYPECODE = 2002;

  /**
   * Holds no header data of its own; create never reads this instance's fields, so one instance
   * can decode every header.
   */
  static final AQjmsMessageHeaderExt _AQjmsMessageHeaderExtFactory = new AQjmsMessageHeaderExt();

  /**
   * The fields mirror the SQL attributes one to one, and any of them may be null.
   */
  AQjmsAgent replyto;
  String type;
  String userid;
  String appid;
  String groupid;
  Integer groupseq;
  AQjmsPropertyList properties;

  public static ORADataFactory getFactory()
  {
    return _AQjmsMessageHeaderExtFactory;
  }

  public AQjmsMessageHeaderExt()
  {
  }

  public AQjmsMessageHeaderExt(AQjmsAgent replyto, String type, String userid, String appid,
                               String groupid, Integer groupseq, AQjmsPropertyList properties)
  {
    this.replyto = replyto;
    this.type = type;
    this.userid = userid;
    this.appid = appid;
    this.groupid = groupid;
    this.groupseq = groupseq;
    this.properties = properties;
  }

  /* ORAData interface: the attributes in the order of SYS.AQ$_JMS_HEADER */
  public Datum toDatum(Connection c) throws SQLException
  {
    // The array order must match the attribute order of the SQL type. A null reply-to or property
    // list becomes SQL NULL rather than an empty object.
    return new STRUCT(_SQL_NAME,
                      new Object[] { replyto == null ? null : replyto.toDatum(c), type, userid,
                                     appid, groupid, groupseq,
                                     properties == null ? null : properties.toDatum(c) });
  }

  /* ORADataFactory interface: a null datum gives null */
  public ORAData create(Datum d, int sql_type) throws SQLException
  {
    if (d == null)
      return null;
    // Indexes 0 to 6 follow the same order that toDatum writes, so a change of order in one method
    // must be made in the other.
    Object[] a = ((STRUCT) d).getAttributes();
    AQjmsPropertyList props = null;
    // The properties attribute may come back already mapped or as a raw datum, so both forms are
    // accepted; a raw one is decoded through the property list factory.
    if (a[6] instanceof AQjmsPropertyList)
      props = (AQjmsPropertyList) a[6];
    else if (a[6] != null)
      props = (AQjmsPropertyList) AQjmsPropertyList.getFactory().create((Datum) a[6],
                                                                        AQjmsPropertyList._SQL_TYPECODE);
    // The group sequence is passed through AQjmsBytesContainer.toInteger rather than cast, because
    // the driver's numeric type for it is not fixed here.
    return new AQjmsMessageHeaderExt(AQjmsAgent.fromAttribute(a[0]), (String) a[1],
                                     (String) a[2], (String) a[3], (String) a[4],
                                     AQjmsBytesContainer.toInteger(a[5]), props);
  }

  public AQjmsAgent getReplyto() throws SQLException
  {
    return replyto;
  }

  public void setReplyto(AQjmsAgent replyto) throws SQLException
  {
    this.replyto = replyto;
  }

  public String getType() throws SQLException
  {
    return type;
  }

  public void setType(String type) throws SQLException
  {
    this.type = type;
  }

  public String getUserid() throws SQLException
  {
    return userid;
  }

  public void setUserid(String userid) throws SQLException
  {
    this.userid = userid;
  }

  public String getAppid() throws SQLException
  {
    return appid;
  }

  public void setAppid(String appid) throws SQLException
  {
    this.appid = appid;
  }

  public String getGroupid() throws SQLException
  {
    return groupid;
  }

  public void setGroupid(String groupid) throws SQLException
  {
    this.groupid = groupid;
  }

  public Integer getGroupseq() throws SQLException
  {
    return groupseq;
  }

  public void setGroupseq(Integer groupseq) throws SQLException
  {
    this.groupseq = groupseq;
  }

  public AQjmsPropertyList getProperties() throws SQLException
  {
    return properties;
  }

  public void setProperties(AQjmsPropertyList properties) throws SQLException
  {
    this.properties = properties;
  }
}
