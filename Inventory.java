public final class Inventory { public ItemEntry[] entries; public short[] getIconIds(byte t){return null;} }
