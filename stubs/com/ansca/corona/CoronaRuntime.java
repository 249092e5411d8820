// Stand-in of the Corona runtime (a whole engine, not rebuilt here): it opens a Lua state in
// which require "plugin.X" creates plugin.X.LuaLoader and calls it with the module name, runs
// the app's main chunk, and tells the runtime listeners when it loads, starts and exits.
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.util.HashMap;
import java.util.Map;

public class CoronaRuntime {

	static final Map<LuaState, CoronaRuntime> RUNNING = new HashMap<>();

	private final LuaState luaState = new LuaState();

	CoronaRuntime(String mainChunk) {
		RUNNING.put(luaState, this);
		luaState.load("table.insert(package.searchers, ...)", "=searchers");
		luaState.pushJavaFunction(new JavaFunction() {
			@Override
			public int invoke(LuaState L) {
				String name = L.toString(1);
				try {
					L.pushJavaFunction((JavaFunction) Class.forName(name + ".LuaLoader")
							.getConstructor().newInstance());
				} catch (ReflectiveOperationException e) {
					L.pushString("\n\tno class '" + name + ".LuaLoader'");
				}
				return 1;
			}
		});
		luaState.call(1, 0);
		for (CoronaRuntimeListener listener : CoronaEnvironment.LISTENERS) {
			listener.onLoaded(this);
		}
		if (mainChunk != null) {
			luaState.load(mainChunk, "=main.lua");
			luaState.call(0, 0);
		}
		for (CoronaRuntimeListener listener : CoronaEnvironment.LISTENERS) {
			listener.onStarted(this);
		}
	}

	void exit() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.LISTENERS) {
			listener.onExiting(this);
		}
		CoronaEnvironment.LISTENERS.clear();
		RUNNING.remove(luaState);
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
