package net.renroren.whatstasker;

public class StartsWithMatcher implements StringMatcher {
	@Override
	public boolean matches(String candidate, String search) {
		return candidate.startsWith(search);
	}
}
