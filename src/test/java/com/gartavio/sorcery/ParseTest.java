/*
 * Runs the game's Parse calls through EngineSide against a local parse-server. Each request
 * carries an id, and its result lands in EngineSide.results under that id when the answer comes
 * back. answer() waits for that entry. Every instance tags its scores with a player name unique to
 * the run, so finds match only the scores saved here.
 */
package com.gartavio.sorcery;

import static org.junit.Assert.*;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Needs the local parse-server that the README's test command starts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeActivity.class)
public class ParseTest {
	EngineSide game;
	/**
	 * The quotes make the name a JSON string, since parseAddKey reads each value as JSON text.
	 */
	final String player = "\"player " + System.nanoTime() + "\"";

	@Before
	public void init() {
		game = Robolectric.buildActivity(EngineSide.class).setup().get();
		game.parseInit("sorcery", "sorcery-client");
	}

	/**
	 * Waits up to 1000 rounds of 20 ms, about 20 seconds, and idles the main looper each round so
	 * that callbacks queued there can store their result. The test fails if no result arrives.
	 */
	Object answer(int id) throws InterruptedException {
		for (int wait = 0; wait < 1000 && !game.results.containsKey(id); wait++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue("no answer to request " + id, game.results.containsKey(id));
		return game.results.get(id);
	}

	Object save(int id) throws InterruptedException {
		ParseObject score = game.parseNewObject("Score");
		game.parseAddKey(score, "player", player);
		game.parseAddKey(score, "points", "42");
		// Values go in as JSON text: "42" becomes a number, and the other two become an object and
		// an array.
		game.parseAddKey(score, "stats", "{\"hits\":3,\"items\":[\"sword\"]}");
		game.parseAddKey(score, "items", "[\"sword\",\"shield\"]");
		game.parseSave(id, score);
		return answer(id);
	}

	@Test
	public void saves() throws Exception {
		assertEquals(true, save(1));
	}

	@Test
	public void badJsonLeavesTheKeyUnset() {
		ParseObject score = game.parseNewObject("Score");
		// "{42" is not valid JSON, so the key is left unset rather than stored as a string.
		game.parseAddKey(score, "points", "{42");
		assertFalse(score.has("points"));
	}

	@Test
	public void finds() throws Exception {
		save(1);
		ParseQuery<ParseObject> query = game.parseNewQuery("Score");
		game.parseWhereEqualTo(query, "player", player);
		game.parseFind(2, query);
		// The find result is one JSON array string, and the player value comes back without the
		// quotes it was sent with.
		JSONArray found = new JSONArray((String) answer(2));
		assertEquals(1, found.length());
		JSONObject score = found.getJSONObject(0);
		assertEquals(player, "\"" + score.getString("player") + "\"");
		assertEquals(42, score.getInt("points"));
		assertEquals("sword", score.getJSONObject("stats").getJSONArray("items").getString(0));
		assertEquals("shield", score.getJSONArray("items").getString(1));
	}

	@Test
	public void callsFunctions() throws Exception {
		game.parseCallFunction(1, "scoreCount");
		// The function's result comes back as a string holding the count, and it grows by one
		// after a save.
		int before = Integer.parseInt((String) answer(1));
		save(2);
		game.parseCallFunction(3, "scoreCount");
		assertEquals(before + 1, Integer.parseInt((String) answer(3)));

		game.parseCallFunction(4, "noSuchFunction");
		// A function the server does not know stores null under its id.
		assertNull(answer(4));
	}
}
