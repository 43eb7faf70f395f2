/*
 * Reports whether any network whose type name is WIFI or MOBILE, in any letter case, is connected;
 * other types are ignored and an empty list gives false.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil
{
	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networks = cm.getAllNetworkInfo();
		
		boolean wifi = false, mobile = false;
		for (NetworkInfo info : networks)
		{
			if ((info.getTypeName().equalsIgnoreCase("WIFI")) && info.isConnected())
				wifi = true;
			if ((info.getTypeName().equalsIgnoreCase("MOBILE")) && info.isConnected())
				mobile = true;
		}
		return wifi || mobile;
	}
}
