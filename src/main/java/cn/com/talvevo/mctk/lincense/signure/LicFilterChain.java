/*
 * Runs registered filters one at a time. Each doFilter call takes the filter at the current
 * position, moves the position forward, and passes the chain to that filter, which may continue by
 * calling doFilter again. Once every filter has run, the chain returns false. The position is
 * never reset, so each chain instance can be run only once.
 */
package cn.com.talvevo.mctk.lincense.signure;

import cn.com.talvevo.mctk.lincense.exception.PNXLicException;

import java.util.ArrayList;
import java.util.List;

/**
 * lic过滤链
 *
 */
public class LicFilterChain implements FilterChain{
	private List<Filter> filters;
    private int filterCount;
    private int pos=0;
    public LicFilterChain()
    {
        filters= new ArrayList<Filter>();
    }
    
    public void addFilter(Filter filter) {
        filters.add(filter);
        filterCount=filters.size();
    }

	
	public boolean doFilter() throws PNXLicException {
        if (pos < filterCount)
        {
        	Filter filter=filters.get(pos++);
            return filter.doFilter(this);
        }
        return false;
	}
}
