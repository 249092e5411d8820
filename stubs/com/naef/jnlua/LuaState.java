// Replacement of JNLua's LuaState (the real binding needs native code), handing the Lua work to
// LuaJ. It keeps a real Lua stack: index 1 is the bottom of the current call's frame and -1 the
// top; each Java function called from Lua runs in a frame of its own that holds its arguments.
// Only the members that the plugin and the Corona stand-in call are here.
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.util.ArrayList;
import java.util.List;

public class LuaState {

	public static final int REGISTRYINDEX = -10000;
	public static final int REFNIL = -1;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private final List<LuaValue> stack = new ArrayList<>();
	private int base;

	private int absIndex(int index) {
		return index > 0 ? base + index - 1 : stack.size() + index;
	}

	private LuaValue value(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = absIndex(index);
		return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue popValue() {
		return stack.remove(stack.size() - 1);
	}

	private LuaValue[] popValues(int n) {
		List<LuaValue> top = stack.subList(stack.size() - n, stack.size());
		LuaValue[] values = top.toArray(new LuaValue[n]);
		top.clear();
		return values;
	}

	// Loads a chunk and pushes it as a function.
	public void load(String chunk, String chunkName) {
		push(globals.load(chunk, chunkName));
	}

	// Calls the function below the nargs arguments on top, and pushes nresults results.
	public void call(int nargs, int nresults) {
		LuaValue[] args = popValues(nargs);
		Varargs results = popValue().invoke(LuaValue.varargsOf(args));
		for (int i = 1; i <= nresults; i++) {
			push(results.arg(i));
		}
	}

	public void pushJavaFunction(final JavaFunction function) {
		push(new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int callerBase = base;
				base = stack.size();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						push(args.arg(i));
					}
					return LuaValue.varargsOf(popValues(function.invoke(LuaState.this)));
				} finally {
					stack.subList(base, stack.size()).clear();
					base = callerBase;
				}
			}
		});
	}

	// Makes a module table of the functions, records it in package.loaded and pushes it.
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction function : functions) {
			pushJavaFunction(function);
			module.set(function.getName(), popValue());
		}
		globals.get("package").get("loaded").set(moduleName, module);
		push(module);
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushValue(int index) {
		push(value(index));
	}

	public void newTable() {
		push(new LuaTable());
	}

	public void newTable(int arrayCount, int recordCount) {
		push(new LuaTable(arrayCount, recordCount));
	}

	public void getField(int index, String key) {
		push(value(index).get(key));
	}

	public void setField(int index, String key) {
		LuaValue table = value(index);
		table.set(key, popValue());
	}

	public void rawGet(int index, int key) {
		push(value(index).rawget(key));
	}

	public void rawSet(int index, int key) {
		LuaValue table = value(index);
		table.rawset(key, popValue());
	}

	// Moves the value on top to the index, shifting up the values above it.
	public void insert(int index) {
		int i = absIndex(index);
		stack.add(i, popValue());
	}

	public void pop(int n) {
		popValues(n);
	}

	public boolean isTable(int index) {
		return value(index).istable();
	}

	public boolean isNumber(int index) {
		return value(index).isnumber();
	}

	public boolean isString(int index) {
		return value(index).isstring();
	}

	public double toNumber(int index) {
		return value(index).todouble();
	}

	// The string, or the number as a string, at the index; null for any other value.
	public String toString(int index) {
		LuaValue v = value(index);
		return v.isstring() ? v.tojstring() : null;
	}

	// Pops the value on top into the table at the index under a free integer key, and returns it.
	public int ref(int index) {
		LuaValue table = value(index);
		LuaValue value = popValue();
		if (value.isnil()) {
			return REFNIL;
		}
		int key = 1;
		while (!table.rawget(key).isnil()) {
			key++;
		}
		table.rawset(key, value);
		return key;
	}

	public void unref(int index, int reference) {
		value(index).rawset(reference, LuaValue.NIL);
	}
}
