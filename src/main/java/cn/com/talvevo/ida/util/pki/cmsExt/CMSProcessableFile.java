/*
 * Copies a file's bytes to an output stream in chunks, and returns the File itself as the content;
 * the single read buffer is allocated per instance and reused by every write call.
 */
package cn.com.talvevo.ida.util.pki.cmsExt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CMSProcessableFile implements CMSProcessable {
	private static final int DEFAULT_BUF_SIZE = 32*1024;
	private final File _file;
	private final byte[] _buf;

	public CMSProcessableFile(File file) {
		this(file, DEFAULT_BUF_SIZE);
	}
	public CMSProcessableFile(File file, int bufSize) {
		_file = file;
		_buf = new byte[bufSize];
	}

	public void write(OutputStream out) throws IOException, CMSException {
		FileInputStream in = new FileInputStream(_file);
		try {
			int len;
			// The copy ends when a read returns 0 or -1.
			while ((len = in.read(_buf, 0, _buf.length)) > 0) {
				out.write(_buf, 0, len);
			}
		} finally {
			in.close();
		}
	}

	public Object getContent() {
		return _file;
	}

}
