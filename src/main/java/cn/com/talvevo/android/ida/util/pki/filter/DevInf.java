package cn.com.talvevo.android.ida.util.pki.filter;

/**
 * A source of the device id; an empty or null id means this source has none.
 */
public interface DevInf {

	String getDevID();
}
