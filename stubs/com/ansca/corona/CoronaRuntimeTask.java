// Stand-in of the Corona runtime (a whole engine, not rebuilt here): a task that a
// CoronaRuntimeTaskDispatcher runs with the runtime.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
