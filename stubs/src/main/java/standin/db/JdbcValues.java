/*
 * Part of the stand-in database driver (package standin.db): how bound Java values become
 * server values and how server values are read back by the getters.
 */
package standin.db;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

import oracle.jdbc.util.RepConversion;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.CustomDatum;
import oracle.sql.CustomDatumFactory;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.REF;
import oracle.sql.STRUCT;

final class JdbcValues
{
  private JdbcValues()
  {
  }

  static SQLException invalidType(Object v, String wanted)
  {
    return new SQLException("invalid column type: " + (v == null ? "null" : v.getClass().getName())
                            + " for " + wanted, "99999", 17004);
  }

  /**
   * The server value of a bound Java value: ORAData/CustomDatum become their Datum; with a
   * target JDBC type the value is converted to it; numbers are Integer, Long or BigDecimal.
   */
  static Object bind(Object x, Integer sqlType, Connection conn) throws SQLException
  {
    if (x instanceof ORAData)
      x = ((ORAData) x).toDatum(conn);
    else if (x instanceof CustomDatum)
      x = ((CustomDatum) x).toDatum(conn);
    if (x == null)
      return null;
    if (x instanceof Boolean)
      x = ((Boolean) x).booleanValue() ? 1 : 0;
    else if (x instanceof Short || x instanceof Byte)
      x = ((Number) x).intValue();
    else if (x instanceof Float || x instanceof Double)
      x = new BigDecimal(x.toString());
    else if (x instanceof BigInteger)
      x = new BigDecimal((BigInteger) x);
    else if (x instanceof java.util.Date && !(x instanceof Timestamp))
      x = new Timestamp(((java.util.Date) x).getTime());
    else if (x instanceof Character)
      x = x.toString();
    if (sqlType == null)
      return x;
    try
    {
      switch (sqlType)
      {
        case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
          return x instanceof Number ? (Object) ((Number) x).intValue() : Integer.valueOf(text(x).trim());
        case Types.BIGINT:
          return x instanceof Number ? (Object) ((Number) x).longValue() : Long.valueOf(text(x).trim());
        case Types.NUMERIC: case Types.DECIMAL: case Types.DOUBLE: case Types.FLOAT: case Types.REAL:
          return x instanceof BigDecimal ? x : new BigDecimal(text(x).trim());
        case Types.VARCHAR: case Types.CHAR: case Types.LONGVARCHAR:
          return text(x);
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
          if (x instanceof byte[])
            return x;
          break;
        case Types.DATE: case Types.TIMESTAMP:
          if (x instanceof Timestamp)
            return x;
          break;
        case Types.STRUCT:
          if (x instanceof STRUCT)
            return x;
          break;
        case Types.ARRAY:
          if (x instanceof ARRAY)
            return x;
          break;
        default:
          return x;
      }
    }
    catch (NumberFormatException e)
    {
      // falls through to the type error
    }
    throw invalidType(x, "JDBC type " + sqlType);
  }

  private static String text(Object x) throws SQLException
  {
    if (x instanceof String)
      return (String) x;
    if (x instanceof BigDecimal)
      return ((BigDecimal) x).toPlainString();
    if (x instanceof Number || x instanceof Timestamp)
      return x.toString();
    throw invalidType(x, "text");
  }

  static String asString(Object v) throws SQLException
  {
    if (v == null)
      return null;
    if (v instanceof byte[])
      return RepConversion.bArray2String((byte[]) v);
    if (v instanceof CLOB)
      return ((CLOB) v).getSubString(1, (int) ((CLOB) v).length());
    return text(v);
  }

  static long asLong(Object v) throws SQLException
  {
    if (v == null)
      return 0;
    if (v instanceof Number)
      return ((Number) v).longValue();
    try
    {
      if (v instanceof String)
        return new BigDecimal(((String) v).trim()).longValue();
    }
    catch (NumberFormatException e)
    {
      // falls through to the type error
    }
    throw invalidType(v, "number");
  }

  static byte[] asBytes(Object v) throws SQLException
  {
    if (v == null || v instanceof byte[])
      return (byte[]) v;
    if (v instanceof BLOB)
      return ((BLOB) v).getBytes(1, (int) ((BLOB) v).length());
    throw invalidType(v, "bytes");
  }

  static Timestamp asTimestamp(Object v) throws SQLException
  {
    if (v == null || v instanceof Timestamp)
      return (Timestamp) v;
    if (v instanceof java.util.Date)
      return new Timestamp(((java.util.Date) v).getTime());
    throw invalidType(v, "timestamp");
  }

  private static int typeCode(Datum d)
  {
    // Any Datum other than ARRAY, REF, CLOB or BLOB is reported to the factory as Types.STRUCT, a
    // NUMBER or CHAR datum too, whereas the Oracle driver passes the value's own type code.
    return d instanceof ARRAY ? Types.ARRAY : d instanceof REF ? Types.REF : d instanceof CLOB ? Types.CLOB
      : d instanceof BLOB ? Types.BLOB : Types.STRUCT;
  }

  private static Datum asDatum(Object v) throws SQLException
  {
    if (v instanceof Datum)
      return (Datum) v;
    throw invalidType(v, "object");
  }

  static Object asORAData(Object v, ORADataFactory factory) throws SQLException
  {
    return v == null ? null : factory.create(asDatum(v), typeCode(asDatum(v)));
  }

  static Object asCustomDatum(Object v, CustomDatumFactory factory) throws SQLException
  {
    return v == null ? null : factory.create(asDatum(v), typeCode(asDatum(v)));
  }

  /**
   * The Java object for the value embedded in an ANYDATA: the class the type map names for the
   * value's SQL type builds it through its static factory method (one taking no arguments and
   * returning an ORADataFactory or CustomDatumFactory), or is itself a factory; values of an
   * unmapped type are returned as they are.
   */
  static Object embedded(Object v, Map<String, Class<?>> typeMap) throws SQLException
  {
    if (!(v instanceof STRUCT))
      return v;
    STRUCT s = (STRUCT) v;
    Class<?> c = typeMap.get(s.getSQLTypeName());
    if (c == null)
      c = typeMap.get(s.getSQLTypeName().toUpperCase());
    if (c == null)
      return s;
    Object factory = null;
    try
    {
      for (Method m : c.getMethods())
        if (Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 0
            && (ORADataFactory.class.isAssignableFrom(m.getReturnType())
                || CustomDatumFactory.class.isAssignableFrom(m.getReturnType())))
        {
          factory = m.invoke(null);
          break;
        }
      if (factory == null
          && (ORADataFactory.class.isAssignableFrom(c) || CustomDatumFactory.class.isAssignableFrom(c)))
        factory = c.getConstructor().newInstance();
    }
    catch (Exception e)
    {
      throw new SQLException("cannot build " + c.getName() + " for " + s.getSQLTypeName() + ": " + e, "99999",
                             17049, e);
    }
    if (factory instanceof ORADataFactory)
      return ((ORADataFactory) factory).create(s, Types.STRUCT);
    if (factory instanceof CustomDatumFactory)
      return ((CustomDatumFactory) factory).create(s, Types.STRUCT);
    throw new SQLException("type map class " + c.getName() + " for " + s.getSQLTypeName()
                           + " has no ORAData or CustomDatum factory", "99999", 17049);
  }
}
