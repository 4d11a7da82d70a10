package unnamed;

/**
 * The image sheets a level file's class table holds, by id.
 */
public final class ActorRegistry {
    public static final int actorCount = 7;
}
