package net.renroren.whatstasker;

/**
 * How a contact name is matched against the searched text.
 */
public interface StringMatcher {
	boolean matches(String candidate, String search);
}
