/*
 * Stand-in for the mobile token kernel's KernelManageService, the service that hosts the token
 * kernel and its native library. Neither is here: the service starts and runs with no kernel,
 * and offers no binding.
 */
package com.talbevel.mtoken.interfaces.kernel.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class KernelManageService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
