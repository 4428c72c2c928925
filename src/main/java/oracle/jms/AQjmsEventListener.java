/*
 * Runs a socket server that accepts client connections on a local port and hands each one, on its
 * own thread, to a Service instance. Separately, it starts one polling thread per registered
 * consumer, and that thread asks the session to poll for messages. The listener owns two managers,
 * ConnectionManager for accepted sockets and PollerManager for poller threads, and both are capped
 * by the constructor's maxConnections. It is created stopped: startAQjmsEventListener launches the
 * accept loop in run and then the pollers, while stopAQjmsEventListener closes the socket, stops
 * every connection and flags every poller. Consumers and the session can be added or removed in
 * either state, but pollers start for them only while running.
 */
package oracle.jms;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;

public class AQjmsEventListener implements Runnable {

  /**
   * Accept-loop thread; a new one is created on each start.
   */
  private Thread myThread   = null;
  Service theService;
  ConnectionManager theConManager;
  PollerManager thePollerManager;
  /**
   * True while not listening. It is volatile because run reads it on the accept thread while start
   * and stop write it under the object lock.
   */
  volatile boolean stopped;
  /**
   * Bound in the constructor to a port the system picks; replaced by a new socket on the same port
   * when a start follows a stop.
   */
  ServerSocket theListenSock;  
  /**
   * Kept so that a restart rebinds the same port number that getPort has already reported.
   */
  int thePort;
  AQjmsSession theSession;
  /**
   * Consumers keyed by themselves; the table passed to addSession is stored as that same object,
   * not copied.
   */
  Hashtable theConsumerList;
  /**
   * Passed to setThreadContextClassLoader for every thread this listener starts: the accept
   * thread, each connection and each poller.
   */
  ClassLoader suitableLoader = null;

  /**
   * Loads the class named by myService and builds it through its public constructor that takes an
   * AQjmsEventListener, passing this listener so the service can call back into it. Each
   * reflection failure goes to AQjmsError.throwEx with error 122. The listener ends stopped but
   * with its socket already bound, so getPort is valid before start.
   */
  public AQjmsEventListener(String myService, int maxConnections)
     throws JMSException
  {
    AQjmsOracleDebug.trace(4,"AQjmsEventListener-constructor","Starting event listener");
    
    // Prefer the thread context class loader; fall back to this class's
    // loader when no context loader is set.
    suitableLoader = AQjmsReflect.threadReflect.getThreadContextClassLoader();
    if (suitableLoader == null)
      suitableLoader = getClass().getClassLoader();

    theConManager = new ConnectionManager(maxConnections);
    thePollerManager = new PollerManager(maxConnections);
    theConsumerList = new Hashtable();

    Class [] servArgsClass = new Class[1];
    // The listener's Class object is looked up once and cached in the static field; it is the
    // single parameter type of the service constructor.
    servArgsClass[0] = cachedListenerClass != null ? 
                       cachedListenerClass :
                       (cachedListenerClass = classForName
                                             ("oracle.jms.AQjmsEventListener"));
    Object [] servArgs = new Object[1];
    servArgs[0] = this;
    Constructor servArgsConstructor = null;
   
    try 
    {
      // Class.forName here resolves against this class's defining loader; suitableLoader is only
      // handed to threads.
      Class servClassDefinition = 
            Class.forName (myService);
      servArgsConstructor = 
            servClassDefinition.getConstructor (servArgsClass);
    }
    catch (ClassNotFoundException e)
    {
      AQjmsError.throwEx (122,
         "service class not found");
    } catch (NoSuchMethodException e) 
    {
        AQjmsError.throwEx (122,
           "service class constructor not found");          
    }
  try {
    theService = (Service) servArgsConstructor.newInstance (servArgs);}
  catch (InstantiationException e){AQjmsError.throwEx 
                (122,
                "couldn't instantiate service classs");}
  catch (IllegalAccessException e){AQjmsError.throwEx 
                 (122,
                 "illegal access exception on instantiating service");}
  catch (IllegalArgumentException e){  AQjmsError.throwEx
               (122,
               "illegal argument to service constructor");}
  catch (InvocationTargetException e){  AQjmsError.throwEx
                  (122,
                  "exception when instantiating service class");}
  stopped=true; // Event Listener Should not be started now.  
   // Port 0 lets the system choose a free port, whose number is read back below.
   try {theListenSock = new ServerSocket (0);}
   catch (IOException e) {AQjmsError.throwEx
                              (122,
                             "Couldn't create listener's socket");} 
   try 
   {
     // The accept timeout makes accept return periodically so that run can notice stopped.
     theListenSock.setSoTimeout(AQjmsConstants.AQ_SOCKET_ACCEPT_TIMEOUT);
   }
   catch (SocketException e){
     AQjmsError.throwEx (122,"Couldn't set timeout on the socket");
   }
   thePort = theListenSock.getLocalPort();
  }
  
