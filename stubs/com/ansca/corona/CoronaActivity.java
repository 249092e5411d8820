// Stand-in of the Corona runtime (a whole engine, not rebuilt here): the activity that runs the
// runtime on the Lua chunk given in its intent's "main.lua" extra, hands out request codes and
// routes each activity result to the handler of its code until the handler is unregistered. The
// runtime exits when the activity is destroyed.
package com.ansca.corona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class CoronaActivity extends Activity {

	public interface OnActivityResultHandler {
		void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, Intent data);
	}

	private final Map<Integer, OnActivityResultHandler> handlers = new HashMap<>();
	private CoronaRuntime runtime;
	private int lastRequestCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.activity = this;
		runtime = new CoronaRuntime(getIntent().getStringExtra("main.lua"));
	}

	@Override
	protected void onDestroy() {
		runtime.exit();
		super.onDestroy();
	}

	public int registerActivityResultHandler(OnActivityResultHandler handler) {
		handlers.put(++lastRequestCode, handler);
		return lastRequestCode;
	}

	public void unregisterActivityResultHandler(OnActivityResultHandler handler) {
		handlers.values().remove(handler);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		OnActivityResultHandler handler = handlers.get(requestCode);
		if (handler != null) {
			handler.onHandleActivityResult(this, requestCode, resultCode, data);
		}
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
	}
}
