package eu.chainfire.libsuperuser;

/** Custom log handler type held by {@link a}. */
public interface b {
}
