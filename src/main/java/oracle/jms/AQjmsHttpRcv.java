/*
 * Runs a receive loop over an input stream: serve wraps the stream in a reader that yields one
 * byte per character, then repeatedly calls readMessage. readMessage pulls a fixed sequence of
 * header-and-payload fields byte by byte through readFromSock, keeps the queue name and consumer
 * name in a Hashtable, and serve hands that table to the event listener. The volatile stopFlag is
 * the one piece of state shared across threads. stopService sets it, and both the loop in serve
 * and the timeout path in readFromSock check it, so the service ends with a normal return or an
 * IOException.
 */
package oracle.jms;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.jms.JMSException;

public class AQjmsHttpRcv implements Service
{
 /**
  * Volatile so a stopService call from another thread is seen by the reading thread without
  * locking. Nothing here clears it, so a stopped instance stays stopped.
  */
 volatile boolean stopFlag=false;

  /*Listener to which event will be posted*/

  AQjmsEventListener theEventListener;

   /*Input stream and output stream for the socket*/
  InputStream m_is = null;
  OutputStream m_os = null;
 
 /**
  * Built anew on each serve call over the given input stream; every byte that readMessage consumes
  * comes through it via readFromSock.
  */
 BufferedReader buf_reader=null;

 
  /*Consgtructor for AQjmsHttpRcv*/

    public AQjmsHttpRcv(AQjmsEventListener eventListener)
    {
	theEventListener = eventListener;
    }
 
  /*Read data from the socket, retrying timed-out reads until the service is stopped*/
    public int readFromSock(BufferedReader  in) throws IOException
    {
	// Returns one character from the reader; the end of the stream ends the service with an
	// IOException. A stop request is only noticed before the first read or after a timed-out read.
	int val=0;
	if (stopFlag == true)
	{
	    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readFromSock-1", "stopFlag=true");
	    throw new IOException("Service closed");
	}
	while (true)
	{
	    try {
		// On the ISO-8859-1 reader, read() returns 0-255 for one byte or -1 at end of stream. The
		// -1 becomes an EOFException, an IOException subclass that also ends serve.
		val = in.read();
		if (val == -1)
		    throw new EOFException("Peer closed the connection");
		return val;
	    }
	    catch (InterruptedIOException rcvtimeoutexception) 
	    {   
		// A read timeout shows up as InterruptedIOException; unless a stop was requested the loop
		// reads again, so a quiet connection alone never ends the service.
		if (stopFlag == true)
		{
		    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readFromSock-2", "exit-stopFlag=true");
		    throw new IOException("Service closed");
		}
	    }
	}
    }

/**
 * Clamps a declared length to the buffer size so the String built from the buffer stays in bounds.
 * For example, len 40 with a 24-byte buffer gives 24, and a negative len gives 0.
 */
private static int fieldLength(int len, byte[] buf)
{
    return Math.max(0, Math.min(len, buf.length));
}

/**
 * Parses one record in strict stream order: most fields are a code byte, four length bytes, then
 * the payload. Since len is reassigned on each of the four reads, only the last byte counts, so a
 * length is taken as 0-255. Bytes are consumed even when not kept, so the stream stays aligned for
 * the next call; only QueueName and Consumer go into the returned table.
 */
Hashtable readMessage(BufferedReader  in) throws IOException
{
 /*Buffer for reading unused information*/
    byte[] subname = new byte[AQjmsConstants.MAX_SUBSCRIPTION_NAME];
    // A field longer than its buffer is still read in full; the cnt < length checks in the loops
    // below drop the bytes past the buffer end.
    byte[] queue = new byte[AQjmsConstants.MAX_FULL_QUEUE_NAME];
    byte[] msgid = new byte[AQjmsConstants.MSGID_LEN];
    byte[] cons = new byte[AQjmsConstants.MAX_CONSUMER_NAME];
    byte[] eqt = new byte[7];
    byte[] exq  = new byte[AQjmsConstants.MAX_FULL_QUEUE_NAME];
    byte[] corr = new byte[AQjmsConstants.MAX_CORRELATION_LEN];
    byte[] omsgid = new byte[AQjmsConstants.MSGID_LEN];
    byte[] sname = new byte[30];
    byte[] saddr = new byte[AQjmsConstants.MAX_ADDRESS];
    byte[] rname = new byte[30];
    byte[] raddr = new byte[AQjmsConstants.MAX_ADDRESS];
 
    int val=0;
    int code=0;
    int len=0;
    int chr = 0;
    Hashtable mProp = new Hashtable();

    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "enter");

