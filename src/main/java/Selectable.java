/**
 * Selectable接口
 * 
 * 定义可选择对象的基本能力
 * 
 */
public interface Selectable {

    /**
     * 获取Selectable对象的类型
     * @return 对象类型代码
     */
    byte getType();

    /**
     * 获取Selectable对象的层级
     * @return 对象层级
     */
    byte getLevel();

    /**
     * 检查Selectable对象是否匹配指定的类型和层级
     * @param type 要匹配的类型
     * @param cmpLevel 要匹配的层级
     * @return 匹配结果
     */
    boolean matches(byte type, byte cmpLevel);

    /**
     * 检查Selectable对象是否准备就绪
     * @return 是否就绪
     */
    boolean isReady();
}
