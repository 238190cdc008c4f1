/*
 * Reads skill-tree nodes from a stream and paints them as 28-pixel cells on a grid, taking the
 * column from each node's state byte and the row from its flags byte, spaced 30 and 25 pixels
 * apart. load must run first, since it sizes the nodeX, nodeY and nodeNames arrays that drawTree
 * refills on each call. drawTooltip repeats drawTree's vertical scroll rule, so it lines up with
 * the tree.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillTree extends FormulaList
{
   public final boolean load(InputStream stream)
   {
      try
      {
         // A leading byte holds the node count, up to 255; at end of stream read gives -1, the
         // allocation throws and load returns false.
         int totalNodes = stream.read();
         super.nodes = new BaseSerializable[totalNodes];
         for(int i = 0; i < totalNodes; ++i)
         {
            BaseSerializable node;
            (node = new BaseSerializable(this)).read(stream);
            super.nodes[i] = node;
            // With duplicate names, the map keeps the later node while the array keeps both.
            nodeMap.put(node.name, node);
         }
         this.nodeX = new int[totalNodes];
         this.nodeY = new int[totalNodes];
         this.nodeNames = new String[totalNodes];
         // Linking runs after every node is in nodeMap.
         linkNodes();
         stream.close();
         return true;
      }
      catch(Exception e)
      {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Cell positions and names as last drawn, indexed like nodes.
    */
   int[] nodeX;
   int[] nodeY;
   String[] nodeNames;

   public final void drawTree(Graphics g, Hashtable stateMap, Hashtable imageMap, String selectedKey, short baseScore)
   {
      int baseX = GameUiHelper.listStartX + 71;

      UiPainter.drawBottomText("家族技能", g);

      g.setClip(GameUiHelper.listStartX, 37, 460, 210);

      BaseSerializable selectedNode = find(selectedKey);
      byte selectedRow = selectedNode.flags;
      // shift the tree up so the selected node stays inside the clip area
      int baseY = 37;
      // Row 8 gives 37 + 200 = 237 > 210, so baseY becomes 10 and the selected cell sits at y 210;
      // row 6 gives 187 and keeps 37.
      if(37 + selectedRow * 25 > 210)
      {
         baseY = 210 - selectedRow * 25;
      }

      // connectors from each node to its prerequisites
      for(int i = 0; i < super.nodes.length; ++i)
      {
         BaseSerializable node = super.nodes[i];
         imageMap.get(String.valueOf(node.rank));
         byte col = node.state;
         byte row = node.flags;
         int x = col * 30 + baseX;
         int y = baseY + row * 25;
         // Connectors are drawn in a first pass so the cells painted later cover their ends.
         g.setColor(255, 0, 0);
         if(node.dependencyNames != null)
         {
            for(int j = 0; j < node.dependencyNames.length; ++j)
            {
               BaseSerializable prereq = find(node.dependencyNames[j]);
               byte prereqCol = prereq.state;
               byte prereqRow = prereq.flags;
               int prereqX = prereqCol * 30 + baseX;
               int prereqY = baseY + prereqRow * 25;
               // Same column: a 6-pixel bar runs from the node's bottom toward the prerequisite,
               // and six shrinking lines form a downward arrowhead ending at prereqY - 5; with the
               // node at y 37 and the prerequisite at 87, the bar spans y 66 to 78.
               if(col == prereqCol)
               {
                  g.fillRect(x + 5 + 5, y + 28 + 1, 6, prereqY - y - 28 - 10);
                  for(int k = 0; k < 6; ++k)
                  {
                     g.drawLine(prereqX + 5 + 2 + k, prereqY - 10 + k, prereqX + 5 + 13 - k, prereqY - 10 + k);
                  }
               }
               else
               {
                  int direction;
                  if(prereq.state < node.state)
                  {
                     direction = -1;
                  }
                  else
                  {
                     direction = 1;
                  }

                  byte cornerCol = prereq.state;
                  byte cornerRow = node.flags;
                  int cornerX = cornerCol * 30 + baseX;
                  int cornerY = baseY + cornerRow * 25;
                  // The horizontal leg lies on the node's row: for node column 3 and prerequisite
                  // column 1 it is 90 - 30 - 12 = 48 wide from cornerX + 10; for columns 1 and 3
                  // it is 60 - 14 = 46 wide from x + 30.
                  if(direction == -1)
                  {
                     g.fillRect(cornerX + 5 + 5, cornerY + 6, x - cornerX - 7 - 5, 6);
                  } else {
                     g.fillRect(x + 28 + 2, y + 6, cornerX - x - 28 + 14, 6);
                  }
                  g.fillRect(cornerX + 5 + 5, cornerY + 7, 6, prereqY - cornerY - 7 - 7);
                  for(int k = 0; k < 6; ++k)
                  {
                     g.drawLine(prereqX + 5 + 2 + k, prereqY - 10 + k, prereqX + 5 + 13 - k, prereqY - 10 + k);
                  }
               }
            }
         }
      }

      for(int i = 0; i < super.nodes.length; ++i)
      {
         BaseSerializable node = super.nodes[i];
         Image icon = (Image)imageMap.get(String.valueOf(node.rank));
         byte col = node.state;
         byte row = node.flags;
         int x = col * 30 + baseX;
         int y = baseY + row * 25;
         // Cached before the visibility test, so every node gets an entry.
         this.nodeX[i] = x;
         this.nodeY[i] = y;
         this.nodeNames[i] = node.name;

         // only nodes fully inside the visible area are drawn
         if(y >= 37 && y + 28 + 1 <= 247)
         {
            UiPainter.queueOp4(x, y);
            // State 2 draws the icon in colour with the stateMap entry's type, or 0 if absent;
            // other states draw it grayscale with 0.
            if(getNodeState(node.name, stateMap, baseScore) != 2)
            {
               if(icon != null)
               {
                  UiPainter.drawGrayscale(icon, g, x + 2, y + 2, 0, 0, icon.getWidth(), icon.getHeight());
               }
               UiPainter.drawNumber(x + 2, y + 2, 0, g);
            }
            else
            {
               if(icon != null)
               {
                  g.drawImage(icon, x + 2, y + 2, GameUiHelper.topLeft);
               }
               ItemInfo selectedSkill;
               if((selectedSkill = (ItemInfo)stateMap.get(((BaseSerializable)super.nodes[i]).name)) != null)
               {
                  UiPainter.drawNumber(x, y, (int)selectedSkill.type, g);
               }
               else
               {
                  UiPainter.drawNumber(x, y, 0, g);
               }
            }
         }
      }

      UiPainter.drawBlinkIcon(selectedNode.state * 30 + baseX - 1, baseY + selectedNode.flags * 25 - 1, g);

      // Restores the full-screen clip for later drawing.
      g.setClip(0, 0, GameUiHelper.screenWidth, GameUiHelper.screenHeight);
   }
   /**
    * Places a wrapped-label box just past the node's lower right corner and flips it left or up
    * when it would leave the panel.
    */
   public final void drawTooltip(Graphics g, String nodeKey)
   {
      BaseSerializable node = find(nodeKey);
      byte col = node.state;
      byte row = node.flags;
      int centerY = 37;
      if(37 + row * 25 > 210)
      {
         centerY = 210 - row * 25;
      }
      int posX = col * 30 + GameUiHelper.listStartX + 71 + 28 + 4;
      int posY = centerY + row * 25 + 28 + 4;
      if(posX < GameUiHelper.listStartX)
      {
         posX = GameUiHelper.listStartX;
      }
      String label = node.defaultLabel;
      // Width follows the first wrapped line only; height is cellWidth per line plus 4.
      String[] lines = StringUtil.wrap(label, 430);
      int tooltipWidth = GameUiHelper.smallFont.stringWidth(lines[0]) + 4;
      int tooltipHeight = GameUiHelper.cellWidth * lines.length + 4;
      // move the box to the other side of the node when it would leave the panel
      if(posX + tooltipWidth > 460 + GameUiHelper.centerX - 230)
      {
         posX = (posX - 28 - tooltipWidth) - 10;
         if(posX < GameUiHelper.listStartX)
         {
            posX = GameUiHelper.listStartX;
         }
      }
      if(posY + tooltipHeight > 210)
      {
         posY = (posY - 28 - tooltipHeight) - 10;
         if(posY < 37)
         {
            posY = 37;
         }
      }
      UiPainter.queueFillRectMode(posX, posY, tooltipWidth, tooltipHeight, 3691870);

      for(byte i = 0; i < lines.length; ++i)
      {
         UiPainter.drawText(lines[i], posX + 2, posY + 1 + i * GameUiHelper.cellWidth, GameUiHelper.topLeft, -1, 7590856, g);
      }
   }
}
