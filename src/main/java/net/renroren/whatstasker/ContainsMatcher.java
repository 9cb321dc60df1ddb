package net.renroren.whatstasker;

public class ContainsMatcher implements StringMatcher {
	@Override
	public boolean matches(String candidate, String search) {
		return candidate.contains(search);
	}
}
