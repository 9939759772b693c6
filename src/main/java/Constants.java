/**
 * Marker interface that brings GameConstants into scope for implementers.
 */
public interface Constants extends GameConstants {
}
