package org.zenrovel.cloud.network.tun;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.time.Duration;

/**
 * Windows Wait Handle工具类
 * 使用 Java FFI (Foreign Function Interface) 调用 Windows API WaitForSingleObject 函数
 */
public class WindowsWaitHandle {
    
    /**
     * WaitForSingleObject 返回值常量
     */
    public static final long INFINITE = 0xFFFFFFFFL;      // 4294967295 (无限等待)
    public static final long WAIT_OBJECT_0 = 0x00000000L;   // 0 (信号已触发)
    public static final long WAIT_TIMEOUT = 0x00000102L;    // 258 (超时)
    /**
     * Same value as INFINITE: as an argument it means wait forever, as a result it means failure.
     */
    public static final long WAIT_FAILED = 0xFFFFFFFFL;     // 4294967295 (失败)
    
    /**
     * Windows API 类型定义
     */
    public static final AddressLayout POINTER = ValueLayout.ADDRESS;
    /**
     * JAVA_INT is signed, so DWORD values above 2147483647 appear negative in Java and are masked
     * back to unsigned.
     */
    public static final ValueLayout.OfInt DWORD = ValueLayout.JAVA_INT;         // 32-bit unsigned integer
    public static final ValueLayout.OfLong DWORD64 = ValueLayout.JAVA_LONG;     // 64-bit unsigned integer
    
    /**
     * Foreign Function API 相关的 Java 类
     */
    private static final SymbolLookup LOOKUP;
    private static final Linker LINKER = Linker.nativeLinker();
    private static final MethodHandle WAIT_FOR_SINGLE_OBJECT;
    
    static {
        try {
            // 加载 kernel32.dll (Windows API的核心库)
            System.loadLibrary("kernel32");
            // loaderLookup only sees libraries loaded by this class's loader, so loadLibrary must
            // run first.
            LOOKUP = SymbolLookup.loaderLookup();
            
            // 定义 WaitForSingleObject 函数的签名
            // DWORD WaitForSingleObject(HANDLE hHandle, DWORD dwMilliseconds);
            FunctionDescriptor waitForSingleObjectDesc = FunctionDescriptor.of(
                DWORD,          // 返回值
                POINTER,        // hHandle 参数
                DWORD           // dwMilliseconds 参数
            );
            
            WAIT_FOR_SINGLE_OBJECT = LINKER.downcallHandle(
                LOOKUP.find("WaitForSingleObject").orElseThrow(),
                waitForSingleObjectDesc
            );
        } catch (Throwable e) {
            // A failure here makes class initialization fail; later uses of the class then throw
            // NoClassDefFoundError.
            throw new RuntimeException("Failed to initialize WindowsWaitHandle", e);
        }
    }
    
    /**
     * 调用 Windows API WaitForSingleObject 函数
     * 
     * @param hHandle 要等待的内核对象句柄（通常是事件对象）
     * @param dwMilliseconds 等待超时时间（毫秒），使用 INFINITE 表示无限等待
     * @return 等待结果：
     *         - WAIT_OBJECT_0 (0): 对象被信号（通知）
     *         - WAIT_TIMEOUT (258): 超时时间到达但对象未被信号
     *         - WAIT_FAILED (0xFFFFFFFF): 函数失败
     */
    public static long waitForSingleObject(MemorySegment hHandle, long dwMilliseconds) {
        try {
            // 将 long 转换为 int（Windows API 中 DWORD 是 32 位）
            int timeout;
            if (dwMilliseconds == INFINITE) {
                timeout = (int) INFINITE;  // 0xFFFFFFFF
            } else if (dwMilliseconds > 0xFFFFFFFFL) {
                timeout = (int) INFINITE;  // 超过最大值，使用 INFINITE
            } else {
                timeout = (int) dwMilliseconds;  // 直接转换
            }
            
            // 调用 Windows API
            int result = (int) WAIT_FOR_SINGLE_OBJECT.invokeExact(hHandle, timeout);
            
            // 将有符号整数转换为无符号 long
            return result & 0xFFFFFFFFL;
        } catch (Throwable e) {
            throw new RuntimeException("Error calling WaitForSingleObject", e);
        }
    }
    
