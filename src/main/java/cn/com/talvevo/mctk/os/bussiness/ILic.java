package cn.com.talvevo.mctk.os.bussiness;

import java.io.File;

/**
 * Licence data of the toolkit context: cached licence file, bundled licence and its properties.
 */
public interface ILic {

	File getAnsiFile();

	byte[] getLicData();

	String getLicIP();

	String getLicPort();

	String getLicvalidDate();

	String getLicSignure();

	boolean licISL();
}
