/*
 * Unity host activity that drives the DkPlatform SDK for login, payment and exit, and reports each
 * outcome to the game. On creation it hands itself to PaymentOrderManager and initialises the SDK
 * in portrait mode. After that, game-side script calls the public methods to log in, recharge,
 * exit, open a URL or start order verification. Each SDK or dialog step is posted with
 * runOnUiThread, and results go back through UnitySendMessage to the object named by
 * gameObjectName. A successful recharge is stored as a pending order in PaymentOrderManager, and
 * the game's verdict on it returns through callBackOrderVerifyResult, which either deletes the
 * order or starts polling it.
 */
package com.misabex.onehalfDK;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.duoku.platform.IDKSDKCallBack;
import com.duoku.platform.ui.DKContainerActivity;
import com.duoku.platform.ui.DKPaycenterActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends UnityPlayerActivity 
{
	/**
	 * Log tag also used by PaymentOrderManager and OrderIdVerifyTask, so all three classes log
	 * under one tag.
	 */
	public static String TAG = "Unity";
	/**
	 * Set in onCreate; the login timer task and the login dialog reach the activity through it, so
	 * it refers to the most recently created activity.
	 */
	static MainActivity instance;
    /**
     * Holds the last login intent built by duokuLogin; recharge builds its own local intent and
     * does not touch this field.
     */
    private Intent intent;
    /**
     * Game-side id of the recharge in progress; recharge stores it and the pay-center callback
     * reads it back, so a second recharge started before the first reply arrives overwrites it.
     */
    public String serverOrderId;
    
    /**
     * Passed to initApp from onCreate and from there into DkPlatformSettings.
     */
    public static final String APP_ID 		= "YOUR_APP_ID";
    public static final String APP_NAME 	= "一又二分之一的夏天";
    public static final String APP_KEY 	= "YOUR_APP_KEY";
       
    /**
     * Names of the Unity methods reached through UnitySendMessage; the game object must define
     * methods with exactly these names.
     */
    public static final String METHOD_NAME_LOGIN 	= "callBackLoginResult";
    public static final String METHOD_NAME_PAYMENT 	= "callBackPaymentResult";
    public static final String METHOD_NAME_EXITAPP 	= "callBackExitApp";
    /**
     * Static so PaymentOrderManager's verification callback can read it without an activity
     * reference.
     */
    public static String gameObjectName;  //从Unity传过来的GameObject名字
    
    /**
     * Shown in a non-cancelable dialog after the pay center returns state_code 0, before the order
     * has been verified.
     */
    public static final String PAYMENT_RESULT_MESSAGE = "充值已完成！\n由于网络存在延迟，如未及时到账，请您耐心等待！"; 
    
    /**
     * Values of the _result argument of callBackOrderVerifyResult; only ORDER_VERIFY_SUCCESS is
     * compared, so any other number counts as a failed check.
     */
    public static final int ORDER_VERFIY_FAILED 	= 0;
    public static final int ORDER_VERIFY_SUCCESS 	= 1;
    
    /**
     * screenorient values for initApp; any value other than ORIENT_LANDSCAPE selects portrait.
     */
    public static final int ORIENT_LANDSCAPE 	= 0;
    public static final int ORIENT_PORTRAIT 	= 1;
    
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) 
    {	
		// instance and the manager's context are set before initApp and before any order call,
		// because PaymentOrderManager reads and writes SharedPreferences through that activity.
		super.onCreate ( savedInstanceState );
		instance = this;
    	
		PaymentOrderManager.setContext ( instance );
	    
    	initApp ( APP_ID, APP_KEY, ORIENT_PORTRAIT );
    }

	/**
	 * Both are replaced on every startSchedule call; the running task reads the static timer when
	 * it fires.
	 */
	TimerTask timerTask; 
	static Timer timer;
	
	/**
	 * Loads the stored orders and schedules a full polling series for each; this also sets
	 * PaymentOrderManager.init, which onResume checks.
	 */
	public void startPaymentVerify (  )
	{
		PaymentOrderManager.sharedInstance ().Start ();
	}
	
    /**
     * Runs duokuLogin once, 100 ms later, on a Timer thread; duokuLogin then posts its work to the
     * UI thread itself.
     */
    public void startSchedule () 
    {
    	timer  = new Timer();
    	timerTask = new TimerTask ()
    	{
    		@Override
			public void run ()
			{
	    		Log.i ( TAG, "------------startSchedule--------" );
	    		
	    		instance.duokuLogin ();
	    		
	    		// Cancelling from inside the task stops the timer's thread once this run returns,
	    		// so each login retry creates a fresh Timer.
	    		timer.cancel (); 
			}
		};
		timer.schedule ( timerTask, 100 ); 
    }
    
    public void setGameObjectName ( String _gameObjectName )
    {
    	gameObjectName = _gameObjectName;
    }
    
    /**
     * Both steps are posted with runOnUiThread from the calling thread, so SDK initialisation is
     * queued before the account-switch callback is registered and runs first.
     */
    @SuppressLint("NewApi")
	public void initApp ( final String appid, final String appkey, final int screenorient )
    {
    	runOnUiThread ( new Runnable() 
    	{
			@Override
			public void run ()
			{
				Log.e ( TAG, "initApp" );
				final DkPlatformSettings appInfo = new DkPlatformSettings();
				appInfo.setGameCategory ( DkPlatformSettings.GameCategory.ONLINE_Game );
				
				appInfo.setAppid ( appid );
				appInfo.setAppkey ( appkey );
				if ( screenorient == ORIENT_LANDSCAPE ) 	// 横向游戏
					appInfo.setOrient ( DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE );
				else 										// 纵向游戏
					appInfo.setOrient ( DkPlatformSettings.SCREEN_ORIENTATION_PORTRAIT );

				DkPlatform.init ( MainActivity.this, appInfo );
			}
		} );
    	
    	setDkSuspendWindowCallBack();
    }
	
	/**
     * 切换帐号时的回调接口,在初始化时调用
     */    
    public void setDkSuspendWindowCallBack () 
    {
    	runOnUiThread ( new Runnable() 
    	{
			
			@Override
			public void run () {
				Log.e ( TAG, "setDkSuspendWindowCallBack" );
				DkPlatform.setDKSuspendWindowCallBack ( new IDKSDKCallBack() {
					@Override
					public void onResponse (final String paramString ) 
					{
						// _stateCode stays 0 when the JSON cannot be parsed or lacks state_code,
						// so such replies fall through the check below and are ignored.
						int _stateCode = 0;
						
						try 
						{
							final JSONObject jsonObj = new JSONObject(paramString);
							_stateCode= jsonObj.getInt ( "state_code" );
							
							
						} 
						catch ( Exception e )
						{
							e.printStackTrace ();
						}
								
						if ( _stateCode == 2005 )  	//用户切账号
						{
							Toast.makeText ( MainActivity.this, "切换帐号成功!", Toast.LENGTH_LONG ).show ();

							// The SDK session is logged out, and the raw JSON reply is forwarded
							// to the login method so the game can react to the account change.
							DkPlatform.doDKUserLogout ();
							UnityPlayer.UnitySendMessage ( gameObjectName, METHOD_NAME_LOGIN, paramString );
						}
					}
				} );
			}
		});
		
	}

    /**
     * 打开多酷平台登录界面，根据回调结果通知Unity登录状态。
    */
    
    @SuppressLint("NewApi")
	public void duokuLogin () 
    {
    	// Any state_code other than the three handled below, including 0 left over after a parse
    	// error, produces neither a toast nor a message to Unity.
    	runOnUiThread ( new Runnable() 
    	{
			
			@Override
			public void run ()
			{
				Log.e ( TAG, "duokuLogin" );
				Bundle bundle = new Bundle();
		        // 进入的界面
		        bundle.putInt ( "function_code", 1001 );    
		        intent = new Intent( MainActivity.this, DKContainerActivity.class );
		        intent.putExtras ( bundle );
		        
		        // 调用此静态方法可以跳转到登录界面，并接收回传的参数
		        DkPlatform.invokeActivity ( MainActivity.this, intent, new IDKSDKCallBack() 
		        {
					@Override
					public void onResponse ( String paramString )
					{	
						// Default used when parsing fails; it matches none of the handled codes.
						int _loginState = 0;
						
						try 
						{
							JSONObject jsonObj = new JSONObject ( paramString );
							_loginState = jsonObj.getInt ( "state_code" );
							// These three values are discarded; they only make a reply that lacks
							// one of the keys throw, which is logged, while _loginState already
							// holds the parsed code.
							jsonObj.getString ( "user_name" );
							jsonObj.getString ( "user_id" );
							jsonObj.getString ( "user_sessionid" );
						}
						catch ( JSONException e ) 
						{
							e.printStackTrace();
						}
						
						Log.i ( TAG, "paramString:" + paramString ); 
						if ( 1021 == _loginState  ) //登陆成功
						{
							Toast.makeText ( MainActivity.this, "登录成功!", Toast.LENGTH_LONG ).show ();
							UnityPlayer.UnitySendMessage ( gameObjectName, METHOD_NAME_LOGIN, paramString );
						}	
						else if ( 1106  == _loginState ) //取消登陆
						{
							Toast.makeText ( MainActivity.this, "取消登录!", Toast.LENGTH_LONG ).show ();
							// Cancelling leads to a non-cancelable dialog whose only button calls
							// startSchedule, which reopens this login screen after 100 ms.
							instance.showAlertMessage ( "您必须先登陆平台才可以玩游戏哟!" );
						}else if ( 1004  == _loginState )//登陆失效
						{
							Toast.makeText ( MainActivity.this, "登陆失效,请重新登录!", Toast.LENGTH_LONG ).show ();
		    				
		    				DkPlatform.doDKUserLogout ();
		    				UnityPlayer.UnitySendMessage ( gameObjectName, METHOD_NAME_LOGIN, paramString );
						}
					}
				} );
			}
		} );
    }
    
    /**
     * 充值
     * @param _totalPrice
	 * @param _exchangeRatio
	 * @param _gameCurrencyName 游戏币名称
	 * @param _orderId
	 * @param _gameInfo
     */
    
	public void recharge ( final int _totalPrice, final int _exchangeRatio, final String _gameCurrencyName, final String _orderId, final String _gameInfo )
	{
		// _orderId is kept only in serverOrderId; the pay center receives a fresh 32-character hex
		// UUID as cp_order_id instead. The reply's cp_order_id is joined to the game id, so game
		// id A17 and reply id 3f2a give the string A17#3f2a.
		runOnUiThread ( new Runnable()
		{
			public void run ()
			{
				Log.e ( TAG, "start payment" );
				
				serverOrderId = _orderId;
				
				Bundle bundle = new Bundle();

		    	bundle.putInt ( "function_code", 2001 );
		        
		    	// 需要支付的数量
		    	bundle.putString ( "cp_amount", 
		    					   Integer.toString ( _totalPrice ) );
		    	
		    	// 设定充值比例
		    	bundle.putString ( "cp_exchange_ratio", 
		    					   Integer.toString ( _exchangeRatio ) );
		    	
		    	// 开发商交易id
		    	String randomOrderID = UUID.randomUUID ().toString ().replace ( "-", "" );
		    	// A new UUID is made for every call, so repeating a recharge for the same game
		    	// order gives the pay center a different id each time.
		    	bundle.putString ( "cp_order_id", 
		    					   randomOrderID );
		    	        	
		    	// 游戏介绍
		    	bundle.putString ( "cp_pay_desc", _gameInfo );
		    	
		    	
		    	bundle.putString ( "cp_gamebi_name", _gameCurrencyName );
		    	
		    	Intent intent = new Intent ( MainActivity.this, DKPaycenterActivity.class );
		    	intent.putExtras ( bundle );
		    	
		    	DkPlatform.invokeActivity ( MainActivity.this, intent, new IDKSDKCallBack() 
		    	{
	    			@Override
	    			public void onResponse ( String paramString )
	    			{
	    				Log.i ( getClass().getName(), paramString );
	    				try
	    				{
		    				final JSONObject jsonObject = new JSONObject ( paramString );
		    				final int mStateCode = jsonObject.getInt ( "state_code" );
		    				final String mMessage = jsonObject.getString ( "message" );
		    				// A null or absent cp_order_id becomes an empty string, which yields a
		    				// result such as A17# with nothing after the separator.
		    				String mOrderId = !jsonObject.isNull ( "cp_order_id" ) ? jsonObject.getString ( "cp_order_id" ) : "" ;
	    				
		    				// State 0 sends the result to Unity, stores it as a pending order and
		    				// shows the delay notice; state -1 sends A17#NULL and stores nothing;
		    				// any other code is ignored.
		    				if ( mStateCode == 0 ) 
		    				{
		    					//充值成功:
		    					String result = serverOrderId + "#" + mOrderId;
		    					UnityPlayer.UnitySendMessage ( gameObjectName, METHOD_NAME_PAYMENT, result );
		    					Log.i ( TAG, "--------order result:" + result );
		    					
		    					// The stored id is the combined game#pay-center string, and this
		    					// same string is what the later verification polls send back to
		    					// Unity.
		    					PaymentOrderManager.sharedInstance ().writeOrderId ( result );
		    					showPaymentMessage ( PAYMENT_RESULT_MESSAGE );
		    					
		    				}
		    				else
		    				if ( mStateCode == -1 ) 
		    				{
		    					//充值失败:
		    					String result = serverOrderId + "#" + "NULL";
		    					UnityPlayer.UnitySendMessage ( gameObjectName, METHOD_NAME_PAYMENT, result );
		    				}
	    				} 
		    			catch ( Exception e ) 
		    			{
		    				// A reply missing state_code or message throws before either branch,
		    				// so nothing reaches Unity for that reply.
		    				e.printStackTrace();
		    			}
	    				
	    			}
	    		});
		    	
			}
	    });
	}
    
	/**
	 * Destroying the activity also ends the whole process through destroyDKPlatform.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		//可以在Activity退出时,调用destroyDKPlatform方法
		destroyDKPlatform();
		
	}
	
	/**
	 * sdk退出时要销毁sdk调用此方法
	 */
	
	public void destroyDKPlatform () 
	{ 
		// The SDK is released before the process is ended, because nothing after killProcess can
		// be relied on to run.
		Log.i ( TAG , "destroyDKPlatform" );
	    //销毁sdk
		DkPlatform.destroy ( this ); 
	    //杀掉当前进程
		android.os.Process.killProcess ( android.os.Process.myPid () );
	 	System.exit(0);
		
	}

	/**
	 * Only asks the user; confirming sends exitApp to Unity's callBackExitApp method and leaves
	 * the shutdown to the game, while cancelling does nothing.
	 */
	public void exitApp () 
	{
		runOnUiThread ( new Runnable()
		{
			@Override
			public void run ()
			{	
				new AlertDialog.Builder( MainActivity.this )
				        .setTitle( APP_NAME )
				        .setMessage( "是否退出游戏?" )
				        .setNegativeButton( "取消", new DialogInterface.OnClickListener() {

				            @Override
				            public void onClick(DialogInterface dialoginterface, int i) 
				            {
				            }
				        }
				        )
				        .setPositiveButton( "确定", new DialogInterface.OnClickListener() 
				        {
			                @Override
			                public void onClick(DialogInterface dialog, int which) 
			                {
			                	UnityPlayer.UnitySendMessage ( gameObjectName, METHOD_NAME_EXITAPP, "exitApp" );
			                }
				        }).show();
			}
		} );
	}

	/**
	 * Used after a cancelled login; the dialog cannot be dismissed, so its single button, which
	 * restarts the login through startSchedule, is the only way out.
	 */
	public void showAlertMessage ( final String msg )
	{
		runOnUiThread ( new Runnable()
		{
			@Override
			public void run ()
			{
				new AlertDialog.Builder( MainActivity.this )
		        .setTitle( APP_NAME )
		        .setMessage( msg )
		        .setNegativeButton( "登录", new DialogInterface.OnClickListener() 
		        {
		            @Override
		            public void onClick(DialogInterface dialoginterface, int i) 
		            {
		            	//按钮事件
		            	instance.startSchedule ();
		            }
		        }
		        ).setCancelable ( false ).show();
			}	
		} );
	}
	
	/**
	 * Non-cancelable notice whose single button only closes it.
	 */
	public void showPaymentMessage ( final String msg )
	{
		runOnUiThread ( new Runnable ()
		{
			@Override
			public void run ()
			{
				new AlertDialog.Builder( MainActivity.this )
		        .setTitle( APP_NAME )
		        .setMessage( msg )
		        .setNegativeButton( "确定", new DialogInterface.OnClickListener() 
		        {
		            @Override
		            public void onClick(DialogInterface dialoginterface, int i) 
		            {
		            	
		            }
		        }
		        ).setCancelable ( false ).show();
			}	
		} );
	}
	
