/*
 * Stores one socket handle and the event bits it was registered for, plus readable and writable
 * flags that are only read back through getters here.
 */
package cn.com.brivotia.utils.net;

/**
 * JAVA原生SelectKey扩展类
 */
public class IsecSelectKey {
    
    /**
     * Each op is a distinct bit, so OP_READ | OP_WRITE gives 3 to ask for both.
     */
    public static final int OP_READ = 1 << 0;
    public static final int OP_WRITE = 1 << 1;
    
    private int fd;
    private int event;
    private boolean readable = false;
    private boolean writable = false;
    
    /**
     * 设置Socket句柄
     * @param fd
     * @return
     */
    public boolean setSocket(int fd) {
        // A negative handle is refused and the stored handle stays as it was, which is the default
        // 0 if no valid handle was ever set.
        if(fd < 0) {
            return false;
        }
        this.fd = fd;
        return true;
    }
    /**
     * 获取Socket句柄
     * @return
     */
    public int getSocket() {
        return this.fd;
    }
    
    /**
     * 设置事件
     * @param event
     */
    public void setEvent(int event) {
        this.event = event;
    }
    
    /**
     * 获取事件
     * @return
     */
    public int getEvent() {
        return this.event;
    }

    /**
     * 是否可读
     * @return
     */
    public boolean isReadable() {
        return this.readable;
    }

    /**
     * 是否可写
     * @return
     */
    public boolean isWritable() {
        return this.writable;
    }
}
