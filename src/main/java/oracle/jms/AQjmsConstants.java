package oracle.jms;

import oracle.AQ.AQConstants;

/**
 * Extends AQConstants, so constants inherited from there can be used through this class.
 */
public class AQjmsConstants extends AQConstants
{
  
   /**
    * The indicator for the JDBC type used for a connection
    * through a Top Level Connection Factory instance.
    */
   final static int JDBC_OCI8                = 1;
   final static int JDBC_THIN                = 2;
   /**
    * The default driver is JDBC_THIN (2), matching DEFAULT_JDBC_DRIVER_STR "thin". Keep the two in
    * step.
    */
   final static int DEFAULT_JDBC_DRIVER      = JDBC_THIN;

   /**
    * The indicator for the type of a top level connection factory instance
    */
   final static int QUEUE                    = 10;
   /**
    * AQjmsDestination compares its type against QUEUE and TOPIC. The value 20 is shared with
    * BOOLEAN, SEL_CORRID and STREAM_MESSAGE, so compare only within one group.
    */
   final static int TOPIC                    = 20;

   /**
    * The indicator for the type of a top level message producer
    */
   final static int PERSISTENT               = 2;
   /**
    * PERSISTENT 2 and NON_PERSISTENT 1 match javax.jms.DeliveryMode.
    */
   final static int NON_PERSISTENT           = 1;
   final static int DEFAULT_PRIORITY         = 1;
   final static int MIN_JMS_PRIORITY         = 0;
   /**
    * Valid JMS priorities run from 0 to 9 inclusive.
    */
   final static int MAX_JMS_PRIORITY         = 9;

   /**
    * The indicator for the type of a property
    */
   final static int STRING_PROPERTY          = 100;
   final static int NUMBER_PROPERTY          = 200;

   /**
    * The indicators for the various value types 
    * stored within the buffer in an AQjmsBytesMessage
    */
   final static int BOOLEAN                  = 20;
   final static int BYTE                     = 21;
   final static int SHORT                    = 22;
   final static int INT                      = 23;
   final static int LONG                     = 24;
   final static int FLOAT                    = 25;
   final static int DOUBLE                   = 26;
   final static int STRING                   = 27;
   final static int CHAR                     = 28;
   final static int BYTE_ARRAY               = 29;

   /**
    * The sequence deviations of an enqueue: before a given message, or at the top of the queue
    */
   final static int DEVIATION_BEFORE         = 2;
   final static int DEVIATION_TOP            = 3;

   /**
    * The indicators for the various access types 
    * of a buffer in an AQjmsBytesMessage and AQjmsStreamMessage object
    */
   final static int READONLY                 = 0;
   final static int WRITEONLY                = 1;
   final static int READWRITE                = 2;

   /**
    * The indicators for keyword names
    */
   final static int SUBS_RULE                = 10;
   final static int SEL_CORRID               = 20;
   final static int SEL_MSGID                = 30;
   final static int ADT_RULE                 = 40;
   final static int SEL_DEQCND               = 50;

   /**
    * The indicator for the type of message,
    * so that the corresponding object can be created,
    * when the message is received
    */
   final static int BYTES_MESSAGE            = 10;
   final static int STREAM_MESSAGE           = 20;

  /**
   * The error level for exception listener
   */
   public final static int NORMAL               = 0;
   public final static int EXCEPTION            = 1;

  final public static int WAIT_FOREVER = -1;
  final public static int WAIT_NONE = 0;

  /* default jdbc driver string value */
  final static String DEFAULT_JDBC_DRIVER_STR = "thin";

  final static int MAX_HEADER_PROP_SIZE       = 100;
  final static int MAX_PROP_NAME_SIZE         = 100;
  final static int MAX_PROP_STR_VAL           = 2000;
  final static int MAX_PROPERTIES             = 1000;
  final static int MAX_RAW_SIZE               = 2000;
  final static int MAX_VARCHAR_SIZE           = 1000;
  final static int MAX_RULE_SIZE              = 4000;
  final static int DEFAULT_CLOSE_CHK_INTERVAL = 120;
  /**
   * DEFAULT_CLOSE_CHK_INTERVAL must stay at or above this minimum.
   */
  final static int MIN_CLOSE_CHK_INTERVAL     = 1;

  public static final int NONE           = 0; 
  public static final int TRANSACTIONAL  = 1;

    /* name and length limits */
  final static int MAX_QUEUE_NAME       =  30;
  /**
   * 61 = 30 + 1 + 30, two names of MAX_QUEUE_NAME length joined by a dot.
   */
  final static int MAX_FULL_QUEUE_NAME  =  61;
  final static int MAX_CONSUMER_NAME    =  30;
  final static int MAX_SUBSCRIPTION_NAME = 92;

  final static int MAX_ADDRESS          = 128;
  final static int MSGID_LEN            = 16;  // byte presentation
  final static int MAX_CORRELATION_LEN  = 128;

