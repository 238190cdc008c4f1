import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Chart of linked nodes loaded from a stream
public final class GameContext extends FormulaList {
    /** Overlay drawn on a pulsing node */
    private Image                   mapImage;
    /**
     * Shared by every instance; -1 means no node is pending. checkPulse puts it back to -1 after
     * 30 frames.
     */
    public static int               pendingNodeId = -1;
    /** Frame counter of the pulse on the pending node */
    private int                     pulseCounter = 0;
    /** Drawing offset of the nodes */
    private byte                    offset = -10;
    /** Level above which a non-special node shows the overlay */
    private int                     maxLevel;

    // Loads the entries from the stream
    public final boolean load(InputStream stream) {
        try {
            // Non-special nodes show the overlay once their level is above 4.
            maxLevel = 4;

            StreamReader.skipField(stream);
            StreamReader.skipHeader(stream);

            // Create an entry for each record
            int entryCount = stream.read();
            super.nodes = new ServerListData[entryCount];
            for (int i = 0; i < entryCount; ++i) {
                ServerListData entry = new ServerListData(this);
                entry.read(stream);
                StreamReader.skipField(stream);
                super.nodes[i] = entry;
                // Entries are keyed by name, so a duplicate name keeps the last entry.
                nodeMap.put(entry.name, entry);
            }

            linkNodes();
            stream.close();

            this.mapImage = ImageLoader.loadImage("/ui/jingmaihuoyan.png");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the chart a reply names: short chart id (the bundled chart /data/chart/<id>.bin), then
     * for each node in the chart's order: String label, short icon id, short required level, int
     * level step, byte total levels, byte line count (at least 1; line 0 is replaced by the level
     * requirement) and per line a String and a byte (1 = met).
     */
    public final boolean load(PacketBuffer buf) {
        short chartId = buf.readShort();
        if (!this.load(GameContext.class.getResourceAsStream("/data/chart/" + chartId + ".bin"))) {
            return false;
        }
        for (int i = 0; i < super.nodes.length; i++) {
            BaseSerializable node = super.nodes[i];
            node.defaultLabel = buf.readString();
            node.rank = buf.readShort();
            node.tier = buf.readShort();
            node.costStep = buf.readInt();
            node.category = buf.readByte();
            int count = buf.readByte();
            node.tagNames = new String[count];
            node.extraData = new byte[count];
            for (int j = 0; j < count; j++) {
                node.tagNames[j] = buf.readString();
                node.extraData[j] = buf.readByte();
            }
        }
        return true;
    }

    // The icon ids of the nodes, for GameApp.loadIcons
    public final short[] buildPanel() {
        short[] ids = new short[super.nodes.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = super.nodes[i].rank;
        }
        return ids;
    }

    // Draws the links and the nodes
    public final void paintMap(Graphics g, Hashtable statusMap, Hashtable imageMap, String selectedKey, short decrypt) {
        int screenWidth = GameUiHelper.screenWidth;
        short servHeight = Layout.panelWidth;
        // Drawing is kept from y 31 downward; the clip is reset to the full screen at the end.
        g.setClip(0, 31, screenWidth, GameUiHelper.bottomY - 30);
        BaseSerializable selectedEntry = this.find(selectedKey);

        // Draw the links of each entry to its dependencies
        for (int i = 0; i < super.nodes.length; i++) {
            ServerListData serverEntry1 = (ServerListData) super.nodes[i];
            String entryKey = String.valueOf(serverEntry1.rank);
            imageMap.get(entryKey);
            byte locX = serverEntry1.state;
            byte locY = serverEntry1.flags;
            // Nodes sit on a 20-px grid: state is the column, flags the row. For example, state 3
            // and flags 2 give (panelWidth+60, 52).
            int x1 = servHeight + locX * 20;
            int y1 = 12 + locY * 20;
            g.setColor(70, 72, 84);

            if (serverEntry1.dependencyNames != null) {
                for (int j = 0; j < serverEntry1.dependencyNames.length; j++) {
                    BaseSerializable depEntry = this.find(serverEntry1.dependencyNames[j]);
                    byte depLocX = depEntry.state;
                    byte depLocY = depEntry.flags;
                    int x2 = servHeight + depLocX * 20;
                    int y2 = 12 + depLocY * 20;
                    ItemInfo depStatus = (ItemInfo) statusMap.get(depEntry.name);

                    // Links to a dependency that has a status are drawn highlighted
                    if (depStatus != null) {
                        drawLink(g, x1, y1, x2, y2, true);
                    } else {
                        drawLink(g, x1, y1, x2, y2, false);
                    }
                }
            }
        }

        // Highlight the selected entry
        BaseSerializable serverEntry3 = this.find(selectedKey);
        if (selectedEntry != null) {
            // The -3 plus the -10 offset centers the 22-px disc near x-2, about where the 9-px
            // node fill is centered.
            int x2 = servHeight + serverEntry3.state * 20 - 3 + this.offset;
            int y2 = 12 + serverEntry3.flags * 20 - 3 + this.offset;
            g.setColor(255, 255, 0);
            g.fillArc(x2, y2, 22, 22, 0, 365);
        }

        // Draw each entry
        for (int i = 0; i < super.nodes.length; i++) {
            ServerListData serverEntry2 = (ServerListData) super.nodes[i];
            String entryKey = String.valueOf(serverEntry2.rank);

            Image image = (Image) imageMap.get(entryKey);
            byte locX = serverEntry2.state;
            byte locY = serverEntry2.flags;
            int x = servHeight + locX * 20;
            int y = 12 + locY * 20;

            String logText = ((BaseSerializable) super.nodes[i]).name;

            int nodeState = this.getNodeState(logText, statusMap, decrypt);

            // A non-special node whose state is not 2 is drawn unfilled at level 0. All others
            // take their level from the status type.
            if (nodeState != 2) {
                if (!serverEntry2.flagB) {
                    if (image != null) {
                        drawNode(g, x, y, false, this.checkPulse(serverEntry2, 0), serverEntry2.flagB);
                    }
                    UiPainter.drawNumber(x, y, 0, g);
                    continue;
                }
            }

            byte level = 0;
            ItemInfo info = (ItemInfo) statusMap.get(((BaseSerializable) super.nodes[i]).name);
            if (info != null) {
                level = info.type;
            }

            if(image != null) {
                drawNode(g, x, y, true, this.checkPulse(serverEntry2, level), serverEntry2.flagB);
            }

            UiPainter.drawNumber(x, y, level, g);
        }

        g.setClip(0, 0, screenWidth, GameUiHelper.screenHeight);
    }

    // Returns the index of the entry under the pointer, or -1
    public final byte hitTest() {
        byte hit = -1;

        for (byte index = 0; index < super.nodes.length; ++index) {
            ServerListData entry = (ServerListData) super.nodes[index];
            byte locX = entry.state;
            byte locY = entry.flags;
            // Same offset as drawing, so the 18x18 hit box lines up with the drawn node.
            int x = Layout.panelWidth + locX * 20 + this.offset;
            int y = 12 + locY * 20 + this.offset;

            if (Input.containsArea(x, y, 18, 18)) {
                hit = index;
                break;
            }
        }

        return hit;
    }

    // Tells whether the overlay is drawn on the entry
    private boolean checkPulse(ServerListData entry, int items) {
        boolean found = false;

        if (entry == null) {
            return false;
        }

        // Special nodes show the overlay above level 19, others above maxLevel.
        if (entry.flagB && items > 19) {
            return true;
        }

        if (!entry.flagB && items > maxLevel) {
            return true;
        }

        // The pending entry pulses for 30 frames
        if (GameContext.pendingNodeId != -1) {
            // While a node is pending, every entry name reaching this point must parse as an
            // integer.
            int rankId = Integer.parseInt(((BaseSerializable) entry).name);

            if (rankId == GameContext.pendingNodeId) {
                // One counter for all nodes, advanced on each paint of the pending node. It resets
                // after reaching 31.
                this.pulseCounter++;
                if (this.pulseCounter > 30) {
                    this.pulseCounter = 0;
                    GameContext.pendingNodeId = -1;
                }
                found = true;
            }
        }

        return found;
    }

    /**
     * Color priority: the last flag first, then fill, then the default color.
     */
    private void drawNode(Graphics g, int x, int y, boolean fillCircle, boolean border, boolean pulse) {
        int baseX = x + this.offset;
        int baseY = y + this.offset;
		g.drawImage(GameUiHelper.grayCircleImage, baseX, baseY, 0);
		if (border) {
            UiPainter.drawImageBottomCenter(g, this.mapImage, baseX + 8, baseY + 13);
        }
        if (pulse) {
            g.setColor(15945230);
        } else if (fillCircle) {
            g.setColor(1371468);
        } else {
            g.setColor(1933559);
        }
		g.fillArc(baseX + 3, baseY + 3, 9, 9, 0, 365);
		g.setColor(70, 72, 84);
		g.fillArc(baseX + 5, baseY + 5, 5, 5, 0, 365);
    }
    private static void drawLink(Graphics g, int x1, int y1, int x2, int y2, boolean active) {
        if (active) {
            g.setColor(1933559);
        } else {
            g.setColor(70, 72, 84);
        }
        g.drawLine(x1, y1, x2, y2);
        // Thicken the line
        for(int d = 0; d < 2; ++d) {
            g.drawLine(x1 - d, y1, x2 - d, y2);
            g.drawLine(x1 + d, y1, x2 + d, y2);
            g.drawLine(x1, y1 - d, x2, y2 - d);
            g.drawLine(x1, y1 + d, x2, y2 + d);
        }
    }
    
    // Returns the name of the first selected entry, or null
    public final String getSelectedKey() {
        String key = null;

        for (byte index = 0; index < super.nodes.length; ++index) {
            ServerListData entry = (ServerListData) super.nodes[index];
            if (entry.flagA) {
                key = ((BaseSerializable) entry).name;
                break;
            }
        }

        return key;
    }
}
