/*
 * Declares a public class with no fields or methods of its own.
 */
package cc.dorledex.major.common.util;

public class EmptyHolder {
}
