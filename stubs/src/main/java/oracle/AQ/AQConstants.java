/*
 * Stand-in for the queuing admin API's constants class (oracle.AQ), which can't be had here.
 * AQjmsConstants extends it; no member of it is used.
 */
package oracle.AQ;

public class AQConstants
{
}
