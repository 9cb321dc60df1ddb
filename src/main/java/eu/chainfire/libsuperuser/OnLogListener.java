package eu.chainfire.libsuperuser;

/** Custom log handler type held by {@link Debug}. */
public interface OnLogListener {
}
