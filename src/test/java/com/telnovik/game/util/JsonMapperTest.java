/*
 * Round-trips annotated objects through JsonMapper and org.json. JsonField gives each field a key,
 * or an index when the object is read from a JSON array. As these fields use it, type 2 marks a
 * nested object, 1 an object read from an array and 3 a list. JsonGroup decides which fields
 * parseObjectWithMode fills for a given group. Null and empty values are shown to leave field
 * defaults.
 */
package com.telnovik.game.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telnovik.game.chess2p.MoveMessage;
import com.telnovik.game.util.JsonBinding.JsonField;
import com.telnovik.game.util.JsonGroups.JsonGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class JsonMapperTest {

	/**
	 * label sits in group 2, and x and y in no group.
	 */
	public static class Point {
		@JsonField(key = "x")
		int x;
		@JsonField(key = "y")
		int y;
		@JsonGroup(group = 2)
		@JsonField(key = "label")
		String label;
	}

	// Mapped from a JSON array by index.
	public static class Pair {
		@JsonField(index = 0)
		String name;
		@JsonField(index = 1)
		int score;
	}

	public static class Game {
		@JsonGroup(group = 1)
		@JsonField(key = "name")
		String name;
		@JsonGroup
		@JsonField(key = "red")
		boolean red;
		@JsonField(key = "ratio")
		double ratio;
		/**
		 * The Date goes out as its millisecond time, 1234567 here, and is rebuilt from it.
		 */
		@JsonField(key = "when")
		Date when;
		@JsonGroup(group = 1)
		@JsonField(key = "origin", type = 2)
		Point origin;
		@JsonField(key = "pair", type = 1)
		Pair pair;
		@JsonField(key = "points", type = 3)
		List<Point> points;
		@JsonGroup(group = 2)
		@JsonField(key = "tags", type = 3)
		List<Object> tags;
	}

	static Point point(int x, int y, String label) {
		Point p = new Point();
		p.x = x;
		p.y = y;
		p.label = label;
		return p;
	}

	@Test
	public void objectsToJsonAndBack() throws Exception {
		Game game = new Game();
		game.name = "first";
		game.red = true;
		game.ratio = 0.5;
		game.when = new Date(1234567L);
		game.origin = point(1, 2, "o");
		game.points = Arrays.asList(point(3, 4, "a"), point(5, 6, null));
		game.tags = new ArrayList<Object>(Arrays.asList("x", 7));
		JSONObject json = JsonMapper.toJSONObject(game);
		assertEquals(1234567L, json.getLong("when"));
		assertFalse("a null field is left out", json.has("pair"));
		// The score arrives as the string "7" and is still read into the int field by index 1.
		json.put("pair", new org.json.JSONArray("[\"ann\", \"7\"]"));

		// Reparsing the text means values come back as JSON parsing gives them, not as the Java
		// objects that were put in.
		Game back = JsonMapper.parseObject(Game.class, new JSONObject(json.toString()));
		assertEquals("first", back.name);
		assertTrue(back.red);
		assertEquals(0.5, back.ratio, 0);
		assertEquals(1234567L, back.when.getTime());
		assertEquals(2, back.origin.y);
		assertEquals("o", back.origin.label);
		assertEquals("ann", back.pair.name);
		assertEquals(7, back.pair.score);
		assertEquals(2, back.points.size());
		assertEquals(6, back.points.get(1).y);
		assertNull(back.points.get(1).label);
		assertEquals(Arrays.asList((Object) "x", 7), back.tags);

		MoveMessage msg = new MoveMessage();
		msg.setOldX(4);
		msg.setNewY(7);
		msg.setChanged(true);
		msg.setMessage("hi");
		// isFirst was never set, so it round-trips as false.
		MoveMessage msgBack = JsonMapper.parseObject(MoveMessage.class, new JSONObject(JsonMapper.toJsonString(msg)));
		assertEquals(4, msgBack.getOldX());
		assertEquals(7, msgBack.getNewY());
		assertTrue(msgBack.isChanged());
		assertFalse(msgBack.isFirst());
		assertEquals("hi", msgBack.getMessage());
	}

	@Test
	public void groupsKeepTheirOwnAndGroupZeroFields() throws Exception {
		JSONObject json = new JSONObject("{\"name\":\"n\",\"red\":true,\"ratio\":2,\"tags\":[1],"
				+ "\"origin\":{\"x\":1,\"label\":\"l\"}}");
		Game one = JsonMapper.parseObjectWithMode(Game.class, json, 1);
		assertEquals("n", one.name);
		assertTrue(one.red);
		assertEquals("no @JsonGroup, dropped", 0, one.ratio, 0);
		assertNull(one.tags);
		// The group carries into the nested object, where x has no group.
		assertEquals(0, one.origin.x);
		// label is in group 2, so mode 1 leaves it null even though the JSON holds "l".
		assertNull(one.origin.label);
		// In mode 2 the group 1 name is dropped, and the group 2 tags are kept.
		Game two = JsonMapper.parseObjectWithMode(Game.class, json, 2);
		assertNull(two.name);
		assertEquals(Arrays.asList((Object) 1), two.tags);
	}

	@Test
	public void nullAndMissingValuesLeaveDefaults() throws Exception {
		// Here name is null, ratio is an empty string, and both arrays hold a null entry.
		JSONObject json = new JSONObject("{\"name\":null,\"ratio\":\"\",\"points\":[null,{\"x\":9}],"
				+ "\"tags\":[null,\"t\"]}");
		Game game = JsonMapper.parseObject(Game.class, json);
		assertNull(game.name);
		// An empty string for a double leaves the default 0.
		assertEquals(0, game.ratio, 0);
		assertFalse(game.red);
		assertNull(game.origin);
		assertNull(game.pair);
		// Null array entries are dropped: [null,{x:9}] yields one Point and [null,"t"] yields
		// ["t"].
		assertEquals(1, game.points.size());
		assertEquals(9, game.points.get(0).x);
		assertEquals(Arrays.asList((Object) "t"), game.tags);
	}
}
