package oracle.jms;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.JMSException;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * Common part of the containers whose SQL type is (header, bytes_len, bytes_raw, bytes_lob):
 * SYS.AQ$_JMS_BYTES_MESSAGE, _STREAM_, _MAP_ and _OBJECT_. Each subclass names its SQL type and
 * makes new instances of itself; an instance is also the factory of its class. The static helpers
 * are shared with the text and generic containers.
 */
abstract class AQjmsBytesContainer implements ORAData, ORADataFactory
{
  /**
   * Written into every toDatum and checked by create; fixed for each subclass.
   */
  private final String sql_type;
  AQjmsMessageHeaderExt header;
  Integer bytes_len;
  byte[] bytes_raw;
  BLOB bytes_lob;

  AQjmsBytesContainer(String sql_type)
  {
    this.sql_type = sql_type;
  }

  /** A new, empty container of the same class. */
  abstract AQjmsBytesContainer make();

  public AQjmsMessageHeaderExt getHeader() throws SQLException
  {
    return header;
  }

  public void setHeader(AQjmsMessageHeaderExt header) throws SQLException
  {
    this.header = header;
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

  public Datum toDatum(Connection c) throws SQLException
  {
    // The attribute order header, bytes_len, bytes_raw, bytes_lob must match the SQL type; create
    // reads the same indices.
    return new STRUCT(sql_type, new Object[] { headerDatum(header, c), bytes_len, bytes_raw, bytes_lob });
  }

  public ORAData create(Datum d, int sql_type_code) throws SQLException
  {
    if (d == null)
      return null;
    // A STRUCT of another type, or with other than four attributes, is refused with SQLException
    // 17001.
    Object[] attrs = attributes(d, sql_type, 4);
    // make() returns the subclass, so the factory of a stream container yields stream containers.
    AQjmsBytesContainer c = make();
    c.header = toHeader(attrs[0]);
    c.bytes_len = toInteger(attrs[1]);
    c.bytes_raw = (byte[]) attrs[2];
    c.bytes_lob = (BLOB) attrs[3];
    return c;
  }

  /** Takes header and body fields from a generic SYS.AQ$_JMS_MESSAGE container; returns this. */
  AQjmsBytesContainer copyFrom(AQjmsGenMessage_C gen) throws JMSException
  {
    try
    {
      // The generic container has the same four fields, so a message read from a
      // SYS.AQ$_JMS_MESSAGE queue can be handled as its specific type.
      header = gen.getHeader();
      bytes_len = gen.getBytesLen();
      bytes_raw = gen.getBytesRaw();
      bytes_lob = gen.getBytesLob();
    }
    catch (SQLException sql_ex)
    {
      throw new AQjmsException(sql_ex);
    }
    return this;
  }

  /**
   * Sets header and body before send: up to MAX_RAW_SIZE bytes go inline (no lob); a longer body
   * sets the length and an empty lob, which write_blob fills after the enqueue.
   */
  void putBody(AQjmsMessageHeaderExt hdr, byte[] data) throws JMSException
  {
    header = hdr;
    bytes_len = Integer.valueOf(data.length);
    // Exactly MAX_RAW_SIZE bytes still go inline; only a longer body goes to the lob. With the
    // 2000-byte limit, 2000 bytes stay raw and 2001 use the lob.
    if (data.length > AQjmsConstants.MAX_RAW_SIZE)
    {
      bytes_raw = null;
      try
      {
        // Only a placeholder: the row must exist before write_blob can fill the lob.
        bytes_lob = BLOB.empty_lob();
      }
      catch (SQLException sql_ex)
      {
        throw new AQjmsException(sql_ex);
      }
    }
    else
    {
      bytes_raw = data;
      bytes_lob = null;
    }
  }

  /** The body bytes, from the raw value or, above MAX_RAW_SIZE, from the lob; checked against bytes_len. */
  byte[] getBody() throws JMSException
  {
    byte[] data = null;
    int len = 0;
    try
    {
      // A null length counts as 0, so an empty body needs neither raw bytes nor a lob.
      len = (bytes_len == null) ? 0 : bytes_len.intValue();
      if (len > AQjmsConstants.MAX_RAW_SIZE)
      {
        // With no lob, data stays null and the length check below raises 122.
        if (bytes_lob != null)
          data = bytes_lob.getBytes(1L, len);
      }
      else
        data = bytes_raw;
    }
    catch (SQLException sql_ex)
    {
      throw new AQjmsException(sql_ex);
    }
    // An empty body may come with null raw bytes; it gives an empty array, not an error.
    if (data == null && len == 0)
      data = new byte[0];
    // For example bytes_len 10 with 8 raw bytes fails with 122.
    if (data == null || data.length != len)
      AQjmsError.throwEx(122, "Payload does not match bytes length");
    return data;
  }

  /**
   * After the enqueue, writes a body over MAX_RAW_SIZE bytes into the lob of the row msg_id of
   * q_table; a shorter body went inline and needs nothing. fact reads a typed payload, where
   * serves the trace.
   */
  static void write_blob(Connection db_conn, String q_table, byte[] msg_id, boolean gen_pload,
                         boolean is_anydata_dest, ORADataFactory fact, byte[] data, String where)
    throws JMSException
  {
    OracleCallableStatement blob_stmt = null;
    BLOB bytes_lob = null;

    AQjmsOracleDebug.trace(4, where, "entry");
    if (q_table == null)
    {
      AQjmsOracleDebug.trace(1, where, "Internal error - qtable is null");
      AQjmsError.throwEx(122, "qtable is null");
    }
    AQjmsOracleDebug.trace(5, where, "bytes_len: " + data.length + " is_anydata_dest: " + is_anydata_dest);
    // The same threshold as putBody: a shorter body went inline and has no lob to fill.
    if (data.length <= AQjmsConstants.MAX_RAW_SIZE)
      return;
    try
    {
      // In an ANYDATA queue the blob is taken out of user_data by a server function instead of
      // being read from the container.
      if (is_anydata_dest)
        blob_stmt = (OracleCallableStatement) db_conn.prepareCall(
          "SELECT dbms_aqin.aq$_getblob_from_jmsanydata(user_data) FROM " + q_table + " where msgid = ?");
      else
        blob_stmt = (OracleCallableStatement) db_conn.prepareCall(
          "SELECT user_data FROM " + q_table + " where msgid = ?");
      // Only the first row found for msg_id is used; no row leaves the lob null and raises 122.
      blob_stmt.setBytes(1, msg_id);
      ResultSet rset = blob_stmt.executeQuery();
      if (rset.next())
      {
        if (is_anydata_dest)
          bytes_lob = ((OracleResultSet) rset).getBLOB(1);
        else if (gen_pload)
        {
          // A generic queue stores SYS.AQ$_JMS_MESSAGE, so the row is read with that type's
          // factory, not fact.
          AQjmsGenMessage_C gen = (AQjmsGenMessage_C)
            ((OracleResultSet) rset).getORAData(1, AQjmsGenMessage_C.getFactory());
          if (gen != null)
            bytes_lob = gen.getBytesLob();
        }
        else
        {
          AQjmsBytesContainer cont = (AQjmsBytesContainer) ((OracleResultSet) rset).getORAData(1, fact);
          if (cont != null)
            bytes_lob = cont.getBytesLob();
        }
      }
      if (bytes_lob == null)
      {
        AQjmsOracleDebug.trace(1, where, "Internal error - bytes_blob is null");
        AQjmsError.throwEx(122, "bytes_blob is null");
      }
      // Lob offsets start at 1; the locator comes from the stored row, so the bytes land in the
      // enqueued message.
      bytes_lob.putBytes(1L, data);
    }
    catch (SQLException sql_ex)
    {
      AQjmsOracleDebug.traceEx(3, where, sql_ex);
      throw new AQjmsException(sql_ex);
    }
    finally
    {
      // A failure to close is ignored, so it cannot replace the outcome of the write.
      try
      {
        if (blob_stmt != null)
          blob_stmt.close();
      }
      catch (Exception ex) {}
    }
    AQjmsOracleDebug.trace(4, where, "exit");
  }

  // ---- helpers shared by all the message containers ----

  /** The attributes of a STRUCT of the given type, refusing anything else. */
  static Object[] attributes(Datum d, String sql_type, int count) throws SQLException
  {
    // Type names are compared without regard to case.
    if (!(d instanceof STRUCT) || !sql_type.equalsIgnoreCase(((STRUCT) d).getSQLTypeName()))
      throw new SQLException("not a " + sql_type + " value: " + d, "42000", 17001);
    Object[] attrs = ((STRUCT) d).getAttributes();
    if (attrs == null || attrs.length != count)
      throw new SQLException(sql_type + " needs " + count + " attributes", "42000", 17001);
    return attrs;
  }

  /** A NUMBER attribute (any Number, BigDecimal from the server) as an Integer; SQL NULL gives null. */
  static Integer toInteger(Object x)
  {
    // intValue drops any fraction of the number.
    return (x == null) ? null : Integer.valueOf(((Number) x).intValue());
  }

  static AQjmsMessageHeaderExt toHeader(Object x) throws SQLException
  {
    // A header that a type map already built passes through; null stays null.
    if (x == null || x instanceof AQjmsMessageHeaderExt)
      return (AQjmsMessageHeaderExt) x;
    return (AQjmsMessageHeaderExt) AQjmsMessageHeaderExt.getFactory().create((Datum) x,
      AQjmsMessageHeaderExt._SQL_TYPECODE);
  }

  static Object headerDatum(AQjmsMessageHeaderExt header, Connection c) throws SQLException
  {
    // A null header becomes SQL NULL.
    return (header == null) ? null : header.toDatum(c);
  }
}
