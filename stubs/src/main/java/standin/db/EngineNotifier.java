/*
 * Part of the stand-in database server (package standin.db), which replaces the real database
 * here: sends message notifications to registered JMS listeners. A record in the listener's
 * wire format is written, on a daemon thread and never under the database lock, to one
 * persistent TCP connection per registered (address, port). As a stand-in setting it always
 * connects to the loopback address, whatever address was registered.
 */
package standin.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

final class EngineNotifier
{
  private static final ScheduledExecutorService sender =
    Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
    {
      public Thread newThread(Runnable r)
      {
        Thread t = new Thread(r, "standin-db-notifier");
        t.setDaemon(true);
        return t;
      }
    });

  /** Open connections by "ip:port"; used only on the sender thread. */
  private static final Map<String, Socket> sockets = new HashMap<String, Socket>();

  private EngineNotifier()
  {
  }

  /** Sends a record to the listener registered at ip:port, after delay_ms (for delayed messages). */
  static void send(final String ip, final int port, final byte[] record, long delay_ms)
  {
    sender.schedule(new Runnable()
    {
      public void run()
      {
        deliver(ip + ":" + port, port, record);
      }
    }, Math.max(0L, delay_ms), TimeUnit.MILLISECONDS);
  }

  /**
   * Writes on the open connection; one that the listener closed is dropped and opened anew. The
   * connection is never closed from here while it works: the listener reads records from it until
   * it stops.
   */
  private static void deliver(String key, int port, byte[] record)
  {
    for (int attempt = 0; attempt < 2; attempt++)
    {
      Socket s = sockets.remove(key);
      try
      {
        if (s == null || !alive(s))
        {
          close(s);
          s = new Socket();
          s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 2000);
        }
        OutputStream out = s.getOutputStream();
        out.write(record);
        out.flush();
        sockets.put(key, s);
        return;
      }
      catch (IOException e)
      {
        close(s);
      }
    }
  }

  /** False once the peer closed the connection (the listener never writes to it). */
  private static boolean alive(Socket s)
  {
    try
    {
      if (s.isClosed())
        return false;
      s.setSoTimeout(1);
      InputStream in = s.getInputStream();
      return in.read() != -1;
    }
    catch (SocketTimeoutException e)
    {
      return true;
    }
    catch (IOException e)
    {
      return false;
    }
  }

  private static void close(Socket s)
  {
    try
    {
      if (s != null)
        s.close();
    }
    catch (IOException e)
    {
    }
  }

  /**
   * One notification record for a message copy: fields of code, four length bytes (only the last
   * is the length, at most 127) and value; names are sent in the database character set (UTF-8).
   */
  static byte[] record(String subscription, EngineMessage c)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] queue = text(c.queue.fullName());
    out.write(new byte[6], 0, 6);
    field(out, 1, new byte[0]);
    field(out, 2, new byte[] { 1 });                 // presentation
    field(out, 3, new byte[] { 1 });                 // version
    out.write(new byte[13], 0, 13);
    field(out, 4, text(subscription));
    field(out, 5, new byte[] { 1 });                 // namespace: one character
    head(out, 6, queue.length);
    field(out, 7, queue);
    field(out, 8, c.msgid);
    field(out, 9, text(c.consumer));                 // "" for a single-consumer queue
    field(out, 10, new byte[] { 0 });                // sign
    field(out, 11, number(c.priority));
    field(out, 12, number(c.delay));
    field(out, 13, new byte[] { (byte) (c.expiration > 0 ? 0 : 1) });
    field(out, 14, number(c.expiration > 0 ? c.expiration : 1));
    field(out, 15, number(c.attempts));
    field(out, 16, date(c.enq_time.getTime()));
    field(out, 17, new byte[] { (byte) c.state });
    field(out, 18, text(c.exception_queue));
    field(out, 19, text(c.corrid));
    field(out, 20, new byte[0]);                     // original msgid
    field(out, 21, text(c.sender_name));
    field(out, 22, text(c.sender_addr));
    field(out, 23, new byte[] { (byte) c.sender_protocol });
    return out.toByteArray();
  }

  private static void head(ByteArrayOutputStream out, int code, int len)
  {
    out.write(code);
    out.write(0);
    out.write(0);
    out.write(0);
    out.write(len);
  }

  private static void field(ByteArrayOutputStream out, int code, byte[] value)
  {
    int len = Math.min(value.length, 127);
    head(out, code, len);
    out.write(value, 0, len);
  }

  private static byte[] text(String s)
  {
    return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
  }

  /** A number as four 7-bit digits, most significant first. */
  private static byte[] number(long n)
  {
    n = Math.max(0L, Math.min(n, (1L << 28) - 1));
    return new byte[] { (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f),
                        (byte) (n & 0x7f) };
  }

  /** A date as seven bytes: century, year (each + 100), month, day, hour, minute, second (each + 1). */
  private static byte[] date(long millis)
  {
    Calendar k = Calendar.getInstance();
    k.setTimeInMillis(millis);
    int y = k.get(Calendar.YEAR);
    return new byte[] { (byte) (y / 100 + 100 & 0x7f), (byte) (y % 100 + 100 & 0x7f),
                        (byte) (k.get(Calendar.MONTH) + 1), (byte) k.get(Calendar.DAY_OF_MONTH),
                        (byte) (k.get(Calendar.HOUR_OF_DAY) + 1), (byte) (k.get(Calendar.MINUTE) + 1),
                        (byte) (k.get(Calendar.SECOND) + 1) };
  }
}
