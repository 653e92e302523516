package com.gartavio.sorcery;

import java.util.HashMap;
import java.util.Map;

/**
 * Test side: the native game's part of SorceryActivity, which the game implements. It keeps each
 * result that the game receives, by request id.
 */
public class EngineSide extends SorceryActivity {
	final Map<Integer, Object> results = new HashMap<Integer, Object>();

	@Override
	void parseSaveResult(int id, boolean success) {
		results.put(id, success);
	}

	@Override
	void parseFindResult(int id, String json) {
		results.put(id, json);
	}

	@Override
	void parseCallResult(int id, String result) {
		results.put(id, result);
	}
}