    /**
     * 便捷方法：使用 Duration 等待
     * @param hHandle 要等待的句柄
     * @param timeout 超时时间
     * @return 等待结果
     */
    public static long waitForSingleObject(MemorySegment hHandle, Duration timeout) {
        if (timeout == null) {
            return waitForSingleObject(hHandle, INFINITE);
        }
        // toMillis truncates, so durations under 1 ms become an immediate check. Durations too
        // large for a long throw ArithmeticException.
        long millis = timeout.toMillis();
        if (millis <= 0) {
            return waitForSingleObject(hHandle, 0);  // 立即检查
        }
        return waitForSingleObject(hHandle, millis);
    }
    
    /**
     * 便捷方法：无限等待
     * 会一直阻塞直到对象被信号或发生错误
     * @param hHandle 要等待的句柄
     * @return 等待结果
     */
    public static long waitForSingleObjectInfinite(MemorySegment hHandle) {
        return waitForSingleObject(hHandle, INFINITE);
    }
    
    /**
     * 便捷方法：立即检查（不等待）
     * 立即返回，不阻塞线程
     * @param hHandle 要检查的句柄
     * @return 等待结果（WAIT_OBJECT_0 或 WAIT_TIMEOUT）
     */
    public static long waitForSingleObjectNoWait(MemorySegment hHandle) {
        return waitForSingleObject(hHandle, 0);
    }
    
    /**
     * 便捷方法：带重试的等待
     * @param hHandle 要等待的句柄
     * @param maxRetries 最大重试次数
     * @param timeoutPerRetry 每次重试的超时时间（毫秒）
     * @return 如果成功等待到信号返回 true，否则返回 false
     */
    public static boolean waitWithRetry(MemorySegment hHandle, int maxRetries, long timeoutPerRetry) {
        // maxRetries of 0 or less returns false without waiting. Results other than the three
        // constants are retried like timeouts.
        for (int i = 0; i < maxRetries; i++) {
            long result = waitForSingleObject(hHandle, timeoutPerRetry);
            if (result == WAIT_OBJECT_0) {
                return true;  // 成功
            } else if (result == WAIT_TIMEOUT) {
                // 超时，继续重试
                continue;
            } else if (result == WAIT_FAILED) {
                // 失败，退出
                break;
            }
        }
        return false;
    }
    
    /**
     * 检查等待结果是否表示成功（对象被信号）
     * @param waitResult 等待函数的返回值
     * @return 如果对象被信号返回 true
     */
    public static boolean isWaitSuccess(long waitResult) {
        return waitResult == WAIT_OBJECT_0;
    }
    
    /**
     * 检查等待结果是否表示超时
     * @param waitResult 等待函数的返回值
     * @return 如果超时返回 true
     */
    public static boolean isWaitTimeout(long waitResult) {
        return waitResult == WAIT_TIMEOUT;
    }
    
    /**
     * 检查等待结果是否表示失败
     * @param waitResult 等待函数的返回值
     * @return 如果失败返回 true
     */
    public static boolean isWaitFailed(long waitResult) {
        return waitResult == WAIT_FAILED;
    }
    
    /**
     * 获取等待结果的描述字符串
     * @param waitResult 等待函数的返回值
     * @return 描述字符串
     */
    public static String getWaitResultDescription(long waitResult) {
        if (waitResult == WAIT_OBJECT_0) {
            return "Event signaled (WAIT_OBJECT_0)";
        } else if (waitResult == WAIT_TIMEOUT) {
            return "Timeout (WAIT_TIMEOUT)";
        } else if (waitResult == WAIT_FAILED) {
            return "Failed (WAIT_FAILED)";
        } else {
            // %08X pads to at least eight hex digits, e.g. 128 prints as 0x00000080.
            return String.format("Unknown result: 0x%08X", waitResult);
        }
    }
}
