// The start: plays the host of the plugin under Robolectric, which plays the device and its
// speech engine. It runs example/main.lua in the Corona stand-in's activity, answers the engine's
// voice-data check, binds the engine and prints what the engine was asked to speak.
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/**
	 * Runs the test through JUnit so it can start as a plain program. It prints each failure's
	 * trace to stderr and exits with 0 only when the run passed, otherwise 1.
	 */
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
		ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-frd", Locale.FRANCE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
		// The path is relative, so the program has to be started from the project root. The file
		// is read as UTF-8.
		String main = new String(Files.readAllBytes(Paths.get("example/main.lua")), "UTF-8");
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class,
				new Intent().putExtra("main.lua", main)).setup();

		ShadowActivity activity = shadowOf(controller.get());
		// Answers the voice-data check that the plugin started for a result. A pass lets it create
		// the engine; a fail would start the installer instead.
		activity.receiveResult(activity.getNextStartedActivityForResult().intent,
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The shadow engine never reports init by itself. The plugin sends no event until this
		// call.
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// Runs what was posted to the main looper, where the runtime dispatcher delivers the
		// plugin's events.
		shadowOf(Looper.getMainLooper()).idle();

		for (String text : engine.getSpokenTextList()) {
			System.out.println("spoken: " + text);
		}
		// Exits the runtime, which also clears the runtime listeners.
		controller.destroy();
	}
}
