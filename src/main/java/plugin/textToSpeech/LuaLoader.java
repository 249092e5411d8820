/*
 * Exposes Android's text-to-speech engine to Lua as a library of seven functions, registered by
 * invoke under the name Lua passes in. init stores the Lua listener and a runtime task dispatcher,
 * then starts the engine's data-check activity. MyHandler receives that result, creates the
 * engine, and once it is ready sends "init", then per-utterance "started" and "finished" phase
 * events to the listener through the dispatcher. speak splits text into phrases held in the static
 * text and position fields; onDone advances position and resume reads it. Every function except
 * init and getVoices below Lollipop uses mTts, which exists only after MyHandler has created it,
 * so they belong after the init phase event.
 */
package plugin.textToSpeech;

import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Locale;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {

	private static final String EVENT_NAME = "pluginlibraryevent";
	private static final String TAG = "ContentValues";
	/**
	 * Registry reference to the listener given to init; -1 means none, and onExiting returns it to
	 * -1.
	 */
	private int fListener = -1;
	private static TextToSpeech mTts;
	private static String[] text;
	private static int position;
	private static HashMap<String, String> utteranceId;
	/**
	 * Static copies of the dispatcher and listener reference, because the static MyHandler and its
	 * engine callbacks cannot reach the instance's fListener.
	 */
	private static CoronaRuntimeTaskDispatcher myDis;
	private static int myLis;
	/**
	 * Request code handed out by registerActivityResultHandler, used to tie the data-check
	 * activity's result to MyHandler.
	 */
	int DATA_CHECK_CODE;

	@SuppressWarnings("unused")
	public LuaLoader() {
		// Registering as a runtime listener is what lets onExiting release the Lua reference and
		// shut down the engine.
		CoronaEnvironment.addRuntimeListener(this);
	}

	@SuppressWarnings("unused")
	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] { new init(),
				new speak(), new stop(), new pause(), new resume(), new getVoices(), new isSpeaking() };

		// Argument 1 is the library name; register builds a table of these functions under it, and
		// returning 1 gives Lua that table.
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		return 1;
	}

	@Override
	public void onLoaded(CoronaRuntime runtime) {

	}

	@Override
	public void onStarted(CoronaRuntime runtime) {
	}

	@Override
	public void onSuspended(CoronaRuntime runtime) {

	}

	@Override
	public void onResumed(CoronaRuntime runtime) {

	}

	@Override
	public void onExiting(CoronaRuntime runtime) {
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		fListener = -1;
		if (mTts != null) {
			// Shutting down frees the engine, but mTts keeps pointing at it.
			mTts.shutdown();
		}

	}

	@SuppressWarnings("unused")
	public void dispatchEvent(final String message) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// The task runs later on the Corona runtime thread, building an event named
		// pluginlibraryevent with a message field and sending it to fListener; listener exceptions
		// are swallowed.
		activity.getRuntimeTaskDispatcher().send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				CoronaLua.newEvent(L, EVENT_NAME);
				L.pushString(message);
				L.setField(-2, "message");
				try {
					CoronaLua.dispatchEvent(L, fListener, 0);
				} catch (Exception ignored) {
				}
			}
		});
	}

	// [Lua] library.init(listener)
	private class init implements NamedJavaFunction {
		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState L) {
			myDis = new CoronaRuntimeTaskDispatcher(L);
			// newRef stores the value at stack index 1, the listener, in the registry; both fields
			// then hold the same reference.
			fListener = myLis = CoronaLua.newRef(L, 1);

			Intent checkIntent = new Intent();
			// The check activity reports whether voice data is installed, and its result arrives
			// in MyHandler via DATA_CHECK_CODE.
			checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
			DATA_CHECK_CODE = CoronaEnvironment.getCoronaActivity()
					.registerActivityResultHandler(new MyHandler());
			CoronaEnvironment.getCoronaActivity().startActivityForResult(
					checkIntent, DATA_CHECK_CODE);

			return 0;
		}

	}

	public static class MyHandler implements
			CoronaActivity.OnActivityResultHandler {

		@Override
		public void onHandleActivityResult(CoronaActivity activity,
				int requestCode, final int resultCode, Intent data) {
			// Unregistering first means this handler takes exactly one result; each init call
			// registers a new one.
			activity.unregisterActivityResultHandler(this);
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// The engine is created only after the data check passes; until onInit runs
				// without error no progress listener is attached and no init, started or finished
				// events reach Lua.
				if (mTts != null) {
					// A previous engine, for example from a second init call, is shut down before
					// it is replaced.
					mTts.shutdown();
				}
				mTts = new TextToSpeech(
						CoronaEnvironment.getApplicationContext(),
						new TextToSpeech.OnInitListener() {
							@Override
							public void onInit(int status) {
								// Any status other than ERROR counts as ready; on ERROR nothing is
								// attached and the listener hears nothing.
								if (status != TextToSpeech.ERROR) {
									mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

										@Override
										public void onStart(String s) {
											// Engine callbacks arrive off the runtime thread, so
											// the Lua event is queued through myDis rather than
											// built here.
											myDis.send(new CoronaRuntimeTask() {
												@Override
												public void executeUsing(CoronaRuntime runtime) {
													final LuaState L = runtime.getLuaState();
													CoronaLua.newEvent(L, "textToSpeech");
													L.pushString("started");
													L.setField(-2, "phase");
													try {
														CoronaLua.dispatchEvent(L, myLis, 1);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});

										}

										@Deprecated
										@Override
										public void onError(String s) {
											// Errors are only logged: no Lua event is sent and
											// position does not move.
											Log.e(TAG,
													"Utterance listener: error");
										}

										@Override
										public void onDone(String s) {
											synchronized (LuaLoader.class) {
												// With three phrases, position goes 0 to 1 to 2, and
												// the third onDone wraps it back to 0.
												if (position < text.length - 1) {
													position++;
												} else if (position >= text.length - 1) {
													position = 0;
												}
											}

											myDis.send(new CoronaRuntimeTask() {
												@Override
												public void executeUsing(CoronaRuntime runtime) {
													final LuaState L = runtime.getLuaState();
													CoronaLua.newEvent(L, "textToSpeech");
													L.pushString("finished");
													L.setField(-2, "phase");
													try {
														CoronaLua.dispatchEvent(L, myLis, 1);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});
										}
									});
									// The init phase is sent once the engine is ready, so the Lua listener can
									// speak as soon as it receives it.
									myDis.send(new CoronaRuntimeTask() {
										@Override
										public void executeUsing(CoronaRuntime runtime) {
											final LuaState L = runtime.getLuaState();
											CoronaLua.newEvent(L, "textToSpeech");
											L.pushString("init");
											L.setField(-2, "phase");
											try {
												CoronaLua.dispatchEvent(L, myLis, 1);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									});
								}
							}
						});

			} else {
				// On failure the user is sent to install voice data; no engine is created here, so
				// no init event follows.
				Intent installIntent = new Intent();
				installIntent
						.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				CoronaEnvironment.getCoronaActivity().startActivity(
						installIntent);
			}
		}

	}

	// [Lua] textToSpeech.isSpeaking()
	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	private class isSpeaking implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isSpeaking";
		}

		@Override
		public int invoke(LuaState L) {
			// Pushes one boolean for whether the engine is currently speaking.
			L.pushBoolean(mTts.isSpeaking());
			return 1;
		}

	}

	// [Lua] textToSpeech.getVoices()
	private class getVoices implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getVoices";
		}

		@Override
		public int invoke(LuaState L) {
			// This empty table is what Lua receives below Lollipop; on newer systems the voice
			// array pushed above it becomes the returned value.
			L.newTable();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				L.newTable(mTts.getVoices().size(), 0);
				int i = 0;
				for (Voice voice : mTts.getVoices()) {
					L.newTable();

					L.pushString(voice.getName());
					L.setField(-2, "id");

					L.pushString(voice.getLocale().toLanguageTag());
					L.setField(-2, "language");

					i++;
					// rawSet pops the voice table into the array at 1-based index i, giving
					// entries like {id = name, language = "en-US"}.
					L.rawSet(-2, i);
				}
			}
			return 1;
		}

	}

	// [Lua] textToSpeech.resume()
	private class resume implements NamedJavaFunction {
		@Override
		public String getName() {
			return "resume";
		}

		@Override
		public int invoke(LuaState L) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// QUEUE_FLUSH replaces whatever is queued, so resume restarts the current phrase
				// from its beginning rather than continuing mid-phrase; the phrases after it are
				// queued behind it. Before Lollipop this call does nothing.
				int from = position;
				// With four phrases and position 2, text[2] is spoken with QUEUE_FLUSH and text[3]
				// is added behind it.
				for (int p = from; p < text.length; p++) {
					mTts.speak(text[p], p == from ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD,
							null, TAG);
				}
			}

			return 0;
		}

	}

	// [Lua] textToSpeech.pause()
	private class pause implements NamedJavaFunction {
		@Override
		public String getName() {
			return "pause";
		}

		@Override
		public int invoke(LuaState L) {
			// Stop discards the queue but leaves position untouched, so a later resume restarts
			// the phrase that was playing.
			mTts.stop();
			return 0;
		}

	}

	// [Lua] textToSpeech.stop()
	private class stop implements NamedJavaFunction {
		@Override
		public String getName() {
			return "stop";
		}

		@Override
		public int invoke(LuaState L) {
			// Same engine call as pause; position is likewise kept.
			mTts.stop();
			return 0;
		}

	}

	// [Lua] textToSpeech.speak([string], [options])
	private class speak implements NamedJavaFunction {
		@Override
		public String getName() {
			return "speak";
		}

		@Override
		public int invoke(LuaState L) {
			// Only volume and the utterance ID go through params; rate, voice, language and pitch
			// are set on the engine itself and persist across later calls.
			HashMap<String, String> params = new HashMap<>();
			String voice, language;

			if (L.isTable(2)) {
				L.getField(2, "rate");
				if (L.isNumber(-1)) {
					mTts.setSpeechRate((float) L.toNumber(-1));
				}
				L.pop(1);

				L.getField(2, "voice");
				if (L.isString(-1)) {
					voice = L.toString(-1);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// The voice is built from its name alone, with the default locale, quality
						// 1, latency 1, no network and no features.
						mTts.setVoice(new Voice(voice, Locale.getDefault(),
								1, 1,
								false, null));
					}
				}
				L.pop(1);

				L.getField(2, "language");
				if (L.isString(-1)) {
					language = L.toString(-1);
					// The tag is parsed as BCP 47, such as "en-US" or "fr".
					mTts.setLanguage(Locale.forLanguageTag(language));
				}
				L.pop(1);

				L.getField(2, "pitch");
				if (L.isNumber(-1)) {
					mTts.setPitch((float) L.toNumber(-1));
				}
				L.pop(1);

				L.getField(2, "volume");
				if (L.isNumber(-1)) {
					// Volume travels as a string, so 0.5 becomes "0.5".
					params.put(
							TextToSpeech.Engine.KEY_PARAM_VOLUME,
							""
									+ L.toNumber(-1));
				}
				L.pop(1);
			}

			String myText = L.toString(1);
			// Split into phrases so resume() can restart from the current one
			synchronized (LuaLoader.class) {
				// "Hi, there. Bye" becomes "Hi", " there" and " Bye"; delimiters are dropped and
				// trailing empty pieces removed.
				text = myText.split("[,.:;!?\\n]");
				position = 0;
			}
			// Every phrase carries the same utterance ID.
			params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
					"UniqueID");
			// Each phrase is queued as its own utterance, so onDone steps position through them.
			// QUEUE_ADD appends behind anything already queued instead of interrupting it.
			for (String phrase : text) {
				// The three-argument speak overload is used, so params supplies the volume and ID.
				mTts.speak(phrase, TextToSpeech.QUEUE_ADD, params);
			}

			return 0;
		}

	}
}
