package eu.chainfire.libsuperuser;

/** Callback type held by {@link StreamGobbler}. */
public interface OnLineListener {
}
