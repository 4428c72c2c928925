/*
 * Holds a JMS text body in text_data and moves it between that field and an AQjmsTextMessage_C
 * container that mirrors the stored text-message object. Before send, populateTextMessageContainer
 * copies the header and text into the container, either inline or as an empty lob. After the row
 * is enqueued, write_lob selects the stored payload by message id and fills that lob with the long
 * text. On receive, the package-private constructors load a container from a dequeued generic or
 * text container, and readTextMessageContainer restores text_data, checking its length against the
 * stored length. Header-only messages ignore reads and writes of the body.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.util.RepConversion;
import oracle.sql.CLOB;
import oracle.sql.ORADataFactory;

public class AQjmsTextMessage extends AQjmsMessage implements TextMessage
{
    /**
     * Body text used by getText and setText; the container receives it only when
     * populateTextMessageContainer runs, and clearBody resets it to null.
     */
    String text_data = null;
    /**
     * Container mirroring the stored text-message object; its header is set from header_ext at
     * construction, on clearProperties and before each send.
     */
    AQjmsTextMessage_C text_msg_cont;

    public AQjmsTextMessage() throws JMSException
    {
        super(true);
        try
        {
            text_msg_cont = new AQjmsTextMessage_C();
            // Gives the container the header object the superclass just created, so the container
            // and the message start with the same header.
            text_msg_cont.setHeader(super.header_ext);
        }
        catch (SQLException sql_ex)
        {
            throw new AQjmsException(sql_ex);
        }
    }

    public AQjmsTextMessage(AQjmsSession session) throws
                                                    JMSException
    {
        super(session, true);
        try
        {
            text_msg_cont = new AQjmsTextMessage_C();
            text_msg_cont.setHeader(super.header_ext);
        }
        catch (SQLException sql_ex)
        {
            throw new AQjmsException(sql_ex);
        }
    }

    /**
     * Builds a received message from a generic container by copying its header, length, inline
     * text and lob, then decoding the body; an SQLException from any step becomes an
     * AQjmsException.
     */
    AQjmsTextMessage(AQjmsSession session, AQjmsGenMessage_C msg_cont) throws
                                                                     JMSException
    {
        super(session, true);
        try
        {
            text_msg_cont = new AQjmsTextMessage_C();
            text_msg_cont.setHeader(msg_cont.getHeader());
            text_msg_cont.setTextLen(msg_cont.getTextLen());
            text_msg_cont.setTextVc(msg_cont.getTextVc());
            text_msg_cont.setTextLob(msg_cont.getTextLob());
            // The dequeued header replaces the one the superclass created, so this message reports
            // the received header rather than a fresh one.
            super.header_ext = msg_cont.getHeader();
            this.readTextMessageContainer();
        }
        catch (SQLException sql_ex)
        {
            throw new AQjmsException(sql_ex);
        }
    }
    
    /**
     * Adopts the dequeued text container itself rather than a copy, then decodes its body from it.
     */
    AQjmsTextMessage(AQjmsSession session, AQjmsTextMessage_C msg_cont,
                     OracleConnection db_conn)
                                           throws
                                                                     JMSException
    {
        super(session, true);
        try
        {
            text_msg_cont = msg_cont;
            super.header_ext = msg_cont.getHeader();
            this.readTextMessageContainer();
        }
        catch (SQLException sql_ex)
        {
            throw new AQjmsException(sql_ex);
        }
    }
    
    public void clearBody() throws JMSException
    {
       // A header-only message has no body, so there is nothing to clear and the access mode is
       // left as it was.
       if (this.isHeaderOnly())
         return;
       text_data = null;
       // back to write mode
       this.setAccessMode(AQjmsConstants.READWRITE);
       this.setPropReadOnly(false);
    }
    
    public void clearProperties() throws JMSException
    {
       super.clearProperties();
       try
       {
          // Sets header_ext on the container again once the superclass has cleared the properties,
          // so the container holds the current header.
          if (text_msg_cont != null)
          {
             text_msg_cont.setHeader(super.header_ext);
          }
       }
       catch (SQLException sql_ex)
       {
          throw new AQjmsException(sql_ex);
       }
    }

    AQjmsTextMessage_C getMessageCont()
    {
        return text_msg_cont;
    }

    public String getText() throws JMSException
    {
       // A header-only message reports no text even if text_data was set earlier.
       if (this.isHeaderOnly())
         return null;
       return text_data;
    }

    /**
     * Copies the header and the body into the container before send. Text of 1000 characters or
     * fewer goes inline and the lob is cleared; longer text sets the length, leaves the inline
     * field null and places an empty lob, which write_lob fills after the enqueue.
     */
    void populateTextMessageContainer(OracleConnection db_conn) 
                                                               throws JMSException
    {
        int     text_len = 0;
        String  str_data = null;

        AQjmsOracleDebug.trace(4, "AQjmsTextMessage.populateTextMessageContainer",
                               "entry");
        try 
        {
            // The header is copied on every call, so properties changed after construction go out
            // with the message.
            text_msg_cont.setHeader(super.header_ext);
            str_data = text_data;
            if (str_data != null)
                text_len = str_data.length();

            AQjmsOracleDebug.trace(5, 
                                   "AQjmsTextMessage.populateTextMessageContainer", 
                                   "text_len: " + text_len);
    
            // longer texts are not kept inline; they are written to the lob later
            if (text_len > AQjmsConstants.MAX_VARCHAR_SIZE)
            {
                text_msg_cont.setTextLen(new Integer(text_len));
                text_msg_cont.setTextVc(null);
                text_msg_cont.setTextLob(CLOB.empty_lob());
            }
            else
            {
                text_msg_cont.setTextLen(new Integer(text_len));
                text_msg_cont.setTextVc(str_data);
                text_msg_cont.setTextLob(null);
            }
        }
        catch (SQLException sql_ex)
        {
            throw new AQjmsException(sql_ex);
        }
        AQjmsOracleDebug.trace(4, "AQjmsTextMessage.populateTextMessageContainer",
                               "exit");
        return;
    }

    void readTextMessageContainer() throws JMSException
    {
        CLOB    text_lob = null;
        int     text_len = 0;
        int     slen = 0;

        AQjmsOracleDebug.trace(4, "AQjmsTextMessage.readTextMessageContainer",
                               "entry");
        try 
        {
            // The stored length is the reference the decoded text must match.
            text_len = text_msg_cont.getTextLen();
            AQjmsOracleDebug.trace(5, "AQjmsTextMessage.readTextMessageContainer", 
                                   "text_len: " + text_len);
            // Inline text takes precedence; the lob is read only when the inline field is null.
            text_data = text_msg_cont.getTextVc();
            if (text_data == null)
            {
                text_lob = text_msg_cont.getTextLob();
                if (text_lob != null) 
                    text_data = text_lob.getSubString(1, text_len);
            }
            if (text_data != null)
                slen = text_data.length();
            // Example: inline "hello" with stored length 5 passes; with length 6, or with neither
            // inline text nor lob and a nonzero length, error 122 is raised. A null body with
            // length 0 passes.
            if (slen != text_len) 
            {
                AQjmsError.throwEx(122, "Text payload does not match text length");
            }
        }
        catch (SQLException sql_ex)
        {
            AQjmsOracleDebug.traceEx(3,
                                     "AQjmsTextMessage.readTextMessageContainer",
                                     sql_ex);
            throw new AQjmsException(sql_ex);
    }
        AQjmsOracleDebug.trace(4, "AQjmsTextMessage.readTextMessageContainer",
                               "exit");

        return;
    }

    public void setText(String text) throws JMSException
    {
       // Writes to a header-only message are silently ignored.
       if (this.isHeaderOnly())
         return;
       // A read-only body raises error 163 instead of changing the text; a null text is accepted
       // otherwise.
       if (this.isBodyReadOnly())
           AQjmsError.throwMsgNotWriteableEx(163);
       else
         text_data = text;
    }
 
    /**
     * Must run after the row is enqueued. For text longer than the inline limit it fetches the
     * stored payload by message id and writes the text into the empty lob placed by
     * populateTextMessageContainer; shorter text needs nothing here. q_table is joined into the
     * SQL text, while the id is bound as a parameter.
     */
    void write_lob(Connection db_conn, String q_table, byte []msg_id,
                   boolean gen_pload, boolean is_anydata_dest) throws JMSException
    {
        CLOB    text_lob = null;
        int     text_len = 0;
        String  str_data = null;
        long    slen = 0;
        OracleCallableStatement lob_stmt = null;
        ResultSet               rset = null;

        try
        {
            str_data = text_data;
            if (str_data != null)
                    text_len = str_data.length();
            
            AQjmsOracleDebug.trace(5, "AQjmsTextMessage.write_lob",
                                   "text_len: " + text_len);
            // Error 122 is raised before any SQL is built from the table name.
            if (q_table == null)
            {
                 AQjmsOracleDebug.trace(1, 
                                        "AQjmsTextMessage.write_lob",
                                       "Internal error - qtable is null");
                 AQjmsError.throwEx(122, "qtable is null");
            }
                            
            if (text_len > AQjmsConstants.MAX_VARCHAR_SIZE)
            {
                ORADataFactory payload_fact;
                // gen_pload decides whether the stored user_data is decoded as a generic or a text
                // container, and so which one the lob is read from.
                if (gen_pload)
                  payload_fact = AQjmsGenMessage_C.getFactory();
                else
                  payload_fact = AQjmsTextMessage_C.getFactory();
                AQjmsOracleDebug.trace(4, "AQjmsTextMessage.write_lob", "msg_id: "
                                       + RepConversion.bArray2String(msg_id));
                AQjmsOracleDebug.trace(5, "AQjmsTextMessage.write_lob", "is_anydata_dest: "
                                       + is_anydata_dest);
                // For an ANYDATA destination the lob is extracted in SQL by
                // dbms_aqin.aq$_getclob_from_jmsanydata instead of by decoding the object.
                if (is_anydata_dest)
                  lob_stmt = (OracleCallableStatement)db_conn.prepareCall("SELECT dbms_aqin.aq$_getclob_from_jmsanydata(user_data) FROM " + q_table
                                                                          + " where msgid = ?");
                else
                  lob_stmt = (OracleCallableStatement)db_conn.prepareCall("SELECT user_data FROM " + q_table
                                                                          + " where msgid = ?");
                lob_stmt.setBytes(1, msg_id);
                rset = lob_stmt.executeQuery();
                // With no matching row text_lob stays null and the check below raises error 122.
                if (rset.next())
                {
                  AQjmsOracleDebug.trace(4, "AQjmsTextMessage.write_lob", "found the msg");
                  if (is_anydata_dest)
                    text_lob = ((OracleResultSet)rset).getCLOB(1);
                  else if (gen_pload)
                  {
                    AQjmsGenMessage_C gen_msg_c = (AQjmsGenMessage_C)
                      ((OracleResultSet)rset).getORAData(1, payload_fact);
                    text_lob = gen_msg_c.getTextLob();
                  }
                  else
                  {
                    AQjmsTextMessage_C text_msg_c = (AQjmsTextMessage_C)
                        ((OracleResultSet)rset).getORAData(1, payload_fact);
                    text_lob = text_msg_c.getTextLob();
                  
                  }
                }
                if (text_lob == null) {
                     AQjmsOracleDebug.trace(1, 
                                            "AQjmsTextMessage.write_lob",
                                           "Internal error - text_lob is null");
                     try
                     {
                       // Closed here because the error raised next leaves the method without going
                       // through the SQLException handler.
                       lob_stmt.close();
                     }
                     catch (Exception ex){}
                     AQjmsError.throwEx(122, "text_lob is null");
                }
                
                // Writes the whole text starting at the lob's first character.
                slen = text_lob.putString(1, str_data);
                try
                {
                  lob_stmt.close();
                }
                catch (Exception ex){}
                
           
            }

         }
        catch (SQLException sql_ex)
        {
            try
              {
                // Close failures, including a statement that was never prepared, are ignored so
                // the caller sees the SQLException.
                lob_stmt.close();
              }
            catch (Exception ex){}
            AQjmsOracleDebug.traceEx(3,
                                     "AQjmsTextMessage.write_lob",
                                     sql_ex);
            throw new AQjmsException(sql_ex);
        }
        AQjmsOracleDebug.trace(4, "AQjmsTextMessage.write_lob",
                               "exit");

        return;
    }
 

}
