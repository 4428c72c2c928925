/*
 * Wraps an Oracle SQL REF to a SYS.AQ$_JMS_HEADER object so JDBC can map it to a Java type. The
 * shared factory's create wraps a fetched REF, getValue dereferences it into an
 * AQjmsMessageHeaderExt, and setValue writes a header back through the REF's own connection.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.REF;
import oracle.sql.STRUCT;

public class AQjmsMessageHeaderExtRef implements ORAData, ORADataFactory
{
  public static final String _SQL_BASETYPE = "SYS.AQ$_JMS_HEADER";
  public static final int _SQL_TYPECODE = 2006;
  REF _ref;
  static final AQjmsMessageHeaderExtRef _AQjmsMessageHeaderExtRefFactory =
    new AQjmsMessageHeaderExtRef();
  public static ORADataFactory getFactory()
  { return _AQjmsMessageHeaderExtRefFactory; }
  /* constructor */
  public AQjmsMessageHeaderExtRef() { }
  /**
   * Returns null for a null datum, so SQL NULL maps to null. Otherwise a new instance holds the
   * REF, and sqln is ignored.
   */
  public ORAData create(Datum d, int sqln) throws SQLException
  { 
    if (d == null) return null;
    AQjmsMessageHeaderExtRef r = new AQjmsMessageHeaderExtRef();
    r._ref = (REF)d;
    return r; 
  }
  public AQjmsMessageHeaderExt getValue() throws SQLException
  { 
    return (AQjmsMessageHeaderExt) AQjmsMessageHeaderExt.getFactory().create((Datum) _ref.getValue(), 2006);
  }
  public void setValue(AQjmsMessageHeaderExt c) throws SQLException
  { 
    _ref.setValue((STRUCT)c.toDatum(_ref.getConnection())); 
  }
  
  public Datum toDatum(Connection c) throws SQLException { return _ref; }
}
