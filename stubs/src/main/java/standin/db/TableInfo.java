/*
 * Part of the stand-in database server (package standin.db), which replaces the real database
 * here: a queue table of the catalogue.
 */
package standin.db;

public final class TableInfo
{
  /** Upper case. */
  public String owner, name;
  /** Full type name, upper case ("SYS.AQ$_JMS_TEXT_MESSAGE", "SYS.ANYDATA", "SCOTT.MY_ADT"), or "RAW". */
  public String payloadType;
  public boolean multiConsumer;
  public boolean secure;
  /** "ENQ_TIME" or "PRIORITY,ENQ_TIME" (smaller priority number first). */
  public String sortOrder = "ENQ_TIME";

  /** OWNER.NAME */
  public String fullName()
  {
    return owner + "." + name;
  }

  public String toString()
  {
    return fullName();
  }
}
