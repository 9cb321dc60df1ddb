package net.renroren.whatstasker;

public class EqualsMatcher implements StringMatcher {
	@Override
	public boolean matches(String candidate, String search) {
		return candidate.equals(search);
	}
}
