package reflect;

/**
 * The reflected form of a property reference.
 */
public interface KPropertyLike {
}
