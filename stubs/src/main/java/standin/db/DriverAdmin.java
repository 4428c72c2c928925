/*
 * Part of the stand-in database driver (package standin.db): the statements the server answers
 * without the queue engine - the connection id query (SYS_GUID), the exception listener's ping,
 * and PL/SQL blocks made only of the catalogue and agent administration procedures (drop of a
 * temporary destination; create/alter/drop_aq_agent, enable/disable_db_access,
 * bind/unbind_agent). Any other statement is refused with error 900.
 */
package standin.db;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.STRUCT;

final class DriverAdmin
{
  static final int UNKNOWN_STATEMENT = 900;

  private static final SecureRandom random = new SecureRandom();
  private static final Pattern BLOCK = Pattern.compile("(?is)\\s*begin\\s+(.*?)\\s*end\\s*;?\\s*");
  private static final Pattern CALL = Pattern.compile("(?is)\\s*([a-z0-9_$#.]+)\\s*\\((.*)\\)\\s*");
  // procedure -> its parameter names in order (for positional arguments)
  private static final Map<String, List<String>> procedures = new HashMap<String, List<String>>();

  static
  {
    procedure("dbms_aqadm.stop_queue", "queue_name", "enqueue", "dequeue", "wait");
    procedure("dbms_aqadm.drop_queue", "queue_name", "auto_commit");
    procedure("dbms_aqadm.drop_queue_table", "queue_table", "force", "auto_commit");
    procedure("dbms_aqadm.create_aq_agent", "agent_name", "certificate_location", "enable_http", "enable_smtp");
    procedure("dbms_aqadm.alter_aq_agent", "agent_name", "certificate_location", "enable_http", "enable_smtp");
    procedure("dbms_aqadm.drop_aq_agent", "agent_name");
    procedure("dbms_aqadm.enable_db_access", "agent_name", "db_username");
    procedure("dbms_aqadm.disable_db_access", "agent_name", "db_username");
    procedure("dbms_aq.bind_agent", "agent", "certificate_location");
    procedure("dbms_aq.unbind_agent", "agent");
  }

  private static void procedure(String name, String... parameters)
  {
    procedures.put(name, Arrays.asList(parameters));
  }

  private DriverAdmin()
  {
  }

  static void execute(Call call) throws SQLException
  {
    String text = call.sql().trim().replaceAll("\\s+", " ").toLowerCase();
    // SYS_GUID is answered with 16 random bytes here. In Oracle, on most platforms, SYS_GUID
    // builds its value from host and process identifiers plus a nonrepeating sequence.
    if (text.equals("select sys_guid() from dual"))
    {
      byte[] guid = new byte[16];
      random.nextBytes(guid);
      call.rows(Collections.singletonList(new Object[] { guid }));
      return;
    }
    if (text.equals("select banner from v$version where 1<>1"))
    {
      call.rows(new ArrayList<Object[]>());
      return;
    }
    List<String> names = new ArrayList<String>();
    List<Map<String, Object>> arguments = new ArrayList<Map<String, Object>>();
    // Any other statement fails here with error 900 and SQLState 42000, including valid SQL that
    // an Oracle server would run.
    if (!parseBlock(call, names, arguments))
      throw new SQLException("unknown statement: " + call.sql(), "42000", UNKNOWN_STATEMENT);
    for (int i = 0; i < names.size(); i++)
      run(call.session(), names.get(i), arguments.get(i));
  }

  /** Splits a block into its procedure calls; false if it is not one made only of known ones. */
  private static boolean parseBlock(Call call, List<String> names, List<Map<String, Object>> arguments)
  {
    Matcher block = BLOCK.matcher(call.sql());
    if (!block.matches())
      return false;
    int placeholder = 1;
    for (String statement : block.group(1).split(";"))
    {
      if (statement.trim().length() == 0)
        continue;
      Matcher m = CALL.matcher(statement);
      if (!m.matches())
        return false;
      String name = m.group(1).toLowerCase();
      List<String> parameters = procedures.get(name);
      if (parameters == null)
        return false;
      Map<String, Object> args = new HashMap<String, Object>();
      String list = m.group(2).trim();
      String[] items = list.length() == 0 ? new String[0] : list.split(",");
      for (int i = 0; i < items.length; i++)
      {
        String item = items[i].trim(), parameter;
        int arrow = item.indexOf("=>");
        if (arrow >= 0)
        {
          parameter = item.substring(0, arrow).trim().toLowerCase();
          item = item.substring(arrow + 2).trim();
        }
        else
          parameter = i < parameters.size() ? parameters.get(i) : null;
        if (parameter == null || !parameters.contains(parameter))
          return false;
        Object value;
        if (item.equals("?"))
          value = call.in(placeholder++);
        else if (item.equalsIgnoreCase("true") || item.equalsIgnoreCase("false"))
          value = Boolean.valueOf(item);
        else if (item.equalsIgnoreCase("null"))
          value = null;
        else if (item.length() > 1 && item.startsWith("'") && item.endsWith("'"))
          value = item.substring(1, item.length() - 1).replace("''", "'");
        else if (item.matches("-?[0-9]+(\\.[0-9]*)?"))
          value = new BigDecimal(item);
        else
          return false;
        args.put(parameter, value);
      }
      names.add(name);
      arguments.add(args);
    }
    return !names.isEmpty();
  }

