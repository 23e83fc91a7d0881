/*
 * Holds a mode value, a padding flag and a 32-entry round key array.
 */
package cn.valrizo.mobile.digitevidence.sm;

public class SM4_Context {
    public int mode = 1;
    public boolean isPadding = true;
    public long[] sk = new long[32]; //轮密钥
}
