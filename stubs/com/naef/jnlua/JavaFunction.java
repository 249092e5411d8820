// Replacement of JNLua's JavaFunction (the real binding needs native code): a Java function that
// Lua can call. It runs in its own frame of the LuaState's stack and returns how many values on
// top of that frame are its results.
package com.naef.jnlua;

public interface JavaFunction {
	int invoke(LuaState L);
}
