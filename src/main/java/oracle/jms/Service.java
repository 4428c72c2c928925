package oracle.jms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;

/**
 * What AQjmsEventListener runs on each accepted socket. The class is named to the listener and
 * built through a public constructor taking the AQjmsEventListener.
 */
public interface Service
{
  /**
   * Called for each accepted socket with that socket's two streams.
   */
  void serve(InputStream in, OutputStream out) throws IOException, JMSException;

  void stopService();
}
