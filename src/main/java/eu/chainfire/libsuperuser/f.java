package eu.chainfire.libsuperuser;

/** Callback type held by {@link e}. */
public interface f {
}
