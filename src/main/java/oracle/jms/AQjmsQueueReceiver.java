/*
 * Declares the AQ-specific receive operations beyond JMS QueueReceiver: navigation mode, receives
 * filtered by or returning a signature, a receive that hands back no payload, and a named
 * transformation. Each receive comes with and without a timeout.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueReceiver;

/**
 * Queue receiver with navigation mode, signature-based receive, receive without payload and a named
 * transformation.
 */
public interface AQjmsQueueReceiver extends QueueReceiver
{
  int getNavigationMode() throws JMSException;

  String getTransformation();

  Message receive(long timeout, AQjmsSignature signature) throws JMSException;

  Message receive(AQjmsSignature signature) throws JMSException;

  void receiveNoData() throws JMSException;
 
  void receiveNoData(long timeout) throws JMSException;
 
  Message receiveSignature() throws JMSException;

  Message receiveSignature(long timeout) throws JMSException;

  void setNavigationMode(int mode) throws JMSException;

  void setTransformation(String transformation);
}