  /**
   * Registers the consumer and starts its poller only if the listener is running; when stopped,
   * pollMessages starts it on the next start.
   */
  public synchronized void addConsumer (AQjmsSession sess,AQjmsConsumer cons)
  {
      AQjmsOracleDebug.trace(3,"AQjmsEventListener.addConsumer","enter");
      theSession = sess;
      theConsumerList.put(cons,cons);
      if (!isStopped())
      {
        Poller myPoller = new Poller(this,sess,cons);
        thePollerManager.addPoller(myPoller,suitableLoader);
      }
      AQjmsOracleDebug.trace(3,"AQjmsEventListener.addConsumer","exit");
  }

  
  /**
   * Replaces both the session and the whole consumer table, so consumers added earlier through
   * addConsumer are no longer tracked unless cons_list holds them.
   */
  public synchronized void addSession (AQjmsSession sess,Hashtable cons_list)
  {
      AQjmsConsumer cons;

      AQjmsOracleDebug.trace(3,"AQjmsEventListener.addSession","enter");
      theSession = sess;
      theConsumerList = cons_list;
      if (!isStopped())
      {
         for (Enumeration e = cons_list.elements(); e.hasMoreElements();)
         {
           cons = (AQjmsConsumer)e.nextElement();
           Poller myPoller = new Poller(this,sess,cons);
           thePollerManager.addPoller(myPoller,suitableLoader);
         }
      }
      AQjmsOracleDebug.trace(3,"AQjmsEventListener.addSession","exit"); 
  }

  
  /**
   * Loads a class, rethrowing ClassNotFoundException as the unchecked NoClassDefFoundError with
   * the same message.
   */
  static Class classForName(String className)
  {       
    try
    {                  
      return Class.forName(className);         
    } 
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError (e.getMessage ());
    }
  }
  
  static Class cachedListenerClass;
 
  public  int getPort()
  {return thePort;}
  
  public boolean isStopped()
  {return stopped;}

  /**
   * Hands a notification's property table to the current session together with the current
   * consumer table.
   */
  void notifyEventListener (Hashtable mProp) throws JMSException
  {
     AQjmsOracleDebug.trace(3,"AQjmsEventListener.notifyEventListener",
                         "enter");
     theSession.notifySession (mProp,theConsumerList);
     AQjmsOracleDebug.trace(3,"AQjmsEventListener.notifyEventListener",
                         "exit");
  }

  /**
   * Starts one poller per registered consumer; start calls it after the accept thread is running.
   * Pollers beyond the manager's limit are not started.
   */
  synchronized void pollMessages () throws JMSException
  {
      AQjmsConsumer cons;
      AQjmsOracleDebug.trace(3,"AQjmsEventListener.pollMessages","enter");
     for (Enumeration e = theConsumerList.elements(); e.hasMoreElements();)
     {
         cons = (AQjmsConsumer)e.nextElement();
         AQjmsOracleDebug.println("Added poller for consumer ");
         Poller myPoller = new Poller(this,theSession,cons);
         thePollerManager.addPoller(myPoller,suitableLoader);
     }
      AQjmsOracleDebug.trace(3,"AQjmsEventListener.pollMessages","exit");
  }
  
  /**
   * Only unregisters; a poller already running for that consumer continues until its poll returns
   * false or it is stopped.
   */
  public synchronized void removeConsumer(AQjmsConsumer cons)
  {
     AQjmsOracleDebug.trace(3,"AQjmsEventListener.removeConsumer","enter"); 
     theConsumerList.remove(cons);
     AQjmsOracleDebug.trace(3,"AQjmsEventListener.removeConsumer","exit"); 
  }
  

  /**
   * Clears both the session and the consumer table, whichever session is passed.
   */
  public synchronized void removeSession(AQjmsSession sess)
  {
     AQjmsOracleDebug.trace(3,"AQjmsEventListener.removeSession","enter"); 
     theSession = null;
     theConsumerList = null;
    AQjmsOracleDebug.trace(3,"AQjmsEventListener.removeSession","exit"); 
  }
  
  /**
   * Accept loop: each accepted socket gets a 120-second read timeout and goes to the connection
   * manager, which may refuse it.
   */
  public void run() 
  {
       AQjmsOracleDebug.trace(3,"AQjmsEventListener.run","enter");
       try
       {
         while(!stopped)
         {
            try 
            {
              AQjmsOracleDebug.trace(4,"AQjmsEventListener.run","before Accept");             
              Socket aClient = theListenSock.accept();
              aClient.setSoTimeout (120000);
              theConManager.addConnection (aClient,theService,suitableLoader);
              AQjmsOracleDebug.trace(4,"AQjmsEventListener.run","After adding Connection");             
            } 
            catch (InterruptedIOException e)
            {
              // An accept timeout arrives as SocketTimeoutException, a subclass of
              // InterruptedIOException, so the loop just rechecks stopped.
              AQjmsOracleDebug.traceEx(3,"AQjmsEventListener-int-ioex",e);             
            } 
         }
       }
       catch (Exception e)
       {
         // Closing the socket in stop makes the blocked accept throw a SocketException, which ends
         // the loop here.
         AQjmsOracleDebug.traceEx(3,"AQjmsEventListener-ex",e); 
       } 
       finally 
       {
          AQjmsOracleDebug.trace(4,"AQjmsEventListener.run","finally");               
       }
       AQjmsOracleDebug.trace(4,"AQjmsEventListener.run","exit"); 
       
  }

  /**
   * Does nothing if already running. The socket and service are made ready before the accept
   * thread starts, and pollers start last.
   */
  public synchronized void startAQjmsEventListener () throws JMSException
  {
      AQjmsOracleDebug.trace(3,"startAQjmsEventListener","enter");
      if (!stopped)
      {
        AQjmsOracleDebug.trace(4,"AQjmsEventListener","already started");
        return;
      }
     stopped =false;
     AQjmsOracleDebug.trace(4,"AQjmsEventListener.startAQjmsEventListener","entry");              
     // A stop closed the socket and stopped the service: listen again on the port the server
     // notifies, with a service of the same class.
     if (theListenSock.isClosed())
     {
       try
       {
         theListenSock = new ServerSocket (thePort);
         theListenSock.setSoTimeout(AQjmsConstants.AQ_SOCKET_ACCEPT_TIMEOUT);
         // Built through the same single-argument public constructor as in the listener's
         // constructor, with this listener as the argument.
         theService = (Service) theService.getClass()
                        .getConstructor(new Class[] { AQjmsEventListener.class })
                        .newInstance(new Object[] { this });
       }
       catch (Exception e)
       {
         AQjmsError.throwEx (122, "Couldn't restart the listener");
       }
     }
     // A fresh Thread is needed each time, since a finished thread cannot be started again.
     myThread = new Thread (this,"AQjmsEventListener");
     AQjmsReflect.threadReflect.setThreadContextClassLoader(myThread,
                                                    suitableLoader);
     myThread.start();
     pollMessages();
     AQjmsOracleDebug.trace(3,"startAQjmsEventListener","exit");
  }

  /**
   * Does nothing if already stopped. Closing the socket first wakes the accept thread. Connections
   * then stop the shared service and close their sockets. Pollers are only flagged and finish
   * their current poll before exiting.
   */
  public synchronized void stopAQjmsEventListener ()
  {
    AQjmsOracleDebug.trace(4,"AQjmsEventListener","enter");
    if (stopped)
    {
      AQjmsOracleDebug.trace(4,"stopAQjmsEventListener","already stopped");
      return;
    }
    
    stopped = true;
    AQjmsOracleDebug.trace(4,"AQjmsEventListener","set state to stop");
    try 
    {
      AQjmsOracleDebug.trace(4,"stopAQjmsEventListener","before close socket");             
      theListenSock.close();
      AQjmsOracleDebug.trace(4,"stopAQjmsEventListener","after close socket");                   
    } 
    catch (Throwable e){
      AQjmsOracleDebug.trace(4,"stopAQjmsEventListener",
                                          "ServerSocket.close ()");
    }
    theConManager.closeConnectionManager();
    thePollerManager.closePollerManager();
    AQjmsOracleDebug.trace(4,"stopAQjmsEventListener","exit");    
  }

  /**
   * Tracks live connections keyed by themselves under its own lock and caps how many exist at
   * once.
   */
  public class ConnectionManager {
  // Keeps track of open connectionList.  Can be asked to dump
  // a report listing all the open connectionList to an output stream.
  //
  int maxCon;
  Hashtable m_connectionList;

  public ConnectionManager(int maxCon) {
    super();
    this.maxCon = maxCon;
    m_connectionList = new Hashtable();
    AQjmsOracleDebug.trace(4,"ConnectionManager-constructor","Created connection manager.  Max connnections: "+maxCon);
  }

  // Adds a socket to the pool.  If the server is already at maxCon
  // connections, closes the sockets immediately.
  //
  synchronized void addConnection(Socket aSock, Service aService,ClassLoader suitableLoader)  {
    // At the limit the socket is closed without reply; e.g. with maxCon 2 and two live
    // connections, a third client is closed at once.
    if (m_connectionList.size() >= maxCon) {
      try {
        AQjmsOracleDebug.trace(3,"ConnectionManager.addConnection","Connection refused; server has reached maximum number of clients.");
        aSock.close();
        AQjmsOracleDebug.trace(3,"ConnectionManager.addConnection","Connection refused to " + aSock.getInetAddress().getHostAddress() + ":" +
                           aSock.getPort() + ": max conVec reached.");
       } catch(IOException e) {
           AQjmsOracleDebug.traceEx(3,"ConnectionManager.addConnection-ioex",e);
       }
    } else {
          // Every connection gets the listener's single Service instance, so stopping any one of
          // them stops that shared service.
          Connection aCon = new Connection(AQjmsEventListener.this, aSock, aService);
         AQjmsReflect.threadReflect.setThreadContextClassLoader(aCon,
                                                       suitableLoader);
          // Registered before start, so the connection's own cleanup always finds the entry to
          // remove.
          m_connectionList.put(aCon,aCon);
          AQjmsOracleDebug.trace(3,"ConnectionManager.addConnection","Connected to " + aSock.getInetAddress().getHostAddress() + ":" +
              aSock.getPort() + " on port " + aSock.getLocalPort() +
              " for service " + aService.getClass().getName());
              aCon.start();
      }
    }

  // Ask all open connections to stop themselves.
  //
  public synchronized void closeConnectionManager() {
    AQjmsOracleDebug.trace(3,"ConnectionManager.closeConnectionManager","stopping ConnManager");
    for (Enumeration enumeration = m_connectionList.elements();
       enumeration.hasMoreElements();)
    {
        Connection aCon = (Connection)enumeration.nextElement(); 
       AQjmsOracleDebug.trace(4,"closeConnectionManager","before stopConnection");   
       aCon.stopConnection();
       AQjmsOracleDebug.trace(4,"closeConnectionManager","after stopConnection");   
    }
  }

        // Dump statistics about all open connections to Writer.
  //
        synchronized void printConnections(PrintWriter out) {
        // Writes one line per live connection: client address and port, local port and service
        // class.
        for (Enumeration enumeration = m_connectionList.elements();
           enumeration.hasMoreElements();)
       {
           Connection aCon = (Connection)enumeration.nextElement(); 
           out.println("CONNECTED TO " +  aCon.theClient.getInetAddress().getHostAddress()
                             + ":" + aCon.theClient.getPort() + " ON PORT " +
                             aCon.theClient.getLocalPort() + " FOR SERVICE " +
                             aCon.theService.getClass().getName());
        }
     }


  // Take out a Connection that has Stopped
  //
     public synchronized void removeConnection(Connection aCon) {
        // Tolerates a connection that is already gone, as when both the stop path and the end of
        // the connection's run call cleanup.
        if (m_connectionList.remove(aCon) != null) {
            AQjmsOracleDebug.trace(3,"ConnectionManager.removeConnection","remove connection");
         }
      }
        
     /**
      * Applies only to later addConnection calls; connections already over the new limit stay
      * open.
      */
     public synchronized void setMaxConnections(int newMax) {
        maxCon = newMax;
    }
  }

  /**
   * Serves one accepted client on its own thread; it ends when serve returns or throws, or when
   * stopConnection closes the socket.
   */
  public static class Connection extends Thread { 

     /**
      * The class is static, so it reaches the listener's connection manager through this
      * reference.
      */
     private final AQjmsEventListener listener;
     Socket theClient;
     Service theService;

  public Connection(AQjmsEventListener listener, Socket aClient, Service aService) {
           super("Server.Connection:" + aClient.getInetAddress().getHostAddress() +
        ":" + aClient.getPort());
     this.listener = listener;
     theClient = aClient;
     theService = aService;
  }

  // Unregisters this connection from the manager and closes its socket. Not synchronized: the stop
  // path calls it holding the manager's lock, and the run path takes that lock inside it.
  //
  void cleanup() 
  {
     AQjmsOracleDebug.trace(3,"AQjmsEventListener.Connection.cleanup","entry");   
     try 
     {
        listener.theConManager.removeConnection(this);
        AQjmsOracleDebug.trace(4,"AQjmsEventListener.Connection.cleanup","before close socket");
        theClient.close();
        AQjmsOracleDebug.trace(4,"AQjmsEventListener.Connection.cleanup","after close socket");
      }  catch (Throwable e){}
    }

  /**
   * However serve ends, the finally cleanup unregisters the connection and closes the socket, so a
   * failed client never stays counted toward the limit.
   */
  public void run() 
  {
      try 
      {
          AQjmsOracleDebug.trace(4,"AQjmsEventListener.Connection.run","enter");    
          InputStream in = theClient.getInputStream();
          OutputStream out = theClient.getOutputStream();
          theService.serve(in, out);
      } 
      catch (IOException e) 
      {
          AQjmsOracleDebug.traceEx(3,"AQjmsEventListener.Connection.run-ioex",e);
      }
      catch (JMSException e) 
      {
          AQjmsOracleDebug.traceEx(3,"AQjmsEventListener.Connection.run-jmsex",e);
      } 
      catch (Exception ex) 
      {
          AQjmsOracleDebug.traceEx(3,"AQjmsEventListener.Connection.run-throwable",ex);
      } 
      finally 
      {
          AQjmsOracleDebug.trace(4,"AQjmsEventListener.Connection.run","before cleanup");    
          cleanup();
          AQjmsOracleDebug.trace(4,"AQjmsEventListener.Connection.run","after cleanup");  
     }
     AQjmsOracleDebug.trace(4,"AQjmsEventListener.Connection.run","exit");  
  }
  

  /**
   * Called by the manager under its lock. Closing the socket in cleanup makes this connection's
   * blocked reads fail, so run ends and calls cleanup a second time; the removal then finds
   * nothing and closing an already closed socket does nothing.
   */
  public void stopConnection() {
    AQjmsOracleDebug.trace(4,"AQjmsEventListener.Connection.stopConnection","stop");
    theService.stopService(); 
    AQjmsOracleDebug.trace(4,"AQjmsEventListener.Connection.stopConnection","after stopService");  
    cleanup ();
    AQjmsOracleDebug.trace(4,"AQjmsEventListener.Connection.stopConnection","after cleanup");  
  }
   
  }
  
  /**
   * Tracks running pollers keyed by themselves and caps their number; the listener passes the same
   * maxConnections value it gives the connection manager.
   */
  public class PollerManager {
  // Keeps track of running pollers.
  //
  int maxThreads;
  Hashtable m_pollerList;

  public PollerManager(int myMaxThreads) {
    super();
      maxThreads = myMaxThreads;
    m_pollerList = new Hashtable();
    AQjmsOracleDebug.trace(4,"PollerManager-constructor","Created poller manager.  Max threads: "+maxThreads);
  }

  // Adds a poller to the pool.  If the server is already at maxThreads
  // threads, simply refuses to add one
  //
  public synchronized boolean addPoller(Poller aPoller,ClassLoader suitableLoader)  {
      AQjmsOracleDebug.trace(3,"PollerManager.addPoller","enter");
        
      // The loader is set even on a poller that is then refused; such a poller is never started.
      AQjmsReflect.threadReflect.setThreadContextClassLoader(aPoller,
                                                    suitableLoader);
   // Refusal returns false, which the listener's callers do not check, so that consumer has no
   // poller until pollMessages runs on a later start.
   if (m_pollerList.size() >= maxThreads) {
             return false;
    } else {
          // Registered before start, so the poller's finally block finds its own entry to remove.
          m_pollerList.put(aPoller,aPoller); 
          aPoller.start();
         AQjmsOracleDebug.trace(3,"PollerManager.addPoller","exit");
         return true;
    }
    }

  // Ask all open pollerList to close themselves. 
  //
  public synchronized void closePollerManager() {
    // Only sets each poller's flag; it neither waits for the pollers nor removes them, since each
    // poller removes itself when its loop ends.
    AQjmsOracleDebug.trace(3,"PollerManager.closePollerManager","entry"); 
    for (Enumeration enumeration = m_pollerList.elements();
       enumeration.hasMoreElements();)
    {
       Poller aPoll = (Poller)enumeration.nextElement(); 
       AQjmsOracleDebug.trace(4,"PollerManager.closePollerManager","bef stopPoller");   
       aPoll.stopPoller();
       AQjmsOracleDebug.trace(4,"PollerManager.closePollerManager","after stopPoller");   
    }
    AQjmsOracleDebug.trace(3,"PollerManager.closePollerManager","exit"); 
  }
        
     // take out Poller
     //
     synchronized boolean removePoller(Poller aPoller) {
        // Returns whether the poller was still registered.
        if (m_pollerList.remove(aPoller) != null) {
              return true;
         } else
             return false;
      }
        
  }
  
  /**
   * Polls for one consumer on its own thread until stopPoller is called, pollMessage returns
   * false, or pollMessage throws.
   */
  public static class Poller extends Thread {
  
    private final AQjmsEventListener listener;
    AQjmsSession theSession;
    AQjmsConsumer theConsumer;
    /**
     * Volatile so that a stopPoller call from another thread is seen by the loop.
     */
    volatile boolean stopped;
    
    public Poller(AQjmsEventListener listener, AQjmsSession mySession,
                  AQjmsConsumer myConsumer)
    {
     super();
     this.listener = listener;
     theSession = mySession;
     theConsumer = myConsumer;
     stopped = false;
    }
    
    public void run ()
    {
      AQjmsOracleDebug.trace(3,"PollerManager.run","enter");    
      try 
      {
        // The flag is checked only between polls, so a stop takes effect after the current
        // pollMessage call returns.
        while (!stopped && theSession.pollMessage(theConsumer))
          AQjmsOracleDebug.trace(3,"PollerManager.run","found a message");   
      } catch (AQjmsException ex)
      {
        AQjmsOracleDebug.trace(3,"Polling:run","exception");
      } catch (Exception e)
      {
        AQjmsOracleDebug.trace(3,"Polling:run","exception2");
      } finally
      {
        // Leaves the manager however the loop ended, freeing a slot under its limit.
        listener.thePollerManager.removePoller(this);
        AQjmsOracleDebug.trace(3,"Polling:run","exit");  
      }
    }
    
  public void stopPoller() {
   stopped = true;
  }
    
  }


}
