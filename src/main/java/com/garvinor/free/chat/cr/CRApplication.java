/*
 * Android Application subclass that holds process-wide state in static fields: the shared
 * GameRenderer, the screen metrics, the rate-app helper and the application itself as context.
 * onCreate stores the instance in context. The main activity then calls customInit, which uses
 * InitStatus so that the one-time setup runs only on the first call in the process. Later calls,
 * for example from a recreated activity, only bind the existing renderer to that activity's GL
 * surface.
 */
package com.garvinor.free.chat.cr;

import android.app.Application;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.garvinor.free.chat.R;
import com.garvinor.free.chat.config.CConfig;
import com.garvinor.free.chat.gl.GameRenderer;

import javax.microedition.khronos.opengles.GL10;

public class CRApplication extends Application {

	/**
	 * 0 until the first customInit call; it is set to 1 before the setup steps run.
	 */
	public static int InitStatus = 0;
	public static boolean isTablet = false;
	public static double ScreenSizeInch = 0;
	public static GameRenderer spriteRenderer;
	public static CRateApp mRateApp;
	public static CRApplication context;
	public static GL10 GL = null;

	@Override
	public void onCreate() {

		super.onCreate();
		context = this;
	}

	/*
	 * Inits app components on the first call: renderer, screen size,
	 * google analytics and the rate dialog. Later calls only re-attach the renderer.
	 */
	public boolean customInit(MainActivity context) {
		boolean result = false;
		if (CRApplication.InitStatus == 0) {
			CRApplication.InitStatus = 1;
			result = true;
			// Init objects

			initRender(context);

			// Sizes are read in physical pixels from the default display and stored in CCanvas
			// before initScreen is called with them.
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			CCanvas.SCREEN_REAL_W = metrics.widthPixels;
			CCanvas.SCREEN_REAL_H = metrics.heightPixels;
			context.initScreen(CCanvas.SCREEN_REAL_W, CCanvas.SCREEN_REAL_H);

			CAnalytics.mGaInstance = GoogleAnalytics.getInstance(this);
			CAnalytics.mGaTracker = CAnalytics.mGaInstance.getTracker("UA-00000000-0");

			CAnalytics.timeStartApp = System.currentTimeMillis();
			CAnalytics.onStart();

			// The helper exists only when the config's isPW check passes; otherwise mRateApp stays
			// null.
			if (CConfig.MYConfig.isPW())
				mRateApp = new CRateApp();

		} else {
			initRender(context);
		}
		return result;
	}

	public void initRender(MainActivity context) {
		// The renderer is created once and reused, while each call attaches it to the glsurface
		// view of the activity passed in.
		if (spriteRenderer == null)
			spriteRenderer = new GameRenderer(this);

		GLSurfaceView surface = (GLSurfaceView) context.findViewById(R.id.glsurface);
		surface.setRenderer(spriteRenderer);
	}

}
