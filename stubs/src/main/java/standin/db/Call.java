/*
 * Part of the stand-in database server (package standin.db), which replaces the real database
 * here: one execution of a statement as the queue engine sees it. The driver's statements
 * implement it (JdbcStatement).
 */
package standin.db;

import java.util.List;

public interface Call
{
  /** The statement text as sent. */
  String sql();

  /**
   * The value bound at index (1-based): null for SQL NULL; String; Integer/Long/BigDecimal;
   * byte[]; java.sql.Timestamp; oracle.sql.STRUCT (ORAData/CustomDatum already turned into one);
   * oracle.sql.ARRAY as given (its elements may still be ORAData).
   */
  Object in(int index);

  /** Sets an out value: String, Integer, Long, BigDecimal, byte[], Timestamp, STRUCT or null. */
  void out(int index, Object value);

  /** The result rows of a query; columns are 1-based in the ResultSet. */
  void rows(List<Object[]> rows);

  ServerSession session();

  /** True once Statement.cancel() was called during this execution. */
  boolean cancelled();
}
