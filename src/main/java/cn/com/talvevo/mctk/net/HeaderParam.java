/*
 * Collects request header pairs in a map that is created lazily on the first add.
 */
package cn.com.talvevo.mctk.net;

import java.util.HashMap;
import java.util.Map;

public class HeaderParam {

    Map<String,String> headerParams = null;

    /**
     * 添加相要添加的Header
     * @param key
     * @param value
     */
    public void add(String key,String value){

        if(headerParams == null) {
            headerParams=new HashMap<String,String>();
        }
        headerParams.put(key,value);
    }

    /**
     * Returns null until add has been called; otherwise it returns the live map.
     */
    public Map<String, String> getHeaderParam() {
        return headerParams;
    }
}
