-- A Corona app that speaks through the textToSpeech plugin.
local tts = require "plugin.textToSpeech"

local finished = 0

local function listener(event)
	print(event.name, event.phase)
	if event.phase == "init" then
		tts.speak("Hello from Lua, this plugin speaks in phrases.", {rate = 1.2, pitch = 0.9, language = "en", volume = 0.8})
	elseif event.phase == "finished" then
		finished = finished + 1
		if finished == 1 then
			tts.pause()
			tts.resume()
		else
			for _, voice in ipairs(tts.getVoices()) do
				print("voice", voice.id, voice.language)
			end
			print("isSpeaking", tts.isSpeaking())
			tts.stop()
		end
	end
end

tts.init(listener)
