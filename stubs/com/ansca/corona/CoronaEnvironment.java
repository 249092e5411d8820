// Stand-in of the Corona runtime (a whole engine, not rebuilt here): the runtime listeners and
// the activity that runs the runtime.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CoronaEnvironment {

	static final List<CoronaRuntimeListener> LISTENERS = new ArrayList<>();
	static CoronaActivity activity;

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		LISTENERS.add(listener);
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	public static Context getApplicationContext() {
		return activity.getApplicationContext();
	}
}
