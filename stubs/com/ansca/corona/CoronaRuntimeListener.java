// Stand-in of the Corona runtime (a whole engine, not rebuilt here): what is told of the
// runtime's life. This stand-in tells onLoaded, onStarted and onExiting.
package com.ansca.corona;

public interface CoronaRuntimeListener {
	void onLoaded(CoronaRuntime runtime);

	void onStarted(CoronaRuntime runtime);

	void onSuspended(CoronaRuntime runtime);

	void onResumed(CoronaRuntime runtime);

	void onExiting(CoronaRuntime runtime);
}
