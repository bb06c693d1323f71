/*
 * Declares an empty public class with no state and no behaviour.
 */
package app.bytes;

public class Timeout {
}
