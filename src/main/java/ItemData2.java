/**
 * Plain holder for an item's identifying, descriptive and pricing fields; the constructor sets
 * none of them.
 */
final class ItemData2 {
    int itemId;
    String title;
    short duration;
    short price;
    byte level;
    String description;

    ItemData2(GameApp owner) {
    }
}
