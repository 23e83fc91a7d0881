/*
 * Loads a key/value properties file from the app's assets into a HashMap when constructed, then
 * serves lookups from that map. The constructor first checks the root asset listing for the file
 * name. Only if the file is found does it open the stream through IniReaderUtil, parse it with
 * Properties and copy the entries. Any exception is logged and clears isReader, and the stream is
 * closed and the outcome printed in every case. getSuffixMap returns the entries whose keys
 * contain a given prefix, with that prefix removed.
 */
package cn.com.talvevo.android.ida.util.ini;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/*
 * 将读取的配置文件信息保存在map中,供外部调用
 */
public class ProReader {
	/**
	 * Assigned a new HashMap at the start of each constructor, before anything can fail.
	 */
	private Map<String,String> map=null;
	/**
	 *如果配置文件存在并且已经正常读取,返回true
	 */
	private boolean isReader = false;
	public ProReader(Resources rs,String proName) {
		map =  new HashMap<String,String>();
		InputStream is=null;
		try{
			// setIsRead only ever sets the flag to true, so a missing file leaves it false.
			setIsRead(rs,proName);
			if(isReader){
				Properties pro = new Properties();
				is = IniReaderUtil.getPkiToolIni(rs,proName);
				BufferedReader bufferedReader = new BufferedReader(   
						new InputStreamReader( is));   
				// The InputStreamReader has no charset argument, so text is decoded with the
				// platform default charset.
				pro.load(bufferedReader);
				//得到所有的key
				Set<Object> keys = pro.keySet() ;
				for (Object k : keys) {
					// These casts hold because Properties.load stores only String keys and values.
					String key = (String) k; 
					String value = (String)pro.get(k);
					map.put(key, value);
				}
			}
		}catch (Exception e) {
			Log.e("ProReader", "strut method =>"+e.toString());
			isReader=false;
		}
		finally
		{
			if(is != null) 
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			printReader(proName);
		}
	}

	/**
	 * Uses keyalg.properties as the default asset name.
	 */
	public ProReader(Resources rs) {
		this(rs, "keyalg.properties");
	}
	private void printReader(String proName) {
		if (isReader)
		System.out.println("file:"+proName+" is exist and read....");
		else
		System.out.println("file:"+proName+" is not exist and read....");
	}
	public void setIsRead(Resources rs,String proName) throws IOException {
		// list("") covers only the top level of assets, so a file inside a subfolder is reported
		// as not found.
		String[] strings = rs.getAssets().list("");
		for (String s : strings)
		if (s.equals(proName)) {
			isReader = true;
			return;
		}
	}
	/**
	 * Returns null for a key that was neither loaded nor added.
	 */
	public Object get(String key){
		return map.get(key);
	}
	/**
	 * Replaces any value loaded from the file for the same key.
	 */
	public void add(String key,String value){
		map.put(key, value);
	}
	/**
	 * eg:iniReader.getSuffixMap("jit.model", "signEnv");
	 * 
	 * 将jit.model.signEnv为前缀
	 * jit.model.signEnv.r2l
	 * jit.model.signEnv.o2e
	 * jit.model.signEnv.l2r
	 * jit.model.signEnv.e2o
	 * 以map形式返回
	 */
	public  Map<String,String> getSuffixMap(String keyName,String action){
		if(keyName!=null&&action!=null){
			Map<String,String> keyNameMap = new HashMap<String,String>();
			StringBuffer keyAction=new StringBuffer();
			// For keyName "jit.model" and action "signEnv", this builds "jit.model.signEnv.".
			keyAction.append(keyName).append(".").append(
					action).append(".");
			if(map!=null){
				for (Map.Entry<String, String> entry: map.entrySet()) {
					//当前属性key的位置
					if(entry.getKey().indexOf(keyAction.toString())!=-1){
						// The prefix may match anywhere in the key, and every occurrence is
						// removed, so "x.jit.model.signEnv.r2l" is stored under "x.r2l" and
						// "jit.model.signEnv.r2l" under "r2l".
						keyNameMap.put(
								entry.getKey().replace(keyAction.toString(),""),entry.getValue());
					}
				}
			}else{
				return keyNameMap;
			}
			return keyNameMap;
		}else{
			// Returns null when either argument is null, but an empty map when there is simply no
			// match.
			return null;
		}
	}

	public boolean isReader() {
		return isReader;
	}
}
