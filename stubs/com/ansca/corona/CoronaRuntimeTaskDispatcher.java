// Stand-in of the Corona runtime (a whole engine, not rebuilt here): runs tasks later, on the
// main looper, with the runtime that owns the Lua state; once that runtime has exited, a task
// is dropped.
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

public class CoronaRuntimeTaskDispatcher {

	private final LuaState luaState;

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		luaState = L;
	}

	public void send(final CoronaRuntimeTask task) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				CoronaRuntime runtime = CoronaRuntime.RUNNING.get(luaState);
				if (runtime != null) {
					task.executeUsing(runtime);
				}
			}
		});
	}
}
