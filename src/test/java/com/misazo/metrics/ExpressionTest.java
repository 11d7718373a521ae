/*
 * Tests Expression.parse and evaluate against a context backed by maps. resolve looks a name up in
 * the current map when there is no target, or in the map left of the dot, and throws for an
 * unknown name. call returns the function name followed by its argument list, so a call's
 * evaluation is visible as a plain string. The cases cover operator precedence, number, string,
 * boolean and null comparisons, navigation through a list of maps, and the messages raised by
 * malformed text or bad operands.
 */
package com.misazo.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ExpressionTest {

	/** Names are looked up in maps: the current one, or the one left of the dot. */
	private static final Expression.Context CONTEXT = new Expression.Context() {
		private final Map<String, Object> current = Map.of("vis", "public", "n", 4, "yes", true, "no", false,
				"items", List.of(Map.of("name", "a"), Map.of("name", "b"), Map.of("name", "a")));

		@Override
		public Object resolve(Object target, String name) throws MisaZoException {
			// A null target means a bare name, so it is looked up in the current map. Otherwise
			// target is the value left of the dot, such as each map in items.
			Object value = ((Map<?, ?>) (target == null ? current : target)).get(name);
			if (value == null) {
				throw new MisaZoException("unknown '" + name + "'", null);
			}
			return value;
		}

		@Override
		public Object call(Object target, String function, List<Object> arguments) {
			// For example, f(n, 'x') evaluates to "f[4, x]".
			return function + arguments;
		}
	};

	private static Object eval(String text) throws MisaZoException {
		return Expression.parse(text, null).evaluate(CONTEXT);
	}

	@Test
	void operatorsFollowTheirPrecedence() throws Exception {
		// The cases pin down these rules: "7 / 2" gives 3.5, not 3. "2 - 3 - 4" associates to the
		// left and gives -5. "'10' > 9" compares as numbers. "null = ''" and "yes = 'true'" are
		// true. items.name gathers the names of all three maps into the set {a, b}.
		Object[][] cases = {
			{ "1 + 2 * 3", 7 }, { "(1 + 2) * 3", 9 }, { "2 - 3 - 4", -5 }, { "7 / 2", 3.5 },
			{ "-n + 1", -3 }, { "n * 0.5", 2.0 }, { "1 / 0 > 1000", true },
			{ "'10' > 9", true }, { "'abc' < 'abd'", true }, { "vis = 'public'", true },
			{ "vis != \"public\"", false }, { "n <= 4 and n >= 4", true }, { "n < 4 or n > 4", false },
			{ "not no and yes", true }, { "not (yes and no) = yes", true }, { "no or yes and no", false },
			{ "4.0 = n", true }, { "null = ''", true }, { "yes = 'true'", true },
			{ "items.name", Set.of("a", "b") }, { "f(n, 'x')", "f[4, x]" },
		};
		for (Object[] c : cases) {
			Object value = eval((String) c[0]);
			// A Set result is copied into an immutable set, and the comparison with the expected
			// Set.of goes by content.
			assertEquals(c[1], value instanceof Set ? Set.copyOf((Set<?>) value) : value, (String) c[0]);
		}
	}

	@Test
	void malformedExpressionsAndBadOperandsFail() {
		String[][] cases = {
			{ "1 +", "operand missing" }, { "(1", "')' missing" }, { "n n", "unexpected 'n'" },
			{ "'x", "unterminated string" }, { "1 # 2", "unexpected character '#'" }, { "n.1", "name expected" },
			{ "f(1,)", "operand expected instead of ')'" }, { "'x' * 2", "'x' is not a number" }, { "vis < 3", "'public' is not a number" },
		};
		for (String[] c : cases) {
			// Every case must throw MisaZoException with the given fragment in its message,
			// whether parsing or evaluation fails.
			MisaZoException ex = assertThrows(MisaZoException.class, () -> eval(c[0]), c[0]);
			assertTrue(ex.getMessage().contains(c[1]), c[0] + " -> " + ex.getMessage());
		}
	}
}
