/*
 * Stand-in for the queuing admin API's administration calls (oracle.AQ), which can't be had
 * here: the queuing system privileges (ENQUEUE_ANY, DEQUEUE_ANY, MANAGE_ANY), kept in the
 * stand-in database's catalogue.
 */
package oracle.AQ;

import java.sql.SQLException;

public class AQOracleAdmin
{
  public static void grantSystemPrivilege(AQOracleSession session, String privilege, String grantee,
                                          boolean adminOption) throws AQException
  {
    try
    {
      session.catalog().grantSystem(privilege, grantee, adminOption);
    }
    catch (SQLException e)
    {
      throw AQOracleSession.wrap(e);
    }
  }

  public static void revokeSystemPrivilege(AQOracleSession session, String privilege, String grantee)
    throws AQException
  {
    try
    {
      session.catalog().revokeSystem(privilege, grantee);
    }
    catch (SQLException e)
    {
      throw AQOracleSession.wrap(e);
    }
  }
}
