package com.misazo.metrics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.misazo.model.MetaModelElement;

/**
 * Selects the design rules to check. A filter is an expression of names
 * combined with <code>and</code>, <code>or</code>, <code>not</code> and
 * parentheses; a name holds for a rule if it is the rule's name, category,
 * severity or one of its areas of application. An empty filter selects all
 * rules. Example: <code>Size and not Naming</code>.
 */
public class RuleFilter {

	/**
	 * A name starts with a letter or underscore and goes on with letters, digits or underscores,
	 * so "Size2" is one name and "2Size" is not.
	 */
	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	/**
	 * These words are operators or literals of the expression, never rule names, so they are left
	 * out of the names collected below.
	 */
	private static final List<String> KEYWORDS = List.of("and", "or", "not", "true", "false",
			"null");

	private final Expression filter;
	private final LinkedHashSet<String> names = new LinkedHashSet<>();

	/**
	 * Creates a filter that selects all rules.
	 */
	public RuleFilter() {
		filter = null;
	}

	/**
	 * @param text The filter expression; null or blank selects all rules.
	 * @throws MisaZoException The filter is malformed.
	 */
	public RuleFilter(String text) throws MisaZoException {
		if (text == null || text.trim().isEmpty()) {
			filter = null;
			return;
		}
		filter = Expression.parse(text, null);
		// Quoted literals are blanked out first so that words inside them are not taken as names;
		// the blank keeps the tokens on either side apart.
		Matcher matcher = NAME.matcher(text.replaceAll("'[^']*'|\"[^\"]*\"", " "));
		while (matcher.find()) {
			// For "Size and not Naming" this collects Size and Naming, in order of first
			// appearance.
			if (!KEYWORDS.contains(matcher.group())) {
				names.add(matcher.group());
			}
		}
		// names are all that a filter may use: anything else fails here, not while matching
		filter.evaluate(new Expression.Context() {
			@Override
			public Object resolve(Object target, String name) throws MisaZoException {
				// A non-null target means a member access such as "a.b", which has no meaning for
				// a rule.
				if (target != null) {
					throw new MisaZoException("rule filter \"" + text + "\": '." + name
							+ "' is not allowed", null);
				}
				// Every plain name counts as true here; this run only checks that the filter
				// evaluates, not what it selects.
				return Boolean.TRUE;
			}

			@Override
			public Object call(Object target, String function, List<Object> arguments)
					throws MisaZoException {
				throw new MisaZoException("rule filter \"" + text + "\": function '" + function
						+ "' is not allowed", null);
			}
		});
	}

	/**
	 * @param rule A rule.
	 * @return Whether the filter selects the rule.
	 */
	public boolean match(Rule rule) {
		if (filter == null) {
			return true;
		}
		try {
			return Expression.isTrue(filter.evaluate(new Expression.Context() {
				@Override
				public Object resolve(Object target, String name) {
					// A name holds if it equals any one of the four properties; areas are checked
					// only when the rule has any.
					return name.equals(rule.getName()) || name.equals(rule.getCategory())
							|| name.equals(rule.getCriticality())
							|| (rule.getApplicableAreas() != null
									&& rule.getApplicableAreas().contains(name));
				}

				@Override
				public Object call(Object target, String function, List<Object> arguments) {
					// No function holds for a rule.
					return Boolean.FALSE;
				}
			}));
		} catch (MisaZoException ex) {
			// A filter that fails to evaluate for a rule does not select it.
			return false;
		}
	}

	/**
	 * @param store The metric definitions.
	 * @return A message naming the names of the filter that are the name,
	 *         category, severity or area of no rule of the store; null if
	 *         there are none.
	 */
	public String checkIdentifiers(MetricStore store) {
		// A copy, so the names of the filter stay as they are; it keeps their order of first
		// appearance for the message.
		List<String> unknown = new ArrayList<>(names);
		for (MetaModelElement type : store.getMetaModel()) {
			for (Rule rule : store.getRules(type)) {
				unknown.remove(rule.getName());
				unknown.remove(rule.getCategory());
				unknown.remove(rule.getCriticality());
				if (rule.getApplicableAreas() != null) {
					// The areas list may be null, hence the check.
					unknown.removeAll(rule.getApplicableAreas());
				}
			}
		}
		return unknown.isEmpty() ? null : "The rule filter names no rule, category, severity or area: "
				+ String.join(", ", unknown);
	}
}
