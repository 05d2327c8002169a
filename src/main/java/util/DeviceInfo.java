package util;

/** Small value checks. */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** True for a string with at least one non-blank character. */
    public static boolean isPresent(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
