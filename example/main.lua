-- A Corona app that speaks through the textToSpeech plugin.
local tts = require "plugin.textToSpeech"

local started = 0

local function listener(event)
	print(event.name, event.phase)
	if event.phase == "init" then
		for _, voice in ipairs(tts.getVoices()) do
			print("voice", voice.id, voice.language)
		end
		tts.speak("Hello from Lua, this plugin speaks in phrases.", {rate = 1.2, pitch = 0.9, language = "en-US", volume = 0.8})
		print("isSpeaking", tts.isSpeaking())
	elseif event.phase == "started" then
		started = started + 1
		if started == 2 then
			-- The first phrase is done: pause in the second, then resume from it.
			tts.pause()
			tts.resume()
		end
	end
end

tts.init(listener)