    // Skips six leading bytes, which are only traced.
    for(int cnt=0; cnt<6; cnt++)
    {       
        chr = readFromSock(in);
	AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "Int :" + chr);
    }
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    // Reads the first field's payload in full; val keeps just its last byte, which is all the
    // trace shows.
    for (int cnt=0; cnt<len; cnt++)
    {
	val = readFromSock(in);
    }

    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "code " + code);
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "len " + len);
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "val " + val);
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    for (int cnt=0; cnt<len; cnt++)
    {
	val = readFromSock(in);
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "code " + code);
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "len " + len);
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "presentation " + val);
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    for (int cnt=0; cnt<len; cnt++)
    {
	val = readFromSock(in);
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "code " + code);
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "len " + len);
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "version " + val);

    // Skips thirteen more bytes before the subscription name field.
    for(int cnt=0; cnt<13; cnt++)
    {   
    
        chr = readFromSock(in);
        AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "Int :" + chr);
    }
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }

    for (int cnt=0; cnt<len ; cnt++)
    { 
	int b = readFromSock(in);
	if (cnt < subname.length)
	    subname[cnt] = (byte)b;
    }

    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "subname:" + new String(subname));
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "length " + len);
   
    // This field's payload is read as exactly one byte, whatever len says.
    val = readFromSock(in);
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "namespace:" + val);
        
    // Two headers follow back to back: no payload is read after the first, and the second one's
    // length gives the queue name size.
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
  
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "queue length " + len);
    
    for(int  cnt=0;  cnt<len; cnt++)
    {   
      	int b = readFromSock(in);
	if (cnt < queue.length)
	    queue[cnt] = (byte)b;
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "queue:" + new String(queue));
    // The trace above prints the whole buffer, including unused trailing zero bytes. The stored
    // name uses only the first len bytes, so len 12 gives a 12-character name.
    mProp.put("QueueName", new String(queue, 0, fieldLength(len, queue)));
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    
    for (int cnt=0; cnt<len; cnt++)
    {
	int b = readFromSock(in);
	if (cnt < msgid.length)
	    msgid[cnt] = (byte)b;
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "message id");
   
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    for(int  cnt=0; cnt<len; cnt++)
    {   
	int b = readFromSock(in);
	if (cnt < cons.length)
	    cons[cnt] = (byte)b;
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "consumer name:" + new String(cons));
    mProp.put("Consumer", new String(cons, 0, fieldLength(len, cons)));
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    // The sign byte is read on its own, ahead of the next header; the following fields carry fixed
    // four-byte values.
    int sbit = readFromSock(in);
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "sign bit:" + sbit);
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    // Exactly four value bytes are read regardless of len; val ends as the last of them.
    for (int cnt=0; cnt<4; cnt++)
    {
	val = readFromSock(in);
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "priority:" + val);
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    for (int  cnt=0; cnt<4; cnt++)
    {
	val = readFromSock(in);
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "delay:" + val);
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    sbit = readFromSock(in);
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "sign:"+ sbit);
    
    code = readFromSock(in);
   
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    for (int cnt=0; cnt<4; cnt++)
    {
	val = readFromSock(in);
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "expiration:" + val);
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    for (int cnt=0; cnt<4; cnt++)
    {
	val = readFromSock(in);
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "attempts:" + val);
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    // The enqueue time payload is copied into its seven-byte buffer and only traced, not returned.
    for(int   cnt=0; cnt<len; cnt++)
    {   
	int b = readFromSock(in);
	if (cnt < eqt.length)
	    eqt[cnt] = (byte)b;
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "enq time");
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    // The state field is a single payload byte, like the namespace field earlier.
    val =  readFromSock(in);
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", " state:" + val);
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", " excp queue len "  + len);
    
    for(int  cnt=0;  cnt<len; cnt++)
    {   
	int b = readFromSock(in);
	if (cnt < exq.length)
	    exq[cnt]  = (byte)b;
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", " excp queue" + new String(exq));

    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "correlation len "  + len);
    
    for(int  cnt=0;  cnt<len; cnt++)
    {   
	int b = readFromSock(in);
	if (cnt < corr.length)
	    corr[cnt] = (byte)b;
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "correlation" + new String(corr));
    
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "omsgid len" + len);
    
    for(int cnt=0; cnt<len; cnt++)
    {   
	int b = readFromSock(in);
	if (cnt < omsgid.length)
	    omsgid[cnt] =  (byte)b;
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", " omsgid");

    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "sender len" + len);
    
    for (int cnt=0; cnt<len; cnt++)
    {
	int b = readFromSock(in);
	if (cnt < sname.length)
	    sname[cnt] = (byte)b;
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "sname" + new String(sname));

      code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "sender addr len" + len);
    
    for (int cnt=0; cnt<len; cnt++)
    {
	int b = readFromSock(in);
	if (cnt < saddr.length)
	    saddr[cnt] = (byte)b;
    }
    
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "saddr" + new String(saddr));
      
    code = readFromSock(in);
    
    for (int cnt=0; cnt<4; cnt++)
    {
	len = readFromSock(in);
    }
    
    // The protocol field ends the sender section with one payload byte.
    val = readFromSock(in);
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "s protocoll:" + val);

    int nrcpt = 0;
    for(int cnt1=0; cnt1<nrcpt; cnt1++)
    {

	code = readFromSock(in);
	for (int cnt=0; cnt<4; cnt++)
	{
	    len = readFromSock(in);
	}
	
	for(int  cnt=0; cnt<len; cnt++)
	{   
	    int b = readFromSock(in);
	    if (cnt < rname.length)
		rname[cnt] = (byte)b;
	}
 
	code = readFromSock(in);
	for (int cnt=0; cnt<4; cnt++)
	{
	    len = readFromSock(in);
	}
	for(int  cnt=0; cnt<len; cnt++)
	{   
	    int b = readFromSock(in);
	    if (cnt < raddr.length)
		raddr[cnt] = (byte)b;
	}
	
	code = readFromSock(in);
	for (int cnt=0; cnt<4; cnt++)
	{
	    len = readFromSock(in);
	}
	val = readFromSock(in);
    }
    AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.readMessage", "exit");
    return mProp;
}

  /**
   * Read the header and the message based on the inforamtion and post
   * the message to the client thread. Run till the stopFlag is true.
   */
  public void serve( InputStream i, OutputStream o ) throws IOException, JMSException
  {
      // Both streams are kept in fields, but reads go through the reader built next, not through
      // m_is directly.
      m_is = i;
      m_os = o;
      AQjmsOracleDebug.trace( 5,"AQjmsHttpRcv.serve","In service");

      // ISO-8859-1 maps each socket byte to one character of the same value, so each read returns
      // one raw byte.
      buf_reader = new BufferedReader (new InputStreamReader(i, "ISO-8859-1"));
      Hashtable mProp = null;
      
      // The flag is checked only between records. A stop that arrives mid-record is seen only when
      // a read times out, and the resulting IOException propagates out of serve.
      while (!stopFlag)
      {
	  AQjmsOracleDebug.trace(5,"AQjmsHttpRcv.serve", "Got message");
	  mProp = readMessage(buf_reader);
	  // The listener runs on this reading thread, so the next record is not read until it returns.
	  theEventListener.notifyEventListener(mProp); 
      }
      AQjmsOracleDebug.trace(5, "AQjmsHttpRcv.serve", "exit");
  }
  

  /*
   *This method is  used to stop the listener
   */

    public void stopService()
    {
	AQjmsOracleDebug.trace(4,"AQjmsHttpRcv.stopService", "entry"); 
	// Only sets the flag; a blocked read notices it at its next timeout, or, without a read
	// timeout, only when data or end of stream arrives.
	stopFlag = true;
	AQjmsOracleDebug.trace(4,"AQjmsHttpRcv.stopService", "exit"); 
	
    }

}
