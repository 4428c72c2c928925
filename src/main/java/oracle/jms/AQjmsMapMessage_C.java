package oracle.jms;

import oracle.sql.ORADataFactory;

/**
 * Container of a JMS map message as the SQL object type SYS.AQ$_JMS_MAP_MESSAGE (header,
 * bytes_len, bytes_raw, bytes_lob); one shared instance serves as the factory.
 */
public class AQjmsMapMessage_C extends AQjmsBytesContainer
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_MAP_MESSAGE";
  public static final int _SQL_TYPECODE = 2002;

  /**
   * Shared instance handed out by getFactory.
   */
  static final AQjmsMapMessage_C _AQjmsMapMessage_CFactory = new AQjmsMapMessage_C();

  public static ORADataFactory getFactory()
  {
    return _AQjmsMapMessage_CFactory;
  }

  public AQjmsMapMessage_C()
  {
    super(_SQL_NAME);
  }

  /**
   * A new, empty container of the same SQL type.
   */
  AQjmsBytesContainer make()
  {
    return new AQjmsMapMessage_C();
  }
}
