/*
 * Declares an empty public class in this package, with no members.
 */
package cn.valrizo.mobile.digitevidence.sm;

public class SM4Utils {
}
