/*
 * Holds the app's process-wide settings and constants as static fields: server endpoint addresses,
 * screen-derived sizes, preference keys with their in-memory values, and parallel lookup tables
 * for languages, flags and backgrounds. MainActivity.onCreate fills in the sizes and loads the
 * preference values before the first screen is added. Until then those fields hold only their
 * initial values. The save and load methods share one private preferences file, and a setting uses
 * the same key constant in both directions.
 */
package com.obdadex.codenames;

import android.content.Context;
import android.content.SharedPreferences;

public class GlobalData {
	/**
	 * Each endpoint is private and is reached only through its getter below.
	 */
	private static String urlGetData = "http://game-server.example/tajniacy/getData.php";
	private static String urlNewGame = "http://game-server.example/tajniacy/newGame.php";
	private static String urlJoinGame = "http://game-server.example/tajniacy/joinGame.php";
	private static String urlStartGame = "http://game-server.example/tajniacy/startGame.php";
	private static String urlRestartGame = "http://game-server.example/tajniacy/restartGame.php";
	private static String urlConfirmCard = "http://game-server.example/tajniacy/confirmCard.php";
	private static String urlSelectCard = "http://game-server.example/tajniacy/selectCard.php";
	private static String urlSetTurn = "http://game-server.example/tajniacy/setTurn.php";
	private static String urlChangeRole = "http://game-server.example/tajniacy/changeRole.php";
	private static String urlChangeRoles = "http://game-server.example/tajniacy/changeRoles.php";
	private static String urlDisconnect = "http://game-server.example/tajniacy/disconnect.php";

	/**
	 * These are layout sizes in pixels. They stay zero until MainActivity.onCreate computes them,
	 * and height is the shorter screen side while width is the longer.
	 */
	static int menu_margin = 0;
	static int button_width = 0;
	static int button_height = 0;
	static float font_size = 0;
	public static int height = 0;
	public static int width = 0;
	/**
	 * These are the keys under which each setting is stored in the preferences file, and each one
	 * pairs with one of the value fields below.
	 */
	static final String LANGUAGE_CODE_PLACE = "language_code";
	static final String DOUBLE_CLICK_PLACE = "double_click";
	static final String HIDE_CARDS_CAPTAINS_PLACE = "hide_captains";
	static final String HIDE_CARDS_GUESSERS_PLACE = "hide_guessers";
	static final String BACKGROUND_PLACE = "background";
	static final String USER_NAME_PLACE = "player_name";
	static final String SERVER_PLACE = "server";
	static final String INFO_PLACE = "info";
	/**
	 * The initial values here are also the defaults that MainActivity passes to the boolean loads,
	 * so a fresh install has double click off, both hide options off and extra info on.
	 */
	static String SELECTED_LANGUAGE_CODE = "";
	static boolean DOUBLE_CLICK = false;
	static boolean HIDE_CARDS_CAPTAINS = false;
	static boolean HIDE_CARDS_GUESSERS = false;
	static int SELECTED_BACKGROUND = 0;
	static String USER_NAME = "";
	static int SELECTED_SERVER = 0;
	static boolean ADDITIONAL_INFO = true;
	private static final String SHARED_PREFS = "sharedPrefs";
	/**
	 * languages, languageCodes and flags are parallel arrays: index i refers to the same language
	 * in all three, so a new language must be added at the same position in each.
	 */
	static String[] languages = {"ENGLISH", "DEUTSCH", "POLSKI", "FRANÇAIS", "ESPAÑOL", "РУССКИЙ"};
	static String[] languageCodes = {"en", "de", "pl", "fr", "es", "ru"};
	static int[] flags = {R.drawable.en, R.drawable.de, R.drawable.pl, R.drawable.fr, R.drawable.es, R.drawable.ru};
	/**
	 * backgrounds and backgrounds_mini are parallel five-entry arrays, and SELECTED_BACKGROUND is
	 * stored as an index with 0 as its default.
	 */
	static int[] backgrounds = {R.drawable.background1, R.drawable.background2,
		R.drawable.background3, R.drawable.background4,
		R.drawable.background5};
	static int[] backgrounds_mini = {R.drawable.background1_mini, R.drawable.background2_mini,
		R.drawable.background3_mini, R.drawable.background4_mini,
		R.drawable.background5_mini};
	static String[] servers = {"Server 1", "Server 2"};
	/**
	 * Within each group the codes are distinct: LOBBY and GAME take 0 and 1, and the four roles
	 * and the four card kinds each take 0 to 3 once.
	 */
	static int LOBBY = 0;
	static int GAME = 1;
	static int BLUE_CAPTAIN = 3;
	static int BLUE_GUESSER = 1;
	static int PINK_CAPTAIN = 2;
	static int PINK_GUESSER = 0;
	static int BLUE_CARD = 1;
	static int PINK_CARD = 0;
	static int KILLER_CARD = 3;
	static int NEUTRAL_CARD = 2;

	static String getUrlGetData() {
		return urlGetData;
	}

	static String getUrlNewGame() {
		return urlNewGame;
	}

	static String getUrlJoinGame() {
		return urlJoinGame;
	}

	static String getUrlStartGame() {
		return urlStartGame;
	}

	static String getUrlRestartGame() {
		return urlRestartGame;
	}

	static String getUrlConfirmCard() {
		return urlConfirmCard;
	}

	static String getUrlSelectCard() {
		return urlSelectCard;
	}

	static String getUrlSetTurn() {
		return urlSetTurn;
	}

	static String getUrlChangeRole() {
		return urlChangeRole;
	}

	static String getUrlChangeRoles() {
		return urlChangeRoles;
	}

	static String getUrlDisconnect() {
		return urlDisconnect;
	}

	/**
	 * apply updates the in-memory preferences at once and writes to disk in the background, so a
	 * load made right after sees the new value.
	 */
	static void saveData(MainActivity mainActivity, String name, String data) {
		SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(name, data);
		editor.apply();
	}

	static void saveData(MainActivity mainActivity, String name, int data) {
		SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(name, data);
		editor.apply();
	}

	static void saveData(MainActivity mainActivity, String name, boolean data) {
		SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(name, data);
		editor.apply();
	}

	/**
	 * When the key was never saved this returns an empty string, which onCreate reads as no
	 * language chosen yet.
	 */
	static String loadStringData(MainActivity mainActivity, String name) {
		SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		return sharedPreferences.getString(name, "");
	}

	/**
	 * The caller supplies the fallback value for a key that was never written.
	 */
	static int loadIntData(MainActivity mainActivity, String name, int defaultValue) {
		SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		return sharedPreferences.getInt(name, defaultValue);
	}

	static boolean loadBooleanData(MainActivity mainActivity, String name, boolean defaultValue) {
		SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		return sharedPreferences.getBoolean(name, defaultValue);
	}
}
