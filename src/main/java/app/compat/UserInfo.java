package app.compat;

/**
 * The caller of a media session: package, pid and uid.
 */
public interface UserInfo {
}
