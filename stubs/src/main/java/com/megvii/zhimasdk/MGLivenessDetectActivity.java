/*
 * Stand-in for the liveness SDK's MGLivenessDetectActivity: there is no liveness engine, so the
 * check passes at once. It finishes with RESULT_OK and the "result" bundle the caller reads:
 * check_pass, pic_result (JPEG bytes of a plain picture it draws) and check_nopass_reason "000".
 */
package com.megvii.zhimasdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class MGLivenessDetectActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle result = new Bundle();
		result.putBoolean("check_pass", true);
		result.putByteArray("pic_result", picture());
		result.putString("check_nopass_reason", "000");
		Intent data = new Intent();
		data.putExtra("result", result);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * A 120x160 grey picture, compressed as JPEG.
	 */
	private static byte[] picture() {
		Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GRAY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		bitmap.recycle();
		return out.toByteArray();
	}
}
