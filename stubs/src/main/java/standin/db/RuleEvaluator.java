/*
 * Part of the stand-in database server (package standin.db), which replaces the real database
 * here: evaluates subscriber rules and dequeue conditions over one message. It knows exactly the
 * SQL subset that oracle.jms.AQjmsParser emits (see the head of AQjmsParser.jj):
 *   queue columns msgid (read as upper-case hex), corrid, priority, enq_time (read as ms since
 *   the epoch), delay, expiration, attempts; header attributes tab.user_data.header.<attr>;
 *   tab.user_data.header.get_property('name'); string, number, TRUE/FALSE/NULL literals;
 *   OR AND NOT, = <> != < > <= >=, + - * / ||, [NOT] LIKE [ESCAPE], [NOT] IN, [NOT] BETWEEN,
 *   IS [NOT] NULL, parentheses; with SQL's three-valued logic (a condition is TRUE, FALSE or
 *   unknown = null). Values of different types compare as unknown.
 */
package standin.db;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import oracle.jdbc.util.RepConversion;

public final class RuleEvaluator
{
  /** One message as a rule sees it. */
  public interface Row
  {
    Object column(String name);
    Object header(String attribute);
    Object property(String name);
  }

  private interface Node
  {
    Object eval(Row row);
  }

  private static final String HDR = "tab.user_data.header.";
  private static final List<String> COLUMNS =
    Arrays.asList("msgid", "corrid", "priority", "enq_time", "delay", "expiration", "attempts");
  private static final List<String> HEADER =
    Arrays.asList("replyto", "type", "userid", "appid", "groupid", "groupseq");
  private static final List<String> OPS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=");
  private static final Map<String, Node> cache = new ConcurrentHashMap<String, Node>();

  private RuleEvaluator()
  {
  }

  /** True when the condition is TRUE for the row; null or blank matches all. */
  public static boolean matches(String condition, Row row) throws SQLException
  {
    if (condition == null || condition.trim().length() == 0)
      return true;
    Node n = cache.get(condition);
    if (n == null)
    {
      n = new Parser(condition).parse();
      if (cache.size() > 1000)
        cache.clear();
      cache.put(condition, n);
    }
    return Boolean.TRUE.equals(n.eval(row));
  }

  // ---- values ----

