// Stand-in for the Duoku platform SDK's settings (com.duoku.platform): holds what the app sets.
package com.duoku.platform;

public class DkPlatformSettings
{
	public enum GameCategory { ONLINE_Game }

	public static final int SCREEN_ORIENTATION_PORTRAIT 	= 1;
	public static final int SCREEN_ORIENTATION_LANDSCAPE 	= 0;

	GameCategory category;
	String appid;
	String appkey;
	int orient;

	public void setGameCategory ( GameCategory _category ) { category = _category; }
	public void setAppid ( String _appid ) { appid = _appid; }
	public void setAppkey ( String _appkey ) { appkey = _appkey; }
	public void setOrient ( int _orient ) { orient = _orient; }
}
