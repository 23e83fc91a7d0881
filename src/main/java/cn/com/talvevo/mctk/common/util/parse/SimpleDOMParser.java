package cn.com.talvevo.mctk.common.util.parse;

import cn.com.talvevo.mctk.common.pojo.SimpleElement;

import java.io.IOException;
import java.io.Reader;

/**
 * Parses an XML reply into a tree of this package's SimpleElement (the root element is returned).
 */
public class SimpleDOMParser extends cn.com.talvevo.mctk.auth.utils.SimpleDOMParser {

	@Override
	public SimpleElement parse(Reader reader) throws IOException {
		return (SimpleElement) super.parse(reader);
	}

	@Override
	protected SimpleElement newElement(String tag) {
		return new SimpleElement(tag);
	}
}
