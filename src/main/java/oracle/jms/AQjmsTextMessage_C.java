/*
 * Converts a text message between Java fields and a database STRUCT of four attributes. toDatum
 * packs header, length, inline text and CLOB in that order, and create unpacks a STRUCT in the
 * same order into a new instance. The getters and setters only read and write the fields, with no
 * checks between text_len, text_vc and text_lob.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * Container of a JMS text message as the SQL object type SYS.AQ$_JMS_TEXT_MESSAGE (header,
 * text_len, text_vc, text_lob); one shared instance serves as the factory.
 */
public class AQjmsTextMessage_C implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_TEXT_MESSAGE";
  public static final int _SQL_TYPECODE = 2002;

  static final AQjmsTextMessage_C _AQjmsTextMessage_CFactory = new AQjmsTextMessage_C();

  AQjmsMessageHeaderExt header;
  Integer text_len;
  String text_vc;
  CLOB text_lob;

  public static ORADataFactory getFactory()
  {
    return _AQjmsTextMessage_CFactory;
  }

  public AQjmsTextMessage_C()
  {
  }

  public Datum toDatum(Connection c) throws SQLException
  {
    // The attribute order here must match the indexes create reads back. Only the header goes
    // through a conversion helper; the other three fields are passed as they are.
    return new STRUCT(_SQL_NAME, new Object[] {
      AQjmsBytesContainer.headerDatum(header, c), text_len, text_vc, text_lob });
  }

  public ORAData create(Datum d, int sql_type) throws SQLException
  {
    // A null Datum yields a null object rather than an empty instance.
    if (d == null)
      return null;
    Object[] attrs = AQjmsBytesContainer.attributes(d, _SQL_NAME, 4);
    AQjmsTextMessage_C c = new AQjmsTextMessage_C();
    c.header = AQjmsBytesContainer.toHeader(attrs[0]);
    c.text_len = AQjmsBytesContainer.toInteger(attrs[1]);
    // These are plain casts, so an attribute of another Java class fails here with
    // ClassCastException.
    c.text_vc = (String) attrs[2];
    c.text_lob = (CLOB) attrs[3];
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
}
