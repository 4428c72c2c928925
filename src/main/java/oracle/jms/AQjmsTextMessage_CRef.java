/*
 * Wraps a database REF to a SYS.AQ$_JMS_TEXT_MESSAGE object for JDBC through the ORAData
 * interfaces. The shared static instance acts as the factory, create wraps each fetched REF in a
 * new instance, and getValue and setValue move the referenced object to and from an
 * AQjmsTextMessage_C.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.REF;
import oracle.sql.STRUCT;

public class AQjmsTextMessage_CRef implements ORAData, ORADataFactory
{
  public static final String _SQL_BASETYPE = "SYS.AQ$_JMS_TEXT_MESSAGE";
  /**
   * 2006 is the JDBC type code for REF (java.sql.Types.REF).
   */
  public static final int _SQL_TYPECODE = 2006;

  REF _ref;

  static final AQjmsTextMessage_CRef _AQjmsTextMessage_CRefFactory = new AQjmsTextMessage_CRef();

  public static ORADataFactory getFactory()
  {
    return _AQjmsTextMessage_CRefFactory;
  }

  /* constructor */
  public AQjmsTextMessage_CRef() {}

  /* ORAData interface */
  public Datum toDatum(Connection c) throws SQLException
  {
    return _ref;
  }

  /* ORADataFactory interface */
  public ORAData create(Datum d, int sqlType) throws SQLException
  {
    // A SQL NULL reference maps to a null Java object.
    if (d == null) return null;
    AQjmsTextMessage_CRef r = new AQjmsTextMessage_CRef();
    r._ref = (REF) d;
    return r;
  }

  public AQjmsTextMessage_C getValue() throws SQLException
  {
    return (AQjmsTextMessage_C) AQjmsTextMessage_C.getFactory().create((Datum) _ref.getValue(), 2006);
  }

  public void setValue(AQjmsTextMessage_C c) throws SQLException
  {
    // The object is converted through the REF's own connection before it is written back.
    _ref.setValue((STRUCT) c.toDatum(_ref.getConnection()));
  }
  
} /* AQjmsTextMessage_CRef */
