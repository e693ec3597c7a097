/*
 * Stand-in for the Android support library's ContextCompat (served only as an AAR, which Maven
 * puts on no class path): the one call the app makes.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
