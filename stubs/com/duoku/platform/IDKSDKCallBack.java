// Stand-in for the Duoku platform SDK's callback (com.duoku.platform), which is not to be had here.
package com.duoku.platform;

public interface IDKSDKCallBack
{
	public void onResponse ( String paramString );
}
