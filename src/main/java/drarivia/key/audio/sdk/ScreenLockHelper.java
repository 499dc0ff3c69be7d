/*
 * Lazily created singleton that holds an optional screen wake lock. The lock is built only if the
 * app's manifest requests WAKE_LOCK; otherwise both methods return at once. mIsAwake allows at
 * most one outstanding acquire, so repeated keepAwake calls need only one stopAwake.
 */
package drarivia.key.audio.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

/**
 * 屏幕保持唤醒
 * 
 */
public class ScreenLockHelper {
	private boolean mIsAwake;
	private PowerManager.WakeLock mWakeLock;

	private static ScreenLockHelper instance;

	/**
	 * 检测权限
	 * @param context
	 * @param permission
	 * @return true: have the permission
	 */
	public static boolean hasPermission(Context context, String permission) {
		// A null context or permission returns false without a lookup.
		if(context == null || permission == null){
			return false;
		}
		PackageManager pm = context.getPackageManager();
		PackageInfo packInfo = null;
		try{
			// GET_PERMISSIONS fills requestedPermissions. This checks what the manifest declares,
			// not whether the permission is granted at runtime.
			packInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
		}catch (PackageManager.NameNotFoundException e){
			e.printStackTrace();
			return false;
		}

		if(packInfo.requestedPermissions != null && packInfo.requestedPermissions.length > 0){
			for(String requested: packInfo.requestedPermissions){
				if(permission.equals(requested)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The context is used only on the first call. Later calls return the existing instance
	 * whatever context they pass.
	 */
	public synchronized static ScreenLockHelper getInstance(Context context){
		if(instance == null){
			instance = new ScreenLockHelper(context);
		}
		return instance;
	}
	
	private ScreenLockHelper(Context context){
		if(hasPermission(context, Manifest.permission.WAKE_LOCK)){
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// The flags keep the screen on and bright, turn it on when the lock is acquired, and
			// keep it lit briefly after release.
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "");
		}else{
			// mWakeLock stays null in this case, and keepAwake and stopAwake both return
			// immediately.
			System.out.println("need permission WAKE_LOCK.");
		}
	}
	
	/**
	 * 保持屏幕点亮
	 */
	public synchronized void keepAwake(){
		if(mWakeLock == null || mIsAwake){
			return;
		}
		mWakeLock.acquire();
		mIsAwake = true;
	}

	/**
	 * 取消屏幕点亮状态
	 */
	public synchronized void stopAwake(){
		if(mWakeLock == null || !mIsAwake){
			return;
		}
		mWakeLock.release();
		mIsAwake = false;
	}
}
