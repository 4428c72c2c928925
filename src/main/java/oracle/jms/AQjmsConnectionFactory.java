/*
 * Builds a JMS queue or topic connection factory from a directory entry when JNDI resolves a
 * Reference. getObjectInstance checks the Reference's class name, reads the entry's generic
 * multi-valued attribute, and sorts each value into connection fields by its key prefix. It then
 * builds the factory from a JDBC connect string plus optional credentials if one was found, and
 * otherwise from host, SID, port and driver. The parsed fields are instance state, so the method
 * is synchronized and clears them at the start of each lookup.
 */
package oracle.jms;

import java.util.Hashtable;
import java.util.Properties;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.spi.ObjectFactory;

public class AQjmsConnectionFactory implements ObjectFactory
{

 public AQjmsConnectionFactory()
 {
   user = null;
   passwd = null;
   classname = null;
 }


  /**
   * Scratch state filled by getObjectInstance and read again within the same call.
   */
  String hostname;
  String oracle_sid;
  int portno;
  String jdbc_driver = AQjmsConstants.DEFAULT_JDBC_DRIVER_STR;
  String jdbc_conn_str = null;
  String user;
  String passwd;
  String classname;
  Properties jdbc_info = null;

  static final String HOST_ATTR                      = "host"; 
  static final String PORT_ATTR                      = "port"; 
  static final String SID_ATTR                       = "sid"; 
  static final String JDBC_CNN_ATTR                  = "jdbc_connect_string"; 
  static final String JDBC_DRV_ATTR                  = "driver"; 
  static final String USER_NAM_ATTR                  = "username"; 
  static final String PASSWORD_ATTR                  = "password"; 



 /**
  * Returns null for a null Reference, an unsupported class name, or a search that yields no
  * enumeration; naming failures are reported as error 205.
  */
 public synchronized Object getObjectInstance(Object obj, Name name, Context  nameCtx, Hashtable env) 
   throws JMSException
 {

  Reference                     ref = (Reference) obj;

   AQjmsOracleDebug.trace(4, 
                              "AQjmsConnectionFactory.getObjectInstance","entry");

   if (ref == null)
   {
       AQjmsOracleDebug.trace(3,"AQjmsConnectionFactory.getObjectInstance","Reference object is null");
       return null;
   }

   // Only the queue and topic factory class names are accepted; anything else is traced and
   // answered with null.
   classname = ref.getClassName();
   if(!classname.equals("oracle.jms.AQjmsQueueConnectionFactory") &&
      !classname.equals("oracle.jms.AQjmsTopicConnectionFactory"))
   {
     AQjmsOracleDebug.trace(3,
                     "AQjmsConnectionFactory.getObjectInstance",
                     "unable to manufacture object of class: "+ classname);
     return null;
   }

   // Each lookup starts from the defaults, not from what an earlier entry set.
   hostname = null; oracle_sid = null; portno = 0; jdbc_conn_str = null;
   user = null; passwd = null; jdbc_info = null;
   jdbc_driver = AQjmsConstants.DEFAULT_JDBC_DRIVER_STR;

   try {

   SearchControls constraints = new SearchControls();
   // set up return attributes list for Ldap search
   String[] attrstoret = { AQjmsConstants.LDAP_GEN_ATTR };
   // Object scope reads only the named entry itself, and only the generic attribute is requested.
   constraints.setSearchScope(SearchControls.OBJECT_SCOPE);
   constraints.setReturningAttributes(attrstoret);

   // The context must be a DirContext, since the lookup relies on a directory search.
   DirContext ctx = (DirContext) nameCtx;

   NamingEnumeration results =  ctx.search(name, "(objectclass=*)",
                                       constraints);

    if (results != null)
    {
     SearchResult           si = (SearchResult)results.next();
     results.close();

     // Extract host, port etc attributes from results
     Attribute genattr =  si.getAttributes().
                                get(AQjmsConstants.LDAP_GEN_ATTR);
     String            atval;
     if (genattr == null)
       AQjmsError.throwEx(229, AQjmsConstants.LDAP_GEN_ATTR);

     // Keys match case-insensitively, but the substring is cut from the original value, so the
     // value's case is kept. If the same key appears twice, the later value wins.
     for(int i=0; i< genattr.size(); i++)
     {
      atval  = (String)genattr.get(i);
      // The tests run in this order, and the first matching prefix takes the value. Each substring
      // skips the key and one separator character, so a value such as port=1521 yields 1521.
      if(atval.toLowerCase().startsWith(HOST_ATTR))
      {
       hostname = atval.substring(HOST_ATTR.length()+1);
      }
      else if(atval.toLowerCase().startsWith(PORT_ATTR))
      {
       // A non-numeric port value raises NumberFormatException, which the NamingException handler
       // below does not catch.
       portno = Integer.valueOf(atval.substring(PORT_ATTR.length()+1)
                                 ).intValue();
      }
      else if(atval.toLowerCase().startsWith(SID_ATTR))
      {
       oracle_sid = atval.substring(SID_ATTR.length()+1);
      }
      else if(atval.toLowerCase().startsWith(JDBC_CNN_ATTR))
      {
        jdbc_conn_str = atval.substring(JDBC_CNN_ATTR.length()+1);
      }
      else if(atval.toLowerCase().startsWith(JDBC_DRV_ATTR))
      {
        jdbc_driver = atval.substring(JDBC_DRV_ATTR.length()+1);
      }
      else if(atval.toLowerCase().startsWith(USER_NAM_ATTR))
      {
        user = atval.substring(USER_NAM_ATTR.length()+1);
      }
      else if(atval.toLowerCase().startsWith(PASSWORD_ATTR))
      {
        passwd = atval.substring(PASSWORD_ATTR.length()+1);
      }

     } 
     // Credentials are passed only when both user and password are present; otherwise the factory
     // gets null properties.
     if (user != null && passwd != null) 
     {
       jdbc_info = new Properties();
       jdbc_info.put("user", user);
       jdbc_info.put("password", passwd);
     }

     // A connect string takes precedence over host, SID, port and driver, even when those keys
     // were also given.
     if(classname.equals("oracle.jms.AQjmsQueueConnectionFactory"))
     { 
      if(jdbc_conn_str != null)
       return new oracle.jms.AQjmsQueueConnectionFactory(jdbc_conn_str, jdbc_info);
        else
       return new oracle.jms.AQjmsQueueConnectionFactory(hostname, oracle_sid,
                                             portno, jdbc_driver);
     }
     else
     {
      if(jdbc_conn_str != null)
      {
       AQjmsOracleDebug.trace(4, "AQjmsConnectionFactory.getObjectInstance", "exit");
       return new oracle.jms.AQjmsTopicConnectionFactory(jdbc_conn_str, jdbc_info);
      }
      AQjmsOracleDebug.trace(4, "AQjmsConnectionFactory.getObjectInstance", "exit");
       return new 
                  oracle.jms.AQjmsTopicConnectionFactory(hostname, oracle_sid,
                                             portno,jdbc_driver);
     }

    }
   }
   catch(NamingException lex)
   {
    AQjmsOracleDebug.traceEx(3, "AQjmsConnectionFactory.getObjectInstance",
                                 lex);

    AQjmsError.throwEx(205, lex);
   }

  // Reached when the search returned a null enumeration.
  return null;

 }   

}
