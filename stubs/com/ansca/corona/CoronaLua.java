// Stand-in of the Corona runtime (a whole engine, not rebuilt here): registry references and
// events of a Lua state.
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public class CoronaLua {

	// Keeps the value at the index in the registry and returns its reference.
	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		if (ref >= 0) {
			L.unref(LuaState.REGISTRYINDEX, ref);
		}
	}

	// Pushes an event table whose name is the given one.
	public static void newEvent(LuaState L, String name) {
		L.newTable();
		L.pushString(name);
		L.setField(-2, "name");
	}

	// Pops the event on top and calls the referenced function with it, leaving nresults results.
	public static void dispatchEvent(LuaState L, int ref, int nresults) {
		L.rawGet(LuaState.REGISTRYINDEX, ref);
		L.insert(-2);
		L.call(1, nresults);
	}
}
