// Replacement of JNLua's NamedJavaFunction: a JavaFunction with the name that a module gives it.
package com.naef.jnlua;

public interface NamedJavaFunction extends JavaFunction {
	String getName();
}
