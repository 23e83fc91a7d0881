/*
 * Collects trace lines in one shared static buffer: add appends each line with a newline, print
 * returns everything gathered so far, and reset empties it.
 */
package cn.com.talvevo.mctk.auth.utils;

public class AuthProcessOut {

    public static StringBuffer sb = new StringBuffer();

    public static String switchFlag="OPEN";

    public static void add(String str){
        sb.append(str).append("\n");
    }

    public static String print(){
        return sb.toString();
    }

    public static void reset() {
        if(sb != null) {
            int length = sb.length();
            sb.delete(0 , length);
        }
    }
}
