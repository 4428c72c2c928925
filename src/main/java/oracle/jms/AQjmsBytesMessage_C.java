package oracle.jms;

import oracle.sql.ORADataFactory;

/**
 * Container of a JMS bytes message as the SQL object type SYS.AQ$_JMS_BYTES_MESSAGE (header,
 * bytes_len, bytes_raw, bytes_lob); one shared instance serves as the factory.
 */
public class AQjmsBytesMessage_C extends AQjmsBytesContainer
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_BYTES_MESSAGE";
  public static final int _SQL_TYPECODE = 2002;

  /**
   * getFactory returns this shared instance; create builds new containers through make, so it
   * holds no row data.
   */
  static final AQjmsBytesMessage_C _AQjmsBytesMessage_CFactory = new AQjmsBytesMessage_C();

  public static ORADataFactory getFactory()
  {
    return _AQjmsBytesMessage_CFactory;
  }

  public AQjmsBytesMessage_C()
  {
    super(_SQL_NAME);
  }

  AQjmsBytesContainer make()
  {
    // Must return this class, or create would yield a container of another SQL type.
    return new AQjmsBytesMessage_C();
  }
}
