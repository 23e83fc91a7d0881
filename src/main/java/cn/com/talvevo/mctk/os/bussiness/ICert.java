/*
 * Declares how the toolkit sets certificate file paths and looks them up, either by module package
 * or by a named path.
 */
package cn.com.talvevo.mctk.os.bussiness;

import cn.com.talvevo.mctk.os.exception.PNXOSException;

/**
 * Certificate storage paths of the toolkit context.
 */
public interface ICert {

	void setModulCertFilePath(String newPath) throws PNXOSException;

	String getModulCertFilePathByPkg(String modulePackage) throws PNXOSException;

	void setCertFilePath(String newpath, String pathvalue) throws PNXOSException;
}
