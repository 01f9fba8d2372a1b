/*
 * Adapts BMApi's login, payment and account-switch flows to BzSDK callbacks through one lazily
 * created instance. initSDK(Activity, SDKParams) must run first: it stores the activity, builds
 * BMApi from the CP_GAME_ID parameter and registers the switch listener, then reports init
 * success. A small state enum tracks progress. Login raises it to StateLogined, while logout,
 * switchLogin and an account switch drop it back to StateInited, and pay refuses to run below
 * StateLogined. Work touching UI or BMApi is posted through BzSDK's main-thread runner.
 */
package com.u8.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.bzsuper.sdk.ActivityCallbackAdapter;
import com.bzsuper.sdk.BzSDK;
import com.bzsuper.sdk.PayParams;
import com.bzsuper.sdk.SDKParams;
import com.bzsuper.sdk.SDKTools;
import com.bzsuper.sdk.UserExtraData;
import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchAccountCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchResultListener;
import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.BMLoginCallbackListener;
import com.torvenix.sdk.BMPaymentCallbackListener;

import org.json.JSONObject;

public class HongguoSDK {

	private String CP_GAME_ID;
	
	private BMApi bmApi;

	private Activity context;
	
	private static HongguoSDK instance;
	
	private HongguoSDK(){
		
	}
	
	public static HongguoSDK getInstance(){
		if(instance == null){
			instance = new HongguoSDK();
		}
		return instance; 
	}
	
	/**
	 * States are only compared by ordinal, so declaration order is progress order: login re-inits
	 * anything below StateInited, and isLogined needs StateLogined.
	 */
	enum SDKState {
		StateDefault, StateIniting, StateInited, StateLogin, StateLogined
	}

	private SDKState state = SDKState.StateDefault;

	public void initSDK(Activity context, SDKParams params) {

		// Stored before parseSDKParams, because that method reads the package name from this
		// activity; login, exit and pay use it too.
		this.context = context;
		this.parseSDKParams(params);
		this.initSDK();

	}

	/**
	 * 初始化
	 */
	public void initSDK() {
		
		state = SDKState.StateIniting;
		// The adapter forwards only onDestroy to BMApi, null-guarded because the no-argument
		// initSDK, which login calls when not yet inited, never creates bmApi.
		BzSDK.getInstance().setActivityCallback(
				new ActivityCallbackAdapter() {

					@Override
					public void onDestroy() {
						if(bmApi != null){
							bmApi.onDestroy();
						}
					}

					@Override
					public void onBackPressed() {

					}
				});
		// Init success is reported synchronously, right after registering the callback.
		BzSDK.getInstance().onResult(1, "init success");
		state = SDKState.StateInited;
	}

	private void parseSDKParams(SDKParams params) {

		// CP_GAME_ID must be a decimal integer string, or Integer.parseInt below throws
		// NumberFormatException.
		CP_GAME_ID = params.getString("CP_GAME_ID");

		bmApi = BMApi.newInstance(BzSDK.getInstance().getContext(),
				Integer.parseInt(CP_GAME_ID), context.getPackageName());
		
		// On a switch it acknowledges BMApi first, then drops state to StateInited so pay is
		// refused until the next login, and posts onLogout on the main thread.
		BMApi.bmAccountSwitch280(new BMSwitchAccountCallBackListener() {
			@Override
			public void onBmSwitchAccount(BMSwitchResultListener mBMSwitchListener) {
				
				if(mBMSwitchListener!= null)
				{
					// 通知SDK切换成功
					mBMSwitchListener.onSwitchSuccess();
				}
				//注销
				state = SDKState.StateInited;
				BzSDK.getInstance().runOnMainThread(new Runnable() { 
					@Override
					public void run() { 
						BzSDK.getInstance().onLogout();
					} 
				});
			}
		}); 
		
		
	}
	

