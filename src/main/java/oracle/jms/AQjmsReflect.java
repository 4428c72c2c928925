package oracle.jms;

/**
 * Reads and sets the context class loader of threads, for the listener threads that load the
 * service and payload classes.
 */
class AQjmsReflect
{
  /**
   * Holds no state, so one shared instance serves every thread.
   */
  static AQjmsReflect threadReflect = new AQjmsReflect();

  ClassLoader getThreadContextClassLoader()
  {
    return Thread.currentThread().getContextClassLoader();
  }

  void setThreadContextClassLoader(Thread thread, ClassLoader loader)
  {
    // Sets the loader of the given thread, which need not be the calling thread.
    thread.setContextClassLoader(loader);
  }
}