  private static Object value(Object o)
  {
    if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte)
      return BigDecimal.valueOf(((Number) o).longValue());
    if (o instanceof Double || o instanceof Float)
    {
      double d = ((Number) o).doubleValue();
      return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
    }
    if (o instanceof Number && !(o instanceof BigDecimal))
      return new BigDecimal(o.toString());
    if (o instanceof java.util.Date)
      return BigDecimal.valueOf(((java.util.Date) o).getTime());
    if (o instanceof byte[])
      return RepConversion.bArray2String((byte[]) o);
    return o;
  }

  private static Boolean truth(Object o)
  {
    return o instanceof Boolean ? (Boolean) o : null;
  }

  /** Comparison result, or null when unknown (a NULL, or values of different types). */
  private static Integer compare(Object x, Object y, boolean eq)
  {
    if (x instanceof BigDecimal && y instanceof BigDecimal)
      return ((BigDecimal) x).compareTo((BigDecimal) y);
    if (x instanceof String && y instanceof String)
      return ((String) x).compareTo((String) y);
    if (eq && x instanceof Boolean && y instanceof Boolean)
      return x.equals(y) ? 0 : 1;
    return null;
  }

  private static Boolean not(Boolean b)
  {
    return b == null ? null : !b;
  }

  private static Boolean and(Boolean a, Boolean b)
  {
    if (Boolean.FALSE.equals(a) || Boolean.FALSE.equals(b))
      return false;
    return a == null || b == null ? null : true;
  }

  private static Object arith(char op, Object x, Object y)
  {
    if (op == '|')
      return x == null && y == null ? null
        : (x == null ? "" : text(x)) + (y == null ? "" : text(y));
    if (!(x instanceof BigDecimal) || !(y instanceof BigDecimal))
      return null;
    BigDecimal a = (BigDecimal) x, b = (BigDecimal) y;
    switch (op)
    {
      case '+': return a.add(b);
      case '-': return a.subtract(b);
      case '*': return a.multiply(b);
      // Division by zero yields unknown (null) here, whereas the database raises ORA-01476
      // instead. Any other quotient is rounded by MathContext.DECIMAL128 to 34 significant digits,
      // fewer than the 38 a NUMBER holds, so 1 / 3 gives 0.333… with 34 threes.
      default: return b.signum() == 0 ? null : a.divide(b, MathContext.DECIMAL128);
    }
  }

  private static String text(Object o)
  {
    return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : String.valueOf(o);
  }

  // ---- parser: tokens, then recursive descent to a tree of Nodes ----

  private static final class Parser
  {
    private final String src;
    private final List<String> tok = new ArrayList<String>();
    private int pos;

    Parser(String src) throws SQLException
    {
      this.src = src;
      int i = 0, n = src.length();
      while (i < n)
      {
        char c = src.charAt(i);
        int j = i + 1;
        if (Character.isWhitespace(c))
        {
          i++;
          continue;
        }
        if (c == '\'')
        {
          while (true)
          {
            if (j >= n)
              throw error(1756, "quoted string not properly terminated");
            if (src.charAt(j++) == '\'')
            {
              if (j < n && src.charAt(j) == '\'')
                j++;
              else
                break;
            }
          }
        }
        else if (Character.isDigit(c) || (c == '.' && j < n && Character.isDigit(src.charAt(j))))
        {
          while (j < n && (Character.isDigit(src.charAt(j)) || src.charAt(j) == '.'))
            j++;
          if (j < n && (src.charAt(j) == 'e' || src.charAt(j) == 'E'))
          {
            j++;
            if (j < n && (src.charAt(j) == '+' || src.charAt(j) == '-'))
              j++;
            while (j < n && Character.isDigit(src.charAt(j)))
              j++;
          }
        }
        else if (Character.isJavaIdentifierStart(c))
        {
          while (j < n && (Character.isJavaIdentifierPart(src.charAt(j)) || src.charAt(j) == '.'))
            j++;
        }
        else if (j < n && Arrays.asList("<>", "<=", ">=", "!=", "||").contains(src.substring(i, j + 1)))
          j++;
        else if ("=<>+-*/(),".indexOf(c) < 0)
          throw error(911, "invalid character " + c);
        tok.add(src.substring(i, j));
        i = j;
      }
    }

    SQLException error(int code, String msg)
    {
      return new SQLException(msg + " in condition: " + src, "42000", code);
    }

    String peek()
    {
      return pos < tok.size() ? tok.get(pos) : "";
    }

    boolean accept(String t)
    {
      if (!peek().equalsIgnoreCase(t))
        return false;
      pos++;
      return true;
    }

    void expect(String t) throws SQLException
    {
      if (!accept(t))
        throw error(t.equals(")") ? 907 : 936, "expected " + t + " at '" + peek() + "'");
    }

    Node parse() throws SQLException
    {
      Node n = orExpr();
      if (pos < tok.size())
        throw error(933, "unexpected '" + peek() + "'");
      return n;
    }

    Node orExpr() throws SQLException
    {
      Node a = andExpr();
      while (accept("OR"))
      {
        final Node l = a, r = andExpr();
        a = row -> not(and(not(truth(l.eval(row))), not(truth(r.eval(row)))));
      }
      return a;
    }

    Node andExpr() throws SQLException
    {
      Node a = notExpr();
      while (accept("AND"))
      {
        final Node l = a, r = notExpr();
        a = row -> and(truth(l.eval(row)), truth(r.eval(row)));
      }
      return a;
    }

    Node notExpr() throws SQLException
    {
      if (accept("NOT"))
      {
        final Node a = notExpr();
        return row -> not(truth(a.eval(row)));
      }
      return predicate();
    }

    Node predicate() throws SQLException
    {
      final Node a = sum();
      final String op = peek();
      if (OPS.contains(op))
      {
        pos++;
        final Node b = sum();
        final boolean eq = op.equals("=") || op.equals("<>") || op.equals("!=");
        return row ->
        {
          Integer c = compare(a.eval(row), b.eval(row), eq);
          if (c == null)
            return null;
          switch (op)
          {
            case "=": return c == 0;
            case "<": return c < 0;
            case ">": return c > 0;
            case "<=": return c <= 0;
            case ">=": return c >= 0;
            default: return c != 0;
          }
        };
      }
      final boolean neg = accept("NOT");
      Node p;
      if (accept("LIKE"))
      {
        String pat = literal();
        char esc = 0;
        if (accept("ESCAPE"))
        {
          String e = literal();
          if (e.length() != 1)
            throw error(1425, "escape character must be a string of length 1");
          esc = e.charAt(0);
        }
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < pat.length(); i++)
        {
          char c = pat.charAt(i);
          if (esc != 0 && c == esc)
          {
            if (++i == pat.length())
              throw error(1424, "missing or illegal character following the escape character");
            // Any character after the escape character is taken literally here. With ESCAPE '\'
            // the pattern 'a\b' becomes the regex for "ab" and matches "ab". The database accepts
            // only %, _ or the escape character itself in that place and raises ORA-01424 for any
            // other.
            re.append(Pattern.quote(String.valueOf(pat.charAt(i))));
          }
          else
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        final Pattern rx = Pattern.compile(re.toString(), Pattern.DOTALL);
        p = row ->
        {
          Object v = a.eval(row);
          return v instanceof String ? (Boolean) rx.matcher((String) v).matches() : null;
        };
      }
      else if (accept("IN"))
      {
        expect("(");
        final List<Node> list = new ArrayList<Node>();
        do
          list.add(sum());
        while (accept(","));
        expect(")");
        p = row ->
        {
          Object v = a.eval(row);
          Boolean r = false;
          for (Node e : list)
          {
            Integer c = v == null ? null : compare(v, e.eval(row), true);
            if (c == null)
              r = null;
            else if (c == 0)
              return true;
          }
          return r;
        };
      }
      else if (accept("BETWEEN"))
      {
        final Node lo = sum();
        expect("AND");
        final Node hi = sum();
        p = row ->
        {
          Object v = a.eval(row);
          Integer c1 = compare(v, lo.eval(row), false), c2 = compare(v, hi.eval(row), false);
          return and(c1 == null ? null : c1 >= 0, c2 == null ? null : c2 <= 0);
        };
      }
      else if (!neg && accept("IS"))
      {
        final boolean isNot = accept("NOT");
        expect("NULL");
        return row -> (a.eval(row) == null) != isNot;
      }
      else if (neg)
        throw error(920, "invalid relational operator at '" + peek() + "'");
      else
        return a;
      final Node q = p;
      return neg ? row -> not(truth(q.eval(row))) : q;
    }

    String literal() throws SQLException
    {
      String t = peek();
      if (!t.startsWith("'"))
        throw error(936, "string literal expected at '" + t + "'");
      pos++;
      return t.substring(1, t.length() - 1).replace("''", "'");
    }

    Node sum() throws SQLException
    {
      Node a = term();
      while (peek().equals("+") || peek().equals("-") || peek().equals("||"))
      {
        final char op = tok.get(pos++).charAt(0);
        final Node l = a, r = term();
        a = row -> arith(op, l.eval(row), r.eval(row));
      }
      return a;
    }

    Node term() throws SQLException
    {
      Node a = unary();
      while (peek().equals("*") || peek().equals("/"))
      {
        final char op = tok.get(pos++).charAt(0);
        final Node l = a, r = unary();
        a = row -> arith(op, l.eval(row), r.eval(row));
      }
      return a;
    }

    Node unary() throws SQLException
    {
      if (accept("-"))
      {
        final Node a = unary();
        return row ->
        {
          Object v = a.eval(row);
          return v instanceof BigDecimal ? ((BigDecimal) v).negate() : null;
        };
      }
      if (accept("+"))
        return unary();
      return primary();
    }

    Node primary() throws SQLException
    {
      String t = peek();
      if (t.isEmpty())
        throw error(936, "missing expression");
      if (accept("("))
      {
        Node a = orExpr();
        expect(")");
        return a;
      }
      if (t.startsWith("'"))
      {
        final String s = literal();
        // An empty literal '' is the non-null Java string "" here, so '' IS NULL is FALSE and '' =
        // '' is TRUE. In the database a zero-length string is NULL, so the first is TRUE there and
        // the second unknown.
        return row -> s;
      }
      pos++;
      char c = t.charAt(0);
      if (Character.isDigit(c) || c == '.')
      {
        try
        {
          final BigDecimal d = new BigDecimal(t);
          return row -> d;
        }
        catch (NumberFormatException e)
        {
          throw error(1722, "invalid number " + t);
        }
      }
      if (t.equalsIgnoreCase("NULL"))
        return row -> null;
      if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE"))
      {
        final Boolean b = Boolean.valueOf(t);
        return row -> b;
      }
      final String name = t.toLowerCase();
      if (name.equals(HDR + "get_property") && accept("("))
      {
        final String prop = literal();
        expect(")");
        return row -> value(row.property(prop));
      }
      if (name.startsWith(HDR) && HEADER.contains(name.substring(HDR.length())))
      {
        final String attr = name.substring(HDR.length()).toUpperCase();
        return row -> value(row.header(attr));
      }
      if (COLUMNS.contains(name))
        return row -> value(row.column(name));
      throw error(Character.isJavaIdentifierStart(c) ? 904 : 936,
                  (Character.isJavaIdentifierStart(c) ? "invalid identifier " : "missing expression at ") + t);
    }
  }
}
