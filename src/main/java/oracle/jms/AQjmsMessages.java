/*
 * Supplies the message texts for the AQ/JMS error codes through the ListResourceBundle lookup
 * mechanism. Each key is an error code written as a decimal string, and each value is a text, some
 * carrying {0} or {1} placeholders for arguments filled in when the text is formatted. Codes run
 * from 101 to 210 and from 220 to 233. A lookup for a code in that gap, or for any unlisted code,
 * finds no entry, and ResourceBundle.getString throws MissingResourceException. A code such as 113
 * must be looked up as the string "113", the form Integer.toString gives.
 */
package oracle.jms;

import java.util.ListResourceBundle;

/**
 * Message texts for the AQ/JMS error codes.
 */


public class AQjmsMessages extends ListResourceBundle
{
 
  /**
   * ListResourceBundle calls this when it builds its key table on the first lookup, not on every
   * getString call. Each row must be a two-element array holding the key first and the value
   * second, and the key must be a String for the bundle to accept it.
   */
  public Object[][] getContents()
  {
    // Returns the shared static array itself rather than a copy, so every call sees the same rows.
    // The bundle copies the pairs into its own lookup map, so row order does not change which text
    // a key returns unless a key repeats, and no key repeats here.
    return contents;
  }

  /**
   * Table of code and text pairs, with rows grouped by blank lines and a few labelled by the
   * exception kind they report. A placeholder number is a position in the argument list supplied
   * at formatting time. For 108, with the arguments TextMessage and RAW, the result reads
   * "Messages of type TextMessage not allowed with Destinations containing payload of type RAW".
   * Texts without placeholders, such as 162, need no arguments. Entry 174 spans two lines through
   * an embedded newline, and entry 206 takes the XA error as {0} and the Oracle error as {1}.
   * Trailing and leading spaces in texts such as 176 and 205 are kept in the returned string.
   */
  static final Object[][] contents =
  {
     { "101", "Invalid delivery mode {0}" },
     { "102", "Feature not supported {0}" },
     { "103", "Method should be implemented by subclasses" },
     { "104", "Message Payload must be specified" },
     { "105", "Agent must be specified" },
     { "106", "Cannot have more than one open Session on a JMSConnection" },
     { "107", "Operation not allowed on {0}" },
     { "108", "Messages of type {0} not allowed with Destinations containing payload of type {1}" }, 
     { "109", "Class not found: {0}" },
     { "110", "Property {0} not writeable" },
     { "111", "Connection must be specified" },
     { "112", "Connection is invalid" },
     { "113", "Connection is in stopped state" },
     { "114", "Connection is closed" },
     { "115", "Consumer is closed" },
     { "116", "Subscriber name must be specified" },
     { "117", "Conversion failed - invalid property type" },
     { "118", "Invalid value" },
     { "119", "Invalid Property value" },
     { "120", "Dequeue failed" },
     { "121", "DestinationProperty must be specified" },
     { "122", "Internal error {0}" },
     { "123", "Interval must be atleast {0} seconds" },
     { "124", "Invalid Dequeue mode" },
     { "125", "Invalid Queue specified" },
     { "126", "Invalid Topic specified" },
     { "127", "Invalid Destination" },
     { "128", "Invalid Navigation mode" },
     { "129", "Invalid Payload type" },
     { "130", "JMS queue cannot be multi-conumer enabled" },
     { "131", "Session is closed" },
     { "132", "Maximum number of properties {0} exceeded" },
     { "133", "Message must be specified" },
     { "134", "Name must be specified" },
     { "135", "Driver {0} not supported" },
     { "136", "Payload factory can only  be specified for destinations with ADT payloads" },
     { "137", "Payload factory must be specified for destinations with ADT payloads" },
     { "138", "Producer is closed" },
     { "139", "Property name must be specified" },
     { "140", "Invalid System property" },
     { "141", "Queue Table is invalid" },
     { "142", "JMS topic must be created in multi-consumer enabled queue tables" },
     { "143", "Queue must be specified" },
     { "144", "JMS queue cannot be created in multi-consumer enabled queue tables" },
     { "145", "Invalid recipient list" },
     { "146", "Registration failed" },
     { "147", "Invalid ReplyTo destination type, or use of reserved `JMSReplyTo' agent name, or serialization error with AQjmsDestination" },
     { "148", "Property name size exceeded" },
     { "149", "Subscriber must be specified" },
     { "150", "Property not supported" },
     { "151", "Topics cannot be of type EXCEPTION" },
     { "152", "Invalid access mode" },
     { "153", "Invalid System property type" },
     { "154", "Invalid value for sequence deviation" }, 
     { "155", "AQ Exception {0}" },
     
     { "156", "Invalid Class {0}" },
     { "157", "IO Exception {0}" },
     { "158", "SQL Exception {0}" },
     { "159", "Invalid selector {0}" },
     { "160", "EOF Exception {0}" },
     { "161", "MessageFormat Exception: {0}" },
     { "162", "Message not Readable" },
     { "163", "Message not Writeable" },
     { "164", "No such element" },
     { "165", "Maximum size of property value exceeded" },
     { "166", "Topic must be specified" },
     { "167", "Payload factory or Sql_data_class must be specified" },
     { "168", "Cannot specify both payload factory and sql_data_class" },
     { "169", "Sql_data_class cannot be null" },

     { "170", "Invalid Relative messageID" },
     { "171", "Message is not defined to contain {0}" },
     { "172", "More than one queue table matches query {0}" },
     { "173", "Queue Table {0} not found" },
     { "174", "Class must be specified for queues with object payloads\n  Use dequeue(deq_option, payload_fact) or dequeue(deq_option, sql_data_cl)" },
     { "175", "DequeueOption must be specified" },
     { "176", "EnqueueOption must be specified " },
     { "177", "Invalid payload type: Use dequeue(deq_option) for raw payload queues" },

     { "178", "Invalid Queue name - {0}" },
     { "179", "Invalid Queue Table name - {0}" },
     { "180", "Invalid Queue Type" },

     { "181", "Invalid value for wait_time" },
     { "182", "More than one queue matches query" },
     { "183", "No AQ driver registered" },
     { "184", "Queue object is invalid" },
     { "185", "QueueProperty must be specified" },
     { "186", "QueueTableProperty must be specified" },
     { "187", "Queue Table must be specified" },
     { "188", "QueueTable object is invalid" },
     { "189", "Byte array too small" },
     { "190", "Queue {0} not found" },
     { "191", "sql_data_cl must be a class that implements SQLData interface" },
     { "192", "Invalid Visibility value" },
     { "193", "JMS queues cannot contain payload of type RAW" },
     { "194", "Session object is invalid" },
     { "195", "Invalid object type: object must implement CustomDatum/ORAData or SQLData interface" },
     { "196", "Cannot have more than one open QueueBrowser for the same destination on a JMS Session" },
     { "197", "Agent address must be specified for remote subscriber" },
     { "198", "Invalid operation: Privileged message listener set for the Session" },
     { "199", "Registration for asynchronous receipt of messages failed" },
     { "200", "Destination must be specified" },
     { "201", "All Recipients in recipient_list must be specified" },
     { "202", "Unregister for asynchronous receipt of messages failed" },
     { "203", "Payload Factory must be specified " },
     { "204", "An error occurred in the AQ JNI layer" },
     
	 // error code for NamingException:    
     { "205", " Naming Exception " },
     
	 // error code for XAException:    
     { "206", "XA Exception XAError-{0} :: OracleError-{1} " },
    
    // error code for JMSException
     { "207", "JMS Exception {0}" },
    
	 // error code for XMLSQLException
     { "208", "XML SQL Exception " },
    
	 // error code for XMLSAXException
     { "209", "XML SAX Exception " },    	
    
	 // error code for XMLParseException
     { "210", "XML Parse Exception " },     
    
     { "220", "Connection no longer available" },
     { "221", "Free physical database connection unavailable in connection pool " },
     { "222", "Invalid Payload factory type" },  
     { "223", "Payload factory must be null for destinations with Sys.AnyData payload - use typemap instead" }, 
     { "224", "Typemap is invalid - must be populated with SQLType/OraDataFactory mappings to receive messages from Sys.AnyData destinations" }, 
     { "225", "Invalid JDBC driver - OCI driver must be used for this operation" },
     { "226", "Header-only Message does not have a body" },
     { "227", "Illegal attempt to commit on a non transacted JMS Session" },
     { "228", "Illegal attempt to rollback on a non transacted JMS Session" },  
     { "229", "{0} must be specified" },
     { "230", "Illegal operation on durable subscription with active TopicSubscriber" },
     { "231", "Consumers on temporary destination must belong to the same connection/session that created the temporary destination" },  
     { "232", "An invalid user/password was specified for the JMS connection" },
     { "233", "The required subscriber information is not available" },
    };

}
