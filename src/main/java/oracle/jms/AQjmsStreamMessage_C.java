package oracle.jms;

import oracle.sql.ORADataFactory;

/**
 * Container of a JMS stream message as the SQL object type SYS.AQ$_JMS_STREAM_MESSAGE (header,
 * bytes_len, bytes_raw, bytes_lob); one shared instance serves as the factory.
 */
public class AQjmsStreamMessage_C extends AQjmsBytesContainer
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_STREAM_MESSAGE";
  public static final int _SQL_TYPECODE = 2002;

  static final AQjmsStreamMessage_C _AQjmsStreamMessage_CFactory = new AQjmsStreamMessage_C();

  public static ORADataFactory getFactory()
  {
    return _AQjmsStreamMessage_CFactory;
  }

  public AQjmsStreamMessage_C()
  {
    super(_SQL_NAME);
  }

  /**
   * Each call returns a new, empty container of this type, so the shared factory instance is never
   * handed out to hold a message.
   */
  AQjmsBytesContainer make()
  {
    return new AQjmsStreamMessage_C();
  }
}
