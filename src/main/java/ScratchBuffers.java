/**
 * Two PacketBuffer instances, created once and shared as the interface's constants.
 */
public interface ScratchBuffers {
   PacketBuffer PRIMARY = new PacketBuffer();
   PacketBuffer SECONDARY = new PacketBuffer();
}
