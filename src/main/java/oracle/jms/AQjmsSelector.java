/*
 * Turns a JMS selector string into the form a dequeue or subscription needs, and records which
 * kind of selector it is. The constructor picks a path from the destination domain and payload
 * type. User ADT payloads keep the selector text as given. Queues that are not 8.2-compatible go
 * through parseDeqSelector to spot a message-id or correlation-id match. Every other case goes
 * through parseSelCondition, which calls parseRule to build an SQL rule and then checks its
 * length. Construction fills the fields, the getters read them back, and sel_type tells callers
 * such as the queue browser which field holds the result.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;

import javax.jms.JMSException;

import oracle.jdbc.util.RepConversion;

/**
 * This class parses the JMS selectors being passed, determine the 
 * selector type, and also get out the correlation_id or msg_id if
 * the selector type is by correlation_id or by msg_id.
**/	  
class AQjmsSelector
{

  /**
   * The raw selector text as passed in; no path changes it, and getSelectorString returns it.
   */
  String selector;     // selector representation of the rule
  /**
   * Holds the SQL rule built by parseRule, or the raw selector for a user ADT queue; stays null on
   * the pre-8.2 queue path and for user ADT topics.
   */
  String rule;         // SQL rule 

  String sel_corr_id;  // correlation id being selected on
  /**
   * Only parseDeqSelector fills these, and only the one matching sel_type: SEL_MSGID sets
   * sel_msg_id, SEL_CORRID sets sel_corr_id.
   */
  byte[] sel_msg_id;   // msg_id being selected on  

  /**
   * Zero means no special kind; the queue browser checks for SEL_MSGID so that it stops after
   * handing out one message.
   */
  int    sel_type;     // type of selector 

  /**
   * Only setAdtRule sets this, for user ADT payloads on a topic.
   */
  String adt_rule;    // Adt Selector Rule

