/*
 * Holds on-screen notices in five slots, one per kind 0 to 4, fed from a single waiting queue. The
 * add methods build items and pass them to enqueue, which keeps the queue ordered by kind, then
 * group, and merges a repeated kind-0 notice into the existing one. update, called per frame,
 * ticks each shown item, frees expired slots and fills empty ones through promoteToSlot, which
 * takes only the first waiting item of that kind and only when its group allows. paint draws
 * whatever the slots hold, and slot 3 is repositioned on every update, using computeSlotY to stay
 * above the chat lines on the world screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DisplayQueue
{
    /**
     * The slot count equals the number of kinds, so an item's kind doubles as its slot index.
     */
    private static final byte LEVEL_SLOT_COUNT = 5;  
    /**
     * Kind 0 items merge with an equal item already waiting or shown, and slot 0 is refilled in
     * the same update that frees it.
     */
    private static final byte LEVEL_INFO = 0;         
    /**
     * Kind 1 is the only slot hasButton checks, and promotion into it may also take a pending item
     * when the button code is 72.
     */
    private static final byte LEVEL_WARNING = 1;      
    private static final byte LEVEL_ALERT = 2;        
    /**
     * Kind 3 is the one slot moved every update, and like slot 0 it is refilled in the same update
     * that frees it.
     */
    private static final byte LEVEL_TIMED_INFO = 3;   
    private static final byte LEVEL_TIMED_WARNING = 4;
    
    private GameApp context;
    private MessageScreen itemFactory;
    /**
     * One item shown per kind; null means the slot is free to be filled from the queue.
     */
    private QueuedMessage[] slots;
    /**
     * Waiting items sorted by kind ascending, then by group; items with equal kind and group keep
     * arrival order.
     */
    private Vector queue = new Vector(LEVEL_SLOT_COUNT);
    
    public DisplayQueue(GameApp context)
    {
        this.context = context;
        // Shared factory screen handed to every ButtonItem these methods create.
        this.itemFactory = new MessageScreen(this.context);
        this.slots = new QueuedMessage[LEVEL_SLOT_COUNT];
    }

    /**
     * 清空所有显示内容
     * 清空队列和所有槽位
     */
    public final void clearAll()
    {
        // 检查队列是否已初始化
        if (queue != null)
        {
            // 清空队列中的所有元素
            queue.removeAllElements();
            
            // 遍历并释放队列中的所有显示项
            while (queue.size() > 0)
            {
                QueuedMessage item;
                (item = (QueuedMessage)queue.elementAt(0)).clearLabel();
                queue.removeElementAt(0);
            }
            
            // 清空所有槽位
            for (int i = 0; i < LEVEL_SLOT_COUNT; i++)
            {
                clearSlot((byte) i);
            }
        }
    }
    
    /**
     * 清空指定槽位
     * @param slotId 槽位ID (0-4)
     */
    private void clearSlot(byte slotId)
    {
        // 检查槽位ID有效性
        if (slotId < 0 || slotId >= LEVEL_SLOT_COUNT || slots[slotId] == null)
        {
            return;
        }
        
        // 释放并清空指定槽位的显示项
        slots[slotId].clearLabel();
        slots[slotId] = null;
    }
    
    /**
     * 销毁DisplayQueue，释放所有资源
     * 清空所有显示内容，并释放槽位、队列和工厂引用
     */
    public final void dispose()
    {
        // 1. 清空所有显示内容
        clearAll();
        
        // 2. 释放槽位数组
        slots = null;
        
        // 3. 释放队列
        queue = null;
        
        // 4. 释放工厂引用
        itemFactory = null;
    }
    
    /**
     * 绘制所有显示项到屏幕
     * @param graphics 图形上下文
     */
    public final void paint(Graphics graphics)
    {
        // 遍历所有槽位，绘制有效的显示项
        for (int i = 0; i < LEVEL_SLOT_COUNT; i++)
        {
            // Slots paint in kind order, so a higher kind draws over a lower one where they
            // overlap.
            if (slots[i] != null)
            {
                slots[i].paint(graphics);
            }
        }
    }
    
    /**
     * True while slot 1 shows a message box: it takes the keys until it is answered.
     */
    public final boolean hasButton()
    {
        return slots[LEVEL_WARNING] instanceof ButtonItem;
    }

    /**
     * 更新显示队列
     * 更新槽位位置，处理过期显示项，并自动从队列中提升新项目
     */
    public final void update()
    {
        // 遍历所有显示槽位
        for (byte slotId = 0; slotId < LEVEL_SLOT_COUNT; slotId++)
        {
            // 处理槽位中的显示项
            if (slots[slotId] != null)
            {
                // 更新槽位3的位置和宽度
                if (slotId == 3) {
                    // Offline: full screen width at x 0 and y screenHeight - 55. Online:
                    // GameApp.bannerWidth, centred then shifted 5 px left; with screenWidth 240
                    // and bannerWidth 200, x is 15.
                    if(!context.clientContext.isOnline()){
                        ((QueuedMessage)slots[slotId]).width=GameUiHelper.screenWidth;
                        slots[slotId].x = 0;
                        slots[slotId].y = GameUiHelper.screenHeight - 60 + 5;
                    }else{
                        ((QueuedMessage)slots[slotId]).width=GameApp.bannerWidth;
                        slots[slotId]
                        .x = (GameUiHelper.screenWidth - ((QueuedMessage)slots[slotId]).width)/2 - 5;
                        slots[slotId].y = computeSlotY();
                    }

                }

                // 更新显示项，检查是否过期
                boolean isExpired;
                // tick returns true once the item has expired. Slots 0 and 3 are refilled at once;
                // the other kinds stay empty until the next update reaches the else branch.
                if (isExpired = slots[slotId].tick()) {
                    // 显示项已过期，清空槽位
                    slots[slotId].clearLabel();
                    slots[slotId] = null;

                    // 槽位0和3过期后立即从队列中补充新项目
                    if (slotId == 0 || slotId == 3) {
                        promoteToSlot(slotId);
                        // A freshly promoted slot-3 item gets its y at once; its x and width are
                        // set on the following update.
                        if(slotId == 3 && slots[slotId] != null){
                            slots[slotId].y =  computeSlotY();
                        }
                    }
                }
            }
            else
            {
                // 槽位为空，尝试从队列中提升项目
                promoteToSlot(slotId);
            }
        }
    }


    /**
     * Y for the online slot-3 notice: 55 px above the bottom, raised by one lineHeight plus one
     * fontHeight for each chat line shown on the world screen, at most three.
     */
    private int computeSlotY()
    {

        int baseY = GameUiHelper.screenHeight - 60 + 5;
        int spaceY = ScrollingLabel.lineHeight;


        int checkTransactionHeight = 0;
        if(context.clientContext.screenId == ClientContext.SCREEN_WORLD)
        {
            // getSlotCount is subtracted from the limit when the chat lines reach it; a negative
            // count skips the chat adjustment.
            checkTransactionHeight = context.getSlotCount();

            if (checkTransactionHeight>=0){
                int msgHeightCount;
                byte msgIndex = (byte) (context.msgTexts.size()-1);
                // The limit of chat lines is read from option table entry [1][6][1] as a decimal
                // string.
                byte maxShowCount = (byte) Integer.parseInt(GameUiHelper.optionTable[1][6][1]);

                msgHeightCount = 0;
                for (int i=msgIndex;i>=0;i--){
                    TextBlock msg = (TextBlock)context.msgTexts.elementAt(i);
                    // Adds lineCount minus alignX over every message, newest to oldest.
                    msgHeightCount += msg.lineCount - msg.alignX;
                }

                // Worked case: 5 message lines, limit 4 and slot count 1 give 3; with lineHeight
                // 20, fontHeight 16 and screenHeight 320, spaceY is 68 and y is 265 - 68 = 197.
                if(msgHeightCount >= maxShowCount){
                    msgHeightCount = maxShowCount - checkTransactionHeight;
                }

                if(msgHeightCount >3)
                    msgHeightCount = 3;
                spaceY = spaceY+GameUiHelper.fontHeight*msgHeightCount;
            }
        }


        int slotY = baseY - spaceY;
        return slotY;
    }
    
    /**
     * 从队列中提升显示项到指定槽位
     * @param targetSlot 目标槽位ID
     */
    private void promoteToSlot(byte targetSlot)
    {
        // 遍历队列，查找适合目标槽位的项目
        for (int queueIndex = 0; queueIndex < queue.size(); queueIndex++)
        {
            // 获取队列中的项目
            QueuedMessage item = (QueuedMessage)queue.elementAt(queueIndex);
            // Because the queue is sorted by kind, the scan stops at the first item of a higher
            // kind and acts only on the first item of the target kind.
            byte itemType = item.getKind();
            
            // 队列项目类型必须小于等于目标槽位
            if (itemType > targetSlot)
            {
                // 队列项目类型大于目标槽位，停止查找
                return;
            }
            else if (itemType == targetSlot)
            {
                // 类型匹配，检查项目是否可用
                boolean isAvailable = true;
                // Group 1 items wait for clientContext.isAvailable; group 0 and any other group
                // pass. An unavailable head item blocks every later item of its kind, keeping
                // their order.
                byte itemGroup = item.group;

                switch (itemGroup)
                {
                    case 0: // 组0 - 始终可用
                        isAvailable = true;
                        break;
                        
                    case 1: // 组1 - 由游戏状态决定
                        isAvailable = context.clientContext.isAvailable();
                        break;
                }
                
                // 如果项目可用，将其放入目标槽位
                if (isAvailable)
                {
                    // 特殊处理：槽位1的按钮代码为72且有待处理物品时，设置当前物品
                    if (targetSlot == 1 && ((ButtonItem)item).code == 72 && context.pendingItems.size() > 0)
                    {
                        // A code-72 button moving into slot 1 also moves the oldest pending item
                        // into currentItem.
                        context.currentItem = (ItemEntry)context.pendingItems.elementAt(0);
                        context.pendingItems.removeElementAt(0);
                    }
                    
                    // 将项目放入槽位并从队列中移除
                    slots[targetSlot] = item;
                    // The removal comes after the slot is set and the method returns at once, so
                    // the shifted indices are never reused.
                    queue.removeElementAt(queueIndex);
                    return;
                }

                // 项目暂不可用，停止查找
                return;
            }
            // 类型更小，继续查找下一个项目
        }
    }
    /**
     * 将显示项加入队列
     * @param item 要入队的显示项
     */
    private void enqueue(QueuedMessage item)
    {
        // 参数验证：忽略空项
        if (item == null)
        {
            return;
        }
        
        byte itemType = item.getKind();
        byte itemGroup = item.getGroup();
        int insertPosition = -1;
        // Finds the index of the first item with a higher kind, or the same kind and a higher
        // group. Example: kinds/groups (0,0),(1,0),(1,1),(3,0) and a new (1,0) give index 2, just
        // after the existing (1,0).
        int queueSize = queue.size();
        
        // 遍历队列，找到插入位置（按类型和组号升序排列）
        for (int queueIndex = 0; queueIndex < queueSize; queueIndex++)
        {
            QueuedMessage queueItem = (QueuedMessage)queue.elementAt(queueIndex);
            boolean shouldInsertHere = false;
            
            if (queueItem.getKind() == itemType)
            {
                // 类型相同，插入到组号更大的项目之前
                shouldInsertHere = queueItem.getGroup() > itemGroup;
            }
            else if (queueItem.getKind() > itemType)
            {
                // 插入到类型更大的项目之前
                shouldInsertHere = true;
            }
            
            // 找到插入位置
            if (shouldInsertHere)
            {
                insertPosition = queueIndex;
                break;
            }
        }
        
        // 未找到合适位置，添加到队列末尾
        if (insertPosition == -1)
        {
            // No such item, so the new one is appended.
            insertPosition = queue.size();
        }
        
        // 特殊处理：类型0的相同项目只合并计时器
        if (itemType == LEVEL_INFO)
        {
            // 检查前一个项目是否为同类型
            QueuedMessage previousItem = null;
            // A kind-0 item is first compared with the waiting item just before the insert point
            // when that item is kind 0 and at index 1 or higher, otherwise with the item shown in
            // slot 0.
            boolean isSameType = insertPosition - 1 > 0 && 
                               (previousItem = (QueuedMessage)queue.elementAt(insertPosition - 1)).getKind() == LEVEL_INFO;
            
            // 获取可比较的项目（优先使用队列中的前一项，其次是槽位中的项）
            QueuedMessage comparisonItem;
            if (isSameType)
            {
                comparisonItem = previousItem;
            }
            else
            {
                comparisonItem = slots[LEVEL_INFO];
            }
            
            // 如果找到可比较的项目且相等，合并计时器
            if (comparisonItem != null && comparisonItem.equals(item))
            {
                // 合并计时器：取较大值，-1表示永久
                short newTimer = item.getTimer();
                // On a match the new item is dropped and only the timer changes: -1 on either side
                // stays -1, otherwise the longer one wins, so 30 and 50 give 50.
                short existingTimer = comparisonItem.getTimer();
                
                short mergedTimer;
                if (existingTimer == -1 || newTimer == -1)
                {
                    // 任一计时器为永久，结果为永久
                    mergedTimer = -1;
                }
                else
                {
                    // 取较大的剩余时间
                    mergedTimer = newTimer > existingTimer ? newTimer : existingTimer;
                }
                
                comparisonItem.setTimer(mergedTimer);
                return;
            }
            
            // 无法合并，继续正常插入流程
        }
        
        // 执行插入操作
        this.insertAt(item, insertPosition);
    }
    
    /**
     * 在指定位置插入显示项
     * @param item 要插入的显示项
     * @param position 插入位置
     */
    private void insertAt(QueuedMessage item, int position)
    {
        // insertElementAt needs an index within the size, so larger positions append.
        if (position >= this.queue.size())
        {
            // 位置超出队列大小，添加到末尾
            this.queue.addElement(item);
        }
        else
        {
            // 在指定位置插入
            this.queue.insertElementAt(item, position);
        }
    }
    

    public final void addInfo(String s)
    {
        if (StringUtil.isEmpty(s))
        {
            return;
        }

        // Text that StringUtil.isEmpty rejects adds nothing; the same check guards every add
        // method.
        enqueue(new LabelButton(s, LEVEL_INFO));
    }
    


    public final void addWarning(String s)
    {

        if (StringUtil.isEmpty(s))
        {
            return;
        }

        enqueue(new LabelButton(s, LEVEL_WARNING));
    }

    public final void addAlert(String s)
    {
        if (StringUtil.isEmpty(s))
        {
            return;
        }
        // Alerts scroll; both byte arguments are 0 here, while the timed kinds pass their time as
        // the last one.
        enqueue(new ScrollingLabel(LEVEL_ALERT, s, (byte) 0, (byte) 0));

    }
    
    /**
     * Removes every waiting alert as well as the one shown in slot 2.
     */
    public final void clearAlerts()
    {
        // 遍历队列，清除所有警告类型的消息
        for (int i = 0; i < queue.size();)
        {
            QueuedMessage item = (QueuedMessage)queue.elementAt(i);
            if (LEVEL_ALERT == item.getKind())
            {
                item.clearLabel();
                // The index advances only when nothing was removed, because removal shifts the
                // next item into position i.
                queue.removeElementAt(i);
            }
            else
            {
                i++;
            }
        }
        
        // 清除槽位中的警告类型消息
        clearSlot(LEVEL_ALERT);
    }
    

    public final void replaceWithAlert(String s)
    {
        // Clearing first leaves the new alert as the only one waiting, so it takes slot 2 on the
        // next update.
        clearAlerts();
        addAlert(s);
    }

    public final void addTimedInfo(String s, byte time)
    {
        if (StringUtil.isEmpty(s))
        {
            return;
        }

        enqueue(new ScrollingLabel(LEVEL_TIMED_INFO, s, (byte) 0, time));
    }

    public final void addTimedWarning(String s, byte time)
    {
        if (StringUtil.isEmpty(s))
        {
            return;
        }

        enqueue(new ScrollingLabel(LEVEL_TIMED_WARNING, s, (byte) 0, time));
    }
    
    /**
     * Builds a button without queuing it; showButton or hideButton queues it later.
     */
    public final ButtonItem createButton(String label, int code)
    {
        return new ButtonItem(itemFactory, label, code, (short) 200);
    }
    

    public final void showButton(ButtonItem button)
    {
        if (button != null)
        {
            // Group 1 keeps the button waiting until clientContext.isAvailable is true.
            button.group = 1;
            enqueue(button);
        }
    }
    
    /**
     * 将按钮设为组0后加入队列
     * @param item 按钮项
     */
    public final void hideButton(ButtonItem item)
    {
        // 参数验证：忽略空引用
        if (item != null)
        {
            // 设为组0后入队
            item.group = 0;
            // Group 0 buttons are promoted as soon as their slot is free.
            enqueue(item);
        }
    }
    
    /**
     * 添加按钮（组0）
     * @param label 按钮标签
     * @param code 按钮代码
     */
    public final void addButton(String label, int code)
    {

        if (StringUtil.isEmpty(label))
        {
            return;
        }

        hideButton(new ButtonItem(itemFactory, label, code, (short) 200));
    }
    
    /**
     * 添加带位置的按钮（组0）
     * @param label 按钮标签
     * @param code 按钮代码
     * @param x X坐标
     */
    public final void addPositionedButton(String label, int code, int x)
    {
        // 参数验证：忽略空标签
        if (StringUtil.isEmpty(label))
        {
            return;
        }

        // 创建按钮并设置位置
        ButtonItem button = new ButtonItem(itemFactory, label, code, (short) 200);
        // param1 carries the x position; addBoxedButton also sets param2 to y.
        button.param1 = x;
        hideButton(button);
    }
    

    public final void addBoxedButton(String label, int x, int y, int code)
    {

        if (StringUtil.isEmpty(label))
        {
            return;
        }

        ButtonItem li = new ButtonItem(itemFactory, label, code, (short) 200);
        li.param1 = x;
        li.param2 = y;
        hideButton(li);
    }
    
    /**
     * 添加代码固定为631的按钮（组0），参数code与timer未被使用
     * @param label 按钮标签
     * @param code 按钮代码
     * @param timer 计时器ID
     */
    public final void addDisabledButton(String label, int code, short timer)
    {
        // 参数验证：忽略空标签
        if (StringUtil.isEmpty(label))
        {
            return;
        }

        // Built with timer -1 instead of 200; the label is the only argument that reaches the
        // button.
        ButtonItem button = new ButtonItem(itemFactory, label, 631, (short) -1);
        hideButton(button);
    }
}
