/*
 * Reads and writes string values in Android SharedPreferences files opened in private mode, using
 * the file named mctk_auth when no name is given. Each overload without a name forwards to the
 * named one.
 */
package cn.com.talvevo.mctk.os.bussiness.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences
{

    private static String PREFERANCES = "mctk_auth";

    /**
     * 存储在SharedPreferences中的key值
     */
    public static final String OPT_SEEDS = "opt_seeds";
    public static final String OPT_USERID = "opt_userid";

	/**
	 * 从SharedPreferences中读取XML文件中的常量。
	 *
	 * @param paramName
	 * 常量值名称
	 * @param ctx
	 * 目标的Context
	 * @return 参数值
	 */
	public static String getSettingsParam(String paramName, Context ctx)
	{
        return getSettingsParam(paramName, ctx, PREFERANCES);
	}
    public static String getSettingsParam(String paramName, Context ctx,String preferances)
    {
        SharedPreferences settings = getPrefferences(ctx, preferances);
        // A missing key yields the empty string, so callers cannot tell an absent value from a
        // stored empty one.
        return settings.getString(paramName, "");
    }

    /**
     * 获取默认名字的SharedPreferences
     * @param ctx
     * @return
     */
    public static SharedPreferences getPrefferences(Context ctx){
        // Same result as the named overload with PREFERANCES; private mode limits the file to the
        // calling app's user id.
        SharedPreferences settings = ctx.getSharedPreferences(PREFERANCES, Context.MODE_PRIVATE);
        return settings;
    }

    /**
     * 获取指定名字的SharedPreferences
     * @param ctx
     * @return
     */
    public static SharedPreferences getPrefferences(Context ctx,String preferances){
        SharedPreferences settings = ctx.getSharedPreferences(preferances, Context.MODE_PRIVATE);
        return settings;
    }

	/**
	 * 将常量写入SharedPreferences中。
	 *
	 * @param paramName
	 * 常量值名称
	 * @param paramValue
	 * 常量值
	 * @param ctx
	 * 目标的Context
	 */
    public static void setSettingsParam(String paramName, String paramValue, Context ctx)
    {
        setSettingsParam(paramName,paramValue,ctx,PREFERANCES);
    }
    public static void setSettingsParam(String paramName, String paramValue, Context ctx,String preferances)
    {
        SharedPreferences settings = getPrefferences(ctx,preferances);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(paramName, paramValue);
        // commit writes synchronously before returning; its success flag is ignored.
        editor.commit();
    }

    public static void clear(Context ctx,String preferances){
        SharedPreferences settings = getPrefferences(ctx,preferances);
        SharedPreferences.Editor editor = settings.edit();
        // Removes every key in the named file, not just those written through this class.
        editor.clear().commit();
    }
}
