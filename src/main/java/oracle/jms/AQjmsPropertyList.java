package oracle.jms;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * The user properties of a message header (SYS.AQ$_JMS_USERPROPARRAY), an array of
 * SYS.AQ$_JMS_USERPROPERTY objects. Each property has a name, a kind (100 = string, value in
 * str_value; 200 = number, value in num_value) and the code of the Java type it was set with
 * (AQjmsConstants BOOLEAN .. STRING). One shared instance acts as the factory.
 */
public class AQjmsPropertyList implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.AQ$_JMS_USERPROPARRAY";
  public static final String _SQL_ELEMENT_NAME = "SYS.AQ$_JMS_USERPROPERTY";
  public static final int _SQL_TYPECODE = 2003;

  static final AQjmsPropertyList _AQjmsPropertyListFactory = new AQjmsPropertyList();

  /** One SYS.AQ$_JMS_USERPROPERTY. */
  static class Property
  {
    String name;
    int type;
    String str_value;
    BigDecimal num_value;
    Integer java_type;

    Property(String name, int type, String str_value, BigDecimal num_value, Integer java_type)
    {
      this.name = name;
      this.type = type;
      this.str_value = str_value;
      this.num_value = num_value;
      this.java_type = java_type;
    }

    /* attributes in the order NAME, TYPE, STR_VALUE, NUM_VALUE, JAVA_TYPE */
    STRUCT toStruct()
    {
      // The attribute order must match SYS.AQ$_JMS_USERPROPERTY, or the server reads values into
      // the wrong fields.
      return new STRUCT(_SQL_ELEMENT_NAME,
                        new Object[] { name, Integer.valueOf(type), str_value, num_value,
                                       java_type });
    }

    static Property fromStruct(STRUCT s)
    {
      Object[] a = s.getAttributes();
      // A Number of another type is converted through its decimal text, keeping the value exact: a
      // Double 1.5 becomes BigDecimal 1.5.
      Object num = a[3];
      BigDecimal num_value = null;
      if (num instanceof BigDecimal)
        num_value = (BigDecimal) num;
      else if (num != null)
        num_value = new BigDecimal(num.toString());
      // A null kind reads as 0, which is neither the string kind nor the number kind.
      return new Property((String) a[0], a[1] == null ? 0 : ((Number) a[1]).intValue(),
                          (String) a[2], num_value,
                          AQjmsBytesContainer.toInteger(a[4]));
    }
  }

  Property[] props;

  public static ORADataFactory getFactory()
  {
    return _AQjmsPropertyListFactory;
  }

  public AQjmsPropertyList()
  {
    // Empty array rather than null, so length() and toDatum work on a new list.
    props = new Property[0];
  }

  AQjmsPropertyList(Property[] props)
  {
    // The array is adopted as given, not copied.
    this.props = props;
  }

  public int length()
  {
    return props.length;
  }

  Property getElement(int i)
  {
    return props[i];
  }

  /* ORAData interface: an ARRAY of property STRUCTs */
  public Datum toDatum(Connection c) throws SQLException
  {
    Object[] elems = new Object[props.length];
    for (int i = 0; i < props.length; i++)
      elems[i] = props[i].toStruct();
    // An ARRAY needs a descriptor looked up on the connection, so toDatum cannot work without one.
    return new ARRAY(ArrayDescriptor.createDescriptor(_SQL_NAME, c), c, elems);
  }

  /* ORADataFactory interface: a null datum gives null */
  public ORAData create(Datum d, int sql_type) throws SQLException
  {
    if (d == null)
      return null;
    Object[] elems = ((ARRAY) d).getArray();
    // A null array from the driver gives an empty list.
    Property[] p = new Property[elems == null ? 0 : elems.length];
    for (int i = 0; i < p.length; i++)
      p[i] = elems[i] == null ? null : Property.fromStruct((STRUCT) elems[i]);
    return new AQjmsPropertyList(p);
  }
}