  // ----------------------------
  // constructor
  // ----------------------------
  AQjmsSelector(String selector, int sel_domain, int pload_type, boolean is82compatible)
    throws JMSException
  {
    this.selector = selector;
    this.sel_corr_id = null;
    this.sel_msg_id = null;
    this.sel_type = 0; /* initialize with 0, while construct rule string,
                            * fill this with appropriate value
                            */
    adt_rule = null;
    
    
    AQjmsOracleDebug.trace(4,"AQjmsSelector-constructor", "entry");
    AQjmsOracleDebug.trace(5,"AQjmsSelector-constructor", 
                                   "selector: " + selector
				   + " dest_type: " + sel_domain +
				   " dest_pload_type: " + pload_type);
    // User ADT payloads skip both parsers and use the selector text as given. For example,
    // "priority > 2" on a queue becomes rule "priority > 2" with SEL_DEQCND; on a topic it becomes
    // adt_rule with ADT_RULE, and rule stays null.
    if (pload_type == AQjmsConstants.DESTPLOAD_USERADT)
    {
      if (sel_domain == AQjmsConstants.QUEUE)
      {
        AQjmsOracleDebug.trace(5, "AQjmsSelector-constructor", "adt_type - dest=QUEUE");
        this.sel_type = AQjmsConstants.SEL_DEQCND;	
        this.rule = selector;
      }
      else /* Topic Destination */
      {
        setAdtRule(selector);  /* adt selectors */
        this.sel_type = AQjmsConstants.ADT_RULE;
      }
      
      // Returning here skips the closing getTrace output, which only the parsed paths reach.
      return;
    }
    
    /* fill up the selector type */
    /* to determine whether Queue can be browsed by MsgId, the compatibility flag is checked */    
    if (sel_domain == AQjmsConstants.QUEUE)
    {
      if (!is82compatible)
      {
        // As in parseSelCondition, a ";" is appended before parsing. The result is stored in the
        // field here because the local sel_type inside parseDeqSelector shadows it.
        this.sel_type = parseDeqSelector(selector + ";", sel_domain);
        AQjmsOracleDebug.trace(5,"AQjmsSelector-constructor", 
                  "Prior v8.2:\n" +
                  "selector_type: " + this.sel_type + "   " +
                  "sel_msg_id: " + this.sel_msg_id + "   " +
                  "sel_corr_id: " + this.sel_corr_id);
      }
      else 
      {
        // Queues on 8.2-compatible setups are never checked for a single message-id or
        // correlation-id match, so sel_type ends as SEL_DEQCND and browsing is not cut short after
        // one message.
        parseSelCondition(selector, sel_domain, pload_type);
        
      }
    }
    else if (sel_domain == AQjmsConstants.TOPIC)
    {
      parseSelCondition(selector, sel_domain, pload_type);
    }
    else
    {
      AQjmsOracleDebug.trace(3, "AQjmsSelector-constructor", 
                                       "INTERNAL_ERROR - invalid destination type");
      // Any domain other than QUEUE or TOPIC is rejected before a rule is built.
      AQjmsError.throwEx(122, "Invalid destination type");
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsSelector-constructor", getTrace());
    AQjmsOracleDebug.trace(4,"AQjmsSelector-constructor", "exit");
  }

  private void parseSelCondition(String selector, int sel_domain, int pload_type) throws JMSException
  {
    /* Trace the current state when sel_type is already set */
    
    if (this.sel_type != 0)
    {
      AQjmsOracleDebug.trace(5, "AQjmsSelector.parseSelCondition","sel_type: " + this.sel_type);
      AQjmsOracleDebug.trace(5, "AQjmsSelector.parseSelCondition","dest_type: " + sel_domain);
      AQjmsOracleDebug.trace(5, "AQjmsSelector.parseSelCondition","dest_pload_type: " + pload_type);
    }
    /*
     * SQL selectors
     */
  
    try
    {
      /* the parser expects a terminating ";" */
      this.rule = parseRule(selector + ";", pload_type);
    }
    catch (TokenMgrError err)
    {
      // parseRule catches only ParseException, so a TokenMgrError from the lexer surfaces here and
      // is turned into the same invalid-selector error.
      AQjmsOracleDebug.traceErr(3,
           "Token Mgr Error - Invalid selector", err);
      AQjmsError.throwInvalidSelectorEx(159,
                    "Token Mgr Error");
    } 
  
    if (this.rule != null)
    {
      AQjmsOracleDebug.trace(5,"AQjmsSelector-constructor", "rule_len: " + this.rule.length());
      AQjmsOracleDebug.trace(5,"AQjmsSelector-constructor", "rule: " + this.rule);
    }
    
    // Check if the rule exceeds what is allowed.
    if (this.rule.length() > AQjmsConstants.MAX_RULE_SIZE)
    {
      // The limit applies to the generated SQL, not to the selector text, so a short selector
      // whose translation grows past MAX_RULE_SIZE is refused here.
      AQjmsError.throwInvalidSelectorEx(159,
          "Rule Parse error - exceeded 4000 characters");
    }
  
    // assign the selector type
    if (sel_domain == AQjmsConstants.QUEUE)
      this.sel_type = AQjmsConstants.SEL_DEQCND;
    else this.sel_type = AQjmsConstants.SUBS_RULE;
  }

  String getAdtRule()
  {
    return adt_rule;
  }

  String getRule()
  {
    return rule;
  }

  String getSelectorCorrelationId()
  {
    return sel_corr_id;
  }

  byte[] getSelectorMessageId()
  {
    return sel_msg_id;
  }

  String getSelectorString()
  {
    return selector;
  }

  int getSelectorType()
  {
    return sel_type;
  }

  String getTrace()
  {
    StringBuffer buf = new StringBuffer();

    buf.append("[AQjmsSelector]");
    buf.append("\n  selector         : " + selector);
    buf.append("\n  rule             : " + rule);
    buf.append("\n  sel_corr_id      : " + sel_corr_id);
    buf.append("\n  adt_rule         : " + adt_rule);
    buf.append("\n  sel_msg_id       : " + AQjmsMessage.ByteArraytoString(sel_msg_id));
    buf.append("\n  sel_type         : " + sel_type);
    buf.append("\n");

    return buf.toString();
  }
  /*
   * Parser Call to determine sel_type and sel_corr_id/sel_msg_id
   */
  public int parseDeqSelector(String parser_input, int dest_type) throws JMSException
  {
    AQjmsDeqSel parser = null;
    String expr = null;
    int sel_type = 0;
    AQjmsOracleDebug.trace(4, "AQjmsSelector.parseDeqSelector", "entry");
  
    // getBytes uses the platform default charset, so non-ASCII characters in a selector are
    // encoded according to the JVM's setting.
    byte bytearray [] = parser_input.getBytes();
    ByteArrayInputStream bytestream = new ByteArrayInputStream(bytearray);
  
    parser = new AQjmsDeqSel(bytestream);
  
    try
    {
      // The string returned by DequeueSelector picks the kind: only "JMSMessageID" and
      // "JMSCorrelationID" are recognised. Any other result leaves the kind at 0 and both ids
      // null.
      expr = parser.DequeueSelector();
      AQjmsOracleDebug.trace(5, "AQjmsSelector.parseDeqSelector", "expr: " + expr);
      if (expr.equals("JMSMessageID")) 
      {
        sel_type = AQjmsConstants.SEL_MSGID;          
        // The id bytes are read from the parser's msg_id field once the parse has succeeded.
        sel_msg_id = parser.msg_id;
        AQjmsOracleDebug.trace(5, "AQjmsSelector.parseDeqSelector", 
                               "sel_msg_id: " + RepConversion.bArray2String(sel_msg_id)); 
      }
      else if (expr.equals("JMSCorrelationID")) 
      {
        sel_type = AQjmsConstants.SEL_CORRID;
        sel_corr_id = parser.corr_id;
        AQjmsOracleDebug.trace(5, "AQjmsSelector.parseDeqSelector", 
                               "sel_corr_id: " + this.sel_corr_id);
      } 
      else
      {
        sel_type = 0;
      }
    }
    catch(ParseException ex)
    {
      AQjmsOracleDebug.traceEx(3, 
                               "AQjmsSelector.parseDeqSelector- parseEx", ex);
      AQjmsError.throwInvalidSelectorEx(159,
                           "Selector Parse error",ex);
    }
    catch (TokenMgrError err) 
    {
      AQjmsOracleDebug.traceErr(3, 
                                "AQjmsSelector.parseDeqSelector- TokenMgrErr",err);
      AQjmsError.throwInvalidSelectorEx(159, "Selector Parse error: " + err.getMessage());
    }                                     

    AQjmsOracleDebug.trace(5, 
                          "AQjmsSelector.parseDeqSelector", "sel_type" +
                          sel_type);
    AQjmsOracleDebug.trace(4, "AQjmsSelector.parseDeqSelector", "exit");
    return sel_type;
  }
  /**
   * Unlike parseDeqSelector, this method catches only ParseException; a TokenMgrError passes up to
   * the caller.
   */
  public String parseRule(String parser_input, int dest_pload_type) throws JMSException
  {
    AQjmsParser parser = null;
    String rule = null;
    AQjmsOracleDebug.trace(4, "AQjmsSelector.parseRule", "entry");
    
    byte bytearray [] = parser_input.getBytes();
    ByteArrayInputStream bytestream = new ByteArrayInputStream(bytearray);
  
    parser = new AQjmsParser(bytestream);
    parser.setDestPayloadType(dest_pload_type);
    
    try
    {
      rule = parser.SubscriberRule();
      AQjmsOracleDebug.println("\nMessage parsed successfully");
    }
    catch(ParseException ex)
    {
      AQjmsOracleDebug.traceEx(3, 
                                      "AQjmsSelector.parseRule - parseEx", ex);
      AQjmsError.throwInvalidSelectorEx(159,"Rule Parse error", ex);
    }
    AQjmsOracleDebug.trace(5, "AQjmsSelector.parseRule", "rule: "+ rule);
    AQjmsOracleDebug.trace(4, "AQjmsSelector.parseRule", "exit");
    return rule;
  }

  void setAdtRule(String selector) throws JMSException 
  {
    // The raw selector is measured here because ADT selectors are stored unchanged, with no
    // generated rule.
    if (selector.length() > AQjmsConstants.MAX_RULE_SIZE)
    {
      AQjmsError.throwInvalidSelectorEx(159,
                    "Adt Selector Parse error - exceeded 4000 characters");
    }

    this.adt_rule = selector;
    AQjmsOracleDebug.trace(5, "AQjmsSelector.setAdtRule", 
                               "adt_rule: " + this.adt_rule);
  }
}
