/*
 * Checks Pair's accessors, equality, hash code, string form and clone. The same two slots are read
 * as first/second and left, built by of, newInstance or the constructor, and changed in place by
 * right.
 */
package com.zentatix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PairTest {

	@Test
	void pairsHoldTwoValuesUnderEveryName() {
		Pair<String, Integer> pair = Pair.of("a", 1);
		// right replaces the second value on this same pair object.
		pair.right(2);
		assertEquals("a", pair.getFirst());
		assertEquals(2, pair.getSecond());
		assertEquals(new Pair<>("a", 2), pair);
		assertEquals(Pair.newInstance("a", 2).hashCode(), pair.hashCode());
		assertEquals("{a,2}", pair.toString());
	}

	@Test
	void equalityAndHashRules() {
		assertEquals(Pair.of(null, null), Pair.of(null, null));
		assertNotEquals(Pair.of(null, "b"), Pair.of("a", "b"));
		assertNotEquals(Pair.of("a", "b"), Pair.of(null, "b"));
		// The hash depends on order, so swapping the two values changes it.
		assertNotEquals(Pair.of(2, 3).hashCode(), Pair.of(3, 2).hashCode());
		assertEquals("{a,null}", Pair.of("a", null).toString());
	}

	@Test
	void cloneSharesItsElements() throws CloneNotSupportedException {
		Pair<List<String>, String> pair = Pair.of(new ArrayList<>(), "b");
		Pair<?, ?> copy = pair.clone();
		assertNotSame(pair, copy);
		// The clone is a new Pair holding the same list object, not a copy of it.
		assertSame(pair.getLeft(), copy.getLeft());
		assertEquals(pair, copy);
	}
}
