package oracle.jms;

import oracle.sql.ORADataFactory;

/**
 * Container of a JMS object message as the SQL object type SYS.AQ$_JMS_OBJECT_MESSAGE (header,
 * bytes_len, bytes_raw, bytes_lob); one shared instance serves as the factory.
 */
public class AQjmsObjectMessage_C extends AQjmsBytesContainer
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_OBJECT_MESSAGE";
  public static final int _SQL_TYPECODE = 2002;

  static final AQjmsObjectMessage_C _AQjmsObjectMessage_CFactory = new AQjmsObjectMessage_C();

  public static ORADataFactory getFactory()
  {
    return _AQjmsObjectMessage_CFactory;
  }

  public AQjmsObjectMessage_C()
  {
    // The SQL type name is what the shared container code binds and reads.
    super(_SQL_NAME);
  }

  AQjmsBytesContainer make()
  {
    // Gives a fresh container of this type, so code holding only an AQjmsBytesContainer creates
    // object-message containers.
    return new AQjmsObjectMessage_C();
  }
}
