/**
 * A ChatItem subtype that adds no fields or behaviour of its own.
 */
public final class MemberRecord extends ChatItem {
}