	public void login() {
		if (state.ordinal() < SDKState.StateInited.ordinal()) {
			// You must init first.
			initSDK();
		}

		// Without network it reports code 0 and returns before any state change.
		if (!SDKTools.isNetworkAvailable(BzSDK.getInstance().getContext())) {
			BzSDK.getInstance().onResult(0,
					"The network now is unavailable");
			return;
		}
		
		BzSDK.getInstance().runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// All three permissions must already be granted; if any is missing or the
					// check throws, they are requested with code 1 and this call ends without
					// opening the login dialog.
					if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
							&& ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ) {
						bmApi.bmLogin280Dialog(context, new BMLoginCallbackListener() {
							@Override
							public void onLoginSuccess(Bundle bdoLoginResult) {

								// The token is wrapped as {"token": value}; org.json's put drops a
								// null value, giving {}.
								String token = bdoLoginResult.getString("com.torvenix.sdk.code"); // 获取账号token
								// Set before the callback so isLogined is already true while the
								// game handles the login result.
								state = SDKState.StateLogined;

								JSONObject json = new JSONObject();
								try {
									json.put("token", token);
								} catch (Exception e) {
									e.printStackTrace();

								}

								// 执行登录结果回调
								BzSDK.getInstance().onLoginResult(json.toString());

							}

						});
					} else {
						ActivityCompat.requestPermissions(context,
								new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);//1 can be another integer
					}
				} catch (Exception e) {
					ActivityCompat.requestPermissions(context,
							new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);//1 can be another integer
				}
				
			}

		});
		

	}
	
	/**
	 * 登录切换账号
	 */
	public void switchLogin() {
		// Same as logout: state reset and onLogout posted, with no BMApi call.
		state = SDKState.StateInited;
		BzSDK.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				BzSDK.getInstance().onLogout();
			}
		});
	}

	/**
	 * 注销
	 */
	public void logout() {
		state = SDKState.StateInited;
		BzSDK.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				BzSDK.getInstance().onLogout();
			}
		});
	}
	
	public void showUserCenter() {

	}

	public void exit() {
		// The 取消 button only closes the dialog; 确定 finishes the activity and then ends the
		// process.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("退出确认");
		builder.setMessage("确定退出吗？");
		builder.setCancelable(true);
		builder.setPositiveButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});
		builder.setNeutralButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							context.finish();
						} catch (Exception e) {
						}

						// Reached even if finish throws, since that exception is swallowed.
						System.exit(0);

					}
				});
		builder.show();
	}

	/**
	 * 提交游戏数据
	 */
	public void submitGameData(final UserExtraData data){
		BzSDK.getInstance().runOnMainThread(new Runnable() { 
			@Override
			public void run() {
				// Only the server name is reported from the extra data.
				BMApi.reportServiceInfo(data.getServerName()); 
			} 
		});

	}
	
	/**
	 * 支付
	 * 
	 * @param data 支付参数
	 */
	public void pay(final PayParams data) {
		
		// Checks run in order: login (code 2), network (code 0), then order ID.
		if(!isLogined()){
			BzSDK.getInstance().onResult(2, "The sdk is not logined.");
			return;
		}
		
		if (!SDKTools.isNetworkAvailable(BzSDK.getInstance().getContext())) {
			BzSDK.getInstance().onResult(0,
					"The network now is unavailable");
			return;
		}

		// An empty ID or one under 23 characters, e.g. 22, shows a toast and returns with no
		// result callback.
		if ("".equals(data.getOrderID()) || data.getOrderID().length() < 23) {
			BzSDK.getInstance().runOnMainThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "订单号异常,请稍候重试", Toast.LENGTH_SHORT)
							.show();
				
				}
			});
			return;
		}
		
		BzSDK.getInstance().runOnMainThread(new Runnable() {
			@Override
			public void run() {
				BMApi.reportServiceInfo(data.getServerName());
				Bundle paymentParams = new Bundle();
				paymentParams.putString("productName", data.getProductName());//商品名称
				// For example, a getPrice() of 6 sends 600.
				paymentParams.putLong("totalAmount", data.getPrice() * 100);// 商品价格。 单位分
				paymentParams.putString("gameOrderNo", data.getOrderID()); // 支付订单号，订单号必须是23位以上
				paymentParams.putString("roleName", data.getRoleName()); // 支付角色名称
				paymentParams.putString("serviceName", data.getServerName()); //支付角色区服名称 
				try{
					// A non-numeric server ID is ignored, so the bundle goes without serviceId.
					paymentParams.putLong("serviceId", Long.parseLong(data.getServerId()));//支付角色区服ID
				}catch(Exception e){
					
				}
				
				// Outcomes map to BzSDK codes 10, 11 and 33; BMApi's own code, message and order
				// number are not passed on.
				BMApi.bmPay280Activity(paymentParams, new BMPaymentCallbackListener() {
					@Override
					public void onPaymentSuccess(int resCode, String resMsg, String gameOrderNo) {
						BzSDK.getInstance().onResult(10, "支付成功");
					}

					@Override
					public void onPaymentError(int resCode, String resMsg, String gameOrderNo) {
						BzSDK.getInstance().onResult(11, "支付失败");
					}

					@Override
					public void onPayCancel(String gameOrderNo) {
						BzSDK.getInstance().onResult(33, "支付取消");
					}
				});
			}
		});
	}
	
	public boolean isLogined(){
		// True only in StateLogined, the last enum value.
		return state.ordinal() >= SDKState.StateLogined.ordinal();
	}

	
}
