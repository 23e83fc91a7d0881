/*
 * Turns JSON response strings into typed response objects through fastjson's JSON.parseObject.
 * Each static method targets a single class, and the methods share no state, so they can be called
 * in any order.
 */
package cn.com.talvevo.mctk.auth.netConfig;

import cn.com.talvevo.mctk.auth.pojo.AuthFirstResult;
import cn.com.talvevo.mctk.auth.pojo.IAMAskInfo;
import cn.com.talvevo.mctk.auth.pojo.IAMAuthResponse;
import cn.com.talvevo.mctk.auth.pojo.MobileAppListResponse;

import com.alibaba.fastjson.JSON;

public class IAMResponseParse {

    public static IAMAskInfo getAskResponse(String json) {
        return JSON.parseObject(json, IAMAskInfo.class);
    }

    public static IAMAuthResponse getIAMAuthResponse(String json) {
        return JSON.parseObject(json, IAMAuthResponse.class);
    }

    public static AuthFirstResult getFirstAuthResponse(String json) {
        return JSON.parseObject(json, AuthFirstResult.class);
    }

    public static MobileAppListResponse getMobileAppResponse(String json) {
        return JSON.parseObject(json, MobileAppListResponse.class);
    }

}
