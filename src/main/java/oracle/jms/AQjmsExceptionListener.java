package oracle.jms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import oracle.jdbc.pool.OracleOCIConnectionPool;

/*
 *    Something with a run method that each time it run through a loop
 *    it will run a SQL query.  If the SQL query would fail, it will
 *    call the onException of the registered ExceptionListener passing 
 *    a JMSException to it.
 */
class AQjmsExceptionListener extends Thread implements ExceptionListener
{
    /**
     * Milliseconds: 120000 ms is 2 minutes.
     */
    public final static long DEFAULT_PING_PERIOD = 120000; // 2 min

    /**
     * The condition 1<>1 returns no rows; the query only checks that the connection still answers.
     */
    private final static String PING_QUERY =
      "SELECT banner FROM v$version where 1<>1";

    private PreparedStatement   m_pstmt;
    private ExceptionListener   m_el;
    private long                m_period;
    private boolean             m_stop, m_suspended, m_registered;
    private boolean             using_cpool;
    private Connection          db_conn;

    /**
     * A connection passed in directly is not owned here, so close never closes it.
     */
    AQjmsExceptionListener (Connection conn) throws AQjmsException
    {
        using_cpool=false;
        init(conn);
        return;
    }

    AQjmsExceptionListener (OracleOCIConnectionPool cpool) throws AQjmsException
    {
        Connection          conn;

        try
        {
            conn=cpool.getConnection();
            // A pooled connection is owned by this listener and is returned in close.
            using_cpool=true;
        } 
        catch (SQLException sqlEx)
        {
            AQjmsOracleDebug.traceEx(3, "AQjmsExceptionListener constructor", sqlEx);
            throw new AQjmsException(sqlEx);
        }
        init(conn);
        return;
    }

    /*
     * stop this thread, dispose the pstmt and release a pooled connection
     */
    void close() 
    {
      try
      {
      if (! m_stop)
      {
          m_stop = true;
          if (isAlive())
          {
             interrupt();
             try
             {
            	 // Waits at most 500 ms for the thread to exit after the interrupt, then continues
            	 // cleanup regardless.
            	 join(500);
             } 
             catch (InterruptedException e)
             {
                 // if join throws an exception, then ignore it
            	AQjmsOracleDebug.trace(5, "AQjmsExceptionListener", "in close, InterruptedException caught");
             }
             
          }
      }
      
      if (m_pstmt != null)
      {
          try
          {
              m_pstmt.close();
          } catch (java.sql.SQLException se)
          {
              // ignore the exception
          }
          m_pstmt=null;
      }
      
      try
      {
          if (using_cpool && db_conn != null)
              db_conn.close();
      } catch (java.sql.SQLException se)
      {
    	  // ignore the exception
      }
      } catch (java.lang.Exception e)
      {
    	  //ignore the exception
      }
    }

    public void finalize() throws Throwable
    {
        try
        {
            close();
        } finally
        {
            super.finalize();
        }
    }

    ExceptionListener getExceptionListener()
    {
        return m_el;
    }
    
    long getPingPeriod() 
    {
        return m_period;
    }

    private void init(Connection conn) throws AQjmsException
    {
        m_stop = false;
        // Starts suspended: no ping runs until resumeExceptionListener is called.
        m_suspended = true;
        m_registered = false;
        m_period = DEFAULT_PING_PERIOD;

        if (conn != null)
        {
            try
            {
                m_pstmt = conn.prepareStatement(PING_QUERY);
                // The ping is given one second before it counts as a failure.
                m_pstmt.setQueryTimeout(1);
            } catch (SQLException sqlEx)
            {
                AQjmsOracleDebug.traceEx(3, "AQjmsExceptionListener constructor", sqlEx);
                // A pooled connection taken for this listener goes back to the pool.
                if (using_cpool)
                    try { conn.close(); } catch (SQLException se) { }
                throw new AQjmsException(sqlEx);
            }
            
            if (using_cpool)
            {
                db_conn=conn;
            } else
            {
                db_conn=null;
            }
        }
    }

    /**
     * With no listener registered the exception is dropped. Errors thrown by the listener are
     * traced and rethrown.
     */
    public synchronized void onException(JMSException jmsEx) 
    {
    	if (m_el != null) 
    	{
    		try 
    		{
    			m_el.onException (jmsEx);
    		} 
    		catch (RuntimeException rte)
    		{
    			AQjmsOracleDebug.traceEx (2, "Exception thrown by onException()", rte);
    			throw rte;
    		} 
    		catch (Error err) 
    		{
    			AQjmsOracleDebug.traceErr (2, "Error thrown by onException()", err);
    			throw err;
    		}
    	}
    }

    synchronized void resumeExceptionListener() 
    {
        if (m_suspended) 
        {
            m_suspended = false;
        }
    }

    public void run() 
    {
        while (!m_stop) 
        {
            try 
            {
                // close interrupts this sleep. Without m_stop set, an interrupt just starts
                // another period.
                sleep(m_period);

                if (m_registered && !m_suspended) 
                {
                	AQjmsOracleDebug.trace(5, "AQjmsExceptionListener", "executing query");
                    m_pstmt.executeQuery();
                    AQjmsOracleDebug.trace(5, "AQjmsExceptionListener", "done executing query");                    	
                }
            } 
            catch (InterruptedException e) 
            {
                if (m_stop) 
                {                    
                	AQjmsOracleDebug.trace(5, "AQjmsExceptionListener", "run stopped");
                    return;
                }
            } 
            catch (SQLException sqlEx) 
            {
                // The first failed ping is reported once, then the thread ends. It is not
                // restarted later, because setExceptionListener starts only a thread that has
                // never started.
                onException(new JMSException(sqlEx.toString()));
                m_stop = true;
            }
        }
    }
    
    synchronized void setExceptionListener(ExceptionListener el) 
    {
        if (el == null) 
            m_registered = false; 
        else 
        {
            m_registered = true;
            if ( getState() == Thread.State.NEW )
            {
                // The thread starts on the first non-null listener, and only once. Passing null
                // pauses pinging but keeps the thread running.
                start();
            }
        }
        m_el = el;
    }
    
    void setPingPeriod(long period) 
    {
        // Zero or negative periods are ignored, and the current period stays. The new value takes
        // effect after the current sleep.
        if (period <=0) 
            return;
        m_period = period;
    }

    synchronized void suspendExceptionListener() 
    {
        m_suspended = true;
    }
}
