/*
 * Receives WeChat payment results from the WeChat SDK, tells the user and the log about failures,
 * and passes the outcome on inside the app as a local broadcast before closing itself. Both
 * onCreate and onNewIntent hand the current intent to the SDK, which then calls onReq or onResp.
 */
package cn.valrizo.mobile.digitevidence.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/*
 * 功能：微信APP支付返回接口类，用于接收微信返回的支付结果
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "WXPayEntryActivity";
	
    private IWXAPI api;
	/**
	 * Must hold the app's WeChat app id before this activity is created, because onCreate reads
	 * it; it starts empty.
	 */
	public static String wxAPPID="";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	api = WXAPIFactory.createWXAPI(this, wxAPPID);
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent() calls see the newest result.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	
	//微信请求响应回调
	@Override
	public void onReq(BaseReq req) {
	}
	
	//APP支付返回响应回调（onResp）实现业务逻辑
	@Override
	public void onResp(BaseResp resp)
	{
		showText("onPayFinish, errCode = " + resp.errCode);
		// Code 0 counts as success and -2 as cancel, so only other codes show the failure toast.
		if (resp.errCode!=0 && resp.errCode!=-2)
		{
			showToast(this,"微信支付失败, errCode："+resp.errCode);
		}
		// Only pay responses are broadcast; any other response type just closes the activity.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
		{
			// Success, cancel and any other code each map to their own action, so receivers must
			// register with LocalBroadcastManager.
			if (resp.errCode==0){
				Intent intent = new Intent("cn.valrizo.digitevidence.wxpaysuccess");
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
				localBroadcastManager.sendBroadcast(intent);
			}else if (resp.errCode==-2){
				Intent intent = new Intent("cn.valrizo.digitevidence.wxpaycancel");
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
				localBroadcastManager.sendBroadcast(intent);
			}else{
				Intent intent = new Intent("cn.valrizo.digitevidence.wxpayerror");
				LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
				localBroadcastManager.sendBroadcast(intent);
			}
		}
		WXPayEntryActivity.this.finish();
	}

	public static void showText(String info){
		Log.d(TAG, info);
	}

	private void showToast(Context context, String info){
		Toast.makeText(context, info , Toast.LENGTH_SHORT).show();
		Log.d(TAG, info);
	}

}
