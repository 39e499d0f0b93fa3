/**
 * Every text the game shows, by index. TextRenderer draws only a-z, digits, the symbols
 * .,!?:;-@'+ and space, so the texts keep to those. Empty entries are not used.
 */
final class Strings {

	static final String[] texts = {
		// 0
		"",
		// 1: pause item that leaves to the menu, left soft label on the game-over screen
		"main menu",
		// 2: pause item that resumes
		"resume",
		// 3: left soft label while a dialog is up
		"select",
		// 4 to 10: main menu items
		"continue",
		"new game",
		"theme",
		"sound",
		"on",
		"off",
		"exit",
		// 11 to 15
		"", "", "", "", "",
		// 16: box while a level is set up
		"please wait",
		"",
		// 18: left soft label on the won-level screen
		"next",
		// 19: HUD level label, also the menu's level item
		"level",
		"", "",
		// 22: game-over box
		"game over",
		"",
		// 24: box before play starts
		"get ready",
		// 25 and 26: HUD
		"score",
		"rows",
		// 27 to 33
		"", "", "", "", "", "", "",
		// 34: pause dialog and main menu title, right soft label during play
		"menu",
		// 35 to 39
		"", "", "", "", "",
		// 40: place in the high-score table on game over, followed by the place
		"place ",
		// 41: the score took no place
		"no place"
	};
}
