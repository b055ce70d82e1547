package unnamed;

/** Marks the engine and its scenes. */
public interface Selectable {
}