//---------------------------------------Callback------------------------------------------
	
	public void callBackOrderVerifyResult ( final String _orderId, int _result )
	{
		// Any value other than ORDER_VERIFY_SUCCESS keeps the order and starts a polling schedule
		// if it is not already polling.
		if ( _result == ORDER_VERIFY_SUCCESS )
		{
			// Removing the order also silences every poll task still scheduled for it, because
			// each task checks isExistOrderId before sending anything.
			PaymentOrderManager.sharedInstance ().removeOrderId ( _orderId );
			Log.i ( TAG, "订单校验成功，删除订单!" );
			PaymentOrderManager.sharedInstance ().testPrintf ();
			
			runOnUiThread ( new Runnable()
			{
				public void run ()
				{
					// The toast is created through runOnUiThread, so it works whatever thread
					// delivers this callback.
					Toast.makeText ( MainActivity.this, "\u60a8\u8d2d\u4e70\u7684\u5b9d\u77f3\u5df2\u7ecf\u5230\u5e10\u55bd\uff0c\u5feb\u5feb\u53bb\u770b\u770b\u5427\u301c\u301c\u301c", Toast.LENGTH_LONG ).show();
				}
			} );
	
		}
		else
		{
			// startVerify ignores ids that are not listed and ids already being polled, so
			// repeated failures schedule at most one polling series per listed order.
			PaymentOrderManager.sharedInstance ().startVerify ( _orderId );
			Log.i ( TAG, "校验订单结果失败 order:" + _orderId + ",开始轮询." );
		}
	}
	
	/**
	 * The URL is handed to whichever app handles ACTION_VIEW for it.
	 */
	public void openURL ( final String url )
	{
		Log.i ( TAG, "-------------openURL----------" );
		runOnUiThread ( new Runnable()
		{
			public void run ()
			{
				Intent intent = new Intent();        
			    intent.setAction ( "android.intent.action.VIEW" );    
			    Uri content_url = Uri.parse ( url );   
			    intent.setData ( content_url );  
			    startActivity ( intent );
			}
		} );
	}
	
    /**
     * init is set only by Start, so no extra checks are scheduled on resume until
     * startPaymentVerify has loaded the stored orders.
     */
    @Override
    public void onResume()
    {
    	super.onResume ();
    	Log.i ( TAG, "------------onResume----------" );
    	
    	if ( PaymentOrderManager.init )
    		PaymentOrderManager.sharedInstance ().resume ();
    }
    
    
    @Override
	public void onPause() 
    {
		super.onPause();
	}
    
}