  private static String text(Map<String, Object> args, String name)
  {
    Object v = args.get(name);
    return v == null ? null : v.toString();
  }

  private static boolean flag(Map<String, Object> args, String name, boolean otherwise)
  {
    Object v = args.get(name);
    if (v == null)
      return otherwise;
    return v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.parseBoolean(v.toString());
  }

  private static QueueInfo queue(Catalog c, String name, String user) throws SQLException
  {
    QueueInfo q = c.queueNamed(Catalog.ident(name, "queue name"), user);
    if (q == null)
      throw Catalog.error(Catalog.NO_SUCH_QUEUE, "queue " + name + " does not exist");
    return q;
  }

  /** The attributes (name, address, protocol) of a bound SYS.AQ$_AGENT value. */
  private static Object[] agent(Map<String, Object> args) throws SQLException
  {
    Object v = args.get("agent");
    if (!(v instanceof STRUCT) || !"SYS.AQ$_AGENT".equalsIgnoreCase(((STRUCT) v).getSQLTypeName()))
      throw Catalog.error(Catalog.BAD_ARGUMENT, "invalid agent: expected a SYS.AQ$_AGENT value");
    Object[] a = ((STRUCT) v).getAttributes();
    Object protocol = a[Types.indexOf("SYS.AQ$_AGENT", "PROTOCOL")];
    return new Object[] { a[Types.indexOf("SYS.AQ$_AGENT", "NAME")], a[Types.indexOf("SYS.AQ$_AGENT", "ADDRESS")],
                          protocol == null ? 0 : ((Number) protocol).intValue() };
  }

  private static void run(ServerSession s, String procedure, Map<String, Object> args) throws SQLException
  {
    Catalog c = s.database().catalog();
    String user = s.user();
    // The stub accepts the wait argument of stop_queue but ignores it. It never waits for
    // outstanding transactions, as Oracle's DBMS_AQADM.STOP_QUEUE does when wait is true.
    if (procedure.equals("dbms_aqadm.stop_queue"))
      c.stopQueue(queue(c, text(args, "queue_name"), user), flag(args, "enqueue", true), flag(args, "dequeue", true));
    else if (procedure.equals("dbms_aqadm.drop_queue"))
      c.dropQueue(queue(c, text(args, "queue_name"), user));
    else if (procedure.equals("dbms_aqadm.drop_queue_table"))
    {
      String name = Catalog.ident(text(args, "queue_table"), "queue table name");
      TableInfo t = c.tableNamed(name, user);
      if (t == null)
        throw Catalog.error(Catalog.NO_SUCH_TABLE, "queue table " + name + " does not exist");
      c.dropTable(t, flag(args, "force", false));
    }
    else if (procedure.equals("dbms_aqadm.create_aq_agent"))
      c.createAgent(text(args, "agent_name"), text(args, "certificate_location"), flag(args, "enable_http", false),
                    flag(args, "enable_smtp", false));
    else if (procedure.equals("dbms_aqadm.alter_aq_agent"))
      c.alterAgent(text(args, "agent_name"), text(args, "certificate_location"), flag(args, "enable_http", false),
                   flag(args, "enable_smtp", false));
    else if (procedure.equals("dbms_aqadm.drop_aq_agent"))
      c.dropAgent(text(args, "agent_name"));
    else if (procedure.equals("dbms_aqadm.enable_db_access"))
      c.enableDbAccess(text(args, "agent_name"), text(args, "db_username"));
    else if (procedure.equals("dbms_aqadm.disable_db_access"))
      c.disableDbAccess(text(args, "agent_name"), text(args, "db_username"));
    else if (procedure.equals("dbms_aq.bind_agent"))
    {
      Object[] a = agent(args);
      c.bindAgent((String) a[0], (String) a[1], (Integer) a[2], text(args, "certificate_location"));
    }
    else
    {
      Object[] a = agent(args);
      c.unbindAgent((String) a[0], (String) a[1], (Integer) a[2]);
    }
  }
}
