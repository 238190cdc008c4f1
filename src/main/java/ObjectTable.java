import java.util.Hashtable;

/**
 * 对象表类 管理一个哈希表存储多个对象
 */
public final class ObjectTable {
    /** 存储对象的哈希表 */
    public Hashtable byId = new Hashtable();
    /**
     * Only byId is filled or read here.
     */
    public Hashtable byName = new Hashtable();

    /**
     * 添加对象信息到表中
     * 
     * @param entry 对象条目对象
     */
    public final void add(CountdownClock entry) {
        // Keyed by the entry's count as a string, so entries with the same count replace each
        // other.
        this.byId.put(String.valueOf(entry.count), entry);
    }

    /**
     * 从表中移除指定对象
     * 
     * @param rid 对象ID
     */
    public final void remove(String rid) {
        // 对象存在时先释放再移除
        if ((CountdownClock) this.byId.get(rid) != null) {
            ((CountdownClock) this.byId.get(rid)).clearCaches(); // 释放对象资源
            this.byId.remove(rid); // 从表中移除对象
        }
    }

}
