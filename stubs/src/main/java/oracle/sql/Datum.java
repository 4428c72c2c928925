/*
 * Stand-in for the database driver's Datum (oracle.sql), which can't be had here: only the members
 * the code calls, over in-memory values of the stand-in database (package standin.db).
 */
package oracle.sql;

/** A value of an SQL type as the driver hands it over. */
public abstract class Datum
{
}
