/*
 * Converts a JMS message body to and from a database object value. toDatum packs the header and
 * the seven body fields into a STRUCT of the named type. create, called on the shared instance
 * that getFactory returns, unpacks such a value into a new container through the
 * AQjmsBytesContainer helpers. The attribute order in toDatum and the indexes read in create must
 * both follow the SQL type, so a field added to one needs the same position in the other. The
 * remaining methods each read or write one field.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * Container of any JMS message as the generic SQL object type SYS.AQ$_JMS_MESSAGE (header,
 * message_type, text_len, text_vc, text_lob, bytes_len, bytes_raw, bytes_lob). message_type is
 * 0 text, 1 bytes, 2 stream, 3 map, 4 object; text bodies use the text fields, the others the
 * bytes fields. One shared instance serves as the factory.
 */
public class AQjmsGenMessage_C implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_MESSAGE";
  /**
   * 2002 is the java.sql.Types code for STRUCT.
   */
  public static final int _SQL_TYPECODE = 2002;

  /**
   * create never alters this instance and returns a new container on each call, so one factory can
   * serve every read.
   */
  static final AQjmsGenMessage_C _AQjmsGenMessage_CFactory = new AQjmsGenMessage_C();

  AQjmsMessageHeaderExt header;
  Integer message_type;
  Integer text_len;
  String text_vc;
  CLOB text_lob;
  Integer bytes_len;
  byte[] bytes_raw;
  BLOB bytes_lob;

  public static ORADataFactory getFactory()
  {
    return _AQjmsGenMessage_CFactory;
  }

  public AQjmsGenMessage_C()
  {
  }

  /**
   * Only the header needs conversion, through headerDatum with the connection; the other fields go
   * into the array unchanged, at indexes 1 to 7.
   */
  public Datum toDatum(Connection c) throws SQLException
  {
    return new STRUCT(_SQL_NAME, new Object[] {
      AQjmsBytesContainer.headerDatum(header, c), message_type, text_len, text_vc, text_lob,
      bytes_len, bytes_raw, bytes_lob });
  }

  public ORAData create(Datum d, int sql_type) throws SQLException
  {
    // A NULL database value yields a null container rather than one with empty fields.
    if (d == null)
      return null;
    Object[] attrs = AQjmsBytesContainer.attributes(d, _SQL_NAME, 8);
    AQjmsGenMessage_C c = new AQjmsGenMessage_C();
    c.header = AQjmsBytesContainer.toHeader(attrs[0]);
    c.message_type = AQjmsBytesContainer.toInteger(attrs[1]);
    c.text_len = AQjmsBytesContainer.toInteger(attrs[2]);
    c.text_vc = (String) attrs[3];
    c.text_lob = (CLOB) attrs[4];
    c.bytes_len = AQjmsBytesContainer.toInteger(attrs[5]);
    // Each cast throws ClassCastException if the attribute arrives as another Java type.
    c.bytes_raw = (byte[]) attrs[6];
    c.bytes_lob = (BLOB) attrs[7];
    return c;
  }

  public AQjmsMessageHeaderExt getHeader() throws SQLException
  {
    return header;
  }

  public void setHeader(AQjmsMessageHeaderExt header) throws SQLException
  {
    this.header = header;
  }

  /** The body type 0..4; a NULL message_type answers -1, which the consumer refuses. */
  public int getMessageType() throws SQLException
  {
    return (message_type == null) ? -1 : message_type.intValue();
  }

  public void setMessageType(int message_type) throws SQLException
  {
    // Always stores a non-null value, so after any call getMessageType no longer answers -1.
    this.message_type = Integer.valueOf(message_type);
  }

  public Integer getTextLen() throws SQLException
  {
    return text_len;
  }

  public void setTextLen(Integer text_len) throws SQLException
  {
    this.text_len = text_len;
  }

  public String getTextVc() throws SQLException
  {
    return text_vc;
  }

  public void setTextVc(String text_vc) throws SQLException
  {
    this.text_vc = text_vc;
  }

  public CLOB getTextLob() throws SQLException
  {
    return text_lob;
  }

  public void setTextLob(CLOB text_lob) throws SQLException
  {
    this.text_lob = text_lob;
  }

  public Integer getBytesLen() throws SQLException
  {
    return bytes_len;
  }

  public void setBytesLen(Integer bytes_len) throws SQLException
  {
    this.bytes_len = bytes_len;
  }

  public byte[] getBytesRaw() throws SQLException
  {
    return bytes_raw;
  }

  public void setBytesRaw(byte[] bytes_raw) throws SQLException
  {
    this.bytes_raw = bytes_raw;
  }

  public BLOB getBytesLob() throws SQLException
  {
    return bytes_lob;
  }

  public void setBytesLob(BLOB bytes_lob) throws SQLException
  {
    this.bytes_lob = bytes_lob;
  }
}