  final static int MAX_NOTIFIER_CONN    = 1024;

  final static int DEFAULT_CPOOL_CACHE_SIZE = 50;
  final static int DEFAULT_CPOOL_MIN_LIMIT = 1;
  final static int DEFAULT_CPOOL_INCREMENT = 1;

  /* initial context factory string */

  public static final String INIT_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

  public static final String SERVER_DN = "server_dn";
  /**
   * AQjmsConnectionFactory reads host, port, sid and the other settings from the values of this
   * multi-valued attribute.
   */
  public static final String LDAP_GEN_ATTR = "orclDBAQGeneric";
  public static final String LDAP_OWN_ATTR = "orclDBAQObjOwner";
  public static final String LDAP_NAM_ATTR = "orclDBAQObjName";
  public static final String LDAP_TYP_ATTR = "orclDBAQObjType";
  public static final String LDAP_PTR_ATTR = "orclDBAQPointerAttr";
  public static final String LDAP_CN_ATTR  = "cn";
   
  public static final String LDAP_QUEUE_DIR   = "oracledbqueues";
  public static final String LDAP_QUTAB_DIR   = "oracledbqueuetables";
  public static final String LDAP_AGENT_DIR   = "oracledbagents";
  public static final String LDAP_CONN_DIR    = "oracledbconnections";
  public static final String LDAP_JMSSB_DIR   = "oracledbjmssubscribers";

  /* Type specifiers for raw presentations */

  final static int PRESENTATION_RAW = 1;

   /* Versions */
  final static int VERSION_8_1_6_0_0 = 1;

   /*  Integer length in Bytes */
  static final int INT_LENGTH = 4;

  /* Time in milliseconds for client socket to receive server's connect back */
  final static int AQ_SOCKET_ACCEPT_TIMEOUT = 120 *1000;

  /* Payload types */
  final static int DESTPLOAD_JMSTYPE = 1;
  final static int DESTPLOAD_USERADT = 2;
  final static int DESTPLOAD_ANYDATA = 3;

  /*
   * Types of JMS messages which can be carried inside a Queue
   */
  final static int JMS_TEXT_MESSAGE = 0;
  final static int JMS_BYTES_MESSAGE = 1;
  final static int JMS_STREAM_MESSAGE = 2;
  final static int JMS_MAP_MESSAGE = 3;
  final static int JMS_OBJECT_MESSAGE = 4;

  /*
   * Qtype of DBQueue
   */
  final static int NOT_GENERAL_PAYLOAD = 0;
  final static int IS_GENERAL_PAYLOAD = 1;

  private static final boolean DEFAULT_COMPLIANCE = false;
  /**
   * Read once at class load; setting the property later has no effect. Boolean.valueOf gives true
   * only for "true" in any case.
   */
  private static final boolean IS_COMPLIANT = 
   Boolean.valueOf(System.getProperty("oracle.jms.j2eeCompliant", "false")).booleanValue() ;

  /*
   * Strongly typed selectors, enabled by the System Property 
   * "oracle.jms.stronglyTypedSelectors".
   */
  private static final boolean DEFAULT_SELTYPES = false;
  /**
   * Same single read at class load. Any value other than "true" turns this off.
   */
  private static final boolean IS_STRONG_SELECTOR_TYPES = 
    Boolean.valueOf(System.getProperty("oracle.jms.stronglyTypedSelectors", 
                    "false")).booleanValue() ;

  /*
   * Native send/recv path for OCI based jdbc connections, controlled by
   * the System Property "oracle.jms.ociNativePath" (default true).
   */
  private static final boolean DEFAULT_OCI_NATIVE_PATH = true ;
  /**
   * Default is on. Because Boolean.valueOf accepts only "true", a set value such as "yes" turns it
   * off.
   */
  public static final boolean OCI_NATIVE_PATH =
    Boolean.valueOf(
     System.getProperty("oracle.jms.ociNativePath", "true")).booleanValue();

  /*
   * Whether linked exceptions are printed, controlled by the System
   * Property "oracle.jms.printLinkedException" (default true).
   */
  private static final boolean DEFAULT_PRINT_LINKED_EXCEPTION = true ;
  /**
   * Fixed at class load; only "true", in any case, keeps printing on.
   */
  public static final boolean PRINT_LINKED_EXCEPTION = 
    Boolean.valueOf(
     System.getProperty("oracle.jms.printLinkedException", "true")).booleanValue();

  /*
   * Return j2ee compliant indicator
   */
  public static boolean isJ2eeCompliant() {
    return IS_COMPLIANT ;
  }

  /*
   * Return strong selector type indicator
   */
  public static boolean isStronglyTypedSelector() {
    return IS_STRONG_SELECTOR_TYPES ;
  }

  /*
   * Return linked exception printing indicator
   */
  public static boolean printLinkedException() {
    return PRINT_LINKED_EXCEPTION ;
  }
}
