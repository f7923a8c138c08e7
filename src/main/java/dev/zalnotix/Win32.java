/*
 * Calls Windows and Vulkan functions by raw address through LWJGL's JNI helpers, laying out their
 * arguments by hand in MemoryStack memory. setEnv changes the process environment through
 * kernel32, which Java's own API cannot do, so DLLs loaded later see the values. probeVulkan loads
 * the Vulkan loader, creates a minimal instance, lists the physical devices and reads each one's
 * properties into a VkDevice. It destroys the instance before returning. A missing function or a
 * failing Vulkan result yields an empty list, not an exception.
 */
package dev.zalnotix;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.system.MemoryUtil.memAddress;
import static org.lwjgl.system.MemoryUtil.memGetAddress;
import static org.lwjgl.system.MemoryUtil.memGetInt;
import static org.lwjgl.system.MemoryUtil.memPutAddress;
import static org.lwjgl.system.MemoryUtil.memPutInt;
import static org.lwjgl.system.MemoryUtil.memUTF8;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.system.JNI;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.windows.WinBase;

/**
 * A few Win32 operations the bridge needs: setting an environment variable, and enumerating Vulkan
 * devices before committing to the switch.
 *
 * <p>All calls are made by function address through LWJGL.
 */
final class Win32 {

    private Win32() {
    }

    private static final int VK_SUCCESS = 0;
    private static final int VK_STRUCTURE_TYPE_APPLICATION_INFO = 0;
    private static final int VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO = 1;
    /**
     * Major sits at bit 22 and minor at bit 12, the layout apiString decodes: 4194304 + 4096 =
     * 4198400, which reads back as 1.1.0.
     */
    private static final int VK_API_VERSION_1_1 = (1 << 22) | (1 << 12);

    /** {@code SetEnvironmentVariableW}; a {@code null} value removes the variable. */
    static void setEnv(String name, String value) {
        // kernel32 is mapped in every Windows process, so a handle lookup suffices without
        // LoadLibrary.
        long kernel32 = WinBase.GetModuleHandle("kernel32.dll");
        long fn = WinBase.GetProcAddress(kernel32, "SetEnvironmentVariableW");
        if (fn == 0L) {
            throw new IllegalStateException("SetEnvironmentVariableW not found");
        }
        try (MemoryStack stack = stackPush()) {
            // Both strings are null-terminated UTF-16 as the W function expects; the stack memory
            // stays valid until the try block closes, after the call.
            long n = memAddress(stack.UTF16(name, true));
            long v = value == null ? 0L : memAddress(stack.UTF16(value, true));
            // The result is the Win32 BOOL, where zero means failure.
            if (JNI.callPPI(n, v, fn) == 0) {
                throw new IllegalStateException("SetEnvironmentVariableW(" + name + ") failed");
            }
        }
    }

    /** One Vulkan physical device, enough to tell the user what Mesa will drive. */
    record VkDevice(String name, int apiVersion, int vendorId, int deviceType) {

        String apiString() {
            // The masks take 10 bits for minor and 12 for patch; 4198400 gives 1, then 1, then 0.
            return (apiVersion >>> 22) + "." + ((apiVersion >>> 12) & 0x3FF) + "." + (apiVersion & 0xFFF);
        }
    }

    // Offsets into VkPhysicalDeviceProperties (VkPhysicalDeviceLimits follows the core fields):
    //   apiVersion     : uint32  @ 0
    //   driverVersion  : uint32  @ 4
    //   vendorID       : uint32  @ 8
    //   deviceID       : uint32  @ 12
    //   deviceType     : uint32  @ 16  (0=other 1=integrated 2=discrete 3=virtual 4=cpu)
    //   deviceName     : char[256] @ 20
    private static final int PROPS_SIZE = 1024;

    /**
     * Enumerates physical devices with a throwaway instance. Returns an empty list if Vulkan is absent or
     * broken.
     */
    static List<VkDevice> probeVulkan() {
        // A zero handle means no Vulkan loader is installed, which is reported as no devices.
        long loader = WinBase.LoadLibrary("vulkan-1.dll");
        if (loader == 0L) {
            return List.of();
        }

        long vkCreateInstance = WinBase.GetProcAddress(loader, "vkCreateInstance");
        long vkEnumeratePhysicalDevices = WinBase.GetProcAddress(loader, "vkEnumeratePhysicalDevices");
        long vkGetPhysicalDeviceProperties = WinBase.GetProcAddress(loader, "vkGetPhysicalDeviceProperties");
        long vkDestroyInstance = WinBase.GetProcAddress(loader, "vkDestroyInstance");
        if (vkCreateInstance == 0L || vkEnumeratePhysicalDevices == 0L
                || vkGetPhysicalDeviceProperties == 0L || vkDestroyInstance == 0L) {
            return List.of();
        }

        try (MemoryStack stack = stackPush()) {
            long appName = memAddress(stack.UTF8("zalnotix-preflight", true));

            // ncalloc zero-fills, so pNext, the application and engine versions, and every unset
            // field are 0; 48 bytes with 8-byte alignment matches VkApplicationInfo on 64-bit.
            long app = stack.ncalloc(8, 48, 1);
            memPutInt(app, VK_STRUCTURE_TYPE_APPLICATION_INFO);     // sType
            memPutAddress(app + 16, appName);                       // pApplicationName
            memPutAddress(app + 32, appName);                       // pEngineName
            memPutInt(app + 44, VK_API_VERSION_1_1);                // apiVersion

            // The zeroed layer and extension counts and pointers request a bare instance with
            // nothing enabled.
            long ci = stack.ncalloc(8, 64, 1);
            memPutInt(ci, VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO);  // sType
            memPutAddress(ci + 24, app);                            // pApplicationInfo

            long pInstance = stack.ncalloc(8, 8, 1);
            // The null second argument is pAllocator, so Vulkan uses its default allocator.
            if (JNI.callPPPI(ci, 0L, pInstance, vkCreateInstance) != VK_SUCCESS) {
                return List.of();
            }
            long instance = memGetAddress(pInstance);
            try {
                long pCount = stack.ncalloc(4, 4, 1);
                // This is the usual two-call pattern: a null array first asks only for the count.
                if (JNI.callPPPI(instance, pCount, 0L, vkEnumeratePhysicalDevices) != VK_SUCCESS) {
                    return List.of();
                }
                int count = memGetInt(pCount);
                if (count == 0) {
                    return List.of();
                }

                // One 8-byte handle slot per device.
                long devices = stack.ncalloc(8, count * 8, 1);
                int r = JNI.callPPPI(instance, pCount, devices, vkEnumeratePhysicalDevices);
                if (r != VK_SUCCESS && r != 5 /* VK_INCOMPLETE */) {
                    return List.of();
                }
                // The count is read again because the second call writes back how many handles it
                // stored, which may be fewer under VK_INCOMPLETE.
                count = memGetInt(pCount);

                // One buffer is reused for every device; its fields are copied into the record
                // before the next call overwrites them.
                long props = stack.ncalloc(8, PROPS_SIZE, 1);
                List<VkDevice> out = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    JNI.callPPV(memGetAddress(devices + (long) i * 8), props, vkGetPhysicalDeviceProperties);
                    out.add(new VkDevice(
                            memUTF8(props + 20),
                            memGetInt(props),
                            memGetInt(props + 8),
                            memGetInt(props + 16)
                    ));
                }
                return out;
            } finally {
                // This runs on every path after a successful create, including the early empty
                // returns, so the probe instance never outlives the method.
                JNI.callPPV(instance, 0L, vkDestroyInstance);
            }
        }
    }
}
