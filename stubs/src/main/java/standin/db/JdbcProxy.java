/*
 * Part of the stand-in database driver (package standin.db): the JDBC objects it hands out
 * (connections, statements, result sets, metadata) are proxies of the JDBC interfaces. Each call
 * goes to the public method of the same name and parameter types on a plain implementation
 * object (JdbcConnection, JdbcStatement, ...); a JDBC method the implementation lacks is not
 * supported and raises SQLFeatureNotSupportedException.
 */
package standin.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class JdbcProxy implements InvocationHandler
{
  private static final Method NONE;
  private static final Map<Class<?>, Map<Method, Method>> targets =
    new ConcurrentHashMap<Class<?>, Map<Method, Method>>();

  static
  {
    try
    {
      NONE = Object.class.getMethod("toString");
    }
    catch (NoSuchMethodException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  private final Object impl;

  private JdbcProxy(Object impl)
  {
    this.impl = impl;
  }

  /** A proxy implementing iface whose calls go to impl. */
  static <T> T wrap(Object impl, Class<T> iface)
  {
    return iface.cast(Proxy.newProxyInstance(JdbcProxy.class.getClassLoader(), new Class<?>[] { iface },
                                             new JdbcProxy(impl)));
  }

  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable
  {
    if (m.getDeclaringClass() == Object.class)
    {
      if (m.getName().equals("equals"))
        return proxy == args[0];
      if (m.getName().equals("hashCode"))
        return System.identityHashCode(proxy);
      return impl.toString();
    }
    Method target = target(m);
    if (target == null)
    {
      String what = m.getDeclaringClass().getSimpleName() + "." + m.getName()
        + Arrays.toString(m.getParameterTypes()) + " is not supported by the stand-in driver";
      if (Arrays.asList(m.getExceptionTypes()).contains(SQLException.class))
        throw new SQLFeatureNotSupportedException(what);
      // Methods whose signature cannot throw SQLException get UnsupportedOperationException
      // instead, where the real driver implements them.
      throw new UnsupportedOperationException(what);
    }
    try
    {
      return target.invoke(impl, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }

  private Method target(Method m)
  {
    Map<Method, Method> cache = targets.get(impl.getClass());
    if (cache == null)
      targets.put(impl.getClass(), cache = new ConcurrentHashMap<Method, Method>());
    Method t = cache.get(m);
    if (t == null)
    {
      try
      {
        t = impl.getClass().getMethod(m.getName(), m.getParameterTypes());
        t.setAccessible(true);
      }
      catch (NoSuchMethodException e)
      {
        t = NONE;
      }
      cache.put(m, t);
    }
    return t == NONE ? null : t;
  }
}
