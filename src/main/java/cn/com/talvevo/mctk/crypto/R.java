package cn.com.talvevo.mctk.crypto;

public final class R {
    public static final class string {

        public static int app_name = 2132082689;
    }
}
