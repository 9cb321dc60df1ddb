package net.renroren.whatstasker;

public class EndsWithMatcher implements StringMatcher {
	@Override
	public boolean matches(String candidate, String search) {
		return candidate.endsWith(search);
	}
}
