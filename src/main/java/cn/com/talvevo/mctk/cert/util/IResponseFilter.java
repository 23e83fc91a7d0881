package cn.com.talvevo.mctk.cert.util;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;

/**
 * Turns a server reply into the JSON text to parse.
 */
public interface IResponseFilter {

	String getBodey(byte[] data) throws PNXCertException;
}
