/**
 * Marker interface that brings GameData into scope for implementers.
 */
public interface Constants extends GameData {
}
