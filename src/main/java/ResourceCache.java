/*
 * Keeps game resources (images, animations, scenes, icons, world maps) in per-type hashtables
 * keyed by id string, counts references to them, and recycles freed Component objects through 17
 * pooled free lists. acquireResource looks up or builds a resource, then calls requestLoad.
 * requestLoad uses a PackedRecord descriptor from getOrCreateEntry to queue the load on the global
 * loader, load from stored bytes or the packaged file, or defer it. releaseByKey lowers counts;
 * dirty images and animations then enter a doubly linked LRU list whose units are capped, and
 * eviction from its tail pools objects again. Descriptors persist in the "index" store and
 * payloads in per-type stores written by flushPending, and openStores must run before lookups
 * because it builds the descriptor tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

// 资源缓存管理器 - 管理所有游戏资源的加载、缓存和释放
public class ResourceCache {
    
    // LRU缓存链表头和尾（用于未使用资源的LRU缓存管理）
    // lruHead指向最近释放的资源，lruTail指向最久未使用的资源
    private static LoadableResource lruHead = null;
    /**
     * Released resources that still sit in their hashtable are linked here through older (toward
     * the tail) and next (toward the head), so the tail is the one released longest ago.
     */
    private static LoadableResource lruTail = null;
    
    // 缓存大小限制（500个单位，图片资源按像素计算，其他资源按固定大小计算）
    private static final int MAX_CACHE_SIZE = 500;
    /**
     * Sum of the units of nodes in the LRU list. Linking a node adds its size, unlinking subtracts
     * it, and reset sets it back to zero.
     */
    private static int cacheSize = 0;
    
    // 待处理加载队列（存储待写入RecordStore的PackedRecord）
    private static Vector pendingLoads = new Vector();
    
    // 延迟处理队列（requestLoad中需延后处理的资源）
    public static Vector deferredList = new Vector();
    
    public static byte TYPE_INDEX_STORE = 0;
    public static byte lastType;
    
    // 对象池数组（按池索引管理空闲对象的链表，共17个）
    private static Component[] objectPools = new Component[17];
    
    // 图片资源类型标识（TYPE_IMAGE=0）
    public static byte TYPE_IMAGE = 0;
    // 动画资源类型标识（TYPE_ANIMATION=1）
    public static byte TYPE_ANIMATION = 1;
    // 场景资源类型标识（TYPE_SCENE=2）
    public static byte TYPE_SCENE = 2;
    // 图标资源类型标识（TYPE_ICON=3）
    public static byte TYPE_ICON = 3;
    // 世界地图资源类型标识（TYPE_WORLD_MAP=4）
    public static byte TYPE_WORLD_MAP = 4;
    
    // 存储名称数组（5种资源类型对应的RecordStore名称：img=图片, obj=动画, scn=场景, pgg=图标, wmp=世界地图）
    public static final String[] RECORD_NAMES = {"img", "obj", "scn", "pgg", "wmp"};
    
    // 资源类型标签
    public static final String[] TAG_LABELS = {"\u56fe\u5f62\u8d44\u6e90", "\u52a8\u753b\u8d44\u6e90", "\u573a\u666f\u6570\u636e", "\u56fe\u6807\u8d44\u6e90", "\u4e16\u754c\u5730\u56fe"};
    
    // 按类型分组的资源哈希表数组（resourceName -> LoadableResource）
    private static Hashtable[] resourceTables = new Hashtable[5];
    
    // RecordStore数组（5种类型对应的存储实例，用于存储序列化的资源数据）
    private static RecordStore[] dataRecs = new RecordStore[5];
    
    // 描述符RecordStore（存储PackedRecord描述符，用于记录元数据）
    private static RecordStore descRec;
    
    // 按类型分组的描述符哈希表数组（idText -> PackedRecord）
    private static Hashtable[] descrTables = new Hashtable[5];
    
    // 全局加载器实例（负责排队加载资源）
    public static GameApp loader = null;
    
    // 代际计数器（每次reset递增，并决定reset时清除的资源类型）
    static byte cacheGeneration = 0;
    
    // 缓存的类对象（用于读取资源文件）
    private static Class ownerClass = null;
    
    // 从LRU缓存链表中移除资源节点（链表操作：修改parent2和next指针）
    private static void unlinkCacheNode(LoadableResource res) {
        if (res == null) return;
        // 更新缓存大小
        updateCacheAccounting(res, false);
        
        // 从双向链表中移除节点
        if (res.next != null) {
            res.next.older = res.older;
        } else {
            // A node with no newer neighbour is the head, so the head falls back to its older
            // node.
            lruHead = res.older;
        }
        // If older is null, the node is the tail, so the tail moves up to the newer neighbour.
        if (res.older != null) {
            res.older.next = res.next;
        } else {
            lruTail = res.next;
        }
        
        // 清空节点指针
        res.older = null;
        // Clearing both links lets releaseByKey relink this node later as a fresh head without
        // stale neighbours.
        res.next = null;
    }
    
    // 更新缓存大小统计（图片资源按像素/512计算，其他资源按20单位计算）
    private static void updateCacheAccounting(LoadableResource res, boolean add) {
        if (res == null) return;
        
        // 计算资源占用的缓存单位数
        int size;
        if (res.typeIndex == 0) {  // 图片资源：按像素总数/512计算（每512像素约占1单位）
            // Width times height shifted right by 9 divides by 512 and rounds down. A 176 by 208
            // sheet has 36608 pixels and counts as 71 units, while a 16 by 16 image counts as 0.
            size = (((SpriteSheet) res).imageHeight * ((SpriteSheet) res).imageWidth) >> 9;
        } else {
            size = 20;  // 其他资源：固定占用20单位
        }
        
        // 增加或减少缓存大小
        cacheSize += add ? size : -size;
        
        // 超过缓存限制时，释放最久未使用的资源
        if (add && cacheSize >= MAX_CACHE_SIZE) {
            // With an empty list there is nothing to evict. Only one node leaves per call, so
            // cacheSize can stay at or above 500 until later additions evict more.
            if (lruTail == null) return;
            
            // 取出LRU尾部的资源并释放它
            LoadableResource victim = lruTail;
            // unlinkCacheNode calls back into this method with add false, which subtracts the
            // victim's size without starting another eviction.
            unlinkCacheNode(lruTail);
            
            // 从哈希表中删除资源
            Hashtable table = resourceTables[victim.typeIndex];
            if (table == null) return;
            
            // The object pooled is whatever the table maps the victim's name to. If the name is no
            // longer mapped, the victim is only unlinked.
            LoadableResource res2 = (LoadableResource) table.get(victim.resourceName);
            if (res2 != null) {
                res2.refCount = 0;  // 引用计数清零
                table.remove(victim.resourceName);
                res2.state = 0;  // 状态清零
                releaseObject(res2);  // 将资源对象放回对象池
            }
        }
    }
    
    // 初始化资源缓存系统（创建队列处理器实例）
    public static void initialize() {
        // The new QueueWorker is not stored in any field here.
        new QueueWorker();
    }
    
    // 处理待处理加载队列，将所有PackedRecord写入RecordStore
    public static void flushPending() {
        // Entries are written oldest first, and each is removed only after flushEntry returns, so
        // an exception leaves that entry at the front of the queue.
        while (pendingLoads.size() > 0) {
            // 将PackedRecord写入RecordStore
            flushEntry((PackedRecord) pendingLoads.elementAt(0));
            pendingLoads.removeElementAt(0);
        }
    }
    
    // 加载系统资源（设置为常驻资源，引用归零时不会被释放）
    public static void loadSystemResources() {
        // 1. 加载图片资源1000，设置为常驻
        GameUiHelper.actionMenu = (SpriteSheet) acquireResource((byte) 0, String.valueOf(1000), false);
        // A nonzero flags value makes releaseByKey return before caching or pooling, so this sheet
        // stays in its table after its count reaches zero.
        GameUiHelper.actionMenu.flags = 1;
        
        // 2. 加载动画资源2000，设置为常驻
        GameUiHelper.leftPanel = (Sprite) acquireResource(TYPE_ANIMATION, "2000", false);
        // Animation ids come from pool 8 as Sprite objects and are pinned the same way.
        GameUiHelper.leftPanel.flags = 1;
        
        // 3. 加载动画资源2016，设置为常驻
        GameUiHelper.rightPanel = (Sprite) acquireResource(TYPE_ANIMATION, "2016", false);
        GameUiHelper.rightPanel.flags = 1;
    }
    
    // 打开所有资源存储（初始化5种类型的描述符表和数据RecordStore）
    public static void openStores() {
        // Any failure is printed and ends the method, which leaves later stores unopened or later
        // descriptors unread.
        try {
            RecordEnumeration enumeration = null;
            
            // 遍历5种资源类型，初始化对应的描述符表和数据RecordStore
            for (int i = 0; i < 5; i++) {
                // Each call replaces the descriptor tables with empty ones, so after a reopen only
                // descriptors saved in the index store are present.
                descrTables[i] = new Hashtable();  // 创建描述符哈希表
                // Passing true makes RMS create the store when it does not exist.
                dataRecs[i] = RecordStore.openRecordStore(RECORD_NAMES[i], true);  // 打开数据存储
            }
            
            // 打开描述符存储，并枚举所有描述符记录
            descRec = RecordStore.openRecordStore("index", true);
            // A null filter and comparator with keepUpdated false enumerates every record present
            // now, in an order chosen by the RMS implementation.
            enumeration = descRec.enumerateRecords(null, null, false);
            
            // 遍历所有描述符记录，恢复到内存中
            while (enumeration.hasNextElement()) {
                PackedRecord record = new PackedRecord();
                // The RMS record id is kept in reserved2, so saveEntry later overwrites this
                // record instead of adding one, and deleteEntry can remove it.
                record.reserved2 = enumeration.nextRecordId();  // 获取记录ID
                
                // 从RecordStore读取描述符数据并解析
                if (record.unpack(descRec.getRecord(record.reserved2))) {
                    // 将描述符注册到对应类型的哈希表
                    registerEntry(record);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    // 清理指定类型的所有资源（关闭RecordStore、清空哈希表、删除存储文件）
    private static boolean clearType(byte type) {
        // Returns true only for the world map type, which also deletes the index store. Any
        // exception is printed and the flag reached so far is returned.
        boolean isSceneType = false;
        try {
            // 获取该类型的资源哈希表
            Hashtable table = resourceTables[type];
            if (table != null) {
                // 遍历该类型的所有资源，清空引用并删除
                Enumeration elements = table.elements();
                while (elements.hasMoreElements()) {
                    LoadableResource res = (LoadableResource) elements.nextElement();
                    if (res != null) {
                        // update runs on each resource before the table is dropped. The objects
                        // are not returned to the pools here.
                        res.update();  // 更新资源状态
                    }
                }
                table.clear();  // 清空哈希表
                // With the table gone, the next acquireResource for this type builds a new one.
                resourceTables[type] = null;  // 删除哈希表引用（便于GC）
            }
            
            // 清空描述符表
            if (descrTables[type] != null) {
                // The descriptor table is emptied but kept, so getOrCreateEntry can still use it
                // afterwards.
                descrTables[type].clear();
            }
            
            // 关闭数据RecordStore并删除存储文件
            if (dataRecs[type] != null) {
                // The store is closed and then deleted by name. dataRecs keeps the closed
                // reference until openStores reopens the store.
                dataRecs[type].closeRecordStore();
                RecordStore.deleteRecordStore(RECORD_NAMES[type]);
            }
            
            // 世界地图特殊处理：同时清空描述符存储
            if (type == TYPE_WORLD_MAP) {
                if (descRec != null) {
                    descRec.closeRecordStore();
                    // Deleting "index" removes the saved descriptors of every type, not only the
                    // world map's. reset then reopens all stores.
                    RecordStore.deleteRecordStore("index");
                }
                isSceneType = true;  // 返回true表示世界地图已清空
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSceneType;
    }
    
    // 关闭所有资源（释放所有哈希表、RecordStore和对象池）
    public static final void closeAll() {
        // Unlike clearType, this only closes the record stores and leaves their data on the
        // device.
        try {
            // 遍历5种资源类型，释放所有资源
            for (int i = 0; i < 5; i++) {
                // 清空资源哈希表
                Hashtable table = resourceTables[i];
                if (table != null) {
                    Enumeration elements = table.elements();
                    while (elements.hasMoreElements()) {
                        LoadableResource res = (LoadableResource) elements.nextElement();
                        if (res != null) {
                            res.update();
                        }
                    }
                    table.clear();
                    resourceTables[i] = null;
                }
                
                // 关闭该类型的RecordStore
                if (dataRecs[i] != null) {
                    dataRecs[i].closeRecordStore();
                }
                
                // 清空描述符表
                if (descrTables[i] != null) {
                    descrTables[i].clear();
                }
            }
            
            // 关闭描述符RecordStore
            if (descRec != null) {
                descRec.closeRecordStore();
            }
            
            // 释放所有对象池中的对象（遍历每个对象池链表并清空）
            for (int i = 0; i < 17; i++) {
                Component obj = objectPools[i];
                while (obj != null) {
                    // Pooled objects are chained through parent, so the next link is read before
                    // it is cleared.
                    Component nextObj = obj.parent;
                    obj.parent = null;  // 清空父节点引用（便于GC）
                    obj = nextObj;
                }
                objectPools[i] = null;  // 清空池引用
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        triggerGc();
    }
    
    // 获取或创建资源描述符（如果不存在，则从资源包中创建）
    public static final PackedRecord getOrCreateEntry(byte typeIndex, String id) {
        // The table for the type exists only after openStores has run.
        Hashtable table = descrTables[typeIndex];
        PackedRecord record = (PackedRecord) table.get(id);
        
        if (record == null) {
            // 描述符不存在，获取资源流并注册
            String recordName = RECORD_NAMES[typeIndex];

                // 从类加载器获取资源流并检查存在性
                InputStream in = ((Class) ((ownerClass == null ? (ownerClass = loadClass("ResourceCache")) : ownerClass)))
                                                                .getResourceAsStream(
                                                                    new StringBuffer().append(StreamReader.basePath).append(recordName).append("/").append(id).append(".").append(recordName).toString());
                // The path is basePath, then name, "/", id, "." and name again. For type 1 and id
                // 2000 that is basePath followed by obj/2000.obj. Only null versus non-null
                // matters here, and ownerClass is looked up once by name and then reused.
                boolean fileExists = (in != null);
            
            // 创建新的资源描述符并注册到哈希表
            record = new PackedRecord(id, 0, 0, typeIndex, fileExists, -1);
            // Nothing is written to the index store here. registerEntry chooses the table from the
            // low four bits of mode, not from typeIndex directly.
            registerEntry(record);
        }
        
        return record;
    }
    
    // 删除资源（从描述符表和RecordStore中删除指定资源）
    public static final void removeEntry(byte typeIndex, String id) {
        // Only the index-store row is deleted. The payload in the type's data store and any live
        // resource in resourceTables are left as they are.
        Hashtable table = descrTables[typeIndex];        PackedRecord record = (PackedRecord) table.get(id);
        if(record != null) {
            // 从描述符表中删除
            table.remove(id);
            
            // 如果已加载到RecordStore，则从RecordStore中删除记录
            if(record.reserved2 != -1) {
                deleteEntry(record);
            }
        }
    }
    
    // 保存资源描述符到描述符RecordStore（序列化并写入存储）
    private static void saveEntry(PackedRecord entry) {
        // 将PackedRecord序列化为字节数组
        byte[] data = entry.pack();
        
        // A reserved2 of -1 marks a descriptor with no row in the index store. addRecord returns
        // the new RMS id, or -1 or -2 on failure, and that value is stored as is.
        if (entry.reserved2 == -1) {
            // 新资源，添加到描述符RecordStore并获取记录ID
            entry.reserved2 = addRecord(descRec, data);
        } else {
            // 已存在的资源，更新描述符RecordStore中的记录
            writeRecord(descRec, entry.reserved2, data);
        }
    }
    
    // 从描述符RecordStore中删除记录（用于删除指定资源）
    private static void deleteEntry(PackedRecord entry) {
        // Descriptors never saved have no index row to delete.
        if (entry.reserved2 != -1) {
            removeRecord(descRec, entry.reserved2);
        }
    }
    
    // 注册资源描述符到对应类型的哈希表
    private static void registerEntry(PackedRecord record) {
        // 提取资源类型（flags的低4位）
        int typeIndex = (record.mode & 15);
        
        // 将描述符添加到对应类型的描述符表
        Hashtable table = descrTables[typeIndex];
        // An existing entry with the same serialStr is kept, so a duplicate read from the store or
        // created later is dropped.
        if (!table.containsKey(record.serialStr)) {
            table.put(record.serialStr, record);
        }
    }
    
    // 释放对象并放回对象池（用于对象复用，减少GC压力）
    public static final void releaseObject(Component obj) {
        // depth must equal the index obtainObject uses for the object's class. Otherwise a later
        // obtainObject can return an object of the wrong type for that pool.
        byte poolIndex = obj.depth;  // 对象的池索引（也代表对象类型）
        // Objects with an index of 17 or more are not pooled, and update is not called on them.
        if (poolIndex >= 17) return;  // 池索引超出范围
        
        // 先更新对象状态
        obj.update();
        
        // 将对象放回对应的池（使用parent指向当前链表头，形成新的链表头）
        obj.parent = objectPools[poolIndex];
        // Each pool is a stack linked through parent. A push sets parent to the old head and makes
        // this object the new head.
        objectPools[poolIndex] = obj;
    }
    
    // 从对象池获取指定类型的对象（如果池中有则复用，否则创建新对象）
    public static Component obtainObject(byte component) {
        // Pools 6 and 11 have no constructor branch below, so with an empty pool they return null.
        if(component >= 17) return null;
        
        // Popping takes the head and moves the head to its parent.
        Component obj = objectPools[component];
        if(obj != null) {
            // 池中有对象，复用它
            objectPools[component] = obj.parent;  // 更新链表头
            obj.parent = null;  // 清空链表指针
            return obj;
        }
        
            // 池中无对象，创建新对象
            if(component == 0)
                obj = new MapSprite();
            else if(component == 1)
                obj = new AnimatedMapObject();
            else if(component == 2)
                obj = new MapCharacter();
            else if(component == 3)
                obj = new PlayerCharacter();
            else if(component == 4)
                obj = new SpriteEffect();
            else if(component == 5)
                obj = new PoolType5();
            else if(component == 7)
                obj = new SpriteSheet();
            else if(component == 8)
                obj = new Sprite();
            else if(component == 9)
                obj = new PackedImageLoader();
            else if(component == 10)
                obj = new GameMap();
            else if(component == 12)
                obj = new PoolType12();
            else if(component == 13)
                obj = new MapObject();
            else if(component == 14)
                obj = new PoolType14();
            else if(component == 16)
                obj = new PoolType16();
            else if(component == 15)
                obj = new ItemListPage();
        
        return obj;
    }
    
    // 触发垃圾回收（先故意触发解析异常，再在异常处理中调用System.gc()）
    public static final void triggerGc() {
        try {
            Integer.parseInt("a");  // 必然抛出NumberFormatException
        } catch (Exception ex) {
            // System.gc only asks the VM to collect, and nothing here waits for memory to be
            // freed.
            System.gc();
        }
    }
    
    // 请求加载资源（检查描述符状态，交给加载器或从RecordStore加载）
    public static boolean requestLoad(LoadableResource res, boolean deferRender) {
        byte type = res.typeIndex;
        String id = res.resourceName;
        
        // 验证资源类型有效性
        if (type < 0 || type >= 5) return false;
        // 数字编号为负时不加载
        if (res.size < 0) return false;
        
        // 获取或创建资源描述符
        PackedRecord entry = getOrCreateEntry(type, id);
        // The descriptor's state chooses the path: 0 queues a load, 1 reports success without
        // loading, 2 refuses, and any other value loads now or defers.
        byte refCount = entry.state;  // 描述符的加载状态
        
        // 状态0：交给加载器排队处理
        if (refCount == 0) {
            // With no loader set, a state-0 descriptor cannot be queued. acquireResource then
            // returns null and does not add the resource to its table.
            if (loader != null) {
                loader.queueLoad(entry);  // 添加到加载队列
                return true;
            }
            return false;
        }
        
        // 状态2：无法加载
        if (refCount == 2) return false;
        
        // 状态1：直接返回成功
        if (refCount == 1) return true;
        
        // 根据标志位0x80决定加载方式
        if ((entry.mode & 128) != 0) {
            // Bit 0x80 of mode selects the packaged file as the source, and stored bytes are used
            // otherwise. In both cases deferRender only puts res on deferredList, which
            // releaseByKey checks.
            if (deferRender) {
                deferredList.addElement(res);  // 添加到延迟处理队列
            } else {
                res.loadFromResource();  // 直接从资源包加载
            }
        } else if (deferRender) {
            deferredList.addElement(res);  // 添加到延迟处理队列
        } else {
            // 获取数据字节，如缓存中无则从RecordStore读取
            byte[] data = entry.descData;
            // descData holds bytes not yet flushed. Once flushEntry has cleared it, the bytes are
            // read back from the data store by the descriptor's ctrl id.
            if (data == null) {
                data = readEntryBytes(type, id);
            }
            
            // If no bytes are found, the method still returns true and the resource stays
            // unloaded.
            if (data != null) {
                res.loadFromBytes(data);  // 从字节数据加载
            }
        }
        
        return true;
    }
    
    // 查找已存在的资源（用于复用缓存中的资源对象）
    public static final LoadableResource findResource(byte type, String id) {
        // No reference is taken. If other holders release the resource to zero, it can be pooled
        // while the caller still holds it.
        Hashtable table = resourceTables[type];
        if (table != null) {
            return (LoadableResource) table.get(id);
        }
        return null;
    }
    
    // 获取资源对象（首次获取会创建对象并加载，再次获取会增加引用计数）
    public static LoadableResource acquireResource(byte type, String id, boolean deferRender) {
        // 获取或创建资源哈希表
        Hashtable table = resourceTables[type];
        // Tables are created on first use for each type. clearType and closeAll drop them.
        if (table == null) {
            table = new Hashtable();
            resourceTables[type] = table;
        }
        
        // 查找已存在的资源
        LoadableResource res = (LoadableResource) table.get(id);
        
        if (res == null) {  // 资源不存在，需要新建
            // 从对象池获取资源对象
            if (type == TYPE_ANIMATION) {
                // Pool indices by type are 8 for animation, 7 for image, 9 for icon and 10 for
                // world map.
                res = (LoadableResource) obtainObject((byte) 8);  // 精灵
            } else if (type == 0) {
                res = (LoadableResource) obtainObject((byte) 7);  // 图片
                ((LoadableResource) res).dirty = true;  // 释放后可进入LRU缓存
            } else if (type == TYPE_ICON) {
                res = (LoadableResource) obtainObject((byte) 9);  // 图标
            } else if (type == TYPE_WORLD_MAP) {
                res = (LoadableResource) obtainObject((byte) 10);  // 世界地图
            }
            
            // 设置资源属性并请求加载
            res.resourceName = id;
            // The id must parse as a decimal int, and the cast to short wraps it. "2016" gives
            // 2016, "40000" wraps to -25536 and is refused as negative, and a null id gives -1,
            // which is refused as well.
            res.size = (short) (id == null ? -1 : Integer.parseInt(id));  // 解析资源ID为short
            // On failure the object taken from the pool is neither stored nor returned, and no
            // count is taken.
            if (!requestLoad(res, deferRender)) {
                return null;  // 加载失败
            }
            // 添加到资源哈希表
            table.put(id, res);
        } else {  // 资源已存在
            // A count of zero or less marks a released resource still held in the table. It is
            // unlinked from the LRU list before being handed out again.
            if (res.refCount <= 0) {
                // 从LRU缓存链表中移除（重新加入使用状态）
                unlinkCacheNode(res);
            }
        }
        
        // 增加引用计数
        res.refCount++;
        return res;
    }
    
    // 释放资源引用（减少引用计数，计数为0时释放资源或加入LRU缓存）
    public static final LoadableResource releaseResource(LoadableResource res) {
        // The type and name stored on the resource are the lookup key.
        return releaseByKey(res.typeIndex, res.resourceName);
    }
    
    // 根据类型和ID释放资源引用（灵活的资源释放接口）
    public static final LoadableResource releaseByKey(byte type, String id) {
        // 获取资源哈希表
        Hashtable table = resourceTables[type];
        if (table == null) return null;
        
        if (id == null) return null;
        
        // 通过ID查找资源
        LoadableResource res = (LoadableResource) table.get(id);
        if (res == null) return null;
        // A resource already at zero is returned unchanged, so extra releases neither push the
        // count negative nor link the node twice.
        if (res.refCount <= 0) return res;  // 引用计数已为0
        
        res.refCount--;  // 减少引用计数
        
        // 引用计数大于0，直接返回
        if (res.refCount > 0) return res;
        // 常驻资源不释放
        if (res.flags != 0) return res;
        
        // 根据资源类型决定处理方式
        if (res.typeIndex == 0 || res.typeIndex == TYPE_ANIMATION) {
            // A resource still waiting on deferredList is removed from it and pooled at once
            // instead of being cached.
            boolean doRemove = false;
            
            // 检查资源是否在延迟处理队列中
            for (int i = 0; i < deferredList.size(); i++) {
                if (res == deferredList.elementAt(i)) {
                    deferredList.removeElementAt(i);  // 从延迟处理队列移除
                    doRemove = true;
                    break;
                }
            }
            
            if (!doRemove) {
                // 检查资源是否可进入LRU缓存
                if (res.dirty) {
                    // 计算资源大小并加入LRU缓存链表
                    // Accounting runs before linking, so the eviction it may trigger can only pick
                    // an older node, not this one.
                    updateCacheAccounting(res, true);
                    
                    // 将资源加入LRU双向链表
                    if (lruHead == null) {
                        lruTail = res;
                        lruHead = res;
                        res.next = null;
                        res.older = null;
                    } else {
                        // New nodes go on the head side, so the tail holds the node released
                        // longest ago, and eviction takes it first.
                        res.older = lruHead;
                        lruHead.next = res;
                        lruHead = res;
                    }
                } else {
                    // Images or animations that are not dirty skip the cache and go back to their
                    // pool immediately.
                    doRemove = true;
                }
            }
            
            // 如果需要删除，从哈希表中删除并放回对象池
            if (doRemove) {
                table.remove(id);
                res.state = 0;
                releaseObject(res);
            }
        } else {
            // 其他类型资源，直接从哈希表删除并放回对象池
            table.remove(id);
            // Scenes, icons and world maps are never cached: reaching zero pools them immediately.
            res.state = 0;
            releaseObject(res);
        }
        // The returned object may already be back in a pool, and the next obtainObject for that
        // pool can hand it out again.
        return res;
    }

    // 将资源加入待处理加载队列（写入RecordStore的队列）
    public static boolean enqueueLoad(PackedRecord record) {
        // Nothing is written until flushPending runs. The result is always true.
        pendingLoads.addElement(record);
        return true;
    }
    
    // 将PackedRecord写入RecordStore（实际的资源持久化操作）
    public static void flushEntry(PackedRecord record) {
        // 获取PackedRecord中的字节数据
        byte[] data = record.descData;
        // A descriptor with no pending bytes skips the data store but is still saved to the index
        // store below.
        if (data != null) {
            // 根据类型位选择对应的RecordStore
            byte quality = record.getTypeBits();
            // The data store is chosen by the descriptor's getTypeBits result.
            RecordStore store = dataRecs[quality];
            
            // 判断是更新还是新建记录
            if (record.ctrl != -1) {
                // 更新已有的记录（写入结果不做处理）
                writeRecord(store, record.ctrl, data);
            } else {
                // 新建记录
                int ticket = addRecord(store, data);
                // A failed add returns -1 or -2. Neither is stored, so ctrl stays -1 and the next
                // flush tries to add again.
                if (ticket != -1) {
                    // 记录到描述符中
                    record.ctrl = (short) ticket;
                }
            }
        }

        // 将描述符信息保存到描述符RecordStore
        saveEntry(record);
        // 清空payload缓存（已写入RecordStore）
        record.descData = null;
    }
    
    // 从RecordStore读取资源字节数据（用于缓存或回退加载）
    public static byte[] readEntryBytes(byte typeIndex, String id) {
        // 获取对应类型的描述符表
        Hashtable table = descrTables[typeIndex];
        // 查找资源描述符
        PackedRecord record = (PackedRecord) table.get(id);
        
        // 从对应的RecordStore读取数据
        RecordStore store = dataRecs[typeIndex];
        // A descriptor for the id must exist; requestLoad ensures it by calling getOrCreateEntry
        // first. A ctrl of -1 makes readRecord return null.
        return readRecord(store, record.ctrl);
    }

    /**
     * Removes the payload row from the type's data store, while deleteEntry removes the index row.
     * Returns false when there is no store, no ctrl id, or the delete fails.
     */
    private static synchronized boolean deleteRecord(PackedRecord record) {
        if (null == record) {
            return false;
        }

        RecordStore ds = (RecordStore) dataRecs[record.getTypeBits()];
        if (null == ds) {
            return false;
        }

        try {

            if (record.ctrl == -1) {
                return false;
            }

            ds.deleteRecord(record.ctrl);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * 把数据添加到指定的记录体中
     *
     * @param ds RecordStore 用户操作的对象
     * @param data byte[] 需要添加到记录体中的数据
     * @return int -1：添加记录失败 -2：记录存储空间已满 其他值为记录的索引号
     */
    private static int addRecord(RecordStore ds, byte[] data) {
        try {
            // Locking on the store object makes this wait for readRecord, writeRecord and
            // removeRecord calls running on the same store.
            synchronized (ds) {
                return ds.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreFullException rsfe) {
            rsfe.printStackTrace();
            return -2;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * 获取记录体中存储的数据
     *
     * @param ds RecordStore 用户操作的对象
     * @param index int 需要获取记录体数据的索引
     * @return byte[] 记录体中存储的数据，如果读取失败，则返回null
     */
    private static byte[] readRecord(RecordStore ds, int index) {
        if (ds == null) {
            return null;
        }

        // A negative id, such as a ctrl of -1 for a payload never flushed, returns null without
        // touching the store.
        if (index < 0) {
            return null;
        }

        try {
            synchronized (ds) {
                return ds.getRecord(index);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 把数据保存到了指定的记录体中
     *
     * @param ds RecordStore 用户操作的对象
     * @param index int 记录体的索引
     * @param data byte[] 需要写入的数据
     * @return int 数据保存成功与否的标志
     *          1  成功
     *         -1  操作失败
     *         -2  由于RMS空间不够,数据写入失败
     */
    private static int writeRecord(RecordStore ds, int index, byte[] data) {
        try {
            synchronized (ds) {
                ds.setRecord(index, data, 0, data.length);
            }
            return 1;
        } catch (RecordStoreFullException exp) {
            exp.printStackTrace();
            return -2;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return -1;
    }

    /**
     * 删除记录体中的数据
     *
     * @param ds RecordStore 用户操作的对象
     * @param index int 需要删除的记录体的索引号
     * @return boolean 删除是否成功的标志
     */
    private static boolean removeRecord(RecordStore ds, int index) {
        try {
            synchronized (ds) {
                // A null store throws inside the try, and the method reports it as false.
                ds.deleteRecord(index);
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    
    // 保存userinfo记录
    public static synchronized void saveUserInfo() {
        RecordStore ds = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream os = null;
        
        try {
            // 取得RecordStore对象
            ds = RecordStore.openRecordStore ("userinfo", true);
            // A new store gives its first record id 1. With exactly one record, that id is
            // overwritten; otherwise a new record is added.
            int num = ds.getNumRecords();
            
            // 写流对象
            bos = new ByteArrayOutputStream ();
            os = new DataOutputStream (bos);
            
            // 写数据
            try {
                // The field order must match loadUserInfo exactly, since nothing is tagged:
                // boolean, three UTF strings, short, byte, seven more UTF strings, byte, int.
                os.writeBoolean (AccountScreen.rememberAccount);
                os.writeUTF (GameUiHelper.fieldValues[0]);
                os.writeUTF (GameUiHelper.fieldValues[1]);
                os.writeUTF (GameUiHelper.fieldValues[2]);
                
                os.writeShort (GameUiHelper.selectedSlot);
                os.writeByte (GameUiHelper.menuState);
                os.writeUTF (GameUiHelper.fieldValues[3]);
                os.writeUTF (GameUiHelper.fieldValues[4]);
                os.writeUTF (GameUiHelper.fieldValues[5]);
                os.writeUTF (GameUiHelper.fieldValues[6]);
                os.writeUTF (GameUiHelper.fieldValues[7]);
                os.writeUTF (GameUiHelper.RoleLevel);
                os.writeUTF (GameUiHelper.accountName);
                os.writeByte (ConnectionConfig.loadProgressPercent);
                os.writeInt (GameUiHelper.actionDirection);
                
                os.flush ();
                byte[] array = bos.toByteArray ();
                
                if (num == 1) {
                    // 覆盖
                    ds.setRecord (1, array, 0, array.length);
                } else {
                    // 添加
                    ds.addRecord (array, 0, array.length);
                }
                
            } catch (IOException ioEx) {
                // On IOException nothing is written, but the finally block still closes the
                // streams and the store.
                return;
            } finally {
                // 关闭
                try {
                    os.close ();
                    bos.close ();
                } catch (IOException ioEx) {
                }
                
                ds.closeRecordStore ();
                
                System.gc ();
            }
        } catch (RecordStoreNotOpenException nOpenEx) {
            // Store errors are ignored, and no data is written then.
            return;
        } catch (RecordStoreException ex) {
        }
    }
    
    // 读取userinfo记录
    // @return 是否有存盘
    public static synchronized boolean loadUserInfo() {
        RecordStore ds = null;
        ByteArrayInputStream bis = null;
        DataInputStream is = null;
        
        try {
            // 取得RecordStore对象
            ds = RecordStore.openRecordStore ("userinfo", true);
            
            int num = ds.getNumRecords();
            // Any count other than one record means there are no saved settings.
            if (num != 1) {
                return false;
            }
            
            byte[] data = ds.getRecord (1);
            
            // 读取流
            bis = new ByteArrayInputStream (data);
            is = new DataInputStream (bis);
            
            // 读取数据
            try {
                // Fields are read in the order saveUserInfo writes them. A short record raises
                // EOFException, an IOException, and the fields read before it keep their new
                // values.
                AccountScreen.rememberAccount = is.readBoolean ();
                GameUiHelper.fieldValues[0] = is.readUTF ();
                GameUiHelper.fieldValues[1] = is.readUTF ();
                GameUiHelper.fieldValues[2] = is.readUTF ();
                
                GameUiHelper.selectedSlot = is.readShort ();
                GameUiHelper.menuState = is.readByte ();
                GameUiHelper.fieldValues[3] = is.readUTF ();
                GameUiHelper.fieldValues[4] = is.readUTF ();
                GameUiHelper.fieldValues[5] = is.readUTF ();
                GameUiHelper.fieldValues[6] = is.readUTF ();
                GameUiHelper.fieldValues[7] = is.readUTF ();
                GameUiHelper.RoleLevel = is.readUTF ();
                GameUiHelper.accountName = is.readUTF ();
                ConnectionConfig.loadProgressPercent = is.readByte ();
                GameUiHelper.actionDirection = is.readInt ();
            } catch (IOException e) {
                // On a failed read the progress value is reset and the method reports that there
                // is no saved data.
                ConnectionConfig.loadProgressPercent = 0;
                return false;
            } finally {
                // 关闭
                try {
                    is.close ();
                } catch (IOException e) {
                }
                
                System.gc ();
            }
            
            return true;
            
        } catch (RecordStoreNotOpenException nOpenEx) {
            return false;
        } catch (RecordStoreException ex) {
            return false;
        }
    }
    
    /**
     * With records present, the byte stored for accountId ends up in GameUiHelper.accessLevel, or
     * 0 if the account has none. With no records, accessLevel is left unchanged.
     */
    public static synchronized void loadFirstInfo(int accountId) {
        RecordStore ds = null;
        
        try {
            // 取得RecordStore对象
            ds = RecordStore.openRecordStore ("firstinfo", true);
            int num = ds.getNumRecords();
            
            if (num > 0) {
                findFirstInfoRecord (num, ds, accountId, true);
            }
            
            // 关闭
            ds.closeRecordStore ();
        } catch (RecordStoreNotOpenException nOpenEx) {
            return;
        } catch (RecordStoreException ex) {
            return;
        }
    }
    
    public static synchronized void saveFirstInfo(int accountId, byte value) {
        RecordStore ds = null;
        
        try {
            // 取得RecordStore对象
            ds = RecordStore.openRecordStore ("firstinfo", true);
            int num = ds.getNumRecords();
            
            // Each record is five bytes: four from ImageLoader.encodeId(accountId), then the value
            // byte that findFirstInfoRecord reads as data[4].
            byte[] array = new byte[5];
            byte[] id = ImageLoader.encodeId (accountId);
            
            System.arraycopy (id, 0, array, 0, 4);
            array[4] = value;
            
            if (num > 0) {
                // An existing record for the account is overwritten in place; otherwise a new
                // record is added.
                int index = findFirstInfoRecord (num, ds, accountId, false);
                
                if (index == -1) {
                    // 添加
                    ds.addRecord (array, 0, array.length);
                } else {
                    // 覆盖
                    ds.setRecord (index, array, 0, array.length);
                }
            } else {
                // 添加
                ds.addRecord (array, 0, array.length);
            }
            
            // 关闭
            ds.closeRecordStore ();
        } catch (RecordStoreNotOpenException nOpenEx) {
            return;
        } catch (RecordStoreException ex) {
            return;
        }
    }
    
    public static synchronized void deleteFirstInfo(int accountId) {
        RecordStore ds = null;
        
        try {
            // 取得RecordStore对象
            ds = RecordStore.openRecordStore ("firstinfo", true);
            
            int num = ds.getNumRecords();
            
            if (num > 0) {
                int index = findFirstInfoRecord (num, ds, accountId, false);
                
                if (index != -1) {
                    // Only the first record matching the account is deleted.
                    ds.deleteRecord (index);
                }
            }
        } catch (RecordStoreNotOpenException nOpenEx) {
            return;
        } catch (RecordStoreException ex) {
            return;
        }
    }
    
    // needLevel为true时读取该账号的等级到GameUiHelper.accessLevel并返回-1，否则返回匹配记录的ID（未找到为-1）
    private static synchronized int findFirstInfoRecord(int num, RecordStore ds, 
                                                        int accountId, boolean needLevel) {
        int result = -1;

        // One row per record counted by the caller holds the decoded account id, the stored byte
        // and the RMS record id.
        int[][] info = new int[num][3];
        
        try {
            RecordEnumeration reu = ds.enumerateRecords (null, null, false);
            int index = 0;
            int indexSub = 0;
            
            while (reu.hasNextElement ()) {
                index = reu.nextRecordId ();
                byte[] data = ds.getRecord (index);
                
                // decodeId turns the record's bytes back into the account id compared below.
                info[indexSub][0] = ImageLoader.decodeId (data);
                info[indexSub][1] = data[4];
                info[indexSub][2] = index;
                
                indexSub++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        if (needLevel) {
            GameUiHelper.accessLevel = 0;
            
            // The first matching row wins, and the byte is cast back to its signed value.
            for (int i = 0; i < num; i++) {
                if (accountId == info[i][0]) {
                    GameUiHelper.accessLevel = (byte) info[i][1];
                    
                    break;
                }
            }
        } else {
            for (int i = 0; i < num; i++) {
                if (accountId == info[i][0]) {
                    result = info[i][2];
                    
                    break;
                }
            }
        }
        
        return result;
    }
    
    // 释放所有已标记的资源（删除状态为2的描述符）
    public static final void discardMarked() {
        // 遍历5种资源类型
        for (int typeIndex = 0; typeIndex < 5; typeIndex++) {
            // Types whose descriptor table does not exist yet are skipped.
            if (descrTables[typeIndex] == null) continue;
            
            // 遍历该类型的所有描述符
            Enumeration descriptorEnum = descrTables[typeIndex].keys();
            while (descriptorEnum.hasMoreElements()) {
                // 获取资源描述符
                PackedRecord record = (PackedRecord) descrTables[typeIndex].get(descriptorEnum.nextElement());
                // Only state-2 descriptors, as set by markDirty, are removed, along with their
                // payload row, index row and any live resource.
                if (record.state == 2) {
                    // 获取类型标识并删除
                    byte typeId = record.getTypeBits();
                    // The type passed on comes from the descriptor's getTypeBits, not from the
                    // loop index.
                    removeResource(typeId, record.serialStr, true);
                }
            }
        }
    }
    
    // 将资源描述符标记为待删除（状态2，由discardMarked清除）
    public static final void markDirty(LoadableResource res) {
        if (descrTables[res.typeIndex] == null) return;
        
        // 获取该资源的描述符
        PackedRecord record = (PackedRecord) descrTables[res.typeIndex].get(res.resourceName);
        // The descriptor for the resource's name must exist. It is saved straight away, so the
        // copy in the index store is rewritten too.
        record.state = 2;  // 设置删除标记
        saveEntry(record);  // 保存描述符
    }
    
    // 重置资源系统（按代际计数清除一种类型，并清空LRU缓存）
    public static final void reset() {
        // 清除代际计数对应的类型；清除的是世界地图类型时重建全部存储
        if (clearType(cacheGeneration)) {
            // cacheGeneration is passed as the type index, so the first five resets clear types 0,
            // 1, 2, 3 and 4 in turn. Clearing type 4, the world map, triggers this rebuild.
            triggerGc();  // 触发GC清理内存
            // openStores rebuilds the descriptor tables and recreates the deleted stores empty,
            // because it opens them with create set to true.
            openStores();  // 重新打开存储
            
            // 重置最近角色并保存userinfo
            GameUiHelper.selectedSlot = -1;
            // The userinfo record is rewritten with selectedSlot -1 and the current values of all
            // other fields.
            saveUserInfo();
            
            // 删除静态资源列表
            try {
                // With the list deleted, loadStaticResList returns null until saveStaticResList
                // runs again.
                RecordStore.deleteRecordStore("staticreslist");
            } catch (RecordStoreNotFoundException e) {
                // 记录不存在，忽略
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        
        cacheGeneration++;  // 增加代际计数器
        
        // 清空LRU缓存链表中的所有资源
        LoadableResource node = lruHead;
        // The walk goes from the newest node toward the oldest through older. The old links are
        // not cleared, because the head and tail are reset below.
        while (node != null) {
            LoadableResource toRemove = node;
            node = node.older;
            
            // 从资源哈希表中获取资源并释放
            Hashtable table = resourceTables[toRemove.typeIndex];
            // A missing table skips this node. The list pointers and cacheSize are still reset
            // below.
            if (table == null) continue;
            
            // Each cached resource still in its table has its count zeroed and is pooled.
            LoadableResource res2 = (LoadableResource) table.get(toRemove.resourceName);
            if (res2 != null) {
                res2.refCount = 0;
                table.remove(toRemove.resourceName);
                res2.state = 0;
                releaseObject(res2);
            }
        }
        
        // 清空LRU链表指针
        lruTail = null;
        lruHead = null;
        cacheSize = 0;
    }

    
    // 从缓存和存储中移除资源
    // 参数 removePermanently：true = 永久删除  false = 将描述符状态重置为0并重新获取资源
    private static void removeResource(byte type, String id, boolean removePermanently) {
        try {
            LoadableResource res = null;
            
            // 从资源哈希表中删除（如果存在）
            Hashtable table = resourceTables[type];
            if (table != null) {
                res = (LoadableResource) table.get(id);
                if (res != null) {
                    table.remove(id);
                    res.state = 0;  // 状态清零
                    // Any live resource is pooled whatever its refCount.
                    releaseObject(res);
                }
            }
            
            // 处理描述符表
            if (descrTables[type] == null) return;
            
            // 查找描述符
            PackedRecord record = (PackedRecord) descrTables[type].get(id);
            if (record == null) {
                // 描述符不存在：非永久删除时重新获取资源
                if (!removePermanently) {
                    // With no descriptor, a non-permanent removal acquires the id again, which
                    // creates a descriptor through requestLoad. The resulting count of 1 is not
                    // returned to any caller.
                    acquireResource(type, id, false);
                }
                return;
            }
            
            if (removePermanently) {
                // 永久删除：删除记录并从描述符表删除
                deleteRecord(record);
                descrTables[type].remove(id);
                deleteEntry(record);
            } else {
                // 将描述符状态重置为0并重新获取资源
                record.state = 0;
                // State 0 makes requestLoad queue the descriptor on the loader again.
                acquireResource(type, id, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // 永久删除指定资源的所有记录
    public static final void removeById(byte type, short id) {
        // The short id becomes its decimal string, which is the key the tables use.
        removeResource(type, String.valueOf(id), true);
    }
    
    // 重置指定资源并重新获取
    public static final void discardById(byte type, short id) {
        removeResource(type, String.valueOf(id), false);
    }
    
    // 根据id释放资源（支持永久删除或重新排队加载）
    public static final void releaseById(byte type, short id, boolean removePermanently) {
        String idStr = String.valueOf(id);
        
        if (removePermanently) {
            // 永久删除
            removeResource(type, idStr, true);
            return;
        }
        
        // 从资源哈希表中删除（如果存在）
        Hashtable table = resourceTables[type];
        if (table != null) {
            LoadableResource res = (LoadableResource) table.get(idStr);
            if (res != null) {
                table.remove(idStr);
                res.state = 0;  // 状态清零
                releaseObject(res);
            }
        }
        
        // 处理描述符表
        if (descrTables[type] != null) {
            // 获取或创建描述符
            PackedRecord record = getOrCreateEntry(type, idStr);
            // Unlike discardById, this queues the descriptor directly and creates no resource
            // object. The loader must be set.
            record.state = 0;  // 重置状态
            
            // 交给加载器排队加载
            loader.queueLoad(record);
        }
    }
    
    // 保存静态资源列表到存储
    public static final void saveStaticResList(Vector list) {
        // 预加载所有资源并标记为常驻
        int size = list.size();
        // Each entry is a short array holding a type and an id. Each resource is acquired and
        // pinned with flags 1 before the list is written.
        for (byte i = 0; i < size; i++) {
            // 获取静态资源描述
            short[] staticRes = (short[]) list.elementAt(i);
            LoadableResource res = acquireResource((byte) staticRes[0], String.valueOf(staticRes[1]), false);
            res.flags = 1;
        }
        
        // 保存静态资源列表到存储
        RecordStore ds = null;
        ByteArrayOutputStream bos = null;
        DataOutputStream os = null;
        
        try {
            ds = RecordStore.openRecordStore("staticreslist", true);
            int num = ds.getNumRecords();
            
            bos = new ByteArrayOutputStream();
            os = new DataOutputStream(bos);
            
            try {
                int count = list.size();
                // The record holds a count byte, then a type byte and a short id for each entry,
                // three bytes each, so two entries take 7 bytes.
                os.writeByte((byte) count);
                
                for (byte i = 0; i < count; i++) {
                    short[] item = (short[]) list.elementAt(i);
                    os.writeByte((byte) item[0]);
                    os.writeShort(item[1]);
                }
                
                os.flush();
                byte[] data = bos.toByteArray();
                
                // The list always lives in record id 1: it is overwritten if present and added
                // otherwise.
                if (num == 1) {
                    ds.setRecord(1, data, 0, data.length);
                } else {
                    ds.addRecord(data, 0, data.length);
                }
            } catch (IOException e) {
                // IO异常，忽略
                return;
            } finally {
                try {
                    os.close();
                    bos.close();
                } catch (IOException e) {}
                
                ds.closeRecordStore();
                
                System.gc();
            }
        } catch (RecordStoreNotOpenException e) {
            // RecordStore未打开，忽略
            return;
        } catch (RecordStoreException e) {
            // 存储异常，忽略
        }
    }
    
    // 从存储中加载静态资源列表
    public static final Vector loadStaticResList() {
        RecordStore ds = null;
        ByteArrayInputStream bis = null;
        DataInputStream is = null;
        
        try {
            ds = RecordStore.openRecordStore("staticreslist", true);
            int num = ds.getNumRecords();
            
            // Returns null when no list was saved, on a read error, or on a store error.
            if (num == 1) {
                byte[] data = ds.getRecord(1);
                bis = new ByteArrayInputStream(data);
                is = new DataInputStream(bis);
                
                try {
                    // Reads the layout saveStaticResList writes, widening each type byte back to a
                    // short.
                    byte count = is.readByte();
                    Vector list = new Vector();
                    
                    for (byte i = 0; i < count; i++) {
                        short[] item = new short[2];
                        item[0] = (short) is.readByte();
                        item[1] = is.readShort();
                        list.addElement(item);
                    }
                    
                    return list;
                } catch (IOException e) {
                    return null;
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {}
                    
                    System.gc();
                }
            } else {
                return null;
            }
        } catch (RecordStoreNotOpenException e) {
            return null;
        } catch (RecordStoreException e) {
            return null;
        }
    }
    
    // 按类名加载类
    private static Class loadClass(String className) {
        try {
            // ClassNotFoundException is rethrown as NoClassDefFoundError, an Error, so callers
            // need no checked-exception handling.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
