package plugin.textToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaLua;
import com.naef.jnlua.LuaState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Locale;

// Lua code calls the plugin as the Corona stand-in loads it; Robolectric plays the device's engine.
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {

	/**
	 * The listener appends the event's phase, or name=message when there is no phase, plus a
	 * space: an init event adds "init " and an event named pluginlibraryevent with message hello
	 * adds "pluginlibraryevent=hello ". Concatenation binds tighter than or, so the fallback is
	 * the whole name=message string.
	 */
	private static final String INIT = "tts = require 'plugin.textToSpeech' events = '' "
			+ "tts.init(function(e) events = events .. (e.phase or e.name .. '=' .. e.message) .. ' ' end)";

	private ActivityController<CoronaActivity> controller;
	private LuaState L;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(CoronaActivity.class).setup();
		// The dispatcher only posts the task, so L stays null until the idle() below runs it.
		controller.get().getRuntimeTaskDispatcher().send(runtime -> L = runtime.getLuaState());
		idle();
	}

	@After
	public void exit() {
		// dispatchEventReachesTheInitListenerUntilTheRuntimeExits destroys the activity itself.
		if (!controller.get().isDestroyed()) {
			controller.destroy();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Runs a Lua chunk, then what it left for the main looper; returns the chunk's result.
	private String lua(String chunk) {
		L.load(chunk, "=test");
		L.call(0, 1);
		String result = L.toString(-1);
		// Popping the result keeps the outer frame of the stack balanced across calls.
		L.pop(1);
		idle();
		return result;
	}

	private ShadowActivity checkVoiceData(int resultCode) {
		lua(INIT);
		ShadowActivity activity = shadowOf(controller.get());
		// Running INIT is expected to start the voice-data check for a result; receiveResult sends
		// the chosen code back through the request code it was started with.
		ShadowActivity.IntentForResult check = activity.getNextStartedActivityForResult();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
		activity.receiveResult(check.intent, resultCode, null);
		return activity;
	}

	private ShadowTextToSpeech engine(int initStatus) {
		checkVoiceData(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The shadow does not report readiness itself, so the test calls the init listener with
		// the status it wants.
		engine.getOnInitListener().onInit(initStatus);
		idle();
		return engine;
	}

	@Test
	public void requireReturnsTheModule() {
		assertEquals("function function function function function function function", lua(
				"local tts = require 'plugin.textToSpeech' local t = {} "
						+ "for _, f in ipairs {'init', 'speak', 'stop', 'pause', 'resume', 'getVoices', 'isSpeaking'} "
						+ "do t[#t + 1] = type(tts[f]) end return table.concat(t, ' ')"));
	}

	@Test
	public void passingVoiceDataCreatesTheEngineAndSendsInitOnceItIsReady() {
		checkVoiceData(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
		idle();
		// No event may arrive between a passing check and the engine's readiness.
		assertEquals("", lua("return events"));
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		idle();
		assertEquals("init ", lua("return events"));
	}

	@Test
	public void failingVoiceDataStartsTheInstallerAndSendsNothing() {
		ShadowActivity activity = checkVoiceData(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
		idle();
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, activity.getNextStartedActivity().getAction());
		// A failing check must not create any engine.
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("", lua("return events"));
	}

	@Test
	public void engineThatFailsToInitSendsNothing() {
		// With a failed init the engine still speaks, but Lua gets no events.
		ShadowTextToSpeech engine = engine(TextToSpeech.ERROR);
		lua("tts.speak('Hello')");
		assertEquals("Hello", engine.getLastSpokenText());
		assertEquals("", lua("return events"));
	}

	@Test
	public void speakQueuesEachPhraseWithTheOptions() {
		ShadowTextToSpeech engine = engine(TextToSpeech.SUCCESS);
		// The engine's own settings bundle, where rate and pitch are stored scaled by 100: 1.5
		// becomes 150 and 0.5 becomes 50.
		Bundle settings = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");

		lua("tts.speak('Fast? No', {rate = 'fast'})");
		// A rate that is not a number is ignored.
		assertFalse(settings.containsKey(TextToSpeech.Engine.KEY_PARAM_RATE));

		lua("tts.speak('Hello, world.', {rate = 1.5, pitch = 0.5, volume = 0.25, voice = 'en-us-x-sfg', language = 'fr'})");
		// Each text is split at punctuation, keeping leading spaces: "Hello, world." gives "Hello"
		// and " world".
		assertEquals(Arrays.asList("Fast", " No", "Hello", " world"), engine.getSpokenTextList());
		assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
		Bundle params = ShadowTextToSpeech.getLastParams();
		assertEquals("UniqueID", params.getString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID));
		assertEquals(0.25f, params.getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);
		assertEquals(150, settings.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertEquals(50, settings.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
		assertEquals("en-us-x-sfg", engine.getCurrentVoice().getName());
		assertEquals(new Locale("fr"), engine.getCurrentLanguage());
		// The four phrases give one started and one finished event each, after the single init.
		assertEquals("init started started finished finished started started finished finished ", lua("return events"));
	}

	@Test
	public void pauseStopsAndResumeSpeaksFromTheCurrentPhraseThenWraps() {
		ShadowTextToSpeech engine = engine(TextToSpeech.SUCCESS);
		lua("tts.speak('One. Two')");
		engine.getUtteranceProgressListener().onDone("UniqueID"); // the first phrase is done again
		lua("tts.pause()");
		assertTrue(engine.isStopped());

		lua("tts.resume()");
		assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
		lua("tts.resume()");
		// The extra onDone left " Two" as the current phrase, so the first resume speaks only
		// that; the second finds no phrase left and starts again from "One".
		assertEquals(Arrays.asList("One", " Two", " Two", "One", " Two"), engine.getSpokenTextList());

		lua("tts.stop()");
		assertTrue(engine.isStopped());
	}

	@Test
	public void getVoicesListsTheEngineVoices() {
		ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
		ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-frd", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
		engine(TextToSpeech.SUCCESS);
		// Ids are sorted because the engine's voice order is not fixed; languages come back as
		// language tags.
		assertEquals("2 en-us-x-sfg/en-US fr-fr-x-frd/fr-FR", lua("local v, s = tts.getVoices(), {} "
				+ "for i = 1, #v do s[i] = v[i].id .. '/' .. v[i].language end "
				+ "table.sort(s) return #v .. ' ' .. table.concat(s, ' ')"));
	}

	/**
	 * Makes isSpeaking true, which a fresh shadow engine would not report, so the test below shows
	 * the result comes from the engine.
	 */
	@Implements(TextToSpeech.class)
	public static class SpeakingEngine extends ShadowTextToSpeech {
		@Implementation
		protected boolean isSpeaking() {
			return true;
		}
	}

	@Test
	@Config(shadows = SpeakingEngine.class)
	public void isSpeakingAsksTheEngine() {
		engine(TextToSpeech.SUCCESS);
		assertEquals("true", lua("return tostring(tts.isSpeaking())"));
	}

	@Test
	public void dispatchEventReachesTheInitListenerUntilTheRuntimeExits() {
		LuaLoader loader = new LuaLoader();
		// Preloading the module with this instance lets the test call dispatchEvent on the same
		// loader that INIT's require gets.
		L.load("package.preload['plugin.textToSpeech'] = ...", "=preload");
		L.pushJavaFunction(loader);
		L.call(1, 0);
		lua(INIT);
		loader.dispatchEvent("hello");
		idle();
		assertEquals("pluginlibraryevent=hello ", lua("return events"));

		int ref = ReflectionHelpers.getField(loader, "fListener");
		// Destroying exits the runtime, so the dispatcher drops later tasks and the listener
		// reference is expected to be released.
		controller.destroy();
		loader.dispatchEvent("bye");
		idle();
		assertEquals("pluginlibraryevent=hello ", lua("return events"));
		L.pushString("next");
		assertEquals(ref, CoronaLua.newRef(L, -1)); // the listener's registry slot is free again
	}
}
