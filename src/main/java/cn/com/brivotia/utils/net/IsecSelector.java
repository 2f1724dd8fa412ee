/*
 * Keeps the set of registered select keys and passes blocking, millisecond-timeout and immediate
 * select calls to native methods. IsecSocket.register builds a key from its handle and adds it
 * here; callers then select and read selectedKeys.
 */
package cn.com.brivotia.utils.net;

import java.util.HashSet;
import java.util.Set;

/**
 * JAVA原生Selector扩展类
 */
public class IsecSelector {
    
    /**
     * IsecSelectKey defines no equals or hashCode, so this set compares by identity: two keys for
     * one handle are both kept, and removal needs the same object.
     */
    private Set<IsecSelectKey> keys = new HashSet<IsecSelectKey>();
    private Set<IsecSelectKey> selectKeys = new HashSet<IsecSelectKey>();
    public int errCode;
    public String errMsg;
    
    /**
     * 添加SelectKey,内部使用
     * @param key
     * @return
     */
    public boolean addSelectKey(IsecSelectKey key) {
        if(key.getSocket() < 0) {
            return false;
        }
        
        return keys.add(key);
    }
    
    /**
     * 删除SelectKey,内部使用
     * @param key
     * @return
     */
    public boolean removeSelectKey(IsecSelectKey key) {
        // A key with a negative handle can never have been added, so it counts as already removed.
        if(key.getSocket() < 0) {
            return true;
        }
        return keys.remove(key);
    }

    /**
     * 阻塞等待可读或可写
     * @return
     */
    public int select() {
        return selectNative();
    }

    /**
     * 超时等待可读或可写
     * @param timeoutMS 超时时间(单位ms)
     * @return
     */
    public int select(long timeoutMS) {
        return selectTimeoutNative(timeoutMS);
    }

    /**
     * 非阻塞即可，获取可读或可写状态
     * @return
     */
    public int selectNow() {
        return selectNowNative();
    }

    /**
     * 获取可读写的SelectKey列表
     * @return
     */
    public Set<IsecSelectKey> selectedKeys() {
        // Returns the live set, not a copy.
        return this.selectKeys;
    }

    /**
     * 关闭Selector
     * @return
     */
    public boolean close() {
        // Only the registrations are cleared; the selected-key set is left as it is.
        keys.clear();
        return true;
    }
    
    private native int selectNative();
    private native int selectTimeoutNative(long timeoutMS);
    private native int selectNowNative();
}
