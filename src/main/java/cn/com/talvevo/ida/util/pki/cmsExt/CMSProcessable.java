package cn.com.talvevo.ida.util.pki.cmsExt;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 可处理的CMS内容：把内容写入输出流，并给出内容对象本身。
 */
public interface CMSProcessable {

	/**
	 * 把内容写入输出流
	 */
	void write(OutputStream out) throws IOException, CMSException;

	/**
	 * @return 内容对象
	 */
	Object getContent();
}
